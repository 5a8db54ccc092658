/*
 * Wraps the native udptunnel library in a process-wide singleton that sets up the library with a
 * key and a signalling server, then runs one blocking request at a time: opening a tunnel to a
 * device port, checking whether one device is alive, or checking a list of devices. Each request
 * method fills the shared TunnelRequest slot and the result fields, calls the library, and polls
 * every RETRY_PAUSE ms. Meanwhile the library's callbacks, routed through MyCallback to the
 * singleton, record status, error and retry count, and set isDone. The polling thread then reports
 * to the caller's handler and frees the slot. After release, renew must run before getInstance
 * will build a new instance.
 */
package com.lorsara.util.connect;

import com.lorsara.share.pjsip.udptunnel.TunnelCallback;
import com.lorsara.share.pjsip.udptunnel.udptunnel;
import com.lorsara.util.LOG;

/**
 * helper class of socket tunnel library.
 */
class PJTunnelCenter {
	private static final String TAG = "PJTunnelCenter";

	private static final boolean DEBUG = false;
		
	/**
	 * Number of library callbacks after which a request counts as done even without success; each
	 * callback increments TunnelRequest.times.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Port handed to stopTunnel when a single-device alive check is cancelled and its port has no
	 * local mapping.
	 */
	private static final int DEVICE_CHECKALIVE_PORT = 9091;

	/**
	 * Set only by clearTunnels(true) and cleared by renew; every polling loop and most request
	 * methods check it to stop early.
	 */
	private static boolean isDeinited = false;
	private static PJTunnelCenter mTunnelCenter = null;

	/**
	 * Static, so a level given to setDebug before any instance exists is used later by initTunnel,
	 * which replaces -1 with 1.
	 */
	private static int debugLevel = -1;				//tunnel library log level, -1 if not set.
	
	/**
	 * Used both as the pause passed to the library's pause-based start calls and as the wait after
	 * cancelling a device check in startTunnel.
	 */
	private static final int PORT_DELAY_MS = 100;
	/**
	 * Passed with PORT_DELAY_MS as the last argument of the pause-based start calls.
	 */
	private static final int SSH_DELAY_US = 800;

	/**
	 * Default signalling endpoint, used when init gets a null host or while mSignalHost is still
	 * empty.
	 */
	public static final String SERVER_HOST = "tunnel-host.example";
	public static final int SERVER_PORT = 443;

	private MyCallback myCallback = null;
	private TunnelShutdownHandler myTunnelShutdownHandler = null;
	
	/**
	 * Result fields written by library callbacks and read by the polling thread once isDone is
	 * set; each request method resets them before polling.
	 */
	private int myErrorCode;
	private String myMessage;
	/**
	 * One slot for tunnel and single-device requests, one per requested uid for list checks.
	 */
	private TunnelStatus[] myStatus;
	private String[] myIpList;
	private String[] myPortMap;
	private String[] myUids;
	private int[] myNatTypes;
	private int myMapPort;		//map port to pass to returns.

	//error codes reported by the tunnel library:
	static final int ERROR_NOERROR = -1;
	/**
	 * Only the codes listed in isHopelessError end a request early; any other code keeps polling
	 * until MAX_RETRIES callbacks.
	 */
	static final int ERROR_UNKNOWN = 0;
	static final int ERROR_INTERNAL_ERROR = 1;
	static final int ERROR_CANCELED = 2;
	static final int ERROR_SERVER_DOWN = 3;
	static final int ERROR_BEHIND_SAME_NAT = 6;
	static final int ERROR_NAT_ILLEGAL = 7;
	static final int ERROR_SAME_NAT_UNREACHABLE = 8;
	static final int ERROR_NAT_SYMMETRIC = 9;
	static final int ERROR_NETWORK_DOWN = 10;
	static final int ERROR_AGENT_DOWN = 11;
	static final int ERROR_AGENT_BUSY = 12;
	static final int ERROR_UID_INVALID = 404;
	static final int ERROR_REMOTE_NAT_SYMMETRIC = 13;
	static final int ERROR_UID_NOT_ONLINE = 418;
	static final int ERROR_DATA_OVERFLOW = 14;
	static final int ERROR_ILLEGAL_ACK = 15;
	/**
	 * Reported by onDeviceListChecked when a requested uid is missing from the result; it is not
	 * hopeless, so the list check is retried.
	 */
	static final int ERROR_INVALID_RXDATA = 16;

	/**
	 * Sleep between polling rounds in all three request loops; each round repeats the library
	 * request.
	 */
	static final int RETRY_PAUSE = 300; //ms
	
	/**
	 * Kind of request held in myRequest; callbacks compare it to drop results meant for another
	 * kind, and DUMMY is its value before any request.
	 */
	public enum TunnelType {
		DUMMY,
		CONNECTION,
		DEVICE_ONLINE,
		DEVICELIST_ONLINE,
	}
	/**
	 * CONNECTED, DISCONNECTED and IGNORED finish a tunnel request; the DEVICE_* values come from
	 * alive checks.
	 */
	public enum TunnelStatus {
		UNKNOWN,
		CANCELLED,
		BROKEN,
		IGNORED,
		CONNECTED,
		DISCONNECTED,
		DEVICE_NOTALIVE,
		DEVICE_ALIVE_ONLINE,
		DEVICE_ALIVE_DIRECT_ONLY
	}

	/**
	 * A null type makes the switch throw NullPointerException; the final empty string is reached
	 * only for a constant without a case.
	 */
	public static String getTunnelTypeString(TunnelType type)
	{
		switch (type) {
			case DUMMY: return "Dummy";
			case CONNECTION: return "Connection";
			case DEVICE_ONLINE: return "Device Online";
			case DEVICELIST_ONLINE: return "Device List Online";
		}
		return "";
	}

	public static String getTunnelStatusString(TunnelStatus status)
	{
		switch (status) {
			case UNKNOWN: return "Unknown";
			case CANCELLED: return "Cancelled";
			case CONNECTED: return "Connected";
			case DISCONNECTED: return "Disconnected";
			case BROKEN: return "Broken";
			case IGNORED: return "Ignored";
			case DEVICE_ALIVE_DIRECT_ONLY: return "Device alive (directly accessible)";
			case DEVICE_ALIVE_ONLINE: return "Device alive (online)";
			case DEVICE_NOTALIVE: return "Device not alive";
		}
		return "";
	}

	/**
	 * Stays empty until setTunnelConfig succeeds; validateTunnelService and validateLocalNatType
	 * retry the default server while it is empty.
	 */
	private String mSignalHost = "";
	private int mSignalPort = 0;

	/**
	 * Construction initialises the library, so this runs once per singleton instance.
	 */
	private PJTunnelCenter(int aesKeyType, String signalHost, int signalPort)
	{
		initTunnel(aesKeyType, signalHost, signalPort);
	}

	private PJTunnelCenter(String aesKey, String signalHost, int signalPort)
	{
		initTunnel(aesKey, signalHost, signalPort);
	}

	static PJTunnelCenter getInstance(int aesKeyType)
	{
		return getInstance(aesKeyType, null, 0);
	}

	/**
	 * Builds the singleton on the first call. Later calls keep the existing instance, reapply the
	 * signalling server only when a host is given, and then switch the key type. A failed server
	 * config returns null but leaves the singleton in place, so a later call can try again.
	 */
	static PJTunnelCenter getInstance(int aesKeyType, String signalHost, int signalPort)
	{
		if (mTunnelCenter == null)
			mTunnelCenter = new PJTunnelCenter(aesKeyType, signalHost, signalPort);
		else {
			if (signalHost != null) {
				if (!udptunnel.setTunnelConfig(signalHost, signalPort)) {
					LOG.e(TAG, "set tunnel config (" + signalHost + ":" + signalPort + ") failed!");
					return null;
				}
			}

			mTunnelCenter.setAesKeyType(aesKeyType);
		}
		return mTunnelCenter;
	}

	static PJTunnelCenter getInstance(String aesKey)
	{
		return getInstance(aesKey, null, 0);
	}

	/**
	 * Same flow as the key-type overload, but it applies a key string through setAesKeyString.
	 */
	static PJTunnelCenter getInstance(String aesKey, String signalHost, int signalPort)
	{
		if (mTunnelCenter == null)
			mTunnelCenter = new PJTunnelCenter(aesKey, signalHost, signalPort);
		else {
			if (signalHost != null) {
				if (!udptunnel.setTunnelConfig(signalHost, signalPort)) {
					LOG.e(TAG, "set tunnel config (" + signalHost + ":" + signalPort + ") failed!");
					return null;
				}
			}

			mTunnelCenter.setAesKeyString(aesKey);
		}
		return mTunnelCenter;
	}

	/**
	 * Requires an existing singleton so that the library has been set up; otherwise it returns
	 * false without calling it.
	 */
	static boolean setRelay(String addr, String port, String password)
	{
		if (mTunnelCenter == null) {
			LOG.e(TAG, "cannot set up relay before init.");
			return false;
		}
		return udptunnel.setRelayConfig(addr, port, password);
	}

	/**
	 * Drops the singleton only after release has deinitialised the library, so the next
	 * getInstance builds and sets up a fresh one. In every case isDeinited ends false.
	 */
	static void renew()
	{
		if (mTunnelCenter != null && isDeinited) {
			mTunnelCenter.clearTunnels(true);
			mTunnelCenter = null;
		}
		isDeinited = false;
	}

	static int getDeviceCheckListLimit()
	{
		return udptunnel.getMaxDeviceAliveListQuerySize();
	}

	/**
	 * A null uid or one made only of '0' characters counts as empty. Example: "0000" is empty,
	 * "0001" is not.
	 */
	static boolean isEmptyUid(String uid)
	{
		if (uid == null)
			return true;
		for (int i = 0; i < uid.length(); i++) {
			if (uid.charAt(i) != '0')
				return false;
		}
		return true;
	}

	/**
	 * Rejects null and all-zero uids before the library sees them.
	 */
	static boolean isValidUid(String uid)
	{
		if (isEmptyUid(uid))
			return false;
		return udptunnel.isValidUid(uid);
	}

	static boolean isSenaoUid(String uid)
	{
		return udptunnel.isSenaoUid(uid);
	}

	/**
	 * Negative levels are ignored. The level is stored for a later initTunnel and is sent to the
	 * library at once only while an instance exists and is not deinitialised.
	 */
	static void setDebug(int level)
	{
		if (level < 0)
			return;
		
		debugLevel = level;
		if (mTunnelCenter != null && !isDeinited)
			udptunnel.setTunnelDebug(level);
	}

	/**
	 * Shared by all instances: clearTunnels sets it true, and the first connected-tunnel callback
	 * afterwards sets it false.
	 */
	private static boolean isCleaned = true;
	boolean isClear()
	{
		return isCleaned;
	}
	
	/**
	 * True only while a CONNECTION request for this uid is still in flight, meaning not done,
	 * cancelled or released, with a live library and a valid uid.
	 */
	boolean isTunneling(String uid)
	{
		if (!isAlive())
			return false;
		if (!isValidUid(uid))
			return false;
		return myRequest.isTunneling(uid);
	}

	boolean isAlive()
	{
		return !isDeinited;
	}

	void setTunnelShutdownHandler(TunnelShutdownHandler handler)
	{
		myTunnelShutdownHandler = handler;
	}
	
	/**
	 * Stops the library tunnel first. If the current request is a connection to the same uid, it
	 * then flags the request cancelled so startTunnel's loop returns CANCELLED; the port is not
	 * compared.
	 */
	public void stopTunnel(String uid, int port)
	{
		udptunnel.stopTunnel(uid, port);
		if (myRequest.uids != null && myRequest.uids[0].equals(uid) && myRequest.type == TunnelType.CONNECTION)
			myRequest.isCancelled = true;
	}

	/**
	 * Matches by array identity, so only the same array object passed to checkDeviceListAlive
	 * cancels it; an equal copy does not.
	 */
	void cancelRequest(String[] uids)
	{
		if (myRequest.uids == null)
			return;
		if (myRequest.uids == uids)
			myRequest.isCancelled = true;
	}

	/**
	 * The uid is compared with ==, so the caller must pass the same String object that started the
	 * request.
	 */
	void cancelRequest(String uid, TunnelType type)
	{
		if (myRequest.uids == null || type != myRequest.type)
			return;
		if (myRequest.uids[0] == uid)
			myRequest.isCancelled = true;
	}

	/**
	 * Cancels only when the active single or list device check includes this uid. Otherwise,
	 * including during a connection request, it returns true and does nothing.
	 */
	boolean cancelDeviceChecks(String uid)
	{
		if (myRequest.type == TunnelType.DEVICE_ONLINE) 
		{
			if (myRequest.uids[0].equals(uid)) {
				return cancelDeviceChecks();
			}
		}
		else if (myRequest.type == TunnelType.DEVICELIST_ONLINE)
		{
			for (int i = 0; i < myRequest.uids.length; i++) {
				if (myRequest.uids[i].equals(uid))
					return cancelDeviceChecks();
			}
		}
		return true;
	}
	
	/**
	 * Returns true when a device or device-list check is the active kind, even if it was already
	 * cancelled. It returns false for connection or idle requests; startTunnel waits PORT_DELAY_MS
	 * only on true.
	 */
	boolean cancelDeviceChecks()
	{
		if (TransferAgent.withFakeResults)
			return true;
		
		if (myRequest.type == TunnelType.DEVICELIST_ONLINE) 
		{
			if (!myRequest.isCancelled) {
				udptunnel.cancelDeviceListCheck();
				myRequest.isCancelled = true;
			}
			return true;
		}
		else if (myRequest.type == TunnelType.DEVICE_ONLINE)
		{
			if (!myRequest.isCancelled) {
				// A mapped local port is left running; only an unmapped single check is stopped on
				// DEVICE_CHECKALIVE_PORT.
				if(udptunnel.getTunnelLocalPort(myRequest.uids[0], myRequest.ports[0]) <= 0)
				{
					udptunnel.stopTunnel(myRequest.uids[0], DEVICE_CHECKALIVE_PORT);
				}
				myRequest.isCancelled = true;
			}
			return true;
		}
		return false;
	}
	
	void disconnect()
	{
		clearTunnels(false);
	}

	/**
	 * With deinit the library is torn down and isDeinited is set, which makes every polling loop
	 * exit and later request methods return early.
	 */
	private void clearTunnels(boolean deinit)
	{
		LOG.i(TAG, "clear tunnels now...");
		udptunnel.stopTunnels(true);
		isCleaned = true;
		if (deinit) {
			LOG.i(TAG, "deinit tunnel library now...");
			udptunnel.deinitTunnel();
			isDeinited = true;
		}
	}
	
	private boolean setAesKeyType(int type)
	{
		if (!udptunnel.setAppAesKeyType(type)) {
			LOG.e(TAG, "init tunnel set key failed!");
			return false;
		}
		return true;
	}

	private boolean setAesKeyString(String aesKey)
	{
		if (!udptunnel.setAppAesKey(aesKey)) {
			LOG.e(TAG, "init tunnel set key failed!");
			return false;
		}
		return true;
	}

	void release()
	{
		LOG.e(TAG, "[PJTunnelCenter][Release()]");
		clearTunnels(true);
	}

	/**
	 * The library is set up before the key, callback, debug level and server are applied to it. A
	 * failed server config does not fail init: mSignalHost stays empty, so later requests retry
	 * the default. Example: getInstance(type) passes a null host, so SERVER_HOST and SERVER_PORT
	 * are used.
	 */
	private boolean initTunnel(int aesKeyType, String signalHost, int signalPort)
	{
		if (!udptunnel.initTunnel()) {
			LOG.e(TAG, "init tunnel failed!");
			return false;
		}

		if (!udptunnel.setAppAesKeyType(aesKeyType)) {
			LOG.e(TAG, "init tunnel set key failed!");
			return false;
		}

		if (myCallback == null)
			myCallback = new MyCallback();

		udptunnel.setTunnelCallback(myCallback);

		int debugLvl = 1;	//brief logs
		if (debugLevel < 0)
			debugLevel = debugLvl;
		udptunnel.setTunnelDebug(debugLevel);

		if (signalHost == null) {
			signalHost = SERVER_HOST;
			signalPort = SERVER_PORT;
		}
		if (udptunnel.setTunnelConfig(signalHost, signalPort)) {
			mSignalHost = signalHost;
			mSignalPort = signalPort;
		}
		LOG.d(TAG, "init tunnel done.");
		return true;
	}

	/**
	 * Same steps as the key-type initTunnel, with a key string instead of a key type.
	 */
	private boolean initTunnel(String aesKey, String signalHost, int signalPort)
	{
		LOG.d(TAG, "init tunnel now...");
		if (!udptunnel.initTunnel()) {
			LOG.e(TAG, "init tunnel failed!");
			return false;
		}

		if (!udptunnel.setAppAesKey(aesKey)) {
			LOG.e(TAG, "init tunnel set key failed!");
			return false;
		}

		if (myCallback == null)
			myCallback = new MyCallback();

		udptunnel.setTunnelCallback(myCallback);

		int debugLvl = 1;	//brief logs
		if (debugLevel < 0)
			debugLevel = debugLvl;
		udptunnel.setTunnelDebug(debugLevel);

		if (signalHost == null) {
			signalHost = SERVER_HOST;
			signalPort = SERVER_PORT;
		}
		if (udptunnel.setTunnelConfig(signalHost, signalPort)) {
			mSignalHost = signalHost;
			mSignalPort = signalPort;
		}
		LOG.d(TAG, "init tunnel done.");
		return true;
	}

	/**
	 * Runs on the library's callback thread. A non-empty status array ends the request at once;
	 * the callback has already written it into myStatus. An empty one ends it only after
	 * MAX_RETRIES callbacks or on a hopeless error; otherwise the loop asks again. Example: two
	 * callbacks with error 10 leave times at 2 and the loop retries; a third callback ends it.
	 */
	private void onCheckAliveListDone(int error, TunnelStatus[] status)
	{
		if (this.myRequest.type != TunnelType.DEVICELIST_ONLINE) {
			LOG.e(TAG, "onCheckAliveListDone: illegal callback!");
			return;
		}
		
		this.myRequest.times++;
		myErrorCode = error;
		if (status != null && status.length > 0)
			myRequest.isDone = true;
		else if (myRequest.times >= MAX_RETRIES)		//TODO: may need retry for some erros
			myRequest.isDone = true;
		else if (isHopelessError(error))
			myRequest.isDone = true;
	}

	/**
	 * Drops callbacks for another uid or request kind. DEVICE_ALIVE_ONLINE ends the check at once.
	 * A not-alive answer with a retryable error lets checkDeviceAlive ask again until MAX_RETRIES
	 * callbacks.
	 */
	private void onCheckAliveDone(String uid, TunnelStatus status, int error, String errorInfo)
	{
		if (!myRequest.uids[0].equals(uid) || this.myRequest.type != TunnelType.DEVICE_ONLINE) {
            LOG.e(TAG, "onCheckAliveDone: illegal callback!");
			return;
        }

		myRequest.times++;
		myStatus[0] = status;
		myErrorCode = error;
		myMessage = errorInfo;
		if (status == TunnelStatus.DEVICE_ALIVE_ONLINE) {
			myRequest.isDone = true;
		} else if (myRequest.times >= MAX_RETRIES) {
			myRequest.isDone = true;
		} else if (isHopelessError(error)) {
			myRequest.isDone = true;
		}
	}

	/**
	 * Disconnect notices reach the shutdown handler only while the library is not deinitialised.
	 */
	private void onTunnelClosed(String uid, int port)
	{
		if (!isAlive())
			return;
		if (myTunnelShutdownHandler != null)
			myTunnelShutdownHandler.onTunnelClosed(uid, port);
	}

	/**
	 * Drops callbacks whose uid, first port or kind differ from the active request. BROKEN ends
	 * the request only with a hopeless error, and any status ends it once times reaches
	 * MAX_RETRIES. Example: BROKEN with ERROR_AGENT_BUSY (12) keeps retrying after the first and
	 * second callbacks; the third ends it.
	 */
	private void onTunnelingDone(String uid, int port, TunnelStatus status, int localport, int error, String errorInfo)
	{
		if (!myRequest.uids[0].equals(uid) || myRequest.ports[0] != port || this.myRequest.type != TunnelType.CONNECTION) {
			LOG.e(TAG, "onTunnelingDone: illegal callback!");
			return;
		}

		myRequest.times++;
		myStatus[0] = status;
		myErrorCode = error;
		myMapPort = localport;
		myMessage = errorInfo;
		if (status == TunnelStatus.CONNECTED || status == TunnelStatus.DISCONNECTED || status == TunnelStatus.IGNORED)
			myRequest.isDone = true;
		else if (status == TunnelStatus.BROKEN && isHopelessError(error))
			myRequest.isDone = true;

		if (!myRequest.isDone && myRequest.times >= MAX_RETRIES)		//TODO: may need retry for some erros
			myRequest.isDone = true;
	}

	/**
	 * Always starts the non-UDP variant.
	 */
	TunnelStatus startTunnel(String uid, int[] ports, TunnelResultHandler handler) {
		return startTunnel(uid, ports, handler, false);
	}

	/**
	 * Returns false only when setting the default server fails and the request is either already
	 * cancelled or interrupted during the 100 ms pause, which also cancels it. A plain config
	 * failure still returns true after the pause, so callers carry on and retry next round.
	 */
	private boolean validateTunnelService()
	{
		if (mSignalHost.length() == 0) {
			//see if we haven't set signal address in init.
			if (!udptunnel.setTunnelConfig(SERVER_HOST, SERVER_PORT)) {
				if (myRequest.isCancelled)
					return false;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					LOG.printStackTrace(TAG, e);
					myRequest.isCancelled = true;
					return false;
				}
				return true;
			}
			mSignalHost = SERVER_HOST;
			mSignalPort = SERVER_PORT;
		}
		return true;
	}
	/**
	 * Blocks the calling thread until the port is mapped, the request finishes or is cancelled, or
	 * the library is deinitialised. If the request slot is busy, it returns UNKNOWN at once.
	 */
	private TunnelStatus startTunnel(String uid, final int[] ports, TunnelResultHandler handler, boolean isUdp)
	{
		if (isDeinited)
			return TunnelStatus.UNKNOWN;

		if (cancelDeviceChecks()) {
			try {
				Thread.sleep(PORT_DELAY_MS);
			} catch (Exception e) {
				LOG.printStackTrace(TAG, e);
			}
		}

		if (isDeinited)
			return TunnelStatus.UNKNOWN;
		if (TransferAgent.withFakeResults)
			return TunnelStatus.UNKNOWN;
		
		if (!myRequest.initTunnelRequest(uid, ports, handler))
		{
			return TunnelStatus.UNKNOWN;
		}

		// The result fields are reset only after the slot is claimed, so a busy-slot return leaves
		// the running request's results untouched.
		myStatus = new TunnelStatus[1];
		myStatus[0] = TunnelStatus.UNKNOWN;
		myMapPort = 0;
		myErrorCode = 0;
		myMessage = "";

		while (!isDeinited) {
			// An existing mapping returns CONNECTED straight away without calling the handler.
			int port = udptunnel.getTunnelLocalPort(uid, ports[0]);			//TODO: for same uid, consider multiple ports. Tunnel=port1, nearby=port2, browser=port3
			if (port > 0) {
				myRequest.isAvailable = true;
				return TunnelStatus.CONNECTED;
			}

			if (myRequest.isCancelled)
				break;

			// Each round repeats the start call. Uids failing the library's uid-kind check get a
			// plain start; the others first need the signalling server validated and then use the
			// pause-based starts.
			if (!isSenaoUid(uid)) {
				udptunnel.startTunnel(uid, ports, 0, true);
			} else {
				//validate tunnel service!
				if (validateTunnelService()) {
					if (isUdp) {
						udptunnel.startUdpTunnelWithPause(uid, ports[0], PORT_DELAY_MS, true, true, SSH_DELAY_US);
					} else {
						udptunnel.startTunnelWithPause(uid, ports, PORT_DELAY_MS, true, true, SSH_DELAY_US);
					}
				}
			}

			if (myRequest.isCancelled)
				break;
			//let's sleep a bit:
			try {
				Thread.sleep(RETRY_PAUSE);
			} catch (Exception e) {
				LOG.printStackTrace(TAG, e);
				break;
			}

			//if done, let's quit: 
			if (myRequest.isDone)
				break;

		}

		// Every exit below sets isAvailable so the next request can claim the slot.
		if (isDeinited)
			return TunnelStatus.UNKNOWN;

		if (myRequest.isCancelled) {
			//cancelled by other requests?
			myRequest.isAvailable = true;
			return TunnelStatus.CANCELLED;
		}

		if (!myRequest.isDone) {
			myRequest.isAvailable = true;
			return TunnelStatus.UNKNOWN;
		}

		if (myRequest.uids == null || myRequest.ports == null) {
			myRequest.isAvailable = true;
			return TunnelStatus.UNKNOWN;
		}

		// The handler is called only if the active request still names this uid, first port and
		// connection kind; otherwise UNKNOWN is returned.
		if (!myRequest.uids[0].equals(uid) || myRequest.ports[0] != ports[0] || myRequest.type != TunnelType.CONNECTION) {
			LOG.e(TAG, "start tunnel turns to illegal request!");
			myRequest.isAvailable = true;
			return TunnelStatus.UNKNOWN;
		} else {
			if (myRequest.handler != null) {
				myRequest.handler.onTunnelingDone(uid, ports[0], myStatus[0], myMapPort, myErrorCode, myMessage);
			}
			myRequest.isAvailable = true;
			return myStatus[0];
		}
	}

	/**
	 * Blocks while the library checks all uids in one call per round. Returns true when the check
	 * finished or was cancelled. Returns false when the slot is busy, the fake-result flag is set,
	 * the library is deinitialised, or the loop stopped without a done flag.
	 */
	boolean checkDeviceListAlive(String[] uids, CheckAliveListResultHandler handler)
	{
		if (!myRequest.initDeviceListCheck(uids, handler)) {
			LOG.e(TAG, "check list alive uid=" + uids[0] + "... (" + uids.length + ") init failed.");
			return false;
		}
		
		if (TransferAgent.withFakeResults)
			return false;

		// One UNKNOWN slot per requested uid, which onDeviceListChecked overwrites in place.
		myStatus = new TunnelStatus[uids.length];
		myIpList = null;
		myPortMap = null;
		myUids = null;
		myMapPort = 0;
		myErrorCode = 0;
		myMessage = "";
		for (int i = 0; i < uids.length; i++)
			myStatus[i] = TunnelStatus.UNKNOWN;

		do {
			if (!validateTunnelService())
				break;

			udptunnel.checkDeviceListAlive(uids);

			if (myRequest.isCancelled)
				break;
			if (myRequest.isDone)
				break;

			//let's sleep a bit:
			try {
				Thread.sleep(RETRY_PAUSE);
			} catch (Exception e) {
				LOG.printStackTrace(TAG, e);
				break;
			}

		} while (!isDeinited);

		if (isDeinited) {
			return false;
		}

		//cancelled by other requests?
		if (myRequest.isCancelled) {
			myRequest.isAvailable = true;
			return true;
		}

		if (!myRequest.isDone) {
			myRequest.isAvailable = true;
			return false;
		}

		// The handler gets the arrays the callback stored: uids, NAT types, ips and port maps as
		// the library returned them.
		if (myRequest.checkHandler != null)
			myRequest.checkHandler.onCheckAliveListDone(myUids, myStatus, myNatTypes, myIpList, myPortMap);

		myRequest.isAvailable = true;
		return true;
	}

	/**
	 * When both NAT types are known (non-negative), the pair is restricted if their sum exceeds 6.
	 * If either is negative, it is restricted when either value is at least 4. Example: remote 3
	 * and local 4 sum to 7, so true; remote -1 and local 3 give false.
	 */
	boolean isNatRestricted(int remoteNatType) {
		boolean ret = false;
		int localNatType = udptunnel.getLocalNatType(false);
		if (remoteNatType >= 0 && localNatType >= 0) {
			ret = (remoteNatType + localNatType > 6);
		} else {
			ret = (remoteNatType >= 4 || localNatType >= 4);
		}
		return ret;
	}

	int getNatType(String uid)
	{
		return udptunnel.getRemoteNatType(uid);
	}

	void resetLocalNatType() {
		udptunnel.resetLocalNatType();
	}

	/**
	 * Applies the default server first if none is recorded. It then reports whether the library
	 * returns a non-negative local NAT type, re-detecting it when asked.
	 */
	boolean validateLocalNatType(boolean recheckNatType)
	{
		if (mSignalHost.isEmpty()) {
			//see if we haven't set signal address in init.
			if (!udptunnel.setTunnelConfig(SERVER_HOST, SERVER_PORT)) {
				LOG.e(TAG, "fail to validate NAT type!");
				return false;
			}
			mSignalHost = SERVER_HOST;
			mSignalPort = SERVER_PORT;
		}

		return udptunnel.getLocalNatType(recheckNatType) >= 0;
	}

	/**
	 * If a tunnel to the port is already mapped, the handler hears CONNECTED with the remote NAT
	 * type at once. Otherwise each round asks the library again and sleeps RETRY_PAUSE until
	 * onCheckAliveDone sets isDone. Returns true on a report or cancellation.
	 */
	boolean checkDeviceAlive(String uid, int port, TunnelResultHandler handler)
	{
		if (!myRequest.initDeviceCheck(uid, port, handler)) {
			LOG.e(TAG, "check device alive: " + uid + " init failed!");
			return false;
		}

		if (TransferAgent.withFakeResults)
			return false;

		myStatus = new TunnelStatus[1];
		myStatus[0] = TunnelStatus.UNKNOWN;
		myMapPort = 0;
		myErrorCode = 0;
		myMessage = "";

		do 
		{
			if (udptunnel.getTunnelLocalPort(uid, port) > 0) {
				if (myRequest.handler != null) {
					myStatus[0] = TunnelStatus.CONNECTED;
					int natType = getNatType(uid);	//TODO: shouldn't this be done in some earlier step than UI?
					myRequest.handler.onCheckAliveDone(uid, myStatus[0], natType, myErrorCode, myMessage);
				}
				myRequest.isAvailable = true;
				return true;
			}
				
			// A validation failure leaves the loop without a done flag, so the method returns
			// false.
			if (isSenaoUid(uid)) {
				if (!validateTunnelService())
					break;
			}
			udptunnel.checkDeviceAlive(uid);

			if (myRequest.isCancelled)
				break;
			if (myRequest.isDone)
				break;

			//let's sleep a bit:
			try {
				Thread.sleep(RETRY_PAUSE);
			} catch (Exception e) {
				LOG.printStackTrace(TAG, e);
				break;
			}

		} while (!isDeinited);

		if (isDeinited) {
			return false;
		}

		//cancelled by other requests?
		if (myRequest.isCancelled) {
			myRequest.isAvailable = true;
			return true;
		}

		if (!myRequest.isDone) {
			myRequest.isAvailable = true;
			return false;
		}

		if (!myRequest.uids[0].equals(uid) || myRequest.type != TunnelType.DEVICE_ONLINE) {
			LOG.e(TAG, "check device alive turns to illegal request!");
			myRequest.isAvailable = true;
			return false;
		} else {
			int natType = getNatType(uid);
			if (myRequest.handler != null) {
				myRequest.handler.onCheckAliveDone(uid, myStatus[0], natType, myErrorCode, myMessage);
			}
			myRequest.isAvailable = true;
			return true;
		}
	}
	
	/**
	 * A value of 0 or less means no local mapping, the same test startTunnel and checkDeviceAlive
	 * use.
	 */
	int getMappedPort(String uid, int port)
	{
		int mappedPort = udptunnel.getTunnelLocalPort(uid, port);
		LOG.e(TAG, "get mapped port uid:" + uid + " port:" + port + " mapped to " + mappedPort);
		return mappedPort;
	}
	
	boolean checkTunnelAlive(String uid, int port)
	{
		return udptunnel.checkTunnelAlive(uid, port);
	}
	
	/**
	 * Null passes through as null without reaching the library.
	 */
	String encryptString(String text)
	{
		if (text == null)
			return null;
		return udptunnel.getEncryptedString(text);
	}
	
	String decryptString(String cipher)
	{
		if (cipher == null)
			return null;
		return udptunnel.getDecryptedString(cipher);
	}
	
	String getVersionName()
	{
		return udptunnel.getVersionName();
	}

	public boolean setAllTunnelsSleep(boolean sleep)
	{
		return udptunnel.setAllTunnelsSleep(sleep);
	}

	boolean isTunnelRelayed(String uid, int port)
	{
		return udptunnel.isTunnelRelayed(uid, port);
	}
	
	private TunnelRequest myRequest = new TunnelRequest();
    /**
     * Called on the polling thread after a request finishes, not on the library's callback thread.
     */
    interface TunnelResultHandler
    {
        public void onTunnelingDone(String uid, int port, TunnelStatus status, int localport, int error, String errorInfo);

        public void onCheckAliveDone(String uid, TunnelStatus status, int natType, int error, String errorInfo);
    }

    interface CheckAliveListResultHandler {
        void onCheckAliveListDone(String[] uids, TunnelStatus[] status, int[] natTypes, String[] ip, String[] portMap);
    }

    /**
     * Invoked through MyCallback when the library reports a tunnel disconnect.
     */
    interface TunnelShutdownHandler {
        void onTunnelClosed(String uid, int port);
    }

	/**
	 * Holds the single request slot. Before first use isInited is false, so the first init passes;
	 * after that a new request may start only once the previous one has set isAvailable. Each init
	 * resets times, isDone and isCancelled and sets type, so callbacks can tell requests apart.
	 */
	private class TunnelRequest
	{
		private boolean isAvailable = false;
		private boolean isInited = false;

		public String[] uids = null;
		public int[] ports = null;
		public TunnelType type = TunnelType.DUMMY;
		public TunnelResultHandler handler;
		public CheckAliveListResultHandler checkHandler;
		public int times = 0;
		public boolean isCancelled = false;
		public boolean isDone = false;

		public boolean isTunneling(String uid) {
			if (isAvailable || isCancelled || isDone)
				return false;

			if (uids == null)
				return false;

			if (uids.length < 1)
				return false;
			if (!uids[0].equals(uid))
				return false;

			if (type != TunnelType.CONNECTION)
				return false;

			return true;
		}

		/**
		 * The ports array is kept by reference, so later caller changes are seen here.
		 */
		public boolean initTunnelRequest(String uid, int[] ports, TunnelResultHandler tunnelResultHandler) {
			if (isInited && !isAvailable)
				return false;

			isAvailable = false;
			isInited = true;

			this.uids = new String[1];
			this.uids[0] = uid;
			this.ports = ports;
			this.type = TunnelType.CONNECTION;
			this.handler = tunnelResultHandler;
			this.times = 0;
			this.isDone = false;
			this.isCancelled = false;
			return true;
		}

		public boolean initDeviceCheck(String uid, int port, TunnelResultHandler deviceCheckResultHandler) {
			if (isInited && !isAvailable)
				return false;

			isAvailable = false;
			isInited = true;

			this.uids = new String[1];
			this.uids[0] = uid;
			this.ports = new int[1];
			this.ports[0] = port;
			this.times = 0;
			this.type = TunnelType.DEVICE_ONLINE;
			this.handler = deviceCheckResultHandler;
			this.isDone = false;
			this.isCancelled = false;

			return true;
		}

		/**
		 * ports stays null for list checks, so code reading ports[0] must check the type first.
		 */
		public boolean initDeviceListCheck(String[] uids, CheckAliveListResultHandler checkAliveListResultHandler) {
			if (isInited && !isAvailable)
				return false;

			isAvailable = false;
			isInited = true;

			this.uids = uids;
			this.ports = null;
			this.times = 0;
			this.type = TunnelType.DEVICELIST_ONLINE;
			this.checkHandler = checkAliveListResultHandler;
			this.isDone = false;
			this.isCancelled = false;
			return true;
		}
	}

	/**
	 * The listed errors end a request before MAX_RETRIES; any other code, such as ERROR_AGENT_BUSY
	 * or ERROR_NETWORK_DOWN, lets it retry.
	 */
	private boolean isHopelessError(int error)
	{
		if (error == ERROR_UID_INVALID ||
				error == ERROR_UID_NOT_ONLINE ||
				error == ERROR_CANCELED ||
				error == ERROR_NAT_ILLEGAL ||
				error == ERROR_SERVER_DOWN ||
				error == ERROR_INTERNAL_ERROR ||
				error == ERROR_BEHIND_SAME_NAT ||
				error == ERROR_SAME_NAT_UNREACHABLE ||
				error == ERROR_NAT_SYMMETRIC ||
				error == ERROR_REMOTE_NAT_SYMMETRIC)
			return true;
		return false;
	}
	
	/**
	 * Static, so it reaches the instance only through mTunnelCenter; it turns library events into
	 * TunnelStatus values for the singleton.
	 */
	private static class MyCallback extends TunnelCallback
	{
		public MyCallback()
		{
			super();
		}
		
		//TUNNEL-RELATED CALLBACKS: 
		public void onTunnelIgnored(String uid, int port, int error, String message)
		{
			mTunnelCenter.onTunnelingDone(uid, port, TunnelStatus.IGNORED, 0, error, message);
		}
		
		public void onTunnelBroken(String uid, int port, int error, String message)
		{
			mTunnelCenter.onTunnelingDone(uid, port, TunnelStatus.BROKEN, 0, error, message);
		}
		
		public void onTunnelConnected(String uid, int port, int localPort, boolean isTurnUsed)
		{
			// The first connection after a clear makes isClear report false again.
			if (isCleaned)
				isCleaned = false;
			mTunnelCenter.onTunnelingDone(uid, port, TunnelStatus.CONNECTED, localPort, 0, "");
		}
		
		public void onTunnelDisconnected(String uid, int port)
		{
			mTunnelCenter.onTunnelClosed(uid, port);
		}	
		
		//DEVICE CHECK ALIVE RELATED CALLBACKS
		public void onDeviceChecked(String uid, boolean isAlive, int error, String errorMessage)
		{
			mTunnelCenter.onCheckAliveDone(uid, isAlive ? TunnelStatus.DEVICE_ALIVE_ONLINE : TunnelStatus.DEVICE_NOTALIVE, error, errorMessage);
		}
		
		/**
		 * status, natTypes, portmap, ip and uids are parallel arrays from the library. An empty
		 * result ends the round with a null status, so onCheckAliveListDone counts a retry.
		 */
		public void onDeviceListChecked(int error, int[] status, int[] natTypes, String[] portmap, String[] ip, String[] uids, String[] other)
		{
			int count = (status != null && status.length > 0) ? status.length : 0;
			if (count == 0) {
				mTunnelCenter.myUids = mTunnelCenter.myRequest.uids;
				mTunnelCenter.onCheckAliveListDone(error, null);
				return;
			}

			if (uids.length != count ||
					mTunnelCenter == null || 
					mTunnelCenter.myStatus == null || 
					mTunnelCenter.myStatus.length != count ||
					mTunnelCenter.myRequest.uids == null ||
					mTunnelCenter.myRequest.uids.length != count) {
				//erroneous result.
				LOG.e(TAG, "erroneous result of device list check : " + uids[0]);
				mTunnelCenter.myUids = mTunnelCenter.myRequest.uids;
				// Error 1 is ERROR_INTERNAL_ERROR, which isHopelessError treats as final, so a
				// mismatched result ends the request at once.
				mTunnelCenter.onCheckAliveListDone(1, null);
				return;
			}

			// myStates aliases myStatus, so writes here are what checkDeviceListAlive later passes
			// to the handler.
			TunnelStatus[] myStates = mTunnelCenter.myStatus;
			for (int i = 0; i < mTunnelCenter.myRequest.uids.length; i++)
			{
				if (!uids[i].equals(mTunnelCenter.myRequest.uids[i])) {
					// Only checks that the request uid appears somewhere in the result. The index
					// found is not used: myStates[i] comes from status[i], so statuses follow the
					// library's uid order stored in myUids.
					int index = 0;
					while (index < uids.length && !uids[index].equals(mTunnelCenter.myRequest.uids[i]))
						index++;
					if (index == uids.length)
					{
						LOG.e(TAG, "no match found in device list result: UID=" + mTunnelCenter.myRequest.uids[i]);
						mTunnelCenter.myUids = mTunnelCenter.myRequest.uids;
						mTunnelCenter.onCheckAliveListDone(ERROR_INVALID_RXDATA, null);
						return;
					}
				}

				try
				{
					switch (status[i])
					{
						case -2:
						case -1:
						case 0:
							myStates[i] = TunnelStatus.DEVICE_NOTALIVE;
							break;
						case 1:
							myStates[i] = TunnelStatus.DEVICE_ALIVE_ONLINE;
							break;
						case 2:
							myStates[i] = TunnelStatus.DEVICE_ALIVE_DIRECT_ONLY;
							break;
						default:
							myStates[i] = TunnelStatus.UNKNOWN;
							break;
					}
				}
				catch (Exception e)
				{
					LOG.printStackTrace(TAG, e);
					mTunnelCenter.myUids = mTunnelCenter.myRequest.uids;
					mTunnelCenter.onCheckAliveListDone(error, null);
					return;
				}
			}

			// Stored by reference for the polling thread to hand to the list handler.
			mTunnelCenter.myPortMap = portmap;
			mTunnelCenter.myIpList = ip;
			mTunnelCenter.myUids = uids;
			mTunnelCenter.myNatTypes = natTypes;
			mTunnelCenter.onCheckAliveListDone(error, myStates);	
		}
	}
}
