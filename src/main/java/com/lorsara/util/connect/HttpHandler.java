/*
 * Performs one blocking HTTP request with HttpURLConnection and keeps its outcome on the instance
 * for a listener to read. The constructor fixes the method, URL, body and extra headers.
 * sendRequest2 resets the failed and stopped flags, sends the request, and records the response
 * message, code and headers; it reads the body only on a 200. Its finally block always notifies
 * the registered listener before it disconnects, so addHttpListener must be called before
 * sendRequest2. The getters then report the outcome of the last call.
 */
package com.lorsara.util.connect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("deprecation")
class HttpHandler {
    private static final String TAG = "HttpHandler";
    private static final boolean DEBUG = false;
    
    /**
     * Fallback timeouts for sendRequest2 when it is given a non-positive value: the connect
     * timeout falls back to the request value and the read timeout to the socket value.
     */
    private final static int HTTP_REQUEST_TIMEOUT_MS = 8000;
    private final static int HTTP_SOCKET_TIMEOUT_MS = 12000;
    /**
     * Written into the process-wide http.maxConnections system property on every send, so it is
     * not limited to this instance.
     */
    private final static int HTTP_MAX_CONNECTIONS = 30;
    
    private String urlstring = "";
    /**
     * Null selects the no-body branch of sendRequest2. Any non-null string, even an empty one, is
     * written as a fixed-length UTF-8 body.
     */
    private String postRequestParameters = null;
    /**
     * After a send reaches a response, this holds the body of a 200 response or an empty string
     * for any other code. It stays null until then.
     */
    private String resMessage = null;
    /**
     * Stays -1 until a send has read a status code.
     */
    private int resCode = -1;
    private String httpMsg = "";
    /**
     * Set only when sendRequest2 throws, and read by the listener during the same call.
     */
    private boolean requestFailed;
    /**
     * Set at the end of every sendRequest2, whether it succeeded or failed.
     */
    private boolean requestStopped;
    /**
     * Extra request headers. In the no-body branch these, and the Accept and User-Agent headers,
     * are added only when this map is non-null.
     */
    private HashMap<String, String>  header = null ;
    /**
     * Null keeps the connection's default request method.
     */
    private String httpType = null ;
    private Map<String, List<String>> resHeader;

    private HttpListener httpListener;

    public boolean isStopped() {
        return requestStopped;
    }

    public boolean isFailed() {
        return requestFailed;
    }

    @SuppressWarnings("unused")
    public String getURL() {
        return this.urlstring;
    }
    
    public String getResponse() {
        return this.resMessage;
    }

    @SuppressWarnings("unused")
    public int getResCode(){
    	return this.resCode;
    }
    
    public String getHttpResMsg(){
    	return this.httpMsg;
    }
    
    public Map<String, List<String>> getResHeader(){
    	return this.resHeader;
    }
    
    /* constructor */
    public HttpHandler(String type, String urlstr, String reqParams, HashMap<String, String> header) {
    	httpType = type ;
        urlstring = urlstr;
        postRequestParameters = reqParams;
        this.header = header ;
        requestFailed = false;
        requestStopped = false;
    }
    
    public void addHttpListener(HttpListener listener) {
        httpListener = listener;
    }
    
    // HttpUrlConnection
    public String sendRequest2(int readTimeout, int connectTimeout) throws Exception{
        requestFailed = false;
        requestStopped = false;

        String body = "";
        BufferedReader reader = null;

        // Sets a system property, so the limit applies to the whole process rather than to this
        // handler alone.
        System.setProperty("http.maxConnections", HTTP_MAX_CONNECTIONS + "");

        URL url = new URL(urlstring);
        // openConnection does not connect yet, so request properties can still be set until the
        // output or input stream is requested.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
        	if( httpType != null) {
        		conn.setRequestMethod(httpType);
        	}
        	
            // A non-positive value falls back to the default. For example, connectTimeout 0 gives
            // 8000 ms and readTimeout -1 gives 12000 ms.
            conn.setConnectTimeout(connectTimeout > 0 ? connectTimeout : HTTP_REQUEST_TIMEOUT_MS);
            conn.setReadTimeout(readTimeout > 0 ? readTimeout : HTTP_SOCKET_TIMEOUT_MS);
            // redirects are handled by the listener
            conn.setInstanceFollowRedirects(false);

            if (conn instanceof HttpsURLConnection) {
            	HttpsURLConnection conns = (HttpsURLConnection) conn;
            	SSLSocketFactory factory = getTrustAllSslSocketFactory();
                conns.setSSLSocketFactory(factory);
            }

            // A non-null body selects this branch, which writes the body whatever httpType is.
            if( this.postRequestParameters != null ) {
	            conn.setDoOutput(true); //send POST
	            conn.setRequestProperty("Accept", "text/xml");
	            conn.setRequestProperty("Content-Type", "text/xml");
                if (TransferAgent.mUserAgent != null)
                    conn.setRequestProperty("User-Agent", TransferAgent.mUserAgent);

	            // The length is counted in UTF-8 bytes, not chars, to match the writer below. For
	            // example, "é" is one char but two bytes, so a char count would not match what the
	            // fixed-length stream receives.
	            final int length = postRequestParameters.getBytes("UTF-8").length;
	
	            conn.setFixedLengthStreamingMode(length);
	            
	            // headers must be set before the connection is opened
	            if (header !=null){
		            for (Map.Entry<String, String> entry : header.entrySet()) {
		            	conn.setRequestProperty(entry.getKey(), entry.getValue());
					}
	            }

	            // Requesting the output stream opens the connection, so every request property has
	            // to be set above this line.
	            OutputStream os = conn.getOutputStream();
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	
	            writer.write(postRequestParameters);
	            writer.flush();
	            writer.close();
	            os.close();
	            
	            // The message, code and headers all come from the same single response.
	            httpMsg = conn.getResponseMessage();
	            resCode = conn.getResponseCode();
	            resHeader = conn.getHeaderFields();
	            
	            // Only a 200 reads the body. Any other code, including 301 and 302 because
	            // redirects are not followed, leaves the body empty, and the listener reads the
	            // code and headers instead.
	            if (resCode == HttpURLConnection.HTTP_OK) {
	                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                StringBuilder resp = new StringBuilder();
	                String line;
	                // readLine strips line terminators, so the lines of a multi-line body are
	                // joined with no separator.
	                while ((line = reader.readLine()) != null)
	                    resp.append(line);
	                body = resp.toString();
	            }
	            resMessage = body;
            }else{
            	// Without a body, all headers, the fixed Accept and User-Agent included, depend on
            	// the header map being non-null.
            	if(header !=null){
            		
            		conn.setRequestProperty("Accept", "text/xml");
                    if (TransferAgent.mUserAgent != null)
                        conn.setRequestProperty("User-Agent", TransferAgent.mUserAgent);

                	for (Map.Entry<String, String> entry : header.entrySet()) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    if ("POST".equals(httpType) || "PUT".equals(httpType)) {
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                	writer.flush();
                    writer.close();
                    os.close();
                    }
            	}
            	
	            httpMsg = conn.getResponseMessage();
	            resCode = conn.getResponseCode();
	            resHeader = conn.getHeaderFields();
	            
	            if (resCode == HttpURLConnection.HTTP_OK) {
	                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                StringBuilder resp = new StringBuilder();
	                String line;
	                while ((line = reader.readLine()) != null)
	                    resp.append(line);
	                body = resp.toString();
	            }
	            resMessage = body;            	
            }
        } catch (Exception e1) {
        	// Marks the failure before rethrowing, so the listener notified in finally sees
        	// isFailed() return true.
        	requestFailed = true;
        	throw e1;
        	
        } finally {
            //close reader
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            // The listener is notified on failure too. It may start a follow-up request from
            // inside this call, before this connection is disconnected and requestStopped is set.
            httpListener.notifyHTTPResponse(this);
            conn.disconnect();
            requestStopped = true;
        }
        // Returns the body, which is empty for a non-200 response. When an exception occurs the
        // catch rethrows, so nothing is returned.
        return body;
    }
    
    /* utility */
    @Deprecated
    @SuppressWarnings({"unchecked","rawtypes"})
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Joins the entries as key=value pairs separated by "&", each part URL-encoded in UTF-8.
        // For example, {a: "x y"} gives "a=x+y". The pair order follows the HashMap's iteration
        // order.
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (Map.Entry entry : params.entrySet()) {
            if (first)
                first = false;
            else
                sb.append("&");

            sb.append(URLEncoder.encode((String)entry.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
    
    private static SSLSocketFactory getTrustAllSslSocketFactory() throws Exception {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
 
            @Override
            public void checkClientTrusted(X509Certificate[] certificates,
                    String authType) throws CertificateException {
            }
 
            @Override
            public void checkServerTrusted(X509Certificate[] certificates,
                    String authType) throws CertificateException {
            }
        }
        };
 
        // Install the all-trusting trust manager
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, trustAllCerts, new SecureRandom());
        return sslcontext.getSocketFactory();
    }
}
