package com.lorsara.util.connect;
import android.os.Handler;

import com.lorsara.util.LOG;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {

    static boolean DEBUG;

    private static PJTunnelCenter mTunnelCenter = null;
    private static Handler procEventCallback = null;
    private static ArrayList<HttpEvent> procEventQueue = new ArrayList<HttpEvent>();
    private static ArrayList<String> mEventLog = new ArrayList<String>();
    private static HashMap<Object, DeviceDataBase> mCheckAliveDeviceMap = new HashMap<Object, DeviceDataBase>();
    private static HashMap<HttpEvent, Thread> mCheckAliveTasks = new HashMap<HttpEvent, Thread>();

    private static PJTunnelCenter.TunnelResultHandler mTunnelResultHandler = null;

    public static enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN;
    }

    private final LoginModeInfo mLoginMode = new LoginModeInfo();

    protected String mLanHost;              // LAN IP
    protected String mUID;
    protected String mUserName;             // login user name
    protected String mPassword;             // login password
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;

    protected HostUrlsBase mHostUrls;

    private String mLoginRequestCache = null;       // cached login request body, used instead of the default one
    private boolean probeCancelled = false;

    /**
     * Opens the UID tunnel and points the API and other port URLs at it. When pendingUrls is null
     * the live mHostUrls is rewritten, otherwise only pendingUrls is filled. Returns the final
     * tunnel status, forced to CANCELLED if the event was cancelled or a login mode was already
     * set.
     */
    private PJTunnelCenter.TunnelStatus setupCommandTunnel(HttpEvent evt, HostUrlsBase pendingUrls) {
        boolean sslOn = mHostUrls.isSslApi();
        if (DEBUG) LOG.d("HttpConnectorBase", "setup command tunnel now (" + mUID + ")...SSLOn=" + sslOn);

        mLanHost = null;
        int apiPort = 9090;
        int[] portList = mHostUrls.getDefaultPortList();
        mErrorCode = -1;
        mErrorMsg = null;
        PJTunnelCenter.TunnelStatus status;
        // UNKNOWN means the tunnel is not settled yet, so poll every 300 ms until it settles, the
        // event is cancelled or the tunnel center stops. An interrupted sleep ends the polling
        // with the last status.
        do {
            status = mTunnelCenter.startTunnel(mUID, portList, mTunnelResultHandler);
            if (status == PJTunnelCenter.TunnelStatus.UNKNOWN && !evt.isCancelled() && isTunnelCenterAlive()) {
                try { Thread.sleep(300); } catch(Exception e) { LOG.printStackTrace("HttpConnectorBase", e); break; }
            } else {
                break;
            }
        } while (!evt.isCancelled() && isTunnelCenterAlive());
        if (evt.isCancelled()) {
            if (isTunnelCenterAlive()) mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.TunnelType.CONNECTION);
            status = PJTunnelCenter.TunnelStatus.CANCELLED;
        }

        // login already done: cancel tunneling
        LoginMode mode;
        synchronized(mLoginMode) {
            mode = mLoginMode.mode;
        }
        // This check runs even after a successful start, so a login that finished meanwhile still
        // tears the tunnel down.
        if (mode != LoginMode.UNKNOWN) {
            if (DEBUG) LOG.d("HttpConnectorBase", "Login already done, tunneling aborted.");
            mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.TunnelType.CONNECTION);
            status = PJTunnelCenter.TunnelStatus.CANCELLED;
        }

        if (status == PJTunnelCenter.TunnelStatus.CONNECTED) {
            // tunnel connected.
            if (DEBUG) LOG.d("HttpConnectorBase", "UID tunnel (" + mUID + ") connected.");
            // The API uses 9091 when SSL is on and 9090 otherwise. Only that port becomes the API
            // URL; every other port gets its own URL.
            apiPort = (mHostUrls.isSslApi)? 9091 : 9090;
            // get mapped port, init API URL
            int apiTunnelPort = mTunnelCenter.getMappedPort(mUID, apiPort);
            if (pendingUrls == null) {
                if (apiTunnelPort > 0) mHostUrls.setApiUrl(mHostUrls.getProtocol(apiPort) + "://127.0.0.1:" + apiTunnelPort + "/");
                if (DEBUG) LOG.d("HttpConnectorBase", "connected " + getDeviceName() + " API host=" + mHostUrls.getApiUrl());
                for (int k = 0; k < portList.length; k++) {
                    if (portList[k] != apiPort) {
                        int tunnelPort = mTunnelCenter.getMappedPort(mUID, portList[k]);
                        // A non-positive mapped port means no mapping exists. That port's URL is
                        // set to null rather than left pointing at an earlier host.
                        if (tunnelPort > 0) {
                            mHostUrls.setUrl(portList[k], mHostUrls.getProtocol(portList[k]) + "://127.0.0.1:" + tunnelPort);
                        } else {
                            mHostUrls.setUrl(portList[k], null);
                        }
                    }
                }
            } else {
                if (apiTunnelPort > 0) pendingUrls.setApiUrl(pendingUrls.getProtocol(apiPort) + "://127.0.0.1:" + apiTunnelPort + "/");
                if (DEBUG) LOG.d("HttpConnectorBase", "connected API host=" + pendingUrls.getApiUrl());
                for (int k = 0; k < portList.length; k++) {
                    if (portList[k] != apiPort) {
                        int tunnelPort = mTunnelCenter.getMappedPort(mUID, portList[k]);
                        if (tunnelPort > 0) {
                            pendingUrls.setUrl(portList[k], pendingUrls.getProtocol(portList[k]) + "://127.0.0.1:" + tunnelPort);
                        } else {
                            pendingUrls.setUrl(portList[k], null);
                        }
                    }
                }
            }
        } else if (status == PJTunnelCenter.TunnelStatus.IGNORED) {
            // IGNORED means no tunnel is used, so the API is addressed on the LAN host at its real
            // port instead of a mapped local one.
            if (DEBUG) LOG.d("HttpConnectorBase", "UID tunnel (" + mUID + ") ignored.");
            apiPort = (mHostUrls.isSslApi)? 9091 : 9090;
            if (pendingUrls == null) {
                // LAN access: http://lanhost:9090
                mHostUrls.setApiUrl(mHostUrls.getProtocol(apiPort) + "://" + mLanHost + ":" + apiPort + "/");
                for (int k = 0; k < portList.length; k++) {
                    if (portList[k] != apiPort) {
                        mHostUrls.setUrl(portList[k], mHostUrls.getProtocol(portList[k]) + "://127.0.0.1:" + portList[k] + "/");
                    }
                }
                if (DEBUG) LOG.d("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + mHostUrls.getApiUrl());
            } else {
                pendingUrls.setApiUrl(pendingUrls.getProtocol(apiPort) + "://" + mLanHost + ":" + apiPort + "/");
                for (int k = 0; k < portList.length; k++) {
                    if (portList[k] != apiPort) {
                        pendingUrls.setUrl(portList[k], pendingUrls.getProtocol(portList[k]) + "://127.0.0.1:" + portList[k] + "/");
                    }
                }
                if (DEBUG) LOG.d("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + pendingUrls.getApiUrl());
            }
        }
        return status;
    }

    /**
     * Tries logging in through the DDNS address. On success the connector keeps the DDNS API URL
     * and the resulting login mode. If the event is cancelled or all three attempts fail, the
     * saved URL, login result, mode and SSL flag are put back.
     */
    private boolean probeDdns(TransferAgent agent, String ddnsURL, int apiDefaultPort, HttpEvent evt) {
        if (TransferAgent.withFakeResults) return true;
        if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS (" + ddnsURL + ":" + apiDefaultPort + ") now...");
        HttpConnectorBase connector = agent.getConnector();
        HostUrlsBase urls = connector.mHostUrls;
        String apiURL = urls.getApiUrl();
        String response = agent.getResult("Login");
        LoginMode mode;
        synchronized (connector.mLoginMode) {
            mode = connector.mLoginMode.mode;
        }
        boolean apiSSL = urls.isSslApi;
        // A URL with an explicit port is used as given, and its scheme decides SSL. Otherwise the
        // host is combined with apiDefaultPort, and SSL is on only for 9091.
        if (HostUrlsBase.parseUrlPort(ddnsURL, -1) > 0) {
            urls.initApiUrl(ddnsURL);
            urls.isSslApi = ddnsURL.startsWith("https://");
        } else {
            String ddnsHost = HostUrlsBase.parseUrlHost(ddnsURL);
            urls.initApiUrl(urls.getProtocol(apiDefaultPort) + "://" + ddnsHost + ":" + apiDefaultPort + "/");
            urls.isSslApi = apiDefaultPort == 9091;
        }
        if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS URL=" + urls.getApiUrl());
        // Clears any earlier login result so syncLoginStatus below reads only this probe's answer.
        connector.clearLoginResult(false);
        boolean ok = false;
        for (int i = 0; i < 3; i++) {
            if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsURL + " (" + i + ")");
            // JSONObject.quote escapes the credentials so quotes or backslashes in them keep the
            // body valid JSON.
            if (agent.sendRequest(null, "Login", "json/",
                    (mLoginRequestCache != null) ? mLoginRequestCache : "{\n" +
                            "  \"AdminUsername\" : " + JSONObject.quote(mUserName) + ",\n" +
                            " \"AdminPassword\" : " + JSONObject.quote(mPassword) + " \n" +
                            "}", evt.sockTimeout, evt.connTimeout, evt.waittimeout)) {
                agent.waitForResponse("Login");
            }
            agent.stopRequest("Login");
            if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsURL + " (" + i + ") login "
                    + (!evt.isCancelled() && !probeCancelled ? "done." : "canceled."));
            if (evt.isCancelled()) {
                break;
            } else if (probeCancelled) {
                return false;
            }
            LoginMode ddnsMode = syncLoginStatus(agent);
            if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsURL + " (" + i + ") login result: " + getLoginModeString(ddnsMode));
            // A login error also ends the probe as success: the device answered at this address,
            // even if it refused the credentials.
            if (isLoggedIn(ddnsMode) || isLoginError(ddnsMode)) {
                synchronized (connector.mLoginMode) {
                    connector.mLoginMode.mode = ddnsMode;
                }
                ok = true;
                break;
            } // if
        } // for
        if (!ok) {
            urls.initApiUrl(apiURL);                // restore
            agent.setResult("Login", response);     // restore
            synchronized (connector.mLoginMode) {
                connector.mLoginMode.mode = mode;   // restore
            }
            urls.isSslApi = apiSSL;                 // restore
        }
        return ok;
    }

    private void validateSSLType(boolean sslEnabled) {
        if (DEBUG) LOG.i("HttpConnectorBase", "validate SSL type: API port=" + mHostUrls.getApiPort(-1) + "...");
    }

    /**
     * A device counts as being checked if it matches by identity or strID in the device map, or is
     * named by a running check task. CheckAliveList tasks carry a String[] of UIDs in key; other
     * tasks are matched through their handler's device id. The two locks are taken one after the
     * other, never nested.
     */
    public static boolean isDeviceChecking(DeviceDataBase d) {
        synchronized (mCheckAliveDeviceMap) {
            for (DeviceDataBase db : mCheckAliveDeviceMap.values()) {
                if (db == d || db.strID.equals(d.strID)) return true;
            }
        }
        synchronized (mCheckAliveTasks) {
            for (HttpEvent evt : mCheckAliveTasks.keySet()) {
                if (evt.tag.equals("CheckAliveList")) {
                    String[] uids = (String[])evt.key;
                    for (String s : uids) {
                        if (s.equals(d.strUID)) return true;
                    }
                } else {
                    if (evt.handler != null && evt.handler.getDeviceId().equals(d.strID)) return true;
                }
            }
        }
        return false;
    }

    /**
     * An event matches on tag plus one of three callback cases. The caller passes the shared
     * procEventCallback, or passes null for any owner, or owns a rooted queued event. For the
     * check-alive tags, tasks already running also count as queued.
     */
    public static boolean isEventQueued(Handler callback, String tag) {
        boolean list = tag.equals("CheckAliveList") || tag.equals("CheckAlive");
        synchronized (procEventQueue) {
            for (HttpEvent evt : procEventQueue) {
                if (evt.tag.equals(tag) && (callback == procEventCallback || callback == null || (evt.callback != null && evt.callback.get() == callback && evt.rooted))) {
                    return true;
                }
            }
        }
        if (list) {
            synchronized (mCheckAliveTasks) {
                for (HttpEvent evt : mCheckAliveTasks.keySet()) {
                    if (evt.tag.equals(tag)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entries are separated by a blank line. An empty log gives "" rather than null.
     */
    public static String getEventLog() {
        String log = null;
        for (String msg : mEventLog) {
            if (log == null) {
                log = msg;
            } else {
                log += "\n\n" + msg;
            }
        }
        return (log == null)? "" : log;
    }

    /**
     * Only entries beginning with "start <tag> at " are kept. For tag "Login" that prefix is
     * "start Login at ".
     */
    public static String getEventLogByTag(String tag) {
        String log = null;
        for (String msg : mEventLog) {
            if (msg.startsWith("start " + tag + " at ")) {
                if (log == null) {
                    log = msg;
                } else {
                    log += "\n\n" + msg;
                }
            }
        }
        return (log == null)? "" : log;
    }

}
