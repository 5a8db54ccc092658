package com.lorsara.util.connect;
import android.os.Handler;

import com.lorsara.util.LOG;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base for device connectors. All connectors share static state: a registry keyed by device ID,
 * the pending alive checks, and one map of the devices being checked. That map is keyed by a UID
 * string for list checks and by the connector itself for single checks.
 */
public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {

	public enum LoginMode {
		UNKNOWN,
		ERROR, 
		GUEST, 
		ADMIN
	};
	public enum LinkType {
		IP_DNS,
		UID,
		UID_IP,
		UID_DDNS,
		UID_LAN
	};
	public enum AliveStatus {
		UNKNOWN,
		ERROR,
		OFFLINE,
		RESTRICTED, 
		ONLINE
	};
	public static class AliveStatusInfo {
		public final HttpConnectorBase connector;
		public final AliveStatus status;
		public AliveStatusInfo(HttpConnectorBase connector, AliveStatus status) {
			this.connector = connector;
			this.status = status;
		}
	}
	public static final class PairedResult {
		public final Object key;
		public final Object value;
		public PairedResult(Object key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	static boolean DEBUG = false;

	private static PJTunnelCenter mTunnelCenter;

	protected String mUID;
	protected String mUserName;
	protected String mPassword;
	protected String mDDNS;
	protected int mHostPort;

	/**
	 * Keyed by the device's strID. Lookups below synchronize on this map.
	 */
	private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
	private static boolean workOn = false;

	private static HashMap<Object, DeviceDataBase> mCheckAliveDeviceMap = new HashMap<Object, DeviceDataBase>();  // may check alive list or just one
	private static HashMap<HttpEvent, Thread> mCheckAliveTasks = new HashMap<HttpEvent, Thread>();

	private static ProfileChangeListener mProfileChangeListener = null;
	private static DeviceCheckAliveListener mDeviceCheckAliveListener = null;

	private static String mSubclassName = null;

	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	protected int mNatType = -1;

	protected TransferAgent mTxAgent;
	protected LinkType mLinkType;
	protected String mDirectAccessHost = null;

	private boolean probeCancelled = false;

	private final LoginModeInfo mLoginMode = new LoginModeInfo();
	private String mLoginRequestCache = null;

	/**
	 * Reports cached statuses at once through onCheckAlivePrepared and starts no probe. Returns
	 * false if work is off or nothing is registered. Returns true only if at least one device
	 * resolves to a registered connector. Pending checks are cancelled before the listener is
	 * replaced.
	 */
	protected static boolean refreshAliveList(DeviceCheckAliveListener deviceCheckAliveListener, Handler handler, DeviceDataBase[] deviceDataArray) {
		if (!workOn) {
			return false;
		}

		if (registrationMap.isEmpty()) {
			if (DEBUG) {
				LOG.w("HttpConnectorBase", "alive list check: not ready yet.");
			}
			return false;
		}
		cancelAliveChecks(null, false);
		mDeviceCheckAliveListener = deviceCheckAliveListener;

		HashMap<DeviceDataBase, HttpConnectorBase> checked_devices = new HashMap<DeviceDataBase, HttpConnectorBase>();
		HashMap<HttpConnectorBase, Thread> checking_connectors = new HashMap<HttpConnectorBase, Thread>();

		Thread thread;
		boolean checking_all = true;
		// devices with a Senao UID, grouped by UID
		HashMap<String, ArrayList<DeviceDataBase>> uidMap = new HashMap<String, ArrayList<DeviceDataBase>>();
		for (DeviceDataBase device : deviceDataArray) {
			if (!PJTunnelCenter.isSenaoUid(device.strUID)) {
				continue;
			}
			ArrayList<DeviceDataBase> sameUidDevices = uidMap.get(device.strUID);
			if (sameUidDevices == null) {
				sameUidDevices = new ArrayList<DeviceDataBase>();
				uidMap.put(device.strUID, sameUidDevices);
			}
			sameUidDevices.add(device);
		}
		synchronized (mCheckAliveTasks) {
			for (HttpEvent httpEvent : mCheckAliveTasks.keySet()) {
				thread = mCheckAliveTasks.get(httpEvent);
				// Tasks other than "CheckAliveList" carry their connector as the handler. List
				// tasks carry a String[] of UIDs as the key.
				if (!httpEvent.tag.equals("CheckAliveList")) {
					if (thread != null && thread.isAlive()) {
						checking_connectors.put((HttpConnectorBase) httpEvent.handler, thread);
					}
				} else {
					boolean isRunning = thread != null && thread.isAlive();
					for (String uid : (String[])httpEvent.key) {
						ArrayList<DeviceDataBase> sameUidDevices = null;
						for (String uid2 : uidMap.keySet()) {
							if (uid2.equals(uid)) {
								sameUidDevices = uidMap.get(uid2);
								break;
							}
						}
						if (sameUidDevices == null) {
							continue;
						}
						for (DeviceDataBase device : sameUidDevices) {
							HttpConnectorBase connector;
							synchronized (registrationMap) {
								connector = registrationMap.get(device.strID);
							}
							if (connector == null) {
								continue;
							}
							// While a list check still runs, its devices show UNKNOWN. Once it has
							// finished they show the connector's last result.
							if (isRunning) {
								device.updateStatus(AliveStatus.UNKNOWN);
							} else {
								device.updateStatus(connector.mAliveStatus);
							}
							checked_devices.put(device, connector);
							if (checking_all) {
								checking_all = false;
							}
						}
					}
				}
			}
			for (DeviceDataBase device : deviceDataArray) {
				if (checked_devices.containsKey(device)) {
					continue;
				}
				HttpConnectorBase connector;
				synchronized (registrationMap) {
					connector = registrationMap.get(device.strID);
				}
				if (connector == null) {
					if (DEBUG) {
						LOG.e("HttpConnectorBase", "check alive list quick: get invalid device GUID=" + device.strID + "!");
					}
					device.updateStatus(AliveStatus.ERROR);
					// A null connector is still recorded, so the listener receives every device in
					// the array.
					checked_devices.put(device, null);
				} else {
					if (checking_all) {
						checking_all = false;
					}
					thread = checking_connectors.get(connector);
					if (thread != null && thread.isAlive()) {
						device.updateStatus(AliveStatus.UNKNOWN);
					} else {
						// A connector that was never checked is reported as ERROR rather than
						// UNKNOWN.
						device.updateStatus(connector.mAliveStatus == AliveStatus.UNKNOWN ? AliveStatus.ERROR : connector.mAliveStatus);
					}
					checked_devices.put(device, connector);
				}
			}

			if (DEBUG) {
				LOG.d("HttpConnectorBase", "check awaiting in progress: " + checked_devices.size());
			}
		}
		if (mDeviceCheckAliveListener != null) {
			mDeviceCheckAliveListener.onCheckAlivePrepared(checked_devices);
		}

		return !checking_all;
	}
	/**
	 * The two arrays are parallel. deviceDataArray needs at least as many entries as
	 * deviceUidArray. A single invalid or null UID rejects the whole request before the shared map
	 * is touched.
	 */
	protected static boolean checkAliveList(final DeviceDataBase[] deviceDataArray, final String[] deviceUidArray, Handler handler, int action) {
		if (mSubclassName == null) {
			LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}
		if (deviceDataArray == null || deviceUidArray == null) {
			if (DEBUG) {
				LOG.e("HttpConnectorBase", "ERROR cannot process with null data!");
			}
			return false;
		}
		if (DEBUG) {
			LOG.d("HttpConnectorBase", "send request to check alive list " + deviceUidArray[0] + "... (" + deviceUidArray.length + "):");
		}
		for (String uid : deviceUidArray) {
			if (uid == null || !PJTunnelCenter.isValidUid(uid)) {
				if (DEBUG) {
					LOG.e("HttpConnectorBase", "invalid UID " + uid + " in device list, op aborted.");
				}
				return false;
			}
		}
		synchronized (mCheckAliveDeviceMap) {
			for (int i = 0; i < deviceUidArray.length; i++) {
				// If a UID appears twice, the later device overwrites the earlier entry.
				mCheckAliveDeviceMap.put(deviceUidArray[i], deviceDataArray[i]);
			}
		}

		if (requestProc(new HttpEvent(
				"CheckAliveList",
				null, 
				null, 
				true, 
				handler, 
				action, 
				null, 
				null, 
				deviceUidArray) {

			// Clears existing logins so that post() re-syncs the login mode instead of trusting a
			// stale one.
			public void prepare() {
				String[] key = (String[]) this.key;
				if (cancelled) {
					if (DEBUG) {
						LOG.e("HttpConnectorBase", "ERROR before check alive list key is already removed!");
					}
					alldone = true;
					resultOk = false;
					return;
				}
				for (String uid : key) {
					HttpConnectorBase[] connectors = getConnectorsByUid(uid);
					if (connectors != null) {
						for (HttpConnectorBase connector : connectors) {
							if (connector.isLoggedIn(false)) {
								connector.clearLoginResult(false);
							}
						}
					}
				}
				checkDeviceAliveList(this, key);
				resultOk = true;
				alldone = true;
			}

			// The listener is told only when another check had taken over these entries.
			public void procOnCancelled() {
				String[] key = (String[]) this.key;
				DeviceDataBase[] checking_devices = new DeviceDataBase[key.length];
				synchronized (mCheckAliveDeviceMap) {
					for (int i=0; i<key.length; ++i) {
						checking_devices[i] = mCheckAliveDeviceMap.remove(key[i]);
					}
				}
				if (switched) {
					ArrayList<HttpConnectorBase> connectorList = new ArrayList<HttpConnectorBase>();
					for (String uid : key) {
						HttpConnectorBase[] connectors = getConnectorsByUid(uid);
						if (connectors == null) {
							if (DEBUG) {
								LOG.e("HttpConnectorBase", "ERROR cannot find connector for " + uid + " in check alive list cancelled!");
							}
						} else {
							for (HttpConnectorBase connector : connectors) {
								connectorList.add(connector);
							}
						}
					}
					for (HttpConnectorBase connector : connectorList) {
						if (mDeviceCheckAliveListener != null) {
							mDeviceCheckAliveListener.onCheckAliveDone(connector);
						}
					}
				}
			}
			// Polls every 100 ms until resumed or work is turned off. An interrupt also ends the
			// wait.
			public void procOnPaused() {
				for (;;) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						LOG.printStackTrace("HttpConnectorBase", e);
						break;
					}
					if (!paused || !workOn) {
						break;
					}
				}
			}
			// A UID whose entry is already gone was removed or replaced by a newer check. That
			// marks the event as switched.
			public Object post() {
				String[] key = (String[]) this.key;
				DeviceDataBase[] checking_devices = new DeviceDataBase[key.length];
				String uid;
				synchronized (mCheckAliveDeviceMap) {
					for (int i=0; i<key.length; ++i) {
						checking_devices[i] = mCheckAliveDeviceMap.remove(key[i]);
						if (checking_devices[i] == null) {
							switched = true;
						}
					}
				}
				if (cancelled) {
					if (DEBUG) {
						LOG.e("HttpConnectorBase", "ERROR check alive list key is already removed!");
					}
					resultOk = false;
					return null;
				}
				ArrayList<AliveStatusInfo> updatingList = new ArrayList<AliveStatusInfo>();
				// first index of each UID; duplicates reuse the first result
				HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
				for (int i = 0; i < key.length; ++i) {
					if (!indexMap.containsKey(key[i])) {
						indexMap.put(key[i], i);
					}
				}
				for (int i = 0; i < key.length; ++i) {
					HttpConnectorBase[] connectors = getConnectorsByUid(key[i]);
					if (connectors == null) {
						if (DEBUG) {
							LOG.d("HttpConnectorBase", key[i] + " [" + i + "] alive status unknown");
						}
						updatingList.add(new AliveStatusInfo(null, AliveStatus.UNKNOWN));
						continue;
					}
					HttpConnectorBase connector = connectors[0];
					// Only the first occurrence of a UID is probed. Later duplicates reuse that
					// connector's status.
					if (indexMap.get(key[i]) == i) {
						// UNKNOWN is promoted to ERROR so that the login sync below runs. A
						// non-ERROR status is kept without re-syncing.
						if (connector.mAliveStatus == AliveStatus.UNKNOWN) {
							connector.mAliveStatus = AliveStatus.ERROR;
						}
						LoginMode login_mode;
						if (connector.mAliveStatus == AliveStatus.ERROR) {
							synchronized (connector.mLoginMode) {
								connector.mLoginMode.mode = syncLoginStatus(connector.mTxAgent);
								login_mode = connector.mLoginMode.mode;
							}
							if (login_mode != LoginMode.UNKNOWN) {
								connector.mAliveStatus = mTunnelCenter.isNatRestricted(connector.mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
							} else {
								if (connector.mLinkType == LinkType.IP_DNS) {
									connector.mAliveStatus = AliveStatus.OFFLINE;
								} else {
									connector.resetLinkType();
								}
							}
						} else {
							synchronized (connector.mLoginMode) {
								login_mode = connector.mLoginMode.mode;
							}
						}
						if (switched && mDeviceCheckAliveListener != null) {
							mDeviceCheckAliveListener.onCheckAliveDone(connector);
						}
						// other connectors of the same UID share the result
						for (int j = 1; j < connectors.length; ++j) {
							HttpConnectorBase next_connector = connectors[j];
							synchronized (next_connector.mLoginMode) {
								next_connector.mAliveStatus = connector.mAliveStatus;
								if (next_connector.mLoginMode.mode != login_mode) {
									// Siblings that disagree get the first connector's login
									// response copied in, so all of them report the same mode.
									next_connector.mTxAgent.setResponseData("Login", "LoginResult", connector.mTxAgent.getResponseData("Login"));
									next_connector.mLoginMode.mode = login_mode;
								}
								if (next_connector.mLoginMode.mode == LoginMode.UNKNOWN) {
									next_connector.resetLinkType();
								}
							}
							if (switched && mDeviceCheckAliveListener != null) {
								mDeviceCheckAliveListener.onCheckAliveDone(next_connector);
							}
						}
					}
					// Exactly one entry is added per key, so index i of the result matches key[i].
					updatingList.add(new AliveStatusInfo(connector, connector.mAliveStatus));
					uid = connector.mUID;
					if (DEBUG) {
						LOG.d("HttpConnectorBase", uid + " [" + i + "] alive status: " + getAliveStatusString(connector.mAliveStatus));
					}
				}
				// A switched result returns null. The listener has already been notified for each
				// affected connector.
				if (switched) {
					return null;
				} else {
					AliveStatus[] result_array = null;
					if (updatingList.size() > 0) {
						resultOk = true;
						result_array = new AliveStatus[updatingList.size()]; 
						for (int i = 0; i < updatingList.size(); ++i) {
							result_array[i] = updatingList.get(i).status;
						}
					}
					// Key is the devices in UID order, with null for entries already removed.
					// Value holds the statuses in the same order.
					return new PairedResult(checking_devices, result_array);
				}
			}
		})) {
			
		} else {
			synchronized (mCheckAliveDeviceMap) {
				for (String uid : deviceUidArray) {
					mCheckAliveDeviceMap.remove(uid);					
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * "80:8080,443:8443" gives {80=8080, 443=8443}. Parts after the second colon are ignored, so
	 * "1:2:3" gives 1=2. Entries without a colon are skipped. Non-numeric entries are logged and
	 * dropped. A repeated source port keeps the last mapping.
	 */
	private static HashMap<Integer, Integer> parsePortPairs(String sPortMap) {
		if (DEBUG) {
			LOG.d("HttpConnectorBase", "parse port pairs as [" + sPortMap + "]");
		}
		String[] sPortPair = sPortMap.split(",");
		if (sPortPair == null) {
			return null;
		}
		HashMap<Integer, Integer> nPortPair = new HashMap<Integer, Integer>();
		for (int i = 0; i < sPortPair.length; ++i) {
			String[] sPorts = sPortPair[i].split(":");
			if (sPorts != null && sPorts.length >= 2) {
				try {
					nPortPair.put(Integer.valueOf(sPorts[0]), Integer.valueOf(sPorts[1]));
				} catch (Exception e) {
					LOG.printStackTrace("HttpConnectorBase", e);
				}
			} else {
				if (DEBUG) {
					LOG.e("HttpConnectorBase", "illegal format found in port map list: " + sPortPair[i]);
				}
				continue;
			}
		}
		return nPortPair;
	}

	/**
	 * The cached body stays on the connector. Later calls without a body reuse it instead of the
	 * credential JSON.
	 */
	protected boolean checkAliveWithExtra(DeviceDataBase deviceData, String requestContent, Handler handler, int action, boolean skipUidCheck) {
		mLoginRequestCache = requestContent;
		return checkAliveWithExtra(deviceData, handler, action, skipUidCheck);
	}
	/**
	 * Registers deviceData under this connector. Any earlier check's entry is replaced, so that
	 * check ends as switched. Returns whether an entry for this connector is still present after
	 * the request is submitted.
	 */
	protected boolean checkAliveWithExtra(final DeviceDataBase deviceData, Handler handler, int action, boolean skipUidCheck) {

		if (mSubclassName == null) {
			LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}
		if (DEBUG) {
			LOG.d("HttpConnectorBase", "send request to check alive..."
					+ "(" + getDeviceName() + ")"
					+ (skipUidCheck ? " skip UID check" : ""));
		}
		synchronized (mCheckAliveDeviceMap) {
			mCheckAliveDeviceMap.put(this, deviceData);
		}
		HttpEvent httpEvent;
		if (!requestProc(httpEvent = new HttpEvent(
				"CheckAlive",
				"json/", 
				mLoginRequestCache != null ? mLoginRequestCache :
					"{\n  \"AdminUsername\" : " + JSONObject.quote(String.valueOf(mUserName)) + ",\n" + " \"AdminPassword\" : " + JSONObject.quote(String.valueOf(mPassword)) + " \n}", 
				true, 
				handler, 
				action, 
				null, 
				this, 
				deviceData,
				skipUidCheck ? "SkipUID" : null) {

			public void prepare() {
				if (cancelled) {
					if (DEBUG) {
						LOG.e("HttpConnectorBase", "ERROR before check alive key is already removed!");
					}
					alldone = true;
					resultOk = false;
					return;
				}
				// Reset before probing so that a failed probe leaves the status UNKNOWN, which
				// post() turns into ERROR.
				boolean skip_uid = extra != null && extra.equals("SkipUID");
				mAliveStatus = AliveStatus.UNKNOWN;
				mNatType = -1;
				if (skip_uid) {
					// A valid UID is still remembered as UID_IP even when UID lookup is skipped.
					mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
					mDirectAccessHost = null;
					probeCancelled = false;
					if (!probeDdns(mTxAgent, mDDNS, mHostPort, this)) {
						clearLoginResult(false);
					}
					alldone = true;
				} else {
					// alldone stays false while host verification has more steps to run.
					alldone = handler.verifyApiHost(this, true, true);
				}
			}
			public void procOnCancelled() {
				// A prepare() that completed has nothing to clean up here.
				if (alldone) {
					return;
				}
				synchronized (mCheckAliveDeviceMap) {
					// Removes the entry only if it still holds this event's device, so a newer
					// check's entry survives.
					if (key == mCheckAliveDeviceMap.get(HttpConnectorBase.this)) {
						mCheckAliveDeviceMap.remove(key);
					}
				}
				if (DEBUG) {
					LOG.d("HttpConnectorBase", "cancelled check for " + handler.getDeviceTag());
				}
				if (switched) {
					if (DEBUG) {
						LOG.d("HttpConnectorBase", "switched device cancels check for " + handler.getDeviceTag());
					}
					if (mDeviceCheckAliveListener != null) {
						mDeviceCheckAliveListener.onCheckAliveDone(HttpConnectorBase.this);
					}
				}
			}
			public void procOnPaused() {
				for (;;) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						LOG.printStackTrace("HttpConnectorBase", e);
						break;
					}
					if (!paused || !workOn) {
						break;
					}
				}
			}
			public Object post() {
				DeviceDataBase checking_device;
				synchronized (mCheckAliveDeviceMap) {
					checking_device = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					// Identity comparison. Any other device in the map means a newer check owns
					// the entry.
					if (key == checking_device) {
						mCheckAliveDeviceMap.remove(key);
					}
				}
				if (cancelled) {
					if (DEBUG) {
						LOG.e("HttpConnectorBase", "check alive " + getDeviceName() + " already cancelled, post aborted.");
					}
					return null;
				}
				// another check replaced this device in the map meanwhile
				if (key != checking_device) {
					switched = true;
				}
				if (mAliveStatus == AliveStatus.UNKNOWN) {
					mAliveStatus = AliveStatus.ERROR;
				}
				LoginMode login_mode;
				if (mAliveStatus == AliveStatus.ERROR) {
					synchronized (mLoginMode) {
						mLoginMode.mode = syncLoginStatus(mTxAgent);
						login_mode = mLoginMode.mode;
					}
					if (DEBUG) {
						LOG.d("HttpConnectorBase", mUID + " login mode: " + getLoginModeString(login_mode));
					}
					if (login_mode != LoginMode.UNKNOWN) {
						// Without a tunnel center, no NAT restriction applies and a known login
						// means ONLINE.
						mAliveStatus = mTunnelCenter == null ? AliveStatus.ONLINE :
							mTunnelCenter.isNatRestricted(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
					} else {
						if (mLinkType == LinkType.IP_DNS) {
							mAliveStatus = AliveStatus.OFFLINE;
						} else {
							resetLinkType();
						}
					}
					if (switched) {
						if (DEBUG) {
							LOG.d("HttpConnectorBase", "switched device completes check for " + handler.getDeviceTag());
						}
						if (mDeviceCheckAliveListener != null) {
							mDeviceCheckAliveListener.onCheckAliveDone(HttpConnectorBase.this);
						}
					}
				}
				if (DEBUG) {
					LOG.d("HttpConnectorBase", mUID + " alive status: " + getAliveStatusString(mAliveStatus));
				}
				Object result = null;
				ArrayList<AliveStatusInfo> updatingList = new ArrayList<AliveStatusInfo>();
				// An ERROR status still returns a result, but resultOk stays false.
				if (mAliveStatus != AliveStatus.ERROR) {
					resultOk = true;
				}
				if (mProfileChangeListener != null) {
					mProfileChangeListener.onCheckAliveResult(HttpConnectorBase.this);
				}
				// A check with no device yields a bare AliveStatusInfo. Otherwise the device is
				// paired with its status.
				result = key == null ?
					new AliveStatusInfo(HttpConnectorBase.this, mAliveStatus) : 
					new PairedResult(key, new AliveStatusInfo(HttpConnectorBase.this, mAliveStatus));
				return result;
			}
		})) {
			// The request was rejected, so its entry is withdrawn.
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
			}
		}
		synchronized (mCheckAliveDeviceMap) {
			return mCheckAliveDeviceMap.containsKey(HttpConnectorBase.this);
		}
	}
}
