package com.lorsara.util.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsara.util.LOG;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

abstract public class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {
    static boolean DEBUG = false;
    static boolean DEBUG_TX = false;
    static boolean DEBUG_RX = false;

    private static final int MAX_EVENT_LOG = 100000;

    private static final String TAG = "HttpConnectorBase";

    protected static final boolean CONTENTIONAL_CONNECTION = true;

    public static final String PROBE = "Probe";
    public static final String LOGIN = "Login";
    protected static final String CHECKALIVE = "CheckAlive";
    protected static final String CHECKALIVELIST = "CheckAliveList";

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE,
    }

    private static class LoginModeInfo {
        public LoginMode mode = LoginMode.UNKNOWN;
    }

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN,
    }

    public static boolean isValidUid(String uid) {
        return PJTunnelCenter.isValidUid(uid);
    }

    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
    private static HashMap<String, Object> uidMap = new HashMap<String, Object>();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // device check-alive scheduler
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private static Handler mProcHandler = null;

    private static Looper myLooper = null;
    private static Thread mHandlerThread = null;
    private static boolean workOn = false;

    private static HttpEvent currentProcEvent = null;
    private static Handler procEventCallback = null;
    private static ArrayList<HttpEvent> procEventQueue = new ArrayList<HttpEvent>();
    private static Thread currentProcTask = null;

    private static ArrayList<String> mEventLog = new ArrayList<String>();

    private static HashMap<Object, DeviceDataBase> mCheckAliveDeviceMap = new HashMap<Object, DeviceDataBase>();
    private static HashMap<HttpEvent, Thread> mCheckAliveTasks = new HashMap<HttpEvent, Thread>();

    private static ProfileChangeListener mProfileChangeListener = null;
    private static DeviceCheckAliveListener mDeviceCheckAliveListener = null;
    private static PJTunnelCenter.CheckAliveListResultHandler mCheckAliveListResultHandler = null;

    private static SubclassReleaseHandler mSubclassReleaseHandler = null;

    private static TransferAgent.EncryptionHandler myEncryptionHandler = null;

    /**
     * Returns a copy of the keys taken under the lock. Later registrations do not change the
     * returned array.
     */
    public static String[] getRegisteredIdList() {
        synchronized (registrationMap) {
            Set<String> set = registrationMap.keySet();
            String[] list= new String[set.size()];
            int i = 0;
            for (String profileId : set) {
                list[i++] = profileId;
            }
            return list;
        }
    }

    public static String[] getRegisteredUidList() {
        synchronized (uidMap) {
            Set<String> set = uidMap.keySet();
            String[] list= new String[set.size()];
            int i = 0;
            for (String uid : set) {
                list[i++] = uid;
            }
            return list;
        }
    }

    private static PJTunnelCenter.TunnelResultHandler mTunnelResultHandler = null;

    protected interface SubclassReleaseHandler {
        void onSubclassRelease();
    }

    private static String mSubclassName = null;
    protected static boolean mTunnelOnly = false;
    protected static boolean mIpDnsOnly = false;


    private static PJTunnelCenter mTunnelCenter;
    private static boolean hasDummy = false;
    private static boolean allrejected = false;
    private static int MAX_RETUNNEL_TIMES = 20;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    protected int mNatType = -1;
    protected LinkType mLinkType;

    protected String mLanHost;
    protected String mUserName;
    protected String mPassword;

    protected String mUID;
    protected String mDDNS;
    protected HostUrlsBase mHostUrls;
    protected int mHostPort;
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;

    protected int tunnelTurn = 0;

    protected String mPrivilege = null;
    protected String mMacAddress = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;
    protected String mName = null;
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;

    protected int mDirectAccessPort = -1;

    private boolean isRemoved = false;
    protected boolean localOnly = false;

    private boolean initSSLType = false;

    protected TransferAgent mTxAgent;
    private Thread[] mLoginThreads = {null, null, null};
    private boolean apiValidated = false;

    private boolean isDdnsSenaoAlias = false;
    private TransferAgent dummyAgent = null;

    private boolean probeCancelled = false;
    private final LoginModeInfo mLoginMode = new LoginModeInfo();

    private String mLoginRequestCache = null;
    private boolean isLogin = false;

    /**
     * Builds the connector from a device profile and an optional login profile. Null UID, ID,
     * name, username and password all become "", so later code can call equals() and isEmpty() on
     * them.
     */
    protected HttpConnectorBase(DeviceProfileBase profile, LoginProfileBase loginProfile) {
        mUID = profile.uid == null ? "" : profile.uid;
        mDDNS = HostUrlsBase.parseDdnsUrl(profile.host);
        mHostUrls = createHostUrls(mDDNS);
        mUserName = loginProfile != null && loginProfile.username != null ? loginProfile.username : "";
        mPassword = loginProfile != null && loginProfile.password != null ? loginProfile.password : "";
        // Only a UID that PJTunnelCenter accepts selects tunnelling. Anything else, including "",
        // is treated as a plain IP or DNS host.
        mLinkType = PJTunnelCenter.isValidUid(mUID) ? LinkType.UID : LinkType.IP_DNS;
        mID = profile.id == null ? "" : profile.id;
        mName = profile.name == null ? "" : profile.name;

        // A missing or non-numeric aport ends up as -1 here, and the next step replaces it with
        // the host URL's API port. For example, "abc" gives -1 and then apiPort.
        try {
            mHostPort = Integer.parseInt(profile.aport);
        } catch (Exception e) {
            mHostPort = -1;
        }

        // The port rule goes both ways. With no usable profile port, the host URL's port wins.
        // With a valid profile port, it is copied into the host URLs only when they have none and
        // there is no UID.
        if (mHostPort <= 0) {
            mHostPort = mHostUrls.apiPort;
        } else if (mHostUrls.apiPort <= 0 && mUID.isEmpty()) {
            mHostUrls.apiPort = mHostPort;
        }

        if (DEBUG) LOG.d(TAG, "set UID=" + mUID + " DDNS=" + mDDNS + " (" + mHostUrls.apiHost + ":" + mHostPort + ") API-port: " + mHostUrls.apiPort);

        // port 9091 serves the API over SSL
        if (mHostPort == 9091) {
            if (DEBUG) LOG.d(TAG, "new connector " + getDeviceName() + " is SSL type.");
            mHostUrls.isSslApi = true;
        }

        // The encryption choice must follow the SSL decision above, because isSslApi is read here.
        // With SSL, the handler is cleared; otherwise it is the shared static handler, which may
        // itself still be null.
        mTxAgent = TransferAgent.getInstance(this, mHostUrls);
        // no extra encryption on top of an SSL API
        if (mHostUrls.isSslApi) {
            mTxAgent.setEncryptionHandler(null);
        } else {
            mTxAgent.setEncryptionHandler(myEncryptionHandler);
        }
    }

    protected static void cancelAliveChecks() {
        cancelAliveChecks(null, true); // forced
    }

    public static boolean isAliveChecking() {
        synchronized (mCheckAliveTasks) {
            for (HttpEvent event : mCheckAliveTasks.keySet()) {
                Thread t = mCheckAliveTasks.get(event);
                if (t != null && t.isAlive()) {
                    return true;
                }
            }

            return false;
        }
    }

    protected static void setUserAgent(String ua) {
        if (DEBUG) LOG.d(TAG, "set User-Agent: " + ua);
        TransferAgent.mUserAgent = ua;
    }

    /**
     * Returns false until the tunnel center exists, because the relay can only be set after it is
     * created.
     */
    protected static boolean setRelayService(String relayName, String server, String port) {
        if (mTunnelCenter == null) {
            return false;
        }

        if (DEBUG) LOG.d(TAG, "set Relay: " + relayName + " (" + server + ":" + port + ")");

        // tunnel center should be created first
        return PJTunnelCenter.setRelay(relayName, server, port);
    }

    /**
     * A connector whose status is still UNKNOWN always counts as being checked, even when no task
     * is running for it.
     */
    protected static boolean isAliveChecking(HttpConnectorBase connector) {
        if (connector.mAliveStatus == AliveStatus.UNKNOWN) {
            return true;
        }

        boolean isUid = PJTunnelCenter.isValidUid(connector.mUID);

        synchronized (mCheckAliveTasks) {
            for (HttpEvent event : mCheckAliveTasks.keySet()) {
                Thread t = mCheckAliveTasks.get(event);
                if (t == null || !t.isAlive()) {
                    continue;
                }

                // A CHECKALIVELIST event carries a String[] of UIDs as its key, so only UID
                // connectors can match one. Any other event matches only by its handler.
                if (event.tag.equals(CHECKALIVELIST)) {
                    if (!isUid) {
                        continue;
                    }
                    for (String uid : (String[]) event.key) {
                        if (uid.equals(connector.mUID)) {
                            return true;
                        }
                    }
                } else {
                    if (event.handler == connector) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The HTTP debug flag also switches HostUrlsBase debugging. A failure reading the version
     * resources is only logged.
     */
    protected static void setDebug(Context context, boolean httpDebug, boolean httpTxDebug, boolean httpRxDebug) {
        DEBUG = httpDebug;
        DEBUG_TX = httpTxDebug;
        DEBUG_RX = httpRxDebug;

        HostUrlsBase.DEBUG = httpDebug;

        if (DEBUG && context != null) {
            try {
                LOG.d(TAG, context.getResources().getString(R.string.httpconnector_name) + " debug on, version " +
                        context.getResources().getString(R.string.httpconnector_version) + "tunnel version " + getTunnelVersion());
            } catch (Exception e) {
                LOG.printStackTrace(TAG, e);
            }
        }
    }

    protected static void setDebug(Context context, boolean httpDebug, boolean httpTxDebug, boolean httpRxDebug, int tunnelDebug) {
        setDebug(context, httpDebug, httpTxDebug, httpRxDebug);
        PJTunnelCenter.setDebug(tunnelDebug);
    }

    protected static void configConnectionType(boolean tunnelOnly, boolean ipDnsOnly) {
        mTunnelOnly = tunnelOnly;
        mIpDnsOnly = ipDnsOnly;
    }

    /**
     * Only the first registered subclass takes effect. A later call with the same class is
     * silently ignored. A later call with a different class logs an error and is also ignored, so
     * listeners and handlers are never replaced.
     */
    protected static void registerSubclass(Class clazz, HashMap<String, TransferAgent.ParsingMethod> methodMap,
                                           ProfileChangeListener profileChangeListener,
                                           SubclassReleaseHandler subclassReleaseHandler,
                                           int maxTask) {
        if (!_registerSubclass(clazz)) {
            return;
        }

        mSubclassReleaseHandler = subclassReleaseHandler;
        mProfileChangeListener = profileChangeListener;

        prepareProcHandler(maxTask, null);
        prepareHttpHandlers(methodMap);
        prepareTunnelHandlers();
    }

    protected static void registerSubclass(Class clazz, HashMap<String, TransferAgent.ParsingMethod> methodMap,
                                           ProfileChangeListener profileChangeListener,
                                           SubclassReleaseHandler subclassReleaseHandler,
                                           String handlerThreadName) {
        if (!_registerSubclass(clazz)) {
            return;
        }

        mSubclassReleaseHandler = subclassReleaseHandler;
        mProfileChangeListener = profileChangeListener;

        prepareProcHandler(0, handlerThreadName);
        prepareHttpHandlers(methodMap);
        prepareTunnelHandlers();
    }

    private static boolean _registerSubclass(Class clazz) {
        if (mSubclassName != null) {
            if (!mSubclassName.equals(clazz.getName())) {
                LOG.e(TAG, "ERROR already registered (" + mSubclassName + ") is not " + clazz + "!");
            }

            return false;
        }

        if (DEBUG) LOG.d(TAG, "register subclass: " + clazz.getName());
        mSubclassName = clazz.getName();
        return true;
    }

    /**
     * The tunnel result handler is created only once. The method map is passed on each time this
     * runs.
     */
    private static void prepareHttpHandlers(HashMap<String, TransferAgent.ParsingMethod> methodMap) {
        if (mTunnelResultHandler == null) {
            mTunnelResultHandler = new PJTunnelCenter.TunnelResultHandler() {
                @Override
                public void onTunnelingDone(String uid, int status, PJTunnelCenter.TunnelStatus tunnelStatus, int tunnelValue, int errorCode, String info) {
                    HttpConnectorBase[] connectors = getConnectorsByUid(uid);
                    if (connectors == null) {
                        return;
                    }

                    // With no break, BROKEN records the error code and message and then runs the
                    // default branch too, so mLanHost is cleared as well. IGNORED stores the info
                    // string as the LAN host.
                    switch (tunnelStatus) {
                        case IGNORED:
                            for (HttpConnectorBase connector : connectors) {
                                connector.mLanHost = info;
                            }
                            break;
                        case BROKEN:
                            for (HttpConnectorBase connector : connectors) {
                                connector.mErrorCode = errorCode;
                                connector.mErrorMsg = info;
                            }
                        default:
                            for (HttpConnectorBase connector : connectors) {
                                connector.mLanHost = "";
                            }
                            break;
                    }
                }

                @Override
                public void onCheckAliveDone(String uid, PJTunnelCenter.TunnelStatus tunnelStatus, int natType, int alive, String natInfo) {
                    HttpConnectorBase[] connectors = getConnectorsByUid(uid);
                    if (connectors == null) {
                        return;
                    }

                    // The NAT type is copied to every connector sharing the UID, whatever the
                    // status.
                    for (HttpConnectorBase connector : connectors) {
                        connector.mNatType = natType;
                    }

                    switch (tunnelStatus) {
                        // An online device behind a restricted NAT is reported as RESTRICTED
                        // rather than ONLINE.
                        case DEVICE_ALIVE_ONLINE:
                            if (mTunnelCenter.isNatRestricted(natType)) {
                                for (HttpConnectorBase connector : connectors) {
                                    connector.mAliveStatus = AliveStatus.RESTRICTED;
                                }
                            } else {
                                for (HttpConnectorBase connector : connectors) {
                                    connector.mAliveStatus = AliveStatus.ONLINE;
                                }
                            }
                            break;

                        case DEVICE_NOTALIVE:
                            for (HttpConnectorBase connector : connectors) {
                                connector.mAliveStatus = AliveStatus.OFFLINE;
                            }
                            break;

                        default:
                            for (HttpConnectorBase connector : connectors) {
                                connector.mAliveStatus = AliveStatus.ERROR;
                            }
                    }
                }
            };
        }


        initMethodMap(methodMap);
    }

    /**
     * The array is copied while uidMap is locked, so callers can loop over it without holding the
     * lock. Returns null for an invalid or unregistered UID.
     */
    private static HttpConnectorBase[] getConnectorsByUid(String uid) {
        if (!PJTunnelCenter.isValidUid(uid)) {
            return null;
        }

        synchronized (uidMap) {
            Object obj = uidMap.get(uid);
            if (obj == null) {
                return null;
            }

            if (obj instanceof HttpConnectorBase) {
                return new HttpConnectorBase[]{(HttpConnectorBase) obj};
            }

            // A value in uidMap is either a single connector or, once two or more share the UID,
            // an ArrayList of them.
            int i = 0;
            HttpConnectorBase[] connectors = new HttpConnectorBase[((ArrayList) obj).size()];
            Iterator iterator = ((ArrayList) obj).iterator();
            while (iterator.hasNext()) {
                connectors[i++] = (HttpConnectorBase) iterator.next();
            }

            return connectors;
        }
    }

    /**
     * Adds the connector under its UID. With sync set, the first connector for a UID is reset to
     * UNKNOWN status, NAT -1 and link type UID. Later ones copy status, NAT type and link type
     * from the connector stored first.
     */
    private static void insertConnectorToUidmap(HttpConnectorBase connector, boolean sync) {
        synchronized (uidMap) {
            Object obj = uidMap.get(connector.mUID);
            if (obj == null) {
                uidMap.put(connector.mUID, connector);

                if (sync) {
                    connector.mAliveStatus = AliveStatus.UNKNOWN;
                    connector.mNatType = -1;

                    connector.mLinkType = LinkType.UID;
                }
            } else {
                if (obj instanceof HttpConnectorBase) {
                    HttpConnectorBase another = (HttpConnectorBase) obj;

                    // The second connector for a UID turns the single entry into a list that holds
                    // the existing one first.
                    ArrayList<Object> list = new ArrayList<Object>();
                    list.add(another);
                    list.add(connector);

                    uidMap.put(connector.mUID, list);

                    if (sync) {
                        connector.mAliveStatus = another.mAliveStatus;
                        connector.mNatType = another.mNatType;
                        connector.mLinkType = another.mLinkType;
                    }
                } else { // other connectors exist with this UID
                    HttpConnectorBase another = (HttpConnectorBase) ((ArrayList) obj).get(0);
                    ((ArrayList) obj).add(connector);

                    if (sync) {
                        connector.mAliveStatus = another.mAliveStatus;
                        connector.mNatType = another.mNatType;
                        connector.mLinkType = another.mLinkType;
                    }
                }
            }
        }
    }

    /**
     * Returns how many connectors remain under the UID: -1 if it was not registered, 0 if the
     * single entry was removed, otherwise the list size. For example, removing one of three
     * returns 2. Removing one of two collapses the list back to a single entry and returns 1.
     */
    private static int removeConnectorInUidmap(HttpConnectorBase connector) {
        synchronized (uidMap) {
            Object obj = uidMap.get(connector.mUID);
            if (obj == null) {
                LOG.e(TAG, "should have registered UID " + connector.mUID + ", what's wrong?");
                return -1;
            } else {
                if (obj instanceof HttpConnectorBase) {
                    uidMap.remove(connector.mUID);

                    return 0;
                } else {
                    ArrayList list = (ArrayList) obj;
                    list.remove(connector);

                    if (list.size() == 1) {
                        uidMap.remove(connector.mUID);
                        uidMap.put(connector.mUID, list.get(0));
                    }

                    return list.size();
                }
            }
        }
    }

    /**
     * Creates the registered subclass through its public (DeviceProfileBase, LoginProfileBase)
     * constructor. Any failure, including no registered subclass, is logged and gives null.
     */
    private static HttpConnectorBase createConnector(DeviceProfileBase profile, LoginProfileBase loginProfile) {
        if (DEBUG) LOG.d(TAG, "create connector of " + mSubclassName + " for " + profile.uid + " (" + profile.aport + ")");

        try {
            Class connectorClass = Class.forName(mSubclassName);
            Constructor connectorConstructor = connectorClass.getConstructor(DeviceProfileBase.class, LoginProfileBase.class);

            return (HttpConnectorBase) connectorConstructor.newInstance(profile, loginProfile);
        } catch (Exception e) {
            LOG.printStackTrace(TAG, e);

            return null;
        }
    }

    private static HttpEvent getCheckAliveRequest(HttpConnectorBase connector) {
        if (!isAliveChecking()) { // no alive check in progress
            return null;
        }

        // This match is on the Senao UID test, not on isValidUid as in isAliveChecking(connector).
        boolean isSenao = PJTunnelCenter.isSenaoUid(connector.mUID);

        synchronized (mCheckAliveTasks) {
            for (HttpEvent event : mCheckAliveTasks.keySet()) {
                if (event.tag.equals(CHECKALIVELIST)) {
                    if (!isSenao) {
                        continue;
                    }
                    for (String uid : (String[]) event.key) {
                        if (connector.mUID.equals(uid)) {
                            return event;
                        }
                    }
                } else {
                    if (event.handler == connector) {
                        return event;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null callback, or the current processing callback, clears the pending device map and the
     * listener. Queued alive-check events are marked switched whatever the callback is.
     */
    private static void cancelAliveChecks(Handler callback, boolean force) {
        if (callback == null || procEventCallback == callback) {
            if (DEBUG) LOG.d(TAG, "cancel alive checks" + (force ? " (forced)..." : "..."));

            synchronized (mCheckAliveDeviceMap) {
                mCheckAliveDeviceMap.clear();
            }

            mDeviceCheckAliveListener = null;
        }

        synchronized (procEventQueue) {
            for (HttpEvent event : procEventQueue) {
                if (event.tag.equals(CHECKALIVELIST) || event.tag.equals(CHECKALIVE)) {
                    event.switched = true;
                }
            }
        }

        // Without force, running tasks are only marked switched, and only for a matching or null
        // callback. Nothing is cancelled.
        if (!force) {
            if (callback == null || callback == procEventCallback) {
                if (DEBUG) LOG.d(TAG, "switch alive checks...");

                synchronized (mCheckAliveTasks) {
                    for (HttpEvent event : mCheckAliveTasks.keySet()) {
                        event.switched = true;
                    }
                }
            }

            return;
        }

        // force == true
        synchronized (mCheckAliveTasks) {
            for (HttpEvent event : mCheckAliveTasks.keySet()) {
                event.switched = true;
                event.cancelled = true;

                if (event.handler != null) {
                    event.handler.cancelHttpRequest(null);
                }
            }
        }

        if (mTunnelCenter != null) {
            mTunnelCenter.cancelDeviceChecks();
        }
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            LOG.printStackTrace(TAG, e);
        }
    }

    public static boolean isSenaoUid(String uid) {
        return PJTunnelCenter.isSenaoUid(uid);
    }

    /**
     * Returns false unless the scheduler is working and the tunnel center exists and is alive.
     */
    public static boolean isTunnelRelayed(String uid, int tunnelPort) {
        if (workOn && mTunnelCenter != null && mTunnelCenter.isAlive()) {
            return mTunnelCenter.isTunnelRelayed(uid, tunnelPort);
        }

        return false;
    }

    /**
     * Probes a raw address with the dummy connector and no extra encryption. Returns the last
     * PROBE response, which may be null.
     */
    protected static String probeIpAddress(String ipaddress) {
        HttpConnectorBase dummy = getDummyInstance(false);
        dummy.mTxAgent.setEncryptionHandler(null);
        dummy.getHostUrls().setApiUrl(ipaddress);

        if (DEBUG) LOG.d(TAG, "probe IP address: " + ipaddress + " => " + dummy.getHostUrls().getApiUrl());

        String lastResponse = null;
        if (dummy.mTxAgent.sendRequest(null, PROBE, "", null, -1, -1, -1)) {
            dummy.mTxAgent.waitForResponse(PROBE);
        }

        // The stop runs even when sending failed, so no PROBE request is left behind. The response
        // is read only after the stop.
        dummy.mTxAgent.stopRequest(PROBE); // stop request by tag only
        lastResponse = dummy.mTxAgent.getResponseData(PROBE);

        if (DEBUG) LOG.d(TAG, "probe IP address: " + ipaddress + " result: " + lastResponse);
        // The dummy is released before returning, so it must not be used after this point.
        releaseInstance(dummy);

        return lastResponse;
    }


    protected static HttpConnectorBase getInstance(String hostname) {
        return getInstance(new DeviceProfileBase(hostname), null);
    }
}
