package com.lorsara.util.connect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsara.util.LOG;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * HttpConnectorBase: basic component to access Senao device's Http API
 * via connecting and login mechanism.
 */
public abstract class HttpConnectorBase
	implements
		HttpConnectHandler,
		LoginErrorHandler
{
	
	/**
	 * Gates most logging; a few LOG.d calls ignore it.
	 */
	static boolean DEBUG;
	private static PJTunnelCenter mTunnelCenter;
	
	/**
	 * Hashmap for registered (not necessarily started) connector.
	 * Key: device id
	 * Value: connectors with id
	 */
	private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
	/**
	 * Hashmap for UID connector
	 */
	private static HashMap<String, Object> uidMap = new HashMap<String, Object>();
	/*
	 * For proc event to run HTTP transaction in background
	 */
	private static Handler mProcHandler = null;
	private static Looper myLooper = null;
	private static Thread mHandlerThread = null;
	private static boolean workOn = false;
	/**
	 * Held the current event for user's query
	 */
	private static HttpEvent currentProcEvent = null;
	/**
	 * Held any other event when currentProcEvent is working on its transaction
	 */
	private static ArrayList<HttpEvent> procEventQueue = new ArrayList<HttpEvent>();
	private static Thread currentProcTask = null;
	private static HashMap<HttpEvent, Thread> mCheckAliveTasks = new HashMap<HttpEvent, Thread>();
	private static PJTunnelCenter.TunnelResultHandler mTunnelResultHandler = null;
	private static boolean hasDummy = false;
	private static boolean allrejected = false;
	
	// device info
	protected String mUID;
	protected String mDDNS;
	protected HostUrlsBase mHostUrls;

	// device login profile
	protected String mUserName;
	protected String mPassword;

	// device status
	protected TransferAgent mTxAgent;
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	protected int mHostPort;
	protected LinkType mLinkType;
	protected int mNatType = -1;
	protected int mErrorCode = -1;
	protected String mErrorMsg = null;
	protected String mModelName = null;
	/** Web token for WebUI access */
	protected String mToken = null;
	/** Device id for hash map */
	protected String mID = null;
	/** User-defined device name, */
	protected String mName = null;
	/** Directly-access host, closest to the target device */
	protected String mDirectAccessHost = null;
	protected HashMap<Integer, Integer> mPortmap = null;
	/**
	 * -1 means no direct port; it is cleared together with the direct host.
	 */
	protected int mDirectAccessPort = -1;
	private final LoginModeInfo mLoginMode = new LoginModeInfo();

	public enum LinkType {
		IP_DNS,
		UID,
		UID_IP,
		UID_DDNS,
		UID_LAN
	}

	public enum LoginMode {
		UNKNOWN,
		ERROR,
		GUEST,
		ADMIN
	}

	public enum AliveStatus {
		UNKNOWN,
		ERROR,
		OFFLINE,
		RESTRICTED,
		ONLINE
	}
	
	//----------------- static interface ---------------//
	
	/**************************************************************************
	 *  Basic interface to get its instance with/without device profile
	 **************************************************************************/
	protected static HttpConnectorBase getInstance(DeviceProfileBase profile, LoginProfileBase loginProfile) 
	{
		// The id is the registry key, so a null or empty id is refused before any lookup.
		if (profile == null || profile.id == null || profile.id.isEmpty()) {
			if (DEBUG)
				LOG.e("HttpConnectorBase", "cannot register HttpConnectorBase "
						+ "with empty key (" + (profile == null? "null": profile.name) + ")!");
			return null;
		}

		// verify uid & ddns
		boolean hasValidUid = PJTunnelCenter.isValidUid(profile.uid);		
		String ddns = HostUrlsBase.parseDdnsUrl(profile.host); // maybe none, just for connection creation

		HttpConnectorBase connector = null;
		synchronized (registrationMap) {
			connector = registrationMap.get(profile.id);
		}

		if (connector == null) {
			// do not create new connector without valid profile
			if (! hasValidUid && ddns.isEmpty()) {
				if (DEBUG)
					LOG.e("HttpConnectorBase", "cannot register with empty profile!");
				return null;
			}

			if (! LoginProfileBase.isValidProfile(loginProfile)) {
				if (DEBUG)
					LOG.i("HttpConnectorBase", "no creation of connector with invalid profile.");
				return null;
			}
			
			LOG.d("HttpConnectorBase", "create instance for " + profile.uid);
			
			connector = createConnector(profile, loginProfile);
			
			if (connector == null) {
				if (DEBUG)
					LOG.e("HttpConnectorBase", "fail to create instance of HttpConnectorBase "
							+ "("+profile.name+")!");
				return null;
			}

			synchronized (registrationMap) {
				registrationMap.put(profile.id, connector);
			}

			// Only connectors with a valid UID are indexed in uidMap.
			if (hasValidUid) 
				insertConnectorToUidmap(connector, false);

		} else {
			if (DEBUG) {
				LOG.i("HttpConnectorBase", "registered connector key=" + profile.id + " found.");
			}

			// check and update host info
			boolean mismatchHostInfo = false;			
			// An empty profile UID never counts as a mismatch.
			if (profile.uid != null && ! profile.uid.isEmpty() && ! connector.mUID.equals(profile.uid)) {
				if (DEBUG)
					LOG.w("HttpConnectorBase", "connector (" + connector.mUID + ") " 
							+ "query with mismatched UID (" + profile.uid + ")");
				mismatchHostInfo = true;
			}

			// An unparsable or missing aport leaves 0, which disables the port comparison.
			int dbport = 0;
			try {
				dbport = Integer.parseInt(profile.aport); 
			} catch (Exception e) { 
			}
			
			// A trailing slash on the stored DDNS is ignored, so "h/" matches a profile host "h".
			String cdns = connector.mDDNS;
			if (cdns.endsWith("/")) {
				cdns = cdns.substring(0, cdns.length() - 1);
			}
			if (    (profile.host != null && ! profile.host.isEmpty() && ! cdns.equals(profile.host))
					|| (dbport > 0 && connector.mHostPort != dbport)) {
				if (DEBUG)
					LOG.w("HttpConnectorBase", "connector (" + connector.mDDNS 
							+ ":" + connector.mHostPort + ") query with mismatched host (" 
							+ profile.host + ":" + profile.aport + ")");
				mismatchHostInfo = true;
			}

			if (mismatchHostInfo) {
				connector.reconnectDevice(profile.uid, profile.host, profile.aport);
			}

			// Credentials are updated only when both are given; a change forces a re-login.
			if (loginProfile != null && loginProfile.username != null && loginProfile.password != null) {
				if (connector.updateLoginProfile(loginProfile.username, loginProfile.password, true)) {
					if (DEBUG)
						LOG.i("HttpConnectorBase", "login profile changed, re-login later... " 
								+ "(" + loginProfile.username + ")");
				}
			}

			// User-defined device name
			if (profile.name != null && ! connector.mName.equals(profile.name)) {
				if (DEBUG)
					LOG.i("HttpConnectorBase", "device name changed, update it now... (" + profile.name + ")");
				connector.mName = profile.name;
			}
		}

		return connector;
	}
	
	//-------------------- dummy APIs --------------------//
	/**
	 * Create a dummy connector with a free "dummy" id
	 * @return dummy connector
	 */
	protected static HttpConnectorBase getDummyInstance(boolean isHttps)
	{
		if (DEBUG)
			LOG.i("HttpConnectorBase", "create dummy connector");
		
		HttpConnectorBase connector = null;
		DeviceProfileBase profile = null;
		int dummyIdx = 0;
		
		String dummyId = null;

		// Takes the first free id in the order "dummy", "dummy-1", "dummy-2", and so on.
		synchronized (registrationMap) {
			do {
				dummyId = (dummyIdx == 0 ? "dummy" : "dummy-" + dummyIdx);
				connector = registrationMap.get(dummyId);
				if (connector == null)
					break;
				else
					dummyIdx++;
			} while (true);
		}
		
		// A dummy has no UID and no host; its port is 9091 for HTTPS, else 9090.
		profile = new DeviceProfileBase(null, null, ""+(isHttps? 9091: 9090), dummyId, null);
		connector = createConnector(profile, null);
		synchronized (registrationMap) {
			registrationMap.put(connector.mID, connector);
		}
		
		// The first dummy only sets the flag; each later call purges released connectors from the
		// registry.
		if (! hasDummy) {
			hasDummy = true;
		} else {
			// clean up old released connectors
			synchronized(registrationMap) {
				ArrayList<HttpConnectorBase> buf = new ArrayList<HttpConnectorBase>();
				for (HttpConnectorBase c: registrationMap.values())
					if (TransferAgent.isReleased(c))
						buf.add(c);
				// Removal happens after the scan, because removing while iterating values() would
				// throw ConcurrentModificationException.
				for (HttpConnectorBase c: buf)
					registrationMap.values().remove(c);
			}
		}

		return connector;
	}
	
	/**
	 * Check with a connector instance
	 * @param connector	object instance
	 * @return		result
	 */
	protected static boolean isDummy(HttpConnectorBase connector)
	{
		return (connector != null? isDummyId(connector.mID): false);
	}

	/**
	 * Check with connector id
	 * @param id	id string
	 * @return		result
	 */
	private static boolean isDummyId(String id)
	{
		// Any id beginning with "dummy" counts, and id must be non-null.
		return id.startsWith("dummy");
	}
	
	//------------------ General func APIs -------------------//
	
	/**
	 * This release all connectors' resources, so should be called only after them terminated.
	 */
	protected static void releaseAll()
	{
		if (! workOn)
			return;
		
		// The map is snapshotted so releaseInstance runs outside the registry lock.
		ArrayList<HttpConnectorBase> buf = new ArrayList<HttpConnectorBase>();
		synchronized (registrationMap) {
			for (HttpConnectorBase c: registrationMap.values())
				buf.add(c);
		}
		// releaseInstance is still called once with null when no connector is registered.
		if (buf.size() > 0)
			for (HttpConnectorBase c: buf) 
				releaseInstance(c, true);
		else
			releaseInstance(null, true);
		
		TransferAgent.releaseAll();
	}
	
	/**
	 * Identify the host type and format its DDNS URL if available
	 * @param host		DDNS string or URL
	 * @return			DDNS URL
	 */
	public static String parseDdnsUrl(String host)
	{
		return HostUrlsBase.parseDdnsUrl(host);
	}
	
	//------------------ Basic func APIs -------------------//
	

	/**************************************************************************
	* Frequent query APIs for hot cache (in variables)
	**************************************************************************/
   public final boolean hasValidDdns()
   {
   		// Needs both a positive port and a non-empty DDNS.
   		return (mHostPort > 0 && ! mDDNS.isEmpty());
   }

	private void resetLinkType()
	{
		// Only UID_IP is reset: UID when there is no direct host, UID_DDNS when there is one.
		if (mLinkType == LinkType.UID_IP)
			mLinkType = (mDirectAccessHost == null? LinkType.UID: LinkType.UID_DDNS);
	}

	/**
	 * After reconnect, any cached information saved from last connection should be discarded
	 * which mainly depends on the access type.
	 */
	protected final void resetConnection()
	{
		// reset flags
		clearLoginResult(false);

		// handle tunnel
	    resetLinkType();
		boolean withUidTunnel = PJTunnelCenter.isSenaoUid(mUID);
		if (withUidTunnel)
			stopTunnel();
		
		// no targeting host/port
		if (mDirectAccessHost != null) {
			mDirectAccessHost = null;
			mDirectAccessPort = -1;
			mPortmap = null;
		}
	}
	
	   /**
	    * get token 
	    * @return
	    */
	   public final String getToken()
	   {
		   return mToken != null? mToken: "";
	   }
	   
	   public final String getModelName()
	   {
		   return mModelName != null? mModelName: "";
	   }

	   public final boolean isSameProfile(String newUid, String newDDNS)
		{
			boolean sameProfile = true;
			// A non-empty new UID decides alone; otherwise DDNS strings are compared with one
			// trailing slash dropped from each, and a null DDNS never matches.
			if (newUid != null && newUid.length() != 0) {
				sameProfile = newUid.equals(mUID);
			} else {
	   			boolean skipLastDDNSChar = mDDNS.endsWith("/");
	   			final String checkDDNS = skipLastDDNSChar? mDDNS.substring(0, mDDNS.length() - 1): mDDNS;
	   			if (newDDNS != null) {
	   				if (newDDNS.endsWith("/"))
		   				newDDNS = newDDNS.substring(0, newDDNS.length() - 1);
				} else
					newDDNS = null;
				sameProfile = (newDDNS != null && newDDNS.equals(checkDDNS));
			}
			
			return sameProfile;
		}
	    
	   /*****************************************
	    * Callback to check login error
	    * @return true: for login error
	    */
	    @Override
	   	public boolean isLoginError(boolean renewState)
	    {
	    	LoginMode code = null;
	  		synchronized (mLoginMode) {
	  			// The refresh and the read happen under the same lock, so a concurrent caller
	  			// cannot see a half-updated mode.
	  			if (renewState) {
					mLoginMode.mode = resyncLoginStatus(mTxAgent);
				}
				code = mLoginMode.mode;
	  		}
	  		if (DEBUG) {
	  			LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") "
	  					+ " isLoginError: login mode=" + getLoginModeString(code));
	  		}
	  		return isLoginError(code);
	    }
	    
		/*****************************************
	    * Callback to retry login on demand.
	    * @return true: for the request to resume
	    *         false: for keep terminated
	    */
		@Override
		public boolean onLoginError(HttpEvent request, boolean rereadLoginSession)
		{
			boolean reLogin = false;
			
			if (request == null || request.handler == null)
				return false;
			
			// re-login it (if necessary)
		    if (rereadLoginSession || ! validateApiHost(request, true)) {
		        if (request.isCancelled() == false) {
		            if (relogin(request)) {
		            	reLogin = true;
		            }
		        }
		    }

		    return reLogin;
		}
	    
		@Override
		public boolean isDeviceAlive()
		{
			return isAlive();
		}
		
		@Override
		public boolean isDeviceLoggedIn(boolean loginAgain)
		{
			return isLoggedIn(loginAgain);
		}
		
	    @Override
	    public boolean sendHttpRequest(String type, 
				String url, String data, String messager, 
				int connTimeoutMs, int readTimeoutMs, int option)
	    {
	    	return mTxAgent.sendRequest(type, url, data, messager, 
	    				connTimeoutMs, readTimeoutMs, option);
	    }
	    
		@Override
		public void waitForHttpResponse(String type)
		{
			mTxAgent.waitForResponse(type);
		}

	    @Override
	    public boolean stopHttpRequest(String type)
	    {
	    	return mTxAgent.stopRequest(type);
	    }

	    @Override
	    public String getHttpResult(String notifier)
	    {
	    	String result = mTxAgent.getResult(notifier);
	    	return result != null? result: "";
	    }
	    
		/**
		 * Get the response for last checked result 
		 * @return		string buffer
		 */
		@Override
		public String getHttpResponseData()
		{
			String result = mTxAgent.getResponseData(mTxAgent.getRequestType());
			return result != null? result: "";
		}
		
		/**
		 * Get the response object if exists.
		 * @return		result object
		 */
	    @Override
		public Object getHttpResultObject()
	    {
	    	return mTxAgent.resultObject;
	    }
	    
	    @Override
	    public String getCurrentRequestType()
	    {
	    	return (mTxAgent.isRequesting() ? mTxAgent.getRequestType() : "");
	    }
	    
	    @Override
	    public void cancelHttpRequest(String type)
	    {	
	    	mTxAgent.cancelRequest(type);
	    }

	    /**
	     * Get device id
	     * @return		id
	     */
	    @Override
	    public String getDeviceId()
	    {
	    	return mID;
	    }

	    @Override
	    public String getDeviceTag()
	    {
	    	return getDeviceName();
	    }

		@Override
		public HostUrlsBase getHostUrls()
		{
			return mHostUrls;
		}

	    /**************************************************************************
	     * Advanced APIs
	     **************************************************************************/
	    /**
	     * To verify a new API host per LinkConnector type.
	     * @param request			the event request which triggers
	     * @param bypassLoginCache	true: do not use cached status to login
	     * @param viaValidate		true: verify with validateApiHost()
	     * @return					true: ok, false: illegal 
	     */
		@Override
		public boolean verifyApiHost(HttpEvent request, final boolean bypassLoginCache, boolean viaValidate)
		{
			if (viaValidate) {
				return validateApiHost(request, bypassLoginCache);
			}

	        if (TransferAgent.withFakeResults) {
	            return true;
	        }

	        boolean isPass = false;

	        // re-connect to the host
	        if (! bypassLoginCache) {
	            if (isLoggedIn(false)) {
	                // fix apiUrl string
	                String apiUrl = mHostUrls.getApiUrl();
	                LinkType type = getLinkType();

	                // do not use UID type with IP/DNS
	                if (type == LinkType.UID) {
	                    // A UID link whose API URL is not on loopback is not going through the
	                    // tunnel, so the type is corrected to UID_IP for a Senao UID or IP_DNS
	                    // otherwise.
	                    if (! apiUrl.contains("127.0.0.1")) {
	                        if (DEBUG)
	                            LOG.i("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS (" 
	                                + apiUrl + ") in type UID, correct it now...");
	                        mLinkType = (isSenaoUid(mUID)? LinkType.UID_IP: LinkType.IP_DNS);
	                    }
	                }

	                // refine status for UNKNOWN case
	                if (mTunnelCenter != null) {
	                	mAliveStatus = (mTunnelCenter.isNatRestricted(mNatType)? 
	                		AliveStatus.RESTRICTED: AliveStatus.ONLINE);
	                } else {
	                	mAliveStatus = AliveStatus.ONLINE;
	                }
	            }

	            // Any status other than UNKNOWN returns true here, including ERROR and OFFLINE;
	            // only UNKNOWN falls through to a fresh check.
	            if (mAliveStatus != AliveStatus.UNKNOWN) {
	            	if (DEBUG)
	            		LOG.d("HttpConnectorBase", "verify API host: alive status=" 
	            				+ getAliveStatusString(mAliveStatus));
	                return true;
	            }
	        }

	        // no valid uid connection
	        if (! PJTunnelCenter.isValidUid(mUID)) {
	        	if (mLinkType != LinkType.IP_DNS)
	        		mLinkType = LinkType.IP_DNS;

	            if (DEBUG)
	                LOG.d("HttpConnectorBase", "verify with IP-DNS host: " + mDDNS + " (" + mHostPort +  ")");

	            // re-init API host urls
	            HostUrlsBase.UrlData urlData = HostUrlsBase.parseUrl(mDDNS, null, -1);
	            mHostUrls.initApiUrl(mDDNS);
	            if (mHostUrls.apiPort <= 0) {
	                if (mHostPort > 0)
	                    mHostUrls.apiPort = mHostPort;
	                else {
	                	mHostUrls.apiPort = 9090;
	                    if (urlData.port > 0)
	                        mHostUrls.apiPort = urlData.port;
	                }
	            }

	            if (mHostPort <= 0)
	                mHostPort = mHostUrls.apiPort;
	            // SSL is chosen only when the host port is exactly 9091.
	            mHostUrls.isSslApi = (mHostPort == 9091);
	       
	            int[] defaultPortAry = mHostUrls.getDefaultPortList();
	            // Extra default ports get URLs on the same protocol and host; 9090, 9091 and the
	            // API port itself are skipped so the API URL is not overwritten.
	            for (int i = 0; i < defaultPortAry.length; i ++) {
	            	if (defaultPortAry[i] > 0) {
	                    if (defaultPortAry[i] == 9091)
	                    	continue;
	                    if (defaultPortAry[i] == 9090)
	                    	continue;
	                    if (defaultPortAry[i] == mHostUrls.apiPort)
	                        continue;
	                    mHostUrls.setUrl(defaultPortAry[i], 
	                    		urlData.protocol + "://" + urlData.host + ":" + defaultPortAry[i]);
	                }
	            }

	            if (DEBUG)
	                LOG.d("HttpConnectorBase", "update IP-DNS host: " + mHostUrls.getApiUrl());

	            // The IP/DNS path always returns false, even after the URLs are rebuilt.
	            isPass = false;
	        } else {
	            // A valid UID whose link type is not UID skips the tunnel probe and fails.
	            if (mLinkType != LinkType.UID) {
	            	if (DEBUG)
	            		LOG.d("HttpConnectorBase", "skip verify host without tunnel.");
	                isPass = false;

	            } else {
					// check device alive with tunnel request
					mErrorCode = -1;
					mErrorMsg = null;

					// Polls every 300 ms until checkDeviceAlive accepts the request, the request
					// is cancelled or the tunnel center stops; an interrupted sleep also ends the
					// loop. mAliveStatus is not written inside this loop.
					do {
						// require tunnel with given uid, urlbase
						if (mTunnelCenter.checkDeviceAlive(mUID, 
								(mHostUrls.isSslApi? 9091: 9090), 
								mTunnelResultHandler)) {
							break;
						}
						
						// hold until callback returns		
						if (request.isCancelled() || ! isTunnelCenterAlive())
							break;
						
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							LOG.printStackTrace("HttpConnectorBase", e);
							break;
						}

						if (request.isCancelled() || ! isTunnelCenterAlive())
							break;
					} while (true);

					// A pending DEVICE_ONLINE request is cancelled only while the tunnel center is
					// still alive.
					if (request.isCancelled() && isTunnelCenterAlive())
						mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.TunnelType.DEVICE_ONLINE);
					 
					// If nothing has set a status by now, UNKNOWN becomes ERROR, so a tunnel check
					// never leaves the status undetermined.
					if (mAliveStatus == AliveStatus.UNKNOWN)
					{
						mAliveStatus = AliveStatus.ERROR;
					}
					
					// RESTRICTED counts as a pass as well as ONLINE.
					isPass = (mAliveStatus == AliveStatus.ONLINE
							|| mAliveStatus == AliveStatus.RESTRICTED);
				}
	        }

	        return isPass;
		}
    
		private static void prepareProcHandler(final int tunnelKey, final String aesKey)
		{
			// create handler and its thread
			if (mHandlerThread == null) {
				allrejected = false;
				if (DEBUG)
					LOG.d("HttpConnectorBase", "init tunnel API now..."); 
				
				PJTunnelCenter.renew();
				// A positive tunnelKey wins over aesKey.
				if (tunnelKey > 0) {
					mTunnelCenter = PJTunnelCenter.getInstance(tunnelKey);

				} else if (aesKey != null) {
					mTunnelCenter = PJTunnelCenter.getInstance(aesKey);
					
				} else if (DEBUG) {
					LOG.e("HttpConnectorBase", "illegal AES key " + tunnelKey + ": " + aesKey); 
				}
				mTunnelCenter.setTunnelShutdownHandler(new PJTunnelCenter.TunnelShutdownHandler() {

					@Override
					public void onTunnelClosed(String uid, int type) {
						// Tunnel-closed events are ignored before the proc thread runs or while no
						// UID connector is registered.
						if (! workOn || uidMap.isEmpty())
							return;
						
						if (! isValidUid(uid)) {
							if (DEBUG)
								LOG.e("HttpConnectorBase", "invalid UID " + uid + " found in tunnel shutdown event!");
							return;
						}
						
						Object connectors = null;
						synchronized (uidMap) {
							connectors = uidMap.get(uid);
						}
						if (connectors == null) {
							if (DEBUG)
								LOG.w("HttpConnectorBase", uid + " removed before tunnel disconnection.");
							return;
						}
						
						// A uidMap value is either a single connector or a list of connectors
						// sharing that UID.
						if (connectors instanceof HttpConnectorBase) {
							HttpConnectorBase c = (HttpConnectorBase)connectors;
							c.removeTunnel(type);
							
						} else {
							ArrayList<HttpConnectorBase> cs = (ArrayList<HttpConnectorBase>)connectors;
							for (HttpConnectorBase c: cs)
								c.removeTunnel(type);
						}
					}
				});

				if (DEBUG)
					LOG.d("HttpConnectorBase", "init proc thread now..."); 
				mHandlerThread = new Thread() {
					public void run() {
						// workOn turns true only when this thread runs; releaseAll and the
						// tunnel-closed handler do nothing before that.
						workOn = true;
						LOG.d("HttpConnectorBase", "start HTTP event thread...");
						// The no-argument Handler below binds to the calling thread's looper, so
						// Looper.prepare must come first.
						Looper.prepare();
						mProcHandler = new Handler() {
							public void handleMessage(Message msg){
								final HttpEvent request = (HttpEvent)msg.obj;

								// request.tag must be non-null, or this throws before the workOn
								// check.
								boolean is_alive_thread = (request.tag.equals("CheckAlive") || request.tag.equals("CheckAliveList"));
								// Once workOn is cleared, queued messages are dropped without
								// work.
								if (! workOn)
									return;

				                // drop finished alive threads when too many are held
								synchronized (mCheckAliveTasks) {
									// Pruning starts only above 10 entries and drops only entries
									// whose thread is missing or finished; running checks stay
									// tracked.
									if (mCheckAliveTasks.size() > 10) {
										ArrayList<HttpEvent> buf = new ArrayList<HttpEvent>();
										for (HttpEvent r: mCheckAliveTasks.keySet()) {
											Thread thread = mCheckAliveTasks.get(r);
											if (thread == null || ! thread.isAlive())
												buf.add(r);
										}
										for (HttpEvent r: buf)
											mCheckAliveTasks.remove(r);
									}
								}

				                // distribute tasks to separated threads for async request
								if (is_alive_thread) {
									// Each CheckAlive or CheckAliveList event runs on its own
									// thread, so alive checks never wait behind the single proc
									// worker.
									Thread aliveTask = new Thread(new Runnable() {

										HttpEvent pending = request;

										@Override
										public void run() {
											if (!workOn) {
												return;
											}

											if (DEBUG)
												LOG.d("HttpConnectorBase", "alive thread " + pending.tag
														+ " (" + (pending.handler == null? "NA": pending.handler.getDeviceTag()) + "): starts...");
													
											HttpConnectorBase.handleHttpEvent(pending);
											if (DEBUG)
												LOG.d("HttpConnectorBase", "alive thread " + pending.tag
														+ " (" + (pending.handler == null? "NA": pending.handler.getDeviceTag()) + "): done."); 
										}
									});

									synchronized (mCheckAliveTasks) {
										mCheckAliveTasks.put(request, aliveTask);
									}
									aliveTask.start();
					                
								} else {
									// Only one worker drains procEventQueue at a time; a new one
									// starts only when none is alive.
									if (currentProcTask == null || ! currentProcTask.isAlive()) {
										currentProcTask = new Thread(new Runnable() {

											@Override
											public void run() {
												while (workOn) {
													HttpEvent proc = null;
													synchronized(procEventQueue) {
														// The worker takes the first event that is not an
														// alive check and stops once none is left or workOn
														// is cleared.
														for (HttpEvent e: procEventQueue) {
															if (! e.tag.equals("CheckAlive")
										                  			&& ! e.tag.equals("CheckAliveList")) {
																proc = e;
																break;
															}
														}
													}
													if (proc == null)
														break;
													
													currentProcEvent = proc;
													if (DEBUG)
														LOG.d("HttpConnectorBase", "proc task " + proc.tag
															+ " (" + (proc.handler == null? "NA": proc.handler.getDeviceTag()) + "): starts...");
												
													HttpConnectorBase.handleHttpEvent(proc);
													if (DEBUG)
														LOG.d("HttpConnectorBase", "proc task " + proc.tag
															+ " (" + (proc.handler == null? "NA": proc.handler.getDeviceTag()) + "): done.");
												}
												currentProcEvent = null;
											}
										});
										currentProcTask.start();
									}
								}
								super.handleMessage(msg);
							}
						};
						
						myLooper = Looper.myLooper();
						// Blocks this thread, dispatching messages until the looper quits.
						Looper.loop();
					}
				};
				mHandlerThread.start();
			}
			
			
		}
		
		/*
		 * Get device UID
		 */
		public final String getDeviceUid()
		{
			return mUID;
		}
		
		/**
		 * Get type of connector
		 * @return	type
		 */
		public final LinkType getLinkType()
		{
			return mLinkType;
		}
		
		/*
		 * Name for display: device name, UID or DDNS
		 */
		public final String getDeviceName()
		{
			// Falls back from name to UID to DDNS, then "(null)"; all three fields must be
			// non-null.
			return (! mName.isEmpty()? mName:
				(! mUID.isEmpty()? mUID:
					(!mDDNS.isEmpty()? mDDNS: "(null)")));
		}
	
		/**
		 * Update new profile.
		 * @param username
		 * @param password
		 * @param relogin	true: require for re-login
		 * @return			true: new profile, re-login with it now
		 */
		protected boolean updateLoginProfile(String username, String password, boolean relogin)
		{
			if (username == null || password == null) 
				return false;
			
			// Unchanged credentials return false without touching the login state.
			if (mUserName.equals(username) && mPassword.equals(password))
				return false;
			
			mUserName = username;
			mPassword = password;
			
			// Without relogin, the new credentials are stored and true is returned, but the cached
			// login result is kept.
			if (! relogin)
				return true;

			// disconnect to re-login
			if (PJTunnelCenter.isValidUid(mUID)) {
				int hostPort = mHostUrls.isSslApi? 9091: 9090;
				int port = mTunnelCenter.getMappedPort(mUID, hostPort);
				if (port > 0)
					mTunnelCenter.disconnect();
			}
			// clear cached login result
			clearLoginResult(true);
			return true;
		}

}
