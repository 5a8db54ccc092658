package com.lorsara.util.connect;
import android.os.Handler;
import android.os.Message;

import com.lorsara.util.LOG;
import java.util.HashMap;

public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {
	static boolean DEBUG;

	private static PJTunnelCenter mTunnelCenter;
	private static boolean workOn = false;
	/**
	 * Holds, per connector, the device of its latest quick alive check. Every access locks the
	 * map.
	 */
	private static HashMap<Object, DeviceDataBase> mCheckAliveDeviceMap = new HashMap<Object, DeviceDataBase>();
	private static ProfileChangeListener mProfileChangeListener = null;
	private static DeviceCheckAliveListener mDeviceCheckAliveListener = null;

	//login status...
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	protected int mNatType = -1;	//NAT type (-1 for default)

	//interface params...
	protected TransferAgent mTxAgent;

	//utility members...
	protected int mErrorCode = -1;
	protected String mErrorMsg = null;

	protected String mName = null;
	protected String mUID;
	protected String mDDNS;
	protected String mLanHost;	//for lan access...
	protected String mDirectAccessHost = null;
	private boolean isRemoved = false; //set once this connector is removed...

	/**
	 * Also serves as the lock for reading and writing the login mode.
	 */
	private final LoginModeInfo mLoginMode = new LoginModeInfo();
	private String mLoginRequestCache = null;	//caching login request...

	//tunneling/P2P interface params...
	protected LinkType mLinkType;
	protected HostUrlsBase mHostUrls;
	protected String mUserName;
	protected String mPassword;
	protected int mHostPort;

	//utility data structure...
	public static class AliveStatusInfo {
		public final HttpConnectorBase connector;
		public final AliveStatus status;
		
		public AliveStatusInfo(HttpConnectorBase conn, AliveStatus s) {
			connector = conn;
			status = s;
		}
	}

	public static class PortInfo {
		public final Object key;
		public final int port, index;
		public String maphost;
		PortInfo(int p, Object k, int i) {
			key = k;
			port = p;
			index = i;
			maphost = null;
		}
		PortInfo(int p, Object k, int i, String host) {
			key = k;
			port = p;
			index = i;
			maphost = host;
		}
	}

	public static final class SimpleResult {
		public final Object key;
		public final boolean ok;

		public SimpleResult(Object k, boolean success_or_not) {
			key = k;
			ok = success_or_not;
		}
	}

	public static final class PairedResult {
		public final Object key, value;

		public PairedResult(Object k, Object v) {
			key = k;
			value = v;
		}
	}

	public static enum LoginMode {UNKNOWN, ERROR, GUEST, ADMIN}
	public static enum AliveStatus {UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE}
	public static enum LinkType {IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN}

	/**
	 * A null or empty name is rejected with false. Otherwise mName must not be null.
	 */
	protected boolean updateDeviceName(String newName) {
		if (newName == null || newName.isEmpty())
			return false;
		
		if (!mName.equals(newName)) {
			mName = newName;
		}
		
		return true;
	}

	/**
	 * Returns the removed connector, or null when none matches deviceId.
	 */
	protected static HttpConnectorBase removeDevice(String deviceId) {
		//remove UID...
		HttpConnectorBase conn = getInstance(deviceId);
		if (conn == null) {
			if (DEBUG)	LOG.e("HttpConnectorBase", "ERROR remove connector with empty ID!");
			return null;
		}

		removeDevice(conn);
		
		return conn;
	}

	protected static void removeDevice(HttpConnectorBase conn) {
		if (DEBUG)	LOG.d("HttpConnectorBase", "remove connector of "+conn.getDeviceName());

		// The flag is set before tasks are cancelled so isAlive() already returns false for
		// anything still running.
		conn.isRemoved = true;

		//cancel all tasks...
		cancelAllProcs(conn);

		releaseInstance(conn, false);
	}

	protected boolean reconnectDevice() {
		if (PJTunnelCenter.isValidUid(mUID))
			return reconnectDevice(mUID, null, null);
		return false;
	}

	protected boolean reconnectDevice(String uid, String ddns, String port) {
		boolean needUpdate = false;

		final boolean newValidUid = PJTunnelCenter.isValidUid(uid);
		final boolean oldValidUid = PJTunnelCenter.isValidUid(this.mUID);

		if (DEBUG)	LOG.d("HttpConnectorBase", "update device profile for "+getDeviceName()+": "+uid+", "+ddns+":"+port);
		String ddnsHost = HostUrlsBase.parseDdnsUrl(ddns);
		int port_num = -1;
		// A null or non-numeric port ends here, and port_num stays -1, so the port is left
		// unchanged.
		try {
			port_num = Integer.valueOf(port);
		} catch (Exception e) {
			//invalid port, keep -1...
		}

		// Fails only when neither the old nor the new UID is valid and the DDNS host or port is
		// unusable.
		if (!newValidUid && !oldValidUid && (ddnsHost.isEmpty() || port_num <= 0)) {
			if (DEBUG)	LOG.w("HttpConnectorBase", "no update for invalid DDNS "+ddns+":"+port+" with empty UID!");
			return false;
		}

		if (newValidUid && !mUID.equals(uid)) {
			if (oldValidUid) {
				// The tunnel is stopped only when no other connector is left under the old UID and
				// its command port (9091 with SSL, 9090 without) is mapped.
				int remain = removeConnectorInUidmap(this);
				//remove tunnel
				final int cmd_port = mHostUrls.isSslApi ? 9091 : 9090;
				if (mTunnelCenter != null && remain == 0 && mTunnelCenter.getMappedPort(mUID, cmd_port) > 0) {
					if (DEBUG)	LOG.i("HttpConnectorBase", "remove tunnel: stop tunnels of "+mUID);
					mTunnelCenter.stopTunnel(mUID, cmd_port);
				}
			}

			//update UID and reset LAN host and direct access host...
			needUpdate = true;
			mLanHost = null;
			mDirectAccessHost = null;
			mUID = uid;
		}

		// A new DDNS host is always stored, but it only forces a profile refresh in IP_DNS mode.
		// mDDNS must not be null here.
		if (!mDDNS.equals(ddnsHost)) {
			if (mLinkType == LinkType.IP_DNS)
				needUpdate = true;
			mDDNS = ddnsHost;
		}

		//update api port if it is changed in IP_DNS mode...
		if (port_num > 0 && port_num != mHostUrls.getApiPort(-1)) {
			if (mLinkType == LinkType.IP_DNS) {
				mHostPort = port_num;
				mHostUrls.updateApiPort(mHostPort);
				needUpdate = true;
			}
		}

		// The refresh runs once, after UID, DDNS and port have all been applied.
		if (needUpdate)
			refreshDeviceProfile(newValidUid);

		return true;
	}

	private void refreshDeviceProfile(boolean isUpdateUid) {
		if (DEBUG)	LOG.d("HttpConnectorBase", "update device profile...");
		
		// When a new UID arrives in IP_DNS mode, no pending check is paused and the link type
		// moves to UID_IP. Otherwise the link type ends as IP_DNS.
		final boolean pause_checklink = isUpdateUid && mLinkType == LinkType.IP_DNS;

		HttpEvent check_alive = null;
		if (!pause_checklink) {
			check_alive = getCheckAliveRequest(this);
		}

		if (check_alive != null) {
			if (DEBUG)	LOG.d("HttpConnectorBase", "pause alive check now...");
			check_alive.cancelled = true;
			// Pausing makes this check's procOnPaused poll every 100 ms until paused is cleared at
			// the end of this method or workOn is false, so it never sees the half-reset status.
			check_alive.paused = true;	//pause before updating status...
			if (PJTunnelCenter.isSenaoUid(mUID))
				mTunnelCenter.cancelDeviceChecks(mUID);
		}

		if (pause_checklink)
			mLinkType = LinkType.UID_IP;
		clearLoginResult(false);
		mAliveStatus = AliveStatus.UNKNOWN;
		mNatType = -1;

		// A new UID puts this connector back into the UID map.
		if (isUpdateUid)
			insertConnectorToUidmap(this, true);
		else if (mLinkType != LinkType.IP_DNS)
			mLinkType = LinkType.IP_DNS;

		//retrigger alive check now...
		if (check_alive != null) {
			if (DEBUG)	LOG.d("HttpConnectorBase", "restart alive check now...");
			check_alive.paused = false;
		}

	}
	
	//called by APIs for update host api and error handling....
	protected static boolean requestGeneralProc(HttpConnectorBase conn, String api, String url, String body, Handler msgHandler, final int eventId, final Object keyObj){
		conn.mTxAgent.resetResult(api, false);
		//send cgi to update it...
		return requestProc(new HttpEvent(api, url, body, true, msgHandler, eventId, conn, conn, keyObj){

			@Override
			public final void prepare() {
				if(handler.verifyApiHost(this, false, true)){
					//check if device is logged in...
					if (!handler.isDeviceLoggedIn(false))
						alldone = true;
				}else{
					if (errorHandler == null || !errorHandler.onLoginError(this, true))	//login error handler should retry...
						alldone = true;
				}
			}
			
			@Override
			public final Object post() {
				// Without a key, the result object is returned only on success. With a key, it is
				// always returned paired with the key.
				return key==null? (resultOk? handler.getHttpResultObject() : null) : new PairedResult(key, handler.getHttpResultObject());
			}
		});
	}

	protected static boolean requestSimpleProc(HttpConnectorBase conn, String api, String url, String body, Handler msgHandler, final int eventId, final Object keyObj) {
		conn.mTxAgent.resetResult(api, false);
		//send cgi to update it...
		return requestProc(new HttpEvent(api, url, body, true, msgHandler, eventId, conn, conn, keyObj){

			@Override
			public final void prepare() {
				if(handler.verifyApiHost(this, false, true)){
					//check if device is logged in...
					if (!handler.isDeviceLoggedIn(false))
						alldone = true;
				}else{
					if (errorHandler == null || !errorHandler.onLoginError(this, true))	//login error handler should retry...
						alldone = true;
				}

				// An event finished in prepare() always reports failure.
				if (alldone)
					resultOk = false;
			}

			@Override
			public final Object post() {
				return key!=null? new SimpleResult(key, resultOk) : resultOk;
			}
		});
	}

	/**
	 * Month and day are padded to two digits, the year is not. For example, year 7, month 3, day
	 * 12 gives "70312".
	 */
	protected static String getDateString(int yr, int mon, int day) {
		return yr+(mon < 10 ? "0"+mon : ""+mon)+(day < 10 ? "0"+day : ""+day);
	}

	public final boolean isOnline() {
		// A restricted NAT still counts as online.
		return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
	}

	public final boolean isAlive() {
		// A removed connector is never alive.
		return mTunnelCenter != null && mTunnelCenter.isAlive() && !isRemoved;
	}

	private static boolean isLoginError(LoginMode mode) {
		return mode == LoginMode.ERROR;
	}

	/**
	 * With check true, the mode is re-read from the agent before it is tested.
	 */
	public final boolean isLoggedIn(boolean check) {
		LoginMode mode;
		
		synchronized (mLoginMode) {
			if (check)
				mLoginMode.mode = syncLoginStatus(mTxAgent);
			mode = mLoginMode.mode;
		}
		
		return isLoggedIn(mode);
	}
	
	private static boolean isLoggedIn(LoginMode mode) {
		return mode == LoginMode.ADMIN || mode == LoginMode.GUEST;
	}

	private boolean isRequesting() {
		return mTxAgent.isRequesting();
	}

	private void removeTunnel(int id) {
		// Tunnel shutdown events matter only in UID mode.
		if (mLinkType != LinkType.UID) {
			if (DEBUG)	LOG.w("HttpConnectorBase", "get tunnel disconnected event in direct network...?");
			return;
		}

		clearLoginResult(false);
		onTunnelShutdown(id);	//let UID mode know device is disconnected...
	}

	public static String getTunnelVersion() {
		return mTunnelCenter == null ? "" : mTunnelCenter.getVersionName();
	}

	public static void closeTunnels() {
		if (mTunnelCenter != null && mTunnelCenter.isAlive()) {
			mTunnelCenter.disconnect();
		}
	}

	public final void stopTunnel() {
		if (mTunnelCenter != null)
			mTunnelCenter.stopTunnel(mUID, mHostUrls.isSslApi ? 9091 : 9090);

		mLanHost = null;
		mErrorCode = 2;
		mErrorMsg = null;
	}

	/**
	 * Gives -1 outside UID mode, without a tunnel center, or for an invalid UID.
	 */
	protected int getMappedPort(int port) {
		if (mLinkType == LinkType.UID && mTunnelCenter != null) {
			if (!PJTunnelCenter.isValidUid(mUID))
				return -1;
			return mTunnelCenter.getMappedPort(mUID, port);
		}
		return -1;
	}

	/**
	 * The URL is posted to msgHandler after 100 ms in direct modes, in UID mode with an existing
	 * mapping, and in UID_LAN mode with a known LAN host. Otherwise, only for listed ports, a
	 * tunnel is set up first. Without a handler, the direct paths return false.
	 */
	protected boolean mapPort(Object key, int index, int port, Handler msgHandler, int msg_what) {
		//directly return if no tunnel center...
		if (mTunnelCenter == null)
			return false;

		if (mLinkType == LinkType.IP_DNS || mLinkType == LinkType.UID_DDNS || mLinkType == LinkType.UID_IP) {
			String host = mHostUrls.getUrl(port);
			if (host == null)
				return false;

			if (msgHandler != null) {
				final Message msg = new Message();
				msg.what = msg_what;
				msg.obj = new PairedResult(key, new PortInfo(port, key, index, host));

				if (DEBUG)	LOG.d("HttpConnectorBase", "mapPort: maphost="+host);
				// sendMessageDelayed returns false when the handler's looper is exiting.
				if (!msgHandler.sendMessageDelayed(msg, 100L)) {
					if (DEBUG)	LOG.e("HttpConnectorBase", "ERROR send message delayed for mapport!");
					return false;
				}
				return true;
			}
			return false;
		} else if (PJTunnelCenter.isValidUid(mUID)) {
			if (mLinkType == LinkType.UID) {
				int mapport = mTunnelCenter.getMappedPort(mUID, port);
				if (mapport > 0) {
					//set mapped host to port info...
					String host = "127.0.0.1:"+mapport;
					host = mHostUrls.getProtocol(port)+"://"+host+"/";
					if (DEBUG)	LOG.d("HttpConnectorBase", "mapPort for "+mUID+" ("+port+"): maphost="+host);

					if (msgHandler != null) {
						final Message msg = new Message();
						msg.what = msg_what;
						msg.obj = new PairedResult(key, new PortInfo(port, key, index, host));

						if (!msgHandler.sendMessageDelayed(msg, 100L)) {
							if (DEBUG)	LOG.e("HttpConnectorBase", "ERROR send message delayed for mapport!");
							return false;
						}
						return true;
					}
					return false;
				}
			} else if (mLinkType == LinkType.UID_LAN) {
				//map port to LAN host...
				if (!mHostUrls.isPortListed(port))
					return false;	//skip request...

				String host = mLanHost;
				if (host != null && host.length() > 0) {
					if (msgHandler != null) {
						String sport = host + ":" + port;
						host = mHostUrls.getProtocol(port) + "://" + sport + "/";
						if (DEBUG)	LOG.d("HttpConnectorBase", "mapPort: maphost="+host);

						final Message msg = new Message();
						msg.what = msg_what;
						msg.obj = new PairedResult(key, new PortInfo(port, key, index, host));

						if (!msgHandler.sendMessageDelayed(msg, 100L)) {
							if (DEBUG)	LOG.e("HttpConnectorBase", "ERROR send message delayed for mapport!");
							return false;
						}
						return true;
					}
					return false;
				}
			}

			// UID mode without a mapping and UID_LAN without a LAN host both reach this point.
			if (!mHostUrls.isPortListed(port))
				return false;	//skip request...

			final PortInfo key_obj = new PortInfo(port, key, index);

			//request login and set up tunnel for this port...
			return requestProc(new HttpEvent("Login", "json/", null, false, msgHandler, msg_what, null, this, key_obj) {

				@Override
				public void prepare() {
					PortInfo port_info = (PortInfo) key;

					if (port_info != null) {
						int[] ports = handler.getHostUrls().getDefaultPortList();
						int i = 0;
						// Four attempts are made in all, 100 ms apart. The result is reported ok
						// even if every attempt fails.
						while (!HttpConnectorBase.this.setupTunnel(ports, this)) {
							try {
								Thread.sleep(100L);
								if (++i > 3)
									break;
							} catch (Exception e) {
								LOG.printStackTrace("HttpConnectorBase", e);
								break;
							}
						}
					}

					if (DEBUG)	LOG.d("HttpConnectorBase", "setup tunnel for "+mUID+":"+port_info.port+" done.");

					resultOk = true;
					alldone = true;
				}

				@Override
				public Object post() {
					PortInfo port_info = (PortInfo) key;

					if (port_info == null)
						return null;

					if (DEBUG)	LOG.d("HttpConnectorBase", "map port ("+mUID+":"+port_info.port+")");

					port_info.maphost = handler.getHostUrls().getUrl(port_info.port);

					if (port_info.key != null)
						return new PairedResult(port_info.key, port_info);
					return port_info;
				}
			});
		}

		return false;
	}

	protected boolean checkAliveQuick(final DeviceDataBase device, Handler msg_hdl, int msg_what) {
		if (!isAlive())
			return false;
		if (DEBUG)	LOG.d("HttpConnectorBase", "send request to quick check online..."+"("+getDeviceName()+")");

		// The device is registered before the request so that post() and procOnCancelled() can
		// tell whether a newer check took over.
		synchronized (mCheckAliveDeviceMap) {
			mCheckAliveDeviceMap.put(this, device);	//save alive request...
		}

		// A cached login request is preferred. Otherwise the body is built from the stored
		// credentials.
		HttpEvent proc = new HttpEvent("CheckAlive", "json/", mLoginRequestCache != null ? mLoginRequestCache : "{\n  \"AdminUsername\" : \""+mUserName+"\",\n \"AdminPassword\" : \""+mPassword+"\" \n}", true, msg_hdl, msg_what, null, this, device) {

			@Override
			public void prepare() {
				if (cancelled) {
					if (DEBUG)	LOG.e("HttpConnectorBase", "ERROR before check alive quick key is already removed!");
					alldone = true;
					resultOk = false;
					return;
				}

				if (DEBUG)	LOG.d("HttpConnectorBase", "try verify API host for "+mName+"...");
				// When verification does not finish the event, login, NAT type and alive status
				// are reset before post() runs.
				alldone = handler.verifyApiHost(this, false, false);	//don't enter login mode on error...
				if (!alldone) {
					clearLoginResult(false);
					mNatType = -1;
					mAliveStatus = AliveStatus.UNKNOWN;
				}
			}

			@Override
			public Object post() {
				//check if device is logged in...
				LoginMode mode;
				
				synchronized (mLoginMode) {
					mLoginMode.mode = syncLoginStatus(mTxAgent);
					mode = mLoginMode.mode;
				}
				if (DEBUG) {
					LOG.d("HttpConnectorBase", mName+" login mode: "+getLoginModeString(mode));
				}
				
				// Any known login mode means the device answered. A NAT type judged restricted
				// gives RESTRICTED instead of ONLINE.
				if (mode != LoginMode.UNKNOWN) {
					mAliveStatus = mTunnelCenter.isNatRestricted(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
				} else if (mLinkType == LinkType.IP_DNS) {	//no need to switch connection method in IP_DNS mode...
					mAliveStatus = AliveStatus.OFFLINE;
				} else {
					resetLinkType();
				}

				// ERROR is left only for a device that stays UNKNOWN after resetLinkType(). Error
				// code 418 still counts as OFFLINE, and resultOk is set for every other status.
				if (mAliveStatus == AliveStatus.UNKNOWN)
					mAliveStatus = AliveStatus.ERROR;
				if (mAliveStatus == AliveStatus.ERROR && mErrorCode == 418) {	//treat error 418 as offline...
					mAliveStatus = AliveStatus.OFFLINE;
				}
				if (mAliveStatus != AliveStatus.ERROR)
					resultOk = true;

				if (DEBUG)	LOG.d("HttpConnectorBase", mUID+" alive status: "+getAliveStatusString(mAliveStatus));

				if (mProfileChangeListener != null)	//notify listener...
					mProfileChangeListener.onCheckAliveResult(HttpConnectorBase.this);

				boolean key_switched;
				// A newer checkAliveQuick for this connector replaces the map entry. If the entry
				// no longer holds this request's device, it is left for that newer request, and
				// this result is marked as switched.
				synchronized (mCheckAliveDeviceMap) {
					DeviceDataBase test_key = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (key == test_key) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
						key_switched = false;
					} else {
						key_switched = true;
					}
				}

				if (key_switched) {
					if (DEBUG)	LOG.d("HttpConnectorBase", mUID+" gets switched, alive status: "+getAliveStatusString(mAliveStatus));
					switched = true;
				}

				// The listener hears only about results that were switched.
				if (switched && mDeviceCheckAliveListener != null)
					mDeviceCheckAliveListener.onCheckAliveDone(HttpConnectorBase.this);

				return key == null ? new AliveStatusInfo(HttpConnectorBase.this, mAliveStatus) : new PairedResult(key, new AliveStatusInfo(HttpConnectorBase.this, mAliveStatus));
			}

			@Override
			public void procOnCancelled() {
				synchronized (mCheckAliveDeviceMap) {
					DeviceDataBase test_key = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (key == test_key)
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
				}

				if (switched && mDeviceCheckAliveListener != null)
					mDeviceCheckAliveListener.onCheckAliveDone(HttpConnectorBase.this);
			}

			@Override
			public void procOnPaused() {
				// An interrupt ends the wait at once.
				do {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
						LOG.printStackTrace("HttpConnectorBase", e);
						return;
					}
				} while (paused && workOn);
			}
		};

		if (!requestProc(proc)) {
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.remove(this);
			}
		}

		// Returns false if the request was not queued, or if it already finished and removed its
		// own entry.
		synchronized (mCheckAliveDeviceMap) {
			return mCheckAliveDeviceMap.containsKey(this);
		}
	}

}
