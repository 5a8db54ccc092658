/*
 * Wraps one HttpTransferAgent per connector, turning named requests into HTTP calls and their JSON
 * responses into strings and objects. Before sendRequest or setResponseData can work,
 * setParsingMethods must fill a static map from request name to ParsingMethod; each entry names
 * the JSON key that holds the result. After sendRequest, stopRequest collects the response,
 * decrypts it if an EncryptionHandler is set, and calls the transfer agent's postMethod.
 * ParsingMethod and parseResponseString fill mResult, mLoginResult and myJson for the getters and
 * parse helpers. Static fake-result mode can answer requests with canned strings instead, and
 * getInstance records each agent in a static map that release and releaseAll clear.
 */
package com.lorsara.util.connect;

import com.lorsara.util.LOG;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransferAgent {
    /**
     * Holds the agent registered for each connector by getInstance; a second getInstance with the
     * same connector replaces the earlier entry. All access synchronizes on the map itself.
     */
    private static HashMap<HttpConnectorBase, TransferAgent> mAgentMap = new HashMap<HttpConnectorBase, TransferAgent>();
    private static final String TAG = "TransferAgent";

    private final HttpTransferAgent mHttpTransferAgent;
    private final HttpConnectorBase mConnector;

    /**
     * Optional hook: when set, sendRequest passes outgoing post data through encryptData and
     * stopRequest passes raw responses through decryptData. Fake-mode sends and matching fake
     * responses bypass it.
     */
    public interface EncryptionHandler {
        String encryptData(final String oriData);
        String decryptData(final String encData);
    }
    private EncryptionHandler mEncryptionHandler = null;
    public void setEncryptionHandler(final EncryptionHandler handler) {
        mEncryptionHandler = handler;
    }
    /**
     * Binds a request name (mCommand) to the JSON key (mResultTag) whose string value becomes that
     * request's result.
     */
    public static class ParsingMethod {
        protected final String mCommand;
        protected final String mResultTag;

        public ParsingMethod(String method, String tag) {
            mCommand = method;
            mResultTag = tag;
        }

        /**
         * Parses the agent's raw response into agent.myJson and returns the string under
         * mResultTag. A null or empty response gives an empty JSONObject and so an empty result;
         * unparsable text also resets myJson to empty and returns "". Example: response
         * {"LoginResult":"OK"} with tag LoginResult returns "OK", and parseResponseString also
         * records it as the login result.
         */
        public final String parseResponseResult(TransferAgent agent) {
            try {
                if (agent.mHttpResponse != null && !agent.mHttpResponse.isEmpty()) {
                    if (HttpConnectorBase.DEBUG_RX)
                        LOG.d(TAG, "get response result " + mResultTag + ":\n" + agent.mHttpResponse);
                    agent.myJson = new JSONObject(agent.mHttpResponse);
                }
                else {
                    agent.myJson = new JSONObject();
                }
            } catch (Exception e) {
                LOG.printStackTrace(TAG, e);
                agent.myJson = new JSONObject();
                return "";
            }

            return agent.parseResponseString(mResultTag);
        }

        /**
         * Works like the other overload, but for a canned fake response, which is first stored as
         * the agent's raw response so getResponseData returns it too.
         */
        public final String parseResponseResult(TransferAgent agent, String result) {
            try {
                if (HttpConnectorBase.DEBUG_RX)
                    LOG.d(TAG, "get fake response result " + mResultTag + ":\n" + result);
                agent.mHttpResponse = result;
                agent.myJson = new JSONObject(result);
            } catch (Exception e) {
                LOG.printStackTrace(TAG, e);
                agent.myJson = new JSONObject();
                return "";
            }

            return agent.parseResponseString(mResultTag);
        }

        /**
         * Sets agent.mResult only when the request name matches this method's command; otherwise
         * it only logs the mismatch. This base version always returns null.
         */
        public Object postMethod(String request, TransferAgent agent) {
            if (request.equals(mCommand)) {
                agent.mResult = parseResponseResult(agent);
            }
            else {
                LOG.e(TAG, "POST: request type (" + request + ") mismatches command (" + mCommand + ")!");
            }
            return null;
        }
    }
    /**
     * Maps request name to parsing method and is shared by all agents. It is null until
     * setParsingMethods runs and again after releaseAll, and while null, sendRequest and
     * setResponseData fail.
     */
    private static HashMap<String, ParsingMethod> mParsingMethods = null;

    /**
     * Stores the caller's map itself, so every agent sees later changes to it; always returns
     * true.
     */
    public static boolean setParsingMethods(HashMap<String, TransferAgent.ParsingMethod> parsingMethods) {
        mParsingMethods = parsingMethods;
        return true;
    }
    public void setToken(String token) {
        if (mHttpTransferAgent != null)
            mHttpTransferAgent.setToken(token);
    }

    public String getRequestType() {
        return mHttpTransferAgent == null ? null : mHttpTransferAgent.getRequestType();
    }

    /**
     * Sends with no post data, passing -1 for both timeouts and for qLimit.
     */
    public boolean sendRequest(String url, String request, String api) {
        return sendRequest(url, request, api, null, -1, -1, -1);
    }

    /**
     * Returns false without sending when there is no transfer agent or no parsing method is
     * registered for the request name. resultObject is cleared before every send so a stale object
     * from an earlier request is not read.
     */
    public boolean sendRequest(String url, String request, String api,
                               final String postData, int connTimeOut, int readTimeOut, int qLimit) {
        if (mHttpTransferAgent == null) return false;

        String encData;
        ParsingMethod pm = mParsingMethods == null ? null : mParsingMethods.get(request);
        if (pm == null) {
            LOG.e(TAG, "fail to get parsing method of " + request + "!");
            return false;
        }

        // In fake mode the raw post data goes straight to the transfer agent, with no logging and
        // no encryption.
        if (withFakeResults) {
            resultObject = null;
            return mHttpTransferAgent.sendHttpRequest(url, request, api, pm, postData, connTimeOut, readTimeOut, qLimit);
        }

        if (HttpConnectorBase.DEBUG_TX)
            LOG.d(TAG, "send request " + request + (postData == null ? " (null)" : (":\n" + postData)));
        // Encryption happens only when a handler is set; a null postData is still handed to the
        // handler.
        if (mEncryptionHandler != null)
            encData = mEncryptionHandler.encryptData(postData);
        else
            encData = postData;
        if (HttpConnectorBase.DEBUG_TX && postData != null && mEncryptionHandler != null)
            LOG.d(TAG, "send request (enc) " + request + (encData == null ? " (null)" : (":\n" + encData)));
        resultObject = null;

        return mHttpTransferAgent.sendHttpRequest(url, request, api, pm, encData, connTimeOut, readTimeOut, qLimit);
    }

    public boolean isRequesting() {
        return mHttpTransferAgent == null ? false : mHttpTransferAgent.isRequesting();
    }

    public void waitForResponse(String api) {
        if (mHttpTransferAgent != null)
            mHttpTransferAgent.waitForHttpResponse(api);
    }

    public void cancelRequest(String api) {
        if (mHttpTransferAgent == null) return;
        mHttpTransferAgent.cancelHttpRequest(api);
    }

    private static final String LOGIN = "Login";

    /**
     * Clears results only if forType is the current request type, so resetting another type does
     * nothing. A LOGIN reset also clears the separately kept login result; reset_object
     * additionally drops resultObject and the raw response.
     */
    public void resetResult(String forType, boolean reset_object) {
        if (forType == null || mHttpTransferAgent == null || !forType.equals(mHttpTransferAgent.getRequestType()))
            return;

        if (forType.equals(LOGIN)) {
            mLoginResult = "";
        }
        mResult = "";

        if (reset_object) {
            resultObject = null;
            if (mHttpResponse == null || mHttpResponse.isEmpty())
                return;
            mHttpResponse = "";
        }
    }

    /**
     * Injects a result string as if forType had just completed: forType becomes the current
     * request type, and LOGIN results are also copied into mLoginResult. A null resultData is
     * ignored.
     */
    public void setResult(String forType, String resultData) {
        if (resultData == null)
            return;

        if (mHttpTransferAgent == null)
            return;

        mHttpTransferAgent.setRequestType(forType);

        mResult = resultData;

        if (forType != null && forType.equals(LOGIN))
            mLoginResult = resultData;
    }

    /**
     * Login results are returned whatever the current request type is, because mLoginResult
     * survives later requests. For other types a result comes back only when a request type is set
     * and forType matches it or is null. Example: after a request of type A, getResult("B") is
     * null while getResult(null) returns A's result.
     */
    public String getResult(String forType) {
        if (mHttpTransferAgent == null) return null;
        if (forType != null && forType.equals(LOGIN))
            return mLoginResult;
        if (mHttpTransferAgent.getRequestType() == null || forType != null && !forType.equals(mHttpTransferAgent.getRequestType()))
            return null;
        return mResult;
    }

    /**
     * ParsingMethod, setResult and stopRequest fill these fields: mResult holds the last result,
     * mLoginResult the last login result, and myJson the parsed response that the parse helpers
     * read.
     */
    public String mResult = null;
    private String mLoginResult = null;
    public Object resultObject;
    private String mHttpResponse = null;
    private JSONObject myJson = null;

    /**
     * Stops the request through the transfer agent and returns the outcome of that stop, then
     * fills mHttpResponse and resultObject from whatever arrived.
     */
    public boolean stopRequest(String request) {
        if (mHttpTransferAgent == null) return false;

        boolean check = mHttpTransferAgent.stopHttpRequest(request);
        if (mHttpTransferAgent.responseReceived(request)) {
            // In fake mode the canned string for the request is used only when the pending parsing
            // method's command matches; otherwise the real path below runs.
            if (withFakeResults) {
                mHttpResponse = mFakeResultMap.get(request);
                ParsingMethod pm = mHttpTransferAgent.mParsingMethod;
                if (request.equals(pm.mCommand)) {
                    mResult = pm.parseResponseResult(this, mHttpResponse);
                    resultObject = mHttpTransferAgent.postMethod(request, mHttpResponse);
                    if (HttpConnectorBase.DEBUG)
                        LOG.d(TAG, mHttpTransferAgent.mHostUrls.getApiUrl() + " get fake response " + request +
                                (mResult == null || mResult.isEmpty() ? ": (null)" : (":\n" + mResult)));
                    return check;
                }
            }
            // An aborted response leaves the raw response empty and no result object, and
            // postMethod is not called.
            if (mHttpTransferAgent.responseAborted()) {
                mHttpResponse = "";
                resultObject = null;
                return check;
            }
            // The response is decrypted first so mHttpResponse, which
            // ParsingMethod.parseResponseResult parses, holds plain text.
            if (mEncryptionHandler != null)
                mHttpResponse = mEncryptionHandler.decryptData(mHttpTransferAgent.mHttpResponse);
            else
                mHttpResponse = mHttpTransferAgent.mHttpResponse;
            if (HttpConnectorBase.DEBUG)
                LOG.d(TAG, mHttpTransferAgent.mHostUrls.getApiUrl() + " get response :" +
                        request + (mHttpResponse == null || mHttpResponse.isEmpty() ? " (null)" : ("\n" + mHttpResponse)));
            resultObject = mHttpTransferAgent.postMethod(request);
        }
        else {
            // With no response received, the raw response is emptied, and postMethod still runs.
            mHttpResponse = "";
            resultObject = mHttpTransferAgent.postMethod(request);
        }
        return check;
    }

    /**
     * Feeds data in as the response to forType without sending anything. It is rejected while a
     * request is in flight, when no parsing method is registered for forType, or when command
     * differs from that method's result tag. The data is stored both here and in the transfer
     * agent, with no decryption, before postMethod runs.
     */
    public boolean setResponseData(String forType, String command, String data) {
        if (mHttpTransferAgent == null || forType == null || command == null)
            return false;

        if (isRequesting()) {
            LOG.i(TAG, "set " + forType + " response data but is requesting!");
            return false;
        }

        ParsingMethod parsingMethod = mParsingMethods == null ? null : mParsingMethods.get(forType);
        if (parsingMethod == null) {
            LOG.e(TAG, "cannot find out parsing method for " + forType + "!");
            return false;
        }
        if (!parsingMethod.mResultTag.equals(command)) {
            LOG.e(TAG, "mismatched result tag of parsing method " + forType + " (" + command + ")!");
            return false;
        }

        if (HttpConnectorBase.DEBUG)
            LOG.d(TAG, "set response data (" + forType + "): " + data);
        mHttpTransferAgent.setRequestType(forType);
        mHttpTransferAgent.mParsingMethod = parsingMethod;
        mHttpResponse = data;
        mHttpTransferAgent.mHttpResponse = data;
        mHttpTransferAgent.postMethod(forType);
        return true;
    }

    /**
     * Returns the raw response text only for the current request type, and null otherwise.
     */
    public String getResponseData(String forType) {
        return mHttpTransferAgent == null || forType == null ? null :
            (forType.equals(mHttpTransferAgent.getRequestType()) ? mHttpResponse : null);
    }

    static String mUserAgent = null;

    /**
     * Fake-result state shared by all agents: when enabled, stopRequest answers requests from
     * mFakeResultMap, keyed by request name.
     */
    static boolean withFakeResults = false;
    static HashMap<String, String> mFakeResultMap = null;
    static int mFakeDelay = 0;

    /**
     * A null map disables fake mode and discards stored results. Otherwise the entries are copied
     * into a private map, so later changes to the caller's map have no effect, and a delay at or
     * below 0 becomes 0.
     */
    public static void setupFakeResults(HashMap<String, String> fakeResultMap, int delay) {
        if (HttpConnectorBase.DEBUG)
            LOG.d(TAG, (fakeResultMap == null ? "disable" : "enable") + " fake results.");

        withFakeResults = (fakeResultMap != null);

        if (!withFakeResults) {
            if (mFakeResultMap != null) {
                mFakeResultMap.clear();
                mFakeResultMap = null;
            }
            return;
        }

        mFakeDelay = delay <= 0 ? 0 : delay;
        if (mFakeResultMap == null) {
            mFakeResultMap = new HashMap<String, String>();
        }
        else
            mFakeResultMap.clear();

        for (String key : fakeResultMap.keySet()) {
            mFakeResultMap.put(key, fakeResultMap.get(key));
        }
    }

    /**
     * The shared executor pool is created by the first agent built while no pool exists, including
     * after releaseAll.
     */
    private TransferAgent(HttpConnectorBase connector, HostUrlsBase urls) {
        mHttpTransferAgent = new HttpTransferAgent(this, urls);
        mConnector = connector;
        if (mExecutorPool == null)
            mExecutorPool = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    /**
     * Each call builds a new agent, even for a connector that is already registered, and replaces
     * that connector's map entry.
     */
    public static TransferAgent getInstance(HttpConnectorBase connector, HostUrlsBase urls) {
        TransferAgent agent = new TransferAgent(connector, urls);
        synchronized (mAgentMap) {
            mAgentMap.put(connector, agent);
        }
        return agent;
    }

    public HttpConnectorBase getConnector() {
        return mConnector;
    }

    public HostUrlsBase getHostUrls() {
        return mHttpTransferAgent == null ? null : mHttpTransferAgent.mHostUrls;
    }

    /**
     * True when no agent is registered for the connector, either because none was created or
     * because release removed it.
     */
    public static boolean isReleased(HttpConnectorBase connector) {
        synchronized (mAgentMap) {
            return (mAgentMap.get(connector) == null);
        }
    }

    /**
     * Removes only the first map entry whose value is this agent, then drops the raw response.
     */
    public void release() {
        if (mHttpTransferAgent != null) {
            mHttpTransferAgent.release();
        }
        synchronized (mAgentMap) {
            mAgentMap.values().remove(this);
        }
        mHttpResponse = null;
    }

    static ExecutorService mExecutorPool = null;

    /**
     * Any agent still registered is logged as a leftover and dropped. The shared pool is shut down
     * and the parsing methods are cleared, so setParsingMethods must be called again before
     * further sends.
     */
    public static void releaseAll() {
        synchronized (mAgentMap) {
            if (!mAgentMap.isEmpty()) {
                LOG.e(TAG, "dirty records found in Tx Agent (" + mAgentMap.size() + ")");
                mAgentMap.clear();
            }
        }
        if (mExecutorPool != null) {
            mExecutorPool.shutdown();
            mExecutorPool = null;
        }
        mParsingMethods = null;
    }

    /**
     * Reads a string from the parsed response; a missing key, a null myJson or any other failure
     * returns "". Reading the LoginResult key also records the value as the login result.
     */
    public String parseResponseString(String key) {
        String val = "";
        try {
            val = myJson.getString(key);
            if (key.equals(LOGINRESULT)) {
                mLoginResult = val;
                if (HttpConnectorBase.DEBUG)
                    LOG.d(TAG, "login result: " + val);
            }
        } catch (Exception e) {
        }

        return val;
    }

    private static final String LOGINRESULT = "LoginResult";

    public String parseJSONString(JSONObject json, String key) {
        String val = "";
        try {
            val = json.getString(key);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Returns null when the key is missing, the value cannot be converted to an int, or json is
     * null.
     */
    public Integer parseJSONInteger(JSONObject json, String key) {
        Integer ret = null;
        try {
            ret = json.getInt(key);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * A missing or non-boolean key returns false rather than null; null comes back only for other
     * failures, such as a null json.
     */
    public Boolean parseJSONBoolean(JSONObject json, String key) {
        Boolean ret = null;
        try {
            ret = json.getBoolean(key);
        } catch (JSONException e) {
            return false;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Failures are logged and return null.
     */
    public JSONArray parseJSONArray(JSONObject json, String key) {
        try {
            return json.getJSONArray(key);
        } catch (JSONException e) {
            LOG.printStackTrace(TAG, e);
        } catch (Exception e) {
            LOG.printStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * Returns null with an error logged when no response has been parsed yet or the key is null; a
     * missing or non-boolean key gives false.
     */
    public Boolean parseResponseBoolean(String key) {
        if (myJson == null || key == null) {
            LOG.e(TAG, "myJson is null (" + key + ")!");
            return null;
        }
        Boolean ret = null;
        try {
            ret = myJson.getBoolean(key);
        } catch (JSONException e) {
            return false;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns null for a null key, for no parsed response, or for a missing or non-integer value;
     * only the first two cases are logged.
     */
    public final Integer parseResponseInteger(String key) {
        if (myJson == null || key == null) {
            LOG.e(TAG, "myJson is null (" + key + ")!");
            return null;
        }
        try {
            return myJson.getInt(key);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads from the last parsed response; a missing key or a null myJson is logged and returns
     * null.
     */
    public JSONArray getJSONArray(String key) {
        try {
            return myJson.getJSONArray(key);
        } catch (JSONException e) {
            LOG.printStackTrace(TAG, e);
        } catch (Exception e) {
            LOG.printStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * Works like getJSONArray, but for a nested object: failures are logged and return null.
     */
    public JSONObject getJSONObject(String key) {
        try {
            return myJson.getJSONObject(key);
        } catch (JSONException e) {
            LOG.printStackTrace(TAG, e);
        } catch (Exception e) {
            LOG.printStackTrace(TAG, e);
        }
        return null;
    }
}
