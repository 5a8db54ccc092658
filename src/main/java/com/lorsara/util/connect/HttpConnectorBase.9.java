package com.lorsara.util.connect;
import android.os.Handler;
import android.os.Looper;

import com.lorsara.util.LOG;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {
	static boolean DEBUG;
    static private PJTunnelCenter mTunnelCenter = null;

    static private Handler mProcHandler = null;
    static private Thread mHandlerThread = null;    
    static private Looper myLooper = null;    
    static private boolean workOn = false;
    static private HttpEvent currentProcEvent = null;
    static private Handler procEventCallback = null;
    static private ArrayList<HttpEvent> procEventQueue = new ArrayList<HttpEvent>();
    static private Thread currentProcTask = null;  
    static private ArrayList<String> mEventLog = new ArrayList<String>();   
    static private HashMap<Object, DeviceDataBase> mCheckAliveDeviceMap = new HashMap<Object, DeviceDataBase>();
    /**
     * Maps each check-alive event to its worker thread, so cancellation can tell whether it is
     * still running.
     */
    static private HashMap<HttpEvent, Thread> mCheckAliveTasks = new HashMap<HttpEvent, Thread>();

    /** Listener of changes for login profile */
    static private ProfileChangeListener mProfileChangeListener = null;
    /** Listener for device check alive. */    
    static private DeviceCheckAliveListener mDeviceCheckAliveListener = null;  
    /** Listener for tunnel center results of batched device profile checks */
    static private PJTunnelCenter.CheckAliveListResultHandler mCheckAliveListResultHandler = null;
    
    static private SubclassReleaseHandler mSubclassReleaseHandler = null;
    /** Listener for tunnel center results */
    static private PJTunnelCenter.TunnelResultHandler mTunnelResultHandler = null;

    /**
     * relogin refuses to run while this is null.
     */
    static private String mSubclassName = null;
    
    /**
     * Keyed by connector mID; global release waits until this is empty.
     */
    static private HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();    
    /**
     * Holds connectors with a valid UID, removed on per-connector release.
     */
    static private HashMap<String, Object> uidMap = new HashMap<String, Object>();

    public static class PortInfo{
		public final Object key;
    	public final int port;
    	public final int index;
    	public String maphost;
		PortInfo(int port, Object key, int index){
    		this.key = key;
    		this.port = port;
    		this.index = index;
    		this.maphost = null;
    	}    	
    	PortInfo(int port, Object key, int index, String maphost){
    		this.key = key;
    		this.port = port;
    		this.index = index;
    		this.maphost = maphost;
    	}        	
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE
    }
    
    public static class AliveStatusInfo {
    	final public HttpConnectorBase connector;
    	final public AliveStatus status;
    	
    	public AliveStatusInfo(HttpConnectorBase connector, AliveStatus status){
    		this.connector = connector;
    		this.status = status;
    	}
    }
    
    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

    protected interface SubclassReleaseHandler{
    	public abstract void onSubclassRelease();
    }
    
	public enum LoginMode {
		UNKNOWN,
		ERROR,
		GUEST,
		ADMIN
	}
    
    /**
     * Also serves as the monitor guarding mode reads and writes.
     */
    private static class LoginModeInfo {
    	public LoginMode mode = LoginMode.UNKNOWN;

    	public LoginModeInfo() {}
    }

    protected HostUrlsBase mHostUrls;    
    protected String mUID;
    protected String mUserName;
    protected String mPassword;
    protected LinkType mLinkType;
    protected TransferAgent mTxAgent;
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    protected int mNatType = -1;
    protected String mPrivilege = null;
    protected String mMacAddress = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;
    @SuppressWarnings("unused")
	protected String mDirectAccessHost = null;

    /**
     * Final because it is the lock object for login mode access.
     */
    @SuppressWarnings("unused")
    final private LoginModeInfo mLoginMode = new LoginModeInfo();
    private String mLoginRequestCache = null;

    /**
     * Set only while a login response is being parsed for this connector.
     */
    private boolean isLogin = false;
    
    /**
     * Pulls every queued event owned by this connector, flags its running event as cancelled, and
     * aborts its live check-alive requests. Does nothing before start-up or after global release,
     * when workOn is false.
     */
    private static void cancelAllProcs(HttpConnectorBase connector) {
        if (!workOn) return;
        if (connector == null){
        	if (DEBUG)
    			LOG.w("HttpConnectorBase", "cannot cancel procs without connector.");
        	return;
        }
            if (mHandlerThread == null) {
            	if (DEBUG)
            		LOG.w("HttpConnectorBase", "cancel all procs without proc thread.");
                return;
            }
        // remove queued events of this connector
        synchronized (procEventQueue) {
            // Matches are gathered first and removed afterwards, so the queue is not changed while
            // it is being iterated.
            ArrayList<HttpEvent> deletes = new ArrayList<HttpEvent>();
            for (HttpEvent ev : procEventQueue) {
            	if (ev.handler==connector){
                        deletes.add(ev);
            		}
            	}
            for (HttpEvent ev : deletes) {
                procEventQueue.remove(ev);
            }
        }
        // also cancel current
        if (currentProcEvent != null &&
        		currentProcEvent.handler==connector){
            currentProcEvent.cancelled = true;
            currentProcEvent.handler.cancelHttpRequest(null);
        	}
        // also cancel all checkalive request
        synchronized (mCheckAliveTasks) {
            ArrayList<HttpEvent> deletes = new ArrayList<HttpEvent>();
            for (HttpEvent ev : mCheckAliveTasks.keySet()) {
            	if (ev.handler==connector)
                        deletes.add(ev);
            	}
            for (HttpEvent ev : deletes) {
            	// Check-alive entries stay in the map even when cancelled; only those whose thread
            	// is still running get flagged and aborted.
            	Thread task = mCheckAliveTasks.get(ev);
            	if ((task==null) || !task.isAlive()) continue;
                ev.cancelled = true;
                ev.handler.cancelHttpRequest(null);
            }
        }
    }
    
    /**
     * A null callback matches every event. Events tagged "CheckAlive" or "CheckAliveList" are
     * never dropped here, so check-alive work outlives a screen's request cancellation.
     */
    static private void cancelAllProcs(Handler callback) {
        if (!workOn) return;
            if (mHandlerThread == null) {
            	if (DEBUG)
            		LOG.w("HttpConnectorBase", "cancel all procs without proc thread.");
                return;
            }
        synchronized (procEventQueue) {
            if (DEBUG)
        	LOG.d("HttpConnectorBase", "cancel all procs: queued " + procEventQueue.size());
            ArrayList<HttpEvent> deletes = new ArrayList<HttpEvent>();
            for (HttpEvent ev : procEventQueue) {
            	// check alive events are kept
            	if (ev.tag.equals("CheckAlive")) continue;
            	else if (ev.tag.equals("CheckAliveList")) continue;
            	// The callback is held by reference and read with get(), so it can be null when
            	// unset or gone; such events match only a null callback.
            	Handler handler = (ev.callback == null)? null : ev.callback.get();
                if (handler == callback || callback == null) {
                    deletes.add(ev);
                }
            }
            if (DEBUG)
            	LOG.d("HttpConnectorBase", "cancel all procs: remove " + deletes.size());
            for (HttpEvent ev : deletes) {
                ev.cancelled = true;
                procEventQueue.remove(ev);
            }
        }
        if (currentProcEvent != null) {
            Handler handler = (currentProcEvent.callback == null)? null : currentProcEvent.callback.get();
            if (handler == callback || callback == null) {
                	if (DEBUG)
                	LOG.d("HttpConnectorBase", "cancel all procs: cancel current proc " + currentProcEvent.tag);
                	currentProcEvent.cancelled = true;
                	if (currentProcEvent.handler != null)
                		currentProcEvent.handler.cancelHttpRequest(null);
            }
        }
        // The stored proc callback is cleared only when it is the one being cancelled, or when
        // everything is cancelled.
        if (callback == null || callback == procEventCallback)
	            procEventCallback = null;
    }

    protected static void stopRequests(Handler callback, int reqType) {
		cancelAllProcs(callback, reqType);
	}

    protected static void stopRequests(Handler callback) {
    	cancelAliveChecks(callback, false);
		cancelAllProcs(callback);
	}
    
    /**
     * Zero or negative values fall back to 5000: 0 gives 5000, while 3000 is kept as 3000.
     */
    protected static void setDefaultWaitTimeout(int waitTimeout){
	    HttpTransferAgent.defaultWaitTimeout = (waitTimeout<=0)? 5000 : waitTimeout;
    }
    
    protected static void releaseInstance(HttpConnectorBase connector){
    	releaseInstance(connector, false);
    }
    
    /**
     * Per-connector teardown always runs, but global teardown happens only when force is true and
     * no connectors remain registered. A null connector with force skips straight to global
     * teardown.
     */
    static private void releaseInstance(HttpConnectorBase connector, boolean force) {
    	if (connector != null){
    		if (DEBUG)
        	LOG.d("HttpConnectorBase", "release connector now..." + connector.mID + " ("+registrationMap.size()+")");
    		// The pending request is cancelled before the tunnel stops and the agent is released,
    		// so nothing is in flight on a released agent.
    		connector.mTxAgent.cancelRequest(null);
    		connector.stopTunnel();
    		connector.mTxAgent.release();
    		boolean isUIDList = PJTunnelCenter.isValidUid(connector.mUID);
    		if (isUIDList)
    			removeConnectorInUidmap(connector);
    		synchronized(registrationMap){
    			registrationMap.remove(connector.mID);
        		if (registrationMap.size()>0)
        			return;
    		}
    	}
    	// release everything only when forced.
    	if (!force) 
    		return;
    	if (!workOn){
    		if (DEBUG)
    		LOG.d("HttpConnectorBase", "already released.");
    		return;
    	}
        // Cleared first so that any cancelAllProcs call made during teardown returns at once.
        workOn = false;
    	if (DEBUG)
    	LOG.d("HttpConnectorBase", "release all now...");
        synchronized (procEventQueue) {
            procEventQueue.clear();
        }
        // The proc thread is joined before the shared maps are cleared, so it cannot touch them
        // mid-clear.
        if (currentProcTask != null){
        	if (currentProcTask.isAlive())    
				try {
					currentProcTask.join();
				} catch (Exception e) {
					LOG.printStackTrace("HttpConnectorBase", e);
				}
        	currentProcTask = null;
			LOG.d("HttpConnectorBase", "release: proc thread joined.");
        }
        synchronized (mCheckAliveDeviceMap) {
        	mCheckAliveDeviceMap.clear();    
        }
        synchronized (mCheckAliveTasks) {
        	mCheckAliveTasks.clear();
        }

        procEventCallback = null;
        currentProcEvent = null;        
        mDeviceCheckAliveListener = null;
        synchronized(uidMap){
        	if (uidMap.size()>0){
        			LOG.e("HttpConnectorBase", "ERROR dirty data remains in UID map ("+uidMap.size()+")!");
        		// A uidMap value is either a single connector or an ArrayList of connectors
        		// sharing the UID.
        		for (String uid : uidMap.keySet()){
            		Object obj = uidMap.get(uid);
            		if (obj instanceof HttpConnectorBase){
                		if (DEBUG)
                			LOG.e("HttpConnectorBase", "remained UID: " + uid + " " + ((HttpConnectorBase)obj).mID);
            		}
            		else if(obj!=null){
                		if (DEBUG){
            				for (HttpConnectorBase base : (ArrayList<HttpConnectorBase>)obj){
                    			LOG.e("HttpConnectorBase", "remained UID: " + uid + " " + base.mID);
            				}
                		}
            		}
            		else {
                		if (DEBUG)
                			LOG.e("HttpConnectorBase", "ERROR remained UID: " + uid + " with null connector!");
            		}
        		}
        		uidMap.clear();
        	}
        }
        if (mTunnelCenter!=null){
        	mTunnelCenter.cancelDeviceChecks();
        	mTunnelCenter.release();
        }
		LOG.d("HttpConnectorBase", "release looper now...");
        // The looper must quit before the handler thread is joined; otherwise the thread keeps
        // looping and join() never returns.
        quitLooper();
        	LOG.d("HttpConnectorBase", "release: looper quited.");
        try {
			mHandlerThread.join();
		} catch (Exception e) {
			LOG.printStackTrace("HttpConnectorBase", e);
		}
		LOG.d("HttpConnectorBase", "release: handler thread joined.");
        mTunnelCenter = null;
        mHandlerThread = null;
        myLooper = null;
        mProcHandler = null;        
        mCheckAliveListResultHandler = null;
        // The subclass hook runs before its handler and name are nulled.
        if (mSubclassReleaseHandler!=null)
        	mSubclassReleaseHandler.onSubclassRelease();
        mSubclassName = null;
        mSubclassReleaseHandler = null;
        mTunnelResultHandler = null;
        mProfileChangeListener = null;        
        mEventLog.clear();
        if (DEBUG)
    		LOG.d("HttpConnectorBase", "release all done.");
    }

    private static void quitLooper(){
    	myLooper.quit();
    }

    public static String getAliveStatusString(AliveStatus status) {
        String val = "";
        switch ((AliveStatus)status) {
        case UNKNOWN:
            val = "UNKNOWN";
            break;
        case ERROR:
            val = "ERROR";
            break;
        case OFFLINE:
            val = "OFFLINE";
            break;
        case RESTRICTED:
            val = "RESTRICTED";
            break;
        case ONLINE:
            val = "ONLINE";
            break;
        default:
            break;
        }
        return val;
    }
    
    public static String getLoginModeString(LoginMode mode) {
        String val = "";
        switch (mode) {
        case ERROR:
            val = "ERROR";
            break;
        case GUEST:
            val = "GUEST";
            break;
        case ADMIN:
            val = "ADMIN";
            break;
        case UNKNOWN:
            val = "UNKNOWN";
            break;
        default:
            break;
        }
        return val;
    }

    public AliveStatus getAliveStatus() {
        return mAliveStatus;
    }

    public String getLinkTypeString() {
        String val = "";
        switch (mLinkType) {
        case IP_DNS:
            val = "IP/DNS";
            break;
        case UID:
            val = "UID";
            break;
        case UID_IP:
        	val = "IP/DDNS(UID)";
            break;            
        case UID_DDNS: 
        	// A UID_DDNS link is labelled as direct access only when mDirectAccessHost is set.
        	if (mDirectAccessHost!=null)
        			val = "UID(Direct Access)";
        		else
        			val = "UID.EnGeniusDDNS";
            break;
        case UID_LAN:
            val = "UID(Local)";
            break;            
        default:
            break;
        }

        return val;
    }

    private static LoginMode syncLoginStatus(TransferAgent agent) {
        LoginMode mode = LoginMode.UNKNOWN;
        String res = agent.getResult("Login");
    	if (DEBUG)
        LOG.d("HttpConnectorBase", "sync login status res=" + res);
        mode = getLoginMode(res);
        return mode;
    }

    private static LoginMode resyncLoginStatus(TransferAgent agent) {
        LoginMode mode = LoginMode.UNKNOWN;
        String str = agent.parseResponseString("LoginResult");
    	if (DEBUG)
    	LOG.d("HttpConnectorBase", "resync login status: get response: " + str);
        mode = getLoginMode(str);
        return mode;
    }
    
    /**
     * "OK" maps to ADMIN, "GUEST" to GUEST and "ERROR" to ERROR; null or any other text gives
     * UNKNOWN.
     */
    private static LoginMode getLoginMode(String str) {
        LoginMode val = LoginMode.UNKNOWN;
        if (str == null) {
        } else if (str.equals("OK")) {
            val = LoginMode.ADMIN;
        } else if (str.equals("GUEST")) {
            val = LoginMode.GUEST;
        } else if (str.equals("ERROR")) {
            val = LoginMode.ERROR;
        }
        return val;
    }

    protected final boolean clearLoginResult(){
    	return clearLoginResult(true);
    }
    
    /**
     * The cached mode is always reset, even when this returns false. With clearManagedLogin false
     * and a request in progress, the agent's "Login" result is left as is. With true, the cached
     * login body is dropped.
     */
    private final boolean clearLoginResult(boolean clearManagedLogin) {
        synchronized (mLoginMode) {
            mLoginMode.mode = LoginMode.UNKNOWN;
        }
        if (!clearManagedLogin){
        	if (mTxAgent.isRequesting()){
        			LOG.i("HttpConnectorBase", "cannot clear login result, " + mTxAgent.getRequestType() + " in progress...");        		
        		return false;
        	}
        }
        else
        	mLoginRequestCache = null;
        mTxAgent.resetResult("Login", true);
		return true;
    }
            
    /**
     * Makes at most three login attempts: count 0, 1 and 2 pass the loop test. It stops early once
     * the mode is a login error, and returns false at once if no subclass is registered or the
     * event is cancelled.
     */
    protected final boolean relogin(HttpEvent event) {
    	int count = 0;
		if (mSubclassName==null){
			LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}
		if (DEBUG)
		LOG.d("HttpConnectorBase", "start re-login now... "+ mHostUrls.getApiUrl());
		do {
			clearLoginResult(false);
			// The cached body is sent when present; otherwise the JSON is built from quoted
			// credentials, so a null user name is sent as the string "null".
			if (mTxAgent.sendRequest(null, "Login", "json/", ((mLoginRequestCache!=null)?mLoginRequestCache
					: String.format("{\n  \"AdminUsername\" : %s,\n \"AdminPassword\" : %s \n}",
							JSONObject.quote(String.valueOf(mUserName)), JSONObject.quote(String.valueOf(mPassword)))),
					event.sockTimeout, event.connTimeout, event.waittimeout)){
				mTxAgent.waitForResponse("Login");
			}
			mTxAgent.stopRequest("Login");
	    	if (event.isCancelled())
	    		return false;			
			if (isLoggedIn(true)) {
				if (mTunnelCenter != null) {
					mNatType = mTunnelCenter.getNatType(mUID);
		            if (DEBUG)
		    			LOG.d("HttpConnectorBase", "mNatType: " + mNatType);
					// A NAT type the tunnel center calls restricted gives RESTRICTED; without a
					// tunnel center a good login is always ONLINE.
					mAliveStatus = mTunnelCenter.isNatRestricted(mNatType) ?
							AliveStatus.RESTRICTED : AliveStatus.ONLINE;
				} else {
					mAliveStatus = AliveStatus.ONLINE;
				}
	            if (DEBUG)
				LOG.d("HttpConnectorBase", mUID + " NatDetect: " + mAliveStatus);
				return true;
			}
		} while(!isLoginError(mLoginMode.mode) && ((++count)<3));
		return isLoggedIn(false);
    }
    
    public LoginMode getLoginMode(){
    	synchronized(mLoginMode){
    		return mLoginMode.mode;
    	}
    }
    
    /**
     * Registers the built-in "Probe" and "Login" parsers. Entries from methodMap are added after
     * them, so a caller's entry under the same key replaces the built-in one.
     */
    private static void initMethodMap(HashMap<String, TransferAgent.ParsingMethod> methodMap) {
        if (DEBUG)
		LOG.d("HttpConnectorBase", "init method map now...");
        HashMap<String, TransferAgent.ParsingMethod> map = new HashMap<String, TransferAgent.ParsingMethod>();
        TransferAgent.ParsingMethod method;
        method = new TransferAgent.ParsingMethod("Probe", "ProbeResult"){
        	@Override
        	public Object postMethod(String cmd, TransferAgent agent) {
        		if (!cmd.equals(mCommand)){
            		if (DEBUG)
               			LOG.e("HttpConnectorBase", "cannot do post method of " + mResultTag + " in command " + mCommand);
            		return null;
        		}
        		HttpConnectorBase connector = agent.getConnector();
                String strProbe = agent.getResponseData("Probe");
            	if (DEBUG)
          			LOG.d("HttpConnectorBase", connector.getDeviceId() + " goes probe result: " + strProbe);
                return strProbe;
        	}         	
        };
        map.put("Probe", method);

        method = new TransferAgent.ParsingMethod("Login", "LoginResult"){
        	@Override
        	public Object postMethod(String cmd, TransferAgent agent) {
        		if (!cmd.equals(mCommand)){
            		if (DEBUG)
               			LOG.e("HttpConnectorBase", "cannot do post method of " + mResultTag + " in command " + mCommand);
        			return null;
        		}
            	boolean uidchanged = false;
        		HttpConnectorBase connector = agent.getConnector();
            	// Guards against re-entering login parsing for the same connector; the finally
            	// block below always clears the flag, including on early returns.
            	if (connector.isLogin){
            		if (DEBUG)            			
            		LOG.w("HttpConnectorBase", connector.getDeviceId() + " continues login (" + connector.getLinkTypeString() + "), new op aborted.");
                	return null;
            	}
            	connector.isLogin=true;
            	try{
                if (DEBUG)
                LOG.d("HttpConnectorBase", connector.getDeviceId() + " goes login result with type " + connector.getLinkTypeString());
                agent.setResult(mCommand, parseResponseResult(agent));
                String loginmode = agent.getResult(mCommand);
                // Only "OK" or "GUEST" proceed to reading device info; any other result leaves the
                // profile fields untouched.
                if (!"OK".equals(loginmode)&&!"GUEST".equals(loginmode)){
                	if (DEBUG)
                		LOG.w("HttpConnectorBase", agent.getConnector().getDeviceName() 
                				+ " (" + agent.getConnector().getDeviceId() +") fails in LOGIN:\n" + agent.getResponseData("Login"));
                	return null;
                }
                // dummy connector: do not read info in result.
                if (isDummy(connector))
                	return null;                
    				// UidInfo is preferred; UID is read only when UidInfo is missing or empty.
    				String uidnew = agent.parseResponseString("UidInfo");                
    				if (uidnew==null || uidnew.length()==0)
    					uidnew = agent.parseResponseString("UID");
    				// A reported UID is adopted only when the connector has none. A different UID
    				// is logged, never applied.
    				if (!PJTunnelCenter.isEmptyUid(uidnew) && connector.mUID.isEmpty()){
    						connector.mUID = uidnew;
    						uidchanged = true;
    				}
    				if (uidnew != null && !uidnew.isEmpty() && !connector.mUID.isEmpty()
    						&& !uidnew.equals(connector.mUID)){
            			if (DEBUG)
    					LOG.e("HttpConnectorBase", "ERROR UID mismatch: " + connector.mUID + " (" + uidnew + ")");
    				}
                String privilege = agent.parseResponseString("Privilege");
                String macaddr = agent.parseResponseString("MacAddress");
                String modname = agent.parseResponseString("ModelName");
                String token = agent.parseResponseString("Token");
				// Unlike the other fields, a missing MAC with none stored also counts as a change
				// and triggers a reconnect.
				if (connector.mMacAddress == null || (macaddr != null
						&& !macaddr.equals(connector.mMacAddress))) {
					connector.mMacAddress = macaddr;
					uidchanged = true;
				}
                // A stored null privilege is replaced even by null, but only a non-null value
                // counts as a change.
                if ((connector.mPrivilege == null) || ((privilege != null) && !privilege.equals(connector.mPrivilege))){
                	connector.mPrivilege = privilege;
                	if (privilege != null)
                		uidchanged = true;
                }

				if (connector.mModelName == null || (modname != null
						&& !modname.equals(connector.mModelName))) {
                	if (DEBUG)
						LOG.d("HttpConnectorBase", "get model name: " + modname);
					if (modname != null)
						uidchanged = true;
					connector.mModelName = modname;
				}

				if (connector.mToken == null || (token != null
						&& !token.equals(connector.mToken))) {
                	if (DEBUG)
						LOG.d("HttpConnectorBase", "get token from LOGIN: " + token);
					if (token != null)
						uidchanged = true;
					connector.mToken = token;
					// The new token is also handed to the agent so that later requests carry it.
					agent.setToken(token);
				}
				if (mProfileChangeListener != null) {
					if (DEBUG)
						LOG.i("HttpConnectorBase", "update profile for " + uidnew);
					boolean uidinfo = false;
					// An exception from the listener is logged and treated as no profile change.
					try {
						uidinfo = mProfileChangeListener.onLoginResult(connector.mTxAgent, connector);
					} catch (Exception e) {
						LOG.printStackTrace("HttpConnectorBase", e);
					}
					if (!uidchanged)
						uidchanged = uidinfo;
				} else if (DEBUG)
					LOG.i("HttpConnectorBase", "profile change listener is null (" + uidnew + "), ignore login result.");
				// Any detected change in UID, MAC, privilege, model, token or listener result
				// reconnects the device.
				if (uidchanged) {
					connector.reconnectDevice();
				}
            	}
            	finally{
            		connector.isLogin=false;
            	}
    			return null;
        	}        	
        };
        map.put("Login", method);
        
        if (methodMap!=null)
	        for (String key : methodMap.keySet()){
	        	map.put(key, methodMap.get(key));
	        }
        TransferAgent.setParsingMethods(map);
    }

    /**
     * Always 5.
     */
    public static int getDeviceCheckListLimit(){
    	return 5;
    }
  
    @SuppressWarnings("unused")
	protected abstract void onTunnelShutdown(int remainCount);
    public abstract DeviceProfileBase getDeviceProfile();
    public abstract boolean checkAlive(DeviceDataBase device, Handler callback, int buflen);
    protected abstract HostUrlsBase createHostUrls(String host);

    public abstract LoginProfileBase getLoginProfile();
}
