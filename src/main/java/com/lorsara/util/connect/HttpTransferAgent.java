/*
 * Runs HTTP requests for a TransferAgent, tracking one current request at a time. sendHttpRequest
 * resolves host, scheme and port from HostUrlsBase, builds the URL and submits a FutureTask to the
 * shared executor, which runs an HttpHandler. The inner TransferListener takes the handler's
 * result, follows 301 and 302 redirects by rewriting stored host URLs and resending, and sets the
 * received or aborted flags. Callers poll those flags with waitForHttpResponse, then parse the
 * result through postMethod; cancelHttpRequest, stopHttpRequest and release end the work. Most
 * calls take a request type and do nothing, or report failure, when it differs from the current
 * one.
 */
package com.lorsara.util.connect;

import com.lorsara.util.LOG;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

final class HttpTransferAgent {
    private static final String TAG = "HttpTransferAgent";
    static final int DEFAULT_WAITTIMEOUT = 5000;
    /**
     * Static, so changing it affects every instance. waitForHttpResponse uses it when the
     * per-request wait is not positive.
     */
    static int defaultWaitTimeout = DEFAULT_WAITTIMEOUT;
    
    String mHttpResponse = null;
    String mHttpType = null;

    /**
     * These stay -1 until sendHttpRequest stores them. Non-positive values later fall back to the
     * defaults in HttpHandler or waitForHttpResponse.
     */
    private int sockTimeout = -1;
    private int connTimeout = -1;
    private int waittimeout = -1;
    private String mRequestData = null;
    private String mRequestPath;
    private String mRequestType = null;
    /**
     * The text after the last ':' of the request host, later parsed as an int in redirect
     * handling.
     */
    private String mPrePort = null;

    private final HttpListener mTransferListener;
    private final TransferAgent mTransferAgent;
    final HostUrlsBase mHostUrls;
    private FutureTask<String> mHttpTask = null;
    private HttpHandler mHttpHandler = null;

    /**
     * requestOn is true from a send until a response, cancel or stop. taskOn becomes false only in
     * release and then blocks sends, waits and parsing.
     */
    private volatile boolean requestOn = false;
    private volatile boolean cancelling = false;
    private volatile boolean taskOn = true;

    private boolean withSSL = false;
    /**
     * Set by the listener on the executor thread and polled by waitForHttpResponse on the caller's
     * thread, hence volatile.
     */
    private volatile boolean responseAborted = false;
    private volatile boolean responseReceived = false;
    
    TransferAgent.ParsingMethod mParsingMethod = null;
    /**
     * An empty token means no Token header is sent.
     */
    private String mToken = "";

    HttpTransferAgent(TransferAgent t, HostUrlsBase host) {
        mRequestType = "";
        mHttpResponse = "";
        mParsingMethod = null;
        mTransferListener = new TransferListener();
        mTransferAgent = t;
        mHostUrls = host;
    }

    String getRequestType() {
        return this.mRequestType;
    }

    void setRequestType(String type) {
        this.mRequestType = type;
    }

    /**
     * Returns true once the request is recorded and, outside fake mode, submitted. It returns
     * false after release or when no API host is known.
     */
    final boolean sendHttpRequest(String httpReqType, String reqType, String sendUrl, TransferAgent.ParsingMethod parsing, String data, int socktimeout, int connectionTimeout, int waitTimeout) {
        if (!this.taskOn) {
            LOG.w(TAG, "cannot send request in exiting, op ignored.");
            return false;
        }

        // Fake-results mode records the request state the same way but submits nothing.
        // waitForHttpResponse later marks the response as received after the fake delay.
        if (TransferAgent.withFakeResults) {
            this.requestOn = true;
            this.sockTimeout = socktimeout;
            this.connTimeout = connectionTimeout;
            this.waittimeout = waitTimeout;
            this.withSSL = mHostUrls.isSslApi();
            this.responseAborted = false;
            this.responseReceived = false;
            this.mRequestData = data;
            this.mRequestPath = sendUrl == null? "" : sendUrl;
            this.mRequestType = reqType;
            this.mHttpType = httpReqType;
            
            this.mParsingMethod = parsing;
            this.mTransferAgent.mResult = mHttpResponse = "";
            return true;
        }
        
        String host = mHostUrls.getApiHost();
        int port = mHostUrls.getApiPort(9090); //default use 9090 port number
        
        if (host == null) {
            LOG.w(TAG, "sendHttpRequest with null host!");
            return false;
        }
        // A still-running earlier task is cancelled only while its handler has not finished
        // sendRequest2. In either case the new request replaces the task and the shared fields.
        if (mHttpTask != null && !mHttpTask.isCancelled() && !mHttpTask.isDone()) {
            LOG.w(TAG, "HTTP thread is busying for " + mRequestType + ", request continues anyway.");
            if (mHttpHandler != null && !mHttpHandler.isStopped()) {
                this.mHttpTask.cancel(true);
            }
        }

        this.requestOn = true;
        this.sockTimeout = socktimeout;
        this.connTimeout = connectionTimeout;
        this.waittimeout = waitTimeout;
        this.withSSL = mHostUrls.isSslApi();
        this.responseAborted = false;
        this.responseReceived = false;
        this.mRequestData = data;
        this.mRequestPath = sendUrl == null? "" : sendUrl;
        this.mRequestType = reqType;
        this.mHttpType = httpReqType;
        
        this.mParsingMethod = parsing;
        this.mTransferAgent.mResult = mHttpResponse = "";

        if (!host.contains("://"))
            host = (this.withSSL ? "https://" : "http://") + host;
        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);

        if( !HostUrlsBase.hasPort(host)) {
            if (port > 0)
                host += ":" + port;
            else 
                host += ":" + (this.withSSL ? 9091 : 9090);
        }

        // Besides building the URL, this call updates mPrePort, which the redirect handling reads.
        final String localUrl = initParseRequestUrl(host, sendUrl);
        // Copied into finals so the task uses this request's values even if a later send
        // overwrites the fields.
        final String localData = this.mRequestData;
        final String localType = this.mHttpType;
        final int localSockTimeout = this.sockTimeout;
        final int localConnTimeout = this.connTimeout;

        if( HttpConnectorBase.DEBUG )
            LOG.d(TAG, "sendHttpRequest host="+ host +" >> " + localUrl);

        mHttpTask = new FutureTask<>(new Callable<String>() {
            @Override
            public final String call() throws Exception {
                return continueHttpRequest(localType, localUrl, localData, localSockTimeout, localConnTimeout);
            }
        });
        // Submission returns at once. The result arrives through TransferListener, not through the
        // future's value.
        TransferAgent.mExecutorPool.submit(mHttpTask);
        return true;
    }

    /**
     * Short form used for redirect resends, taking the timeouts stored by the last send.
     */
    private final String continueHttpRequest(String httpReqType, String url, String data) {
        return continueHttpRequest(httpReqType, url, data, this.sockTimeout, this.connTimeout);
    }

    /**
     * Runs on the executor thread for the first attempt, and on that same thread inside the
     * listener for redirects. It returns null after release, when no request is active, or when
     * the send throws.
     */
    private final String continueHttpRequest(String httpReqType, String url, String data, int sockTo, int connTo) {
        if (!this.taskOn || !this.requestOn) return null;
        HashMap<String, String> header = null;
        if (!mToken.isEmpty()) {
            header = new HashMap<>();
            header.put("Token", this.mToken);
        }
        // Replacing mHttpHandler makes the busy check in sendHttpRequest look at the newest
        // handler.
        mHttpHandler = new HttpHandler(httpReqType, url, data, header);
        mHttpHandler.addHttpListener(mTransferListener);

        String resReport = null;
        try {
            resReport = mHttpHandler.sendRequest2(sockTo,
                    connTo);
        } catch (Exception e) {
            // By now the handler's finally block has already notified the listener with isFailed()
            // true, so responseAborted has been set there.
            LOG.printStackTrace(TAG, e);
        	return null;
        }

        return resReport;
    }

    /**
     * Clearing taskOn first blocks later sends, waits and parsing. The null type then cancels
     * whatever request is active.
     */
    void release() {
        this.taskOn = false;
        cancelHttpRequest(null);
    }
    
    /**
     * A null reqType matches any current request.
     */
    void cancelHttpRequest(String reqType) {
        if (!this.requestOn) return;
        if (reqType != null && !reqType.equals(mRequestType)) {
            LOG.d(TAG, "HTTP cancel (" + reqType + ") mismatched (" + mRequestType + ").");
            return;
        }
        
        if (this.cancelling) return;
        this.cancelling = true;
        LOG.d(TAG, "HTTP request ("+reqType+") cancels now.");
        
        // cancel(true) interrupts the running task. requestOn is cleared even when the task had
        // already finished.
        if (mHttpTask != null && !mHttpTask.isCancelled() && !mHttpTask.isDone()) {
            LOG.d(TAG, "HTTP request cancels now.");
            this.mHttpTask.cancel(true);
        }
        this.requestOn = false;
        this.cancelling = false;
    }

    final boolean isRequesting() {
        return this.requestOn;
    }
    
    /**
     * Unlike cancelHttpRequest, a null reqType is rejected here. Returns true when nothing is
     * active or the task ended.
     */
    final boolean stopHttpRequest(String reqType) {
        if (!this.requestOn) return true;
        if (reqType == null || !reqType.equals(mRequestType)) {
            LOG.i(TAG, "HTTP stop ("+reqType+") mismatched (" + mRequestType + ").");
            return false;
        }

        if( HttpConnectorBase.DEBUG )
            LOG.d(TAG, "HTTP request (" + reqType + ") stops now.");
        
        if (TransferAgent.withFakeResults) {
            this.requestOn = false;
            return true;
        }
        
        boolean ret = false;
        int count = 0;
        // Trace: if cancel throws, continue jumps to the loop test with count 1 and ret false, so
        // one more pass runs. If it throws again, the loop ends at count 2 with ret false.
        // requestOn is cleared either way.
        do {
            if ( mHttpTask != null && !mHttpTask.isCancelled() && !mHttpTask.isDone()) {
                ret = false;

                try {
                    this.mHttpTask.cancel(true);
                } catch (Exception e) {
                    // retry once more
                    continue;
                }
            }
            ret = true;
        } while(++count < 2 && !ret);
        this.requestOn = false;
        return ret;
    }

    /**
     * Delegates parsing to the ParsingMethod given with the request, passing the stored request
     * type. A null reqType matches any type.
     */
    final Object postMethod(String reqType) {
        if (!this.taskOn) return null;
        if (mParsingMethod != null && (reqType == null || reqType.equals(mRequestType)))
            return mParsingMethod.postMethod(mRequestType, mTransferAgent);
        else {
            LOG.e(TAG, " null or illegal method ("+mRequestType+") for " + reqType + "!");
            return null;
        }
    }
    
    /**
     * Same check and delegation as the one-argument form.
     */
    final Object postMethod(String reqType, String data) {
        if (!this.taskOn) return null;
        if (mParsingMethod != null && (reqType == null || reqType.equals(mRequestType)))
            return mParsingMethod.postMethod(mRequestType, mTransferAgent);
        else {
            LOG.e(TAG, " null or illegal method ("+mRequestType+") for " + reqType + "!");
            return null;
        }
    }
    
    /**
     * Returns false after release or for a different type, even if a response arrived.
     */
    final boolean responseReceived(String reqType) {
        if (reqType == null || reqType.equals(mRequestType)) {
            if (!this.taskOn) return false;
            return this.responseReceived;
        }
        return false;
    }

    final boolean responseAborted() {
        return this.responseAborted;
    }

    void setToken(String t) {
        // Null is turned into an empty string, so the isEmpty() check in continueHttpRequest never
        // sees null.
        this.mToken = t == null? "" : t;
    }

    private final String initParseRequestUrl(String host, String sendUrl) {
        // remember the port part of the host for redirect handling
        String[] hostParts = host.split(":");
        String portString = hostParts[hostParts.length - 1];

        if( portString.endsWith("/"))
            this.mPrePort = portString.substring(0,portString.length() - 1);
        else
            this.mPrePort = portString;

        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);

        if (sendUrl != null && !sendUrl.isEmpty() && !sendUrl.endsWith("/"))
            sendUrl += "/";

        // With a null request type, the host is returned without any path.
        if (mRequestType != null)
            host += "/" + (sendUrl == null? "" : sendUrl) + mRequestType;
        if( HttpConnectorBase.DEBUG ) LOG.d(TAG, "Send mPrePort : " + this.mPrePort );
        if( HttpConnectorBase.DEBUG ) LOG.d(TAG, "Send URL : " + host );
        return host;
    }
    
    final void waitForHttpResponse(String reqType) {
        if (reqType != null && !reqType.equals(mRequestType)) {
            LOG.w(TAG, "HTTP request wait ("+reqType+") mismatches target ("+mRequestType+").");
            return;
        }
        
        // Polls in 50 ms steps. For example, 5000 ms gives 100 steps. Because the body runs at
        // least once, a timeout under 50 ms still sleeps one step.
        int resTimeout = waittimeout > 0? waittimeout : defaultWaitTimeout;
        int count = 0;
        int counter = resTimeout / 50;
        if( HttpConnectorBase.DEBUG ) LOG.d(TAG, reqType + " wait for HTTP response timeout..." + "(" + counter + ")");
        do {
            count++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                LOG.printStackTrace(TAG, e1);
                // On interrupt this returns at once, with the interrupted status cleared by sleep.
                return;
            }
            // In fake mode, with a fake delay of 120, the response counts as received on the third
            // step (150 ms).
            if (TransferAgent.withFakeResults && count * 50 >= TransferAgent.mFakeDelay) {
                if( HttpConnectorBase.DEBUG )
                    LOG.d(TAG, "notify HTTP fake response");
                responseReceived = true;
                break;
            }
        } while (!responseAborted && !responseReceived && count < counter && requestOn && taskOn);

    }

    /**
     * Invoked on the executor thread from HttpHandler's finally block. Redirect resends therefore
     * nest inside this call.
     */
    final class TransferListener implements HttpListener {
        public TransferListener() {
        }

        @Override
        public void notifyHTTPResponse(HttpHandler handler) {
            try {
                // Stored first, so the normal completion path below sees the body.
                mHttpResponse = handler.getResponse();
                String HttpResMsg2 = handler.getHttpResMsg();
                
                // redirection handling
                if( HttpResMsg2 != null && HttpResMsg2.length() != 0 ){
                	
                	int resCode = handler.getResCode();
                	if( resCode == 301 || resCode == 302 ){
                		List<String> redirectLocation = handler.getResHeader().get("Location");
                		
                		String urlRedirect = redirectLocation.get(0);
                		if( HttpConnectorBase.DEBUG )
                			LOG.i(TAG, "The redirect location is " + urlRedirect);
                		
                		String[] patchPart = urlRedirect.split("/");
                		int host_port = Integer.valueOf( mPrePort );
                		boolean redirect_flag = false;
                		
                		int[] default_port_list = mHostUrls.getDefaultPortList();
                		//Check port number for default port
                		if( host_port > 0 && default_port_list != null ){
                			for( int i = 0 ; i < default_port_list.length ; i++ ){
                				
                				if( default_port_list[i] == host_port ){
                					String reqType = mTransferAgent.getRequestType();
                					
                					if ( reqType.equals("Probe")){
            							String[] split_result_1 = urlRedirect.split("://");
            							String[] split_result_2 = split_result_1[1].split("/");
            							/* Return new url to probe */
                						mHttpResponse = split_result_1[0] + "://" + split_result_2[0];
                						
                						if( HttpConnectorBase.DEBUG ) LOG.i(TAG, "get redirect URL to " + mHttpResponse );
                						
                						mTransferAgent.mResult = "OK";
                						responseReceived = true;
                						requestOn = false;
                						return;
                					}
                					
                					mHostUrls.setUrl(host_port, patchPart[2]);
                					
                					if( HttpConnectorBase.DEBUG ) LOG.i(TAG, "Redirect to " + mHostUrls.getUrl(host_port));
                					
                					//Reset the response flags
                					responseReceived = false;
                					mTransferAgent.mResult = "";
                					
                					String localUrl = initParseRequestUrl(mHostUrls.getUrl(host_port), mRequestPath);
                					// Resends synchronously on this thread with a null method, so
                					// HttpHandler keeps the connection default. The nested handler
                					// notifies this listener again, so chained redirects repeat
                					// this path.
                					continueHttpRequest(null, localUrl, mRequestData);
                					redirect_flag = true;
                					
                					break;
                				}
                			}
                		}
               			// A positive port that is not in the default list redirects the API URL
               			// instead.
               			if( !redirect_flag && host_port > 0 ){
               				//Not a default port: redirect the API URL
               				mHostUrls.setApiUrl(patchPart[2]);
               				
               				String redirectURL = mHostUrls.getApiUrl();         				
               				if( HttpConnectorBase.DEBUG ) LOG.i(TAG, "Redirect API URL to " + redirectURL);
               				
           					responseReceived = false;
           					mTransferAgent.mResult = "";
           					
           					String localUrl = initParseRequestUrl(redirectURL, mRequestPath);
           					continueHttpRequest(null, localUrl, mRequestData);
           					redirect_flag = true;
               			}
               			
               			// Reached only when the host port is not positive, since both branches
               			// above set the flag for every positive port.
               			if( !redirect_flag ){ 
               				LOG.e(TAG, "redirect for unrecognized host: " + patchPart[2]);
               			}

               			// After a redirect, the nested call's listener sets the outcome. In the
               			// unrecognized case neither flag is set, so a waiter runs until its
               			// timeout.
               			return;
                	}
                }
                
                // A non-200 response without an exception carries an empty, non-null body, so it
                // counts as received.
                if (handler.isFailed() || mHttpResponse == null) {
                    responseAborted = true;
                } else {
                    responseReceived = true;
                    requestOn = false;
                }
            } catch (Exception e) {
                LOG.printStackTrace(TAG, e);
                // Any exception here, for example a missing Location header or a non-numeric
                // mPrePort, marks the response as aborted.
                responseAborted = true;
            }
        }
    }
}
