package com.lorsara.util.connect;

import com.lorsara.util.LOG;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HostUrlsBase {
	public final static String TAG = "HostUrlsBase";
	/**
	 * A static switch for the debug log lines below, shared by every instance.
	 */
	public static boolean DEBUG;

	/******************************************************************
	 * Default API Port defines                                       *
	 * Used when API URL itself does not assign any port              *
	 ******************************************************************/
	public static final int API_OPEN_PORT = 9090;
	public static final int API_SSL_PORT = 9091;
	
	/******************************************************
	 * Default port when no API port has been set         *
	 ******************************************************/
	public static final int DEFAULT_API_PORT = API_OPEN_PORT;
	
	/**
	 * The normalised result of parseUrl: missing text becomes "" and a port of zero or less
	 * becomes -1. Callers therefore test port > 0 and isEmpty rather than null.
	 */
	public static class UrlData {
		public final String protocol;
		public final String host;
		public final int port;
		public final String path;
		/**
		 * Used when the string yields no host.
		 */
		UrlData() {
			protocol = "";
			host = "";
			port = -1;
			path = "";
		}
		UrlData(String protocol, String host, int port, String path) {
			this.protocol = (protocol == null ? "" : protocol);
			this.host = (host == null ? "" : host);
			this.port = (port <= 0 ? -1 : port);
			this.path = (path == null ? "" : path);
		}
	}

	/********************************************************************
	 * Child (of HostUrlsBase) classes should override HostPortsBase so *
	 * that each instance of child class has fields of any/all port(s)  *
	 ********************************************************************/
	public static abstract class HostPortsBase {}
	
	public abstract int[] getDefaultPortList();
	/**
	 * A linear scan of the subclass's default list, which must not be null.
	 */
	public boolean isPortListed(int port) {
		int[] portList = getDefaultPortList();
		for(int p: portList) {
			if(port == p) {
				return true;
			}
		}
		
		return false;
	}
	
	public abstract HostPortsBase getAllPorts();
	
	
	/**
	 * Compiled on first use by hasPort and hasProtocol, then reused.
	 */
	private static Pattern portPattern = null;
	private static Pattern protoPattern = null;
	
	protected abstract boolean setOtherUrl(int port, String url, int index);
	protected abstract String getOtherUrl(int port);
	protected abstract String getOtherProtocol(int port);
	
	protected String apiHost = null;
	/**
	 * -1 means no port has been set; getApiPort, getApiUrl and getUrl then fall back to a default.
	 */
	protected int apiPort = -1;
	protected boolean isSslApi = false;
	
	protected void updateApiPort(int port) {
		apiPort = port;
		// Only 9091 counts as SSL; any other port, including a custom one, clears the flag.
		isSslApi = (apiPort == API_SSL_PORT);
	}
	
	protected static String getApiProtocol(int port) {
		switch(port) {
		case API_OPEN_PORT:
			return "http";
		case API_SSL_PORT:
			return "https";
		default:
			return null;
		}
	}
	
	protected static boolean isSslPort(int port) {
		return (port == API_SSL_PORT ? true : false);
	}
	
	/**
	 * API ports take priority over the subclass, and a port neither one knows gets "http".
	 */
	public String getProtocol(int port) {
		String ret;
		
		ret = getApiProtocol(port);
		if(ret != null) return ret;
		ret = getOtherProtocol(port);
		if(ret != null) return ret;

		return "http"; // default protocol if nothing is found
	}
	
	/*************************************************************************
	 * Get / set Open/SSL API URL                                            *
	 *************************************************************************/
	public final int getApiPort(int defaultPort) {
		if(DEBUG) LOG.d(TAG, "get API port: " + apiPort + " (default: " + defaultPort + ")");
		// When no port is set, a positive caller default is returned as given; otherwise the SSL
		// flag picks. For example, getApiPort(0) with isSslApi true returns 9091.
		if(apiPort == -1) {
			if(defaultPort <= 0) {
				defaultPort = (isSslApi ? API_SSL_PORT : API_OPEN_PORT);
			}
			
			return defaultPort;
		}
		
		return apiPort;
	}
	
	protected static String parseDdnsUrl(String strUrl) {
		UrlData urlData = parseUrl(strUrl, null, -1);
		if(urlData == null) return "";
		StringBuilder ddns = new StringBuilder();
		ddns.append(urlData.protocol.isEmpty() ? "" : urlData.protocol + "://");
		ddns.append(urlData.host);
		ddns.append(urlData.port > 0 ? ":" + urlData.port : "");
		ddns.append("/");
		
		return ddns.toString();
	}
	public static UrlData parseUrl(String strUrl, String defaultProtocol, int defaultPort) {
		if(strUrl == null) return null;
		if(strUrl.isEmpty()) return null;

		String protocol = parseUrlProtocol(strUrl);
		if(protocol == null) {
			protocol = defaultProtocol;
		}
		String host = parseUrlHost(strUrl);
		if(host == null || host.isEmpty()) {
			return new UrlData();
		}
		int port = parseUrlPort(strUrl);
		if(port <= 0) {
			port = defaultPort;
		}
		
		return new UrlData(protocol, host, port, null);	// null path becomes empty string
	}
	public static boolean hasPort(String strUrl) {
		if(portPattern == null) {
			portPattern = Pattern.compile("\\:[0-9]+\\/*$");
		}
		Matcher match = portPattern.matcher(strUrl);
		return match.find();
	}
	public static boolean hasProtocol(String strUrl) {
		if(protoPattern == null) {
			protoPattern = Pattern.compile("^[a-zA-Z]+\\:\\/\\/");
		}
		Matcher match = protoPattern.matcher(strUrl);
		return match.find();
	}
	private static String parseUrlProtocol(String strUrl) {
		if(strUrl == null) return null;
		String protocol = null;
		try {
			URL url = new URL(strUrl);
			protocol = url.getProtocol();
		} catch(Exception e) {}
		
		// When URL rejects the string, the text before the first "://" is used. A string that
		// starts with "://" or lacks it yields null.
		if(protocol == null) {
			try {
				int pos = strUrl.indexOf("://");
				if(pos > 0) {
					protocol = strUrl.substring(0, pos);
				}
			} catch (Exception e) {}
		}
		
		return protocol;
	}
	protected static String parseUrlHost(String strUrl) {
		if(strUrl == null) return null;

		String host = null;
		try {
			URL url = new URL(strUrl);
			host = url.getHost();
		} catch(Exception e) {}
		
		if(host == null) {
			try {
				int pos = strUrl.indexOf("://");
				String strHostPart = strUrl;
				if(pos >= 0) {
					strHostPart = strUrl.substring(pos + "://".length());
				}
				URL url = new URL("http://" + strHostPart);
				host = url.getHost();
			} catch(Exception e) {
				host = strUrl;
			}
		}
		
		return host;
	}
	protected static int parseUrlPort(String strUrl, int defaultPort) {
		int port = parseUrlPort(strUrl);
		if(port <= 0)
			return defaultPort;
		else
			return port;
	}
	private static int parseUrlPort(String strUrl) {
		if(strUrl == null) return -1;

		int port = -1;
		try {
			URL url = new URL(strUrl);
			port = url.getPort();
		} catch(Exception e) {}
		
		// URL reports -1 when there is no port, which also triggers the prefixed retry; the result
		// stays -1 when no port is found.
		if(port <= 0) {
			port = -1;
			try {
				int pos = strUrl.indexOf("://");
				if(pos >= 0) {
					strUrl = strUrl.substring(pos + "://".length());
				}
				URL url = new URL("http://" + strUrl);
				port = url.getPort();
			} catch(Exception e) {}
		}
		
		return port;
	}
	public final boolean isSslApi() {
		return isSslApi;
	}
	public final String getApiUrl() {
		if(apiHost != null && !apiHost.isEmpty() && !hasPort(apiHost)) {
			return apiHost + ":" + (apiPort > 0 ? apiPort : DEFAULT_API_PORT) + "/";
		} else {
			return apiHost;
		}
	}
	public final String getApiHost() {
		return apiHost;
	}
	/**
	 * Unlike setApiUrl, this always returns true. Null or empty input clears host and port, and
	 * any parsed port, even -1, replaces the stored one.
	 */
	public final boolean initApiUrl(String sUrl) {
		UrlData urlData = parseUrl(sUrl, null, -1);
		if(urlData == null) {
			apiPort = -1;
			apiHost = null;
		} else {
			apiPort = urlData.port;
			apiHost = urlData.protocol.isEmpty() ? urlData.host : urlData.protocol + "://" + urlData.host;
		}
		return true;
	}
	public final boolean setApiUrl(String sUrl) {
		UrlData urlData = parseUrl(sUrl, null, -1);
		if(urlData == null) {
			return false;
		}
		// A port in the URL replaces the stored one. Without it, the stored port is kept, or set
		// to 9091 or 9090 by the SSL flag if none is stored. isSslApi itself is not changed here.
		if(urlData.port > 0) {
			apiPort = urlData.port;
			apiHost = urlData.protocol.isEmpty() ? urlData.host : urlData.protocol + "://" + urlData.host;
		} else if(apiPort <= 0) {
			apiPort = (isSslApi ? API_SSL_PORT : API_OPEN_PORT);
			apiHost = urlData.protocol.isEmpty() ? urlData.host : urlData.protocol + "://" + urlData.host;
		} else {
			// keep apiPort
			apiHost = urlData.protocol.isEmpty() ? urlData.host : urlData.protocol + "://" + urlData.host;
		}
		return true;
	}

	
	/*******************************************************************************
	 * Get / set URL for each type of service (Open/SSL API URL, or other ports    *
	 * handled by the child class through setOtherUrl / getOtherUrl)               *
	 *******************************************************************************/
	
	public final boolean setUrl(int port, String strUrl) {

		// Only one trailing slash is removed.
		if(strUrl != null && strUrl.endsWith("/")) {
			strUrl = strUrl.substring(0, strUrl.length() - 1);
		}
		
		switch(port) {
		case API_OPEN_PORT:
			if(apiPort > 0 && apiPort != port) {
				return false;
			}
			UrlData urlData = parseUrl(strUrl, "http", port);
			if(urlData == null) return false;
			apiPort = urlData.port;
			apiHost = urlData.protocol + "://" + urlData.host;
			if(DEBUG) LOG.d(TAG, "set API open host " + apiHost + ":" + apiPort);
			return true;
		case API_SSL_PORT:
			if(apiPort > 0 && apiPort != port) {
				return false;
			}
			urlData = parseUrl(strUrl, "https", port);
			if(urlData == null) return false;
			apiPort = urlData.port;
			apiHost = urlData.protocol + "://" + urlData.host;
			if(DEBUG) LOG.d(TAG, "set API SSL host " + apiHost + ":" + apiPort);
			return true;

		default:
			// A port equal to a custom stored API port only updates the host and keeps the port.
			if(apiPort > 0 && port == apiPort) {
				urlData = parseUrl(strUrl, "http", port);
				if(urlData == null) return false;
				apiHost = urlData.protocol + "://" + urlData.host;
				if(DEBUG) LOG.d(TAG, "set API open host " + apiHost + " (port=" + apiPort + ")");
				return true;
			} else if(setOtherUrl(port, strUrl, -1)) {
				return true;
			} else {
				if(DEBUG) LOG.w(TAG, "unknown type " + port + " while setUrl: " + strUrl);
				return false;
			}
		}
	}
	public final String getUrl(int port) {
		String url;
		switch(port) {
		case API_OPEN_PORT:
		case API_SSL_PORT:
			url = apiHost + ":" + (apiPort > 0 ? apiPort : DEFAULT_API_PORT);
			if(DEBUG) LOG.d(TAG, "get URL for API: " + url);
			break;
		default:
			if(apiPort > 0 && port == apiPort) {
				url = apiHost + ":" + apiPort + "/";
				break;
			} else {
				url = getOtherUrl(port);
				break;
			}
		}
		if(url == null) {
			if(DEBUG) LOG.i(TAG, "get null URL for " + port + " while setUrl: " + url);
			return null;
		}
		if(url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		if(!hasPort(url) && !url.isEmpty() && port > 0) {
			url = url + ":" + port;
		}
		
		return url;
	}

}
