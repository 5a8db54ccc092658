/*
 * Connects an app to device HTTP APIs through per-device connector objects that share static
 * state: registrationMap keyed by device ID, uidMap grouping connectors by UID, and the queues of
 * pending work. A caller registers one subclass first; that builds the tunnel center, starts a
 * looper thread and installs the response parsers, and getInstance then creates subclass instances
 * by reflection. Work is wrapped in HttpEvent objects handed to requestProc: each check-alive
 * event runs on its own thread, and every other event runs one at a time on a single worker that
 * drains procEventQueue. handleHttpEvent takes each event through prepare, a retrying request on
 * the connector's TransferAgent, and post, whose result goes back as a Message to the caller's
 * Handler. Validating an API host races up to three threads (UID DDNS or direct-access probe, UID
 * tunnel, custom DDNS probe), keeps the first one that succeeds, and releaseAll tears the shared
 * state down again.
 */
package com.lorsara.util.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsara.util.LOG;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONObject;

/**
 * HttpConnectorBase: basic component to access Senao device's Http API
 * via connecting and login mechanism.
 * <p>
 * By connecting with an appliance, a connector validates the API host through UID tunneling,
 * UID DDNS, direct access or custom DDNS/IP probing during login.
 * <p>
 * Base for device connectors. All connectors share static state: a registry keyed by device ID,
 * the pending alive checks, and one map of the devices being checked. That map is keyed by a UID
 * string for list checks and by the connector itself for single checks.
 */
@SuppressWarnings("unused")
abstract public class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {
    /**
     * Debug switches, all set together by setDebug. DEBUG gates most logging in this class,
     * DEBUG_TX also writes each request body to the log and to the event record, and DEBUG_RX does
     * the same for each response body.
     */
    static boolean DEBUG;
    static boolean DEBUG_TX = false;
    static boolean DEBUG_RX = false;

    private static final int MAX_EVENT_LOG = 100000;

    private static final String TAG = "HttpConnectorBase";

    protected static final boolean CONTENTIONAL_CONNECTION = true;

    /**
     * Request tags. PROBE and LOGIN name TransferAgent requests and the parsing methods registered
     * in initMethodMap. The two check-alive tags are also written as literals elsewhere; an event
     * carrying either one gets its own thread from the looper handler instead of the shared
     * worker.
     */
    public static final String PROBE = "Probe";
    public static final String LOGIN = "Login";
    protected static final String CHECKALIVE = "CheckAlive";
    protected static final String CHECKALIVELIST = "CheckAliveList";

    /**
     * Reachability of a device. UNKNOWN means no result yet or a check still running, and the
     * posts turn a leftover UNKNOWN into ERROR. RESTRICTED is chosen instead of ONLINE when the
     * tunnel center reports the NAT type as restricted, and isOnline counts both as reachable.
     */
    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE,
    }

    /**
     * Holder of one connector's login mode. The final instance in mLoginMode is also the lock
     * taken for every read and write of mode, so login threads, check-alive posts and relogin each
     * see a whole value.
     */
    private static class LoginModeInfo {
        public LoginMode mode = LoginMode.UNKNOWN;

        public LoginModeInfo() {}
    }

    /**
     * Link type for displaying connecting information during login progress.
     * <li><b>IP_DNS</b> - an IP-address or DNS link.
     * <li><b>UID</b> - an UID tunnel link.
     * <li><b>UID_IP</b> - an UID appliance reached by IP-address or DNS.
     * <li><b>UID_DDNS</b> - a DDNS or direct access link.
     * <li><b>UID_LAN</b> - an UID link in LAN.
     * <p>
     * @see #getLinkType()
     * @see #getLinkTypeString()
     */
    public enum LinkType {
        /**
         * An IP-address or DNS link.
         */
        IP_DNS,
        /**
         * An UID tunnel link.
         */
        UID,
        /**
         * An UID appliance reached by IP-address or DNS.
         */
        UID_IP,
        /**
         * A DDNS or direct access link.
         */
        UID_DDNS,
        /**
         * An UID link in LAN.
         */
        UID_LAN};

    /**
     * Delegates to PJTunnelCenter. The result decides whether a profile goes into uidMap and
     * whether the tunnel paths are tried at all.
     */
    public static boolean isValidUid(String uid) {
        return PJTunnelCenter.isValidUid(uid);
    }

    /**
     * Hashmap for registered (not necessarily started) connector.
     * Key: device id
     * Value: connectors with id
     */
    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
    /**
     * UID to connector map. A value is a single HttpConnectorBase while one registered device uses
     * the UID, and becomes an ArrayList once a second one is inserted; insertConnectorToUidmap and
     * removeConnectorInUidmap switch between the two shapes, so every reader must test instanceof.
     * The map also serves as the lock for its own access.
     */
    private static HashMap<String, Object> uidMap = new HashMap<>();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // device check-alive scheduler
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private static Handler mProcHandler = null;

    /**
     * Looper of the event handler thread, kept so that quitLooper can end Looper.loop during
     * forced release.
     */
    private static Looper myLooper = null;
    /**
     * The looper thread; null means not started. prepareProcHandler builds it only while it is
     * null, and requestProc refuses every event while it is null.
     */
    private static Thread mHandlerThread = null;
    /**
     * Set true when the looper thread starts and false at forced release. HttpEvent.isCancelled,
     * the worker loop and the request loop all test it, so clearing it stops every event at its
     * next check.
     */
    private static boolean workOn = false;

    /**
     * Held the current event for user's query
     */
    private static HttpEvent currentProcEvent = null;
    /**
     * Handler that receives event results. requestProc replaces it with the callback of each
     * non-rooted event, and handleHttpEvent marks a non-rooted event switched (no reply) when its
     * callback is no longer this one, so only the most recent requester gets messages.
     * cancelAllProcs sets it back to null.
     */
    private static Handler procEventCallback = null;
    /**
     * Held any other event when currentProcEvent is working on its transaction
     */
    private static ArrayList<HttpEvent> procEventQueue = new ArrayList<HttpEvent>();
    /**
     * The single worker that runs non-check events in queue order. It is volatile because the
     * looper thread reads it to decide whether to start a new worker, while the worker itself
     * clears it once the queue holds nothing for it.
     */
    private static volatile Thread currentProcTask = null;

    /**
     * One text record per handled event, appended by handleHttpEvent and read back by getEventLog
     * and getEventLogByTag; pruned in handleHttpEvent once it grows past the limit.
     */
    private static ArrayList<String> mEventLog = new ArrayList<String>();

    /**
     * Pending check-alive requests and their device data. Single checks use the connector as key
     * and list checks use each UID string. A check's post compares its own key with the current
     * value; a missing or different value means a newer request took the slot, so the event is
     * marked switched and replies through the listener instead.
     */
    private static HashMap<Object, DeviceDataBase> mCheckAliveDeviceMap = new HashMap<Object, DeviceDataBase>();
    /**
     * Check-alive events and the threads that run them. Entries are not removed when a thread
     * ends: the looper handler prunes dead ones only when more than ten are held, and forced
     * release clears the map, so readers must test Thread.isAlive themselves.
     */
    static private HashMap<HttpEvent, Thread> mCheckAliveTasks = new HashMap<HttpEvent, Thread>();

    /** Listener of changes for login profile */
    static private ProfileChangeListener mProfileChangeListener = null;
    /** Listener for device check alive. */    
    static private DeviceCheckAliveListener mDeviceCheckAliveListener = null;  
    /** Listener for tunnel center results of batched device profile checks */
    static private PJTunnelCenter.CheckAliveListResultHandler mCheckAliveListResultHandler = null;

    /**
     * Supplied by the subclass through registerSubclass and called at the end of forced release,
     * so the subclass can drop its own state.
     */
    private static SubclassReleaseHandler mSubclassReleaseHandler = null;

    /**
     * Built once by prepareTunnelHandlers. The constructor hands it to the agent of each non-SSL
     * connector, so a connector made before registration gets whatever value the field holds at
     * that moment.
     */
    private static TransferAgent.EncryptionHandler myEncryptionHandler = null;

    /**
     * Returns a snapshot of the registered device IDs, dummy IDs included, in HashMap iteration
     * order; the copy is taken under the map lock, so callers can use it while the map changes.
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

    /**
     * Same snapshot for the UID keys of uidMap; a UID shared by several connectors appears once.
     */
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

    /** Listener for tunnel center results */
    static private PJTunnelCenter.TunnelResultHandler mTunnelResultHandler = null;

    /**
     * Implemented by the subclass and passed to registerSubclass; called once near the end of
     * forced release.
     */
    protected interface SubclassReleaseHandler {
        void onSubclassRelease();
    }

    /**
     * Fully qualified name of the registered subclass. createConnector loads it by reflection;
     * while it is null, login, check-alive and validation calls return false at once, and once
     * set, a second registerSubclass call is ignored.
     */
    static private String mSubclassName = null;
    /**
     * Set by configConnectionType. mTunnelOnly keeps the custom DDNS probe thread from starting
     * and keeps list results from setting up direct access; mIpDnsOnly stops both UID threads
     * during validation, leaving only the custom DDNS probe.
     */
    protected static boolean mTunnelOnly = false;
    protected static boolean mIpDnsOnly = false;

    private static PJTunnelCenter mTunnelCenter;
    /**
     * False until the first dummy is created; from then on getDummyInstance also purges released
     * connectors from the registry.
     */
    private static boolean hasDummy = false;
    /**
     * While true, handleHttpEvent skips prepare and the request loop, so events go straight to
     * post with resultOk false. setAllRejected sets it, and prepareProcHandler resets it when the
     * looper is first created.
     */
    private static boolean allrejected = false;
    private static int MAX_RETUNNEL_TIMES = 20;

    //login status...
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    /**
     * NAT type last reported by the tunnel center; -1 means unknown. isNatRestricted on this value
     * picks RESTRICTED or ONLINE.
     */
    protected int mNatType = -1;
    //tunneling/P2P interface params...
    protected LinkType mLinkType;

    /**
     * LAN host of the device, filled from the tunnel result info when the tunnel is IGNORED and
     * used to build UID_LAN URLs. Null or empty means none is known.
     */
    protected String mLanHost;
    // device login profile
    protected String mUserName;
    protected String mPassword;

    // device info
    protected String mUID;
    /** Current DDNS hostname of assigned appliance. */
    protected String mDDNS;
    /** URLs of managed API. */
    protected HostUrlsBase mHostUrls;
    /** Port of the API host. */
    protected int mHostPort;
    //utility members...
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;

    protected int tunnelTurn = 0;

    protected String mPrivilege = null;
    protected String mMacAddress = null;
    protected String mModelName = null;
    /** Web token for WebUI access */
    protected String mToken = null;
    /** Device id for hash map */
    protected String mID = null;
    /** User-defined device name, */
    protected String mName = null;
    /** Directly-access host, closest to the target device */
    protected String mDirectAccessHost = null;
    /** Port map of direct access, from appliance port to external port. */
    protected HashMap<Integer, Integer> mPortmap = null;

    /**
     * Appliance port used for direct access (the API port, 9090 as fallback, or a guessed port);
     * the external port is mPortmap.get of it. -1 means no direct access.
     */
    protected int mDirectAccessPort = -1;

    /**
     * Set by removeDevice. isAlive then returns false, so handleHttpEvent drops any event of this
     * connector without calling post.
     */
    private boolean isRemoved = false;
    /**
     * Indicate this connection is only working locally, without UID login threads.
     */
    protected boolean localOnly = false;

    /**
     * Makes validateSSLType run once per connector, on the first validation that reaches the
     * probing stage.
     */
    private boolean initSSLType = false;

    // device status
    protected TransferAgent mTxAgent;
    /**
     * Validation threads: [0] UID DDNS or direct-access probe, [1] UID tunnel, [2] custom DDNS
     * probe. A new validation joins any of them still running before starting a fresh set.
     */
    private Thread[] mLoginThreads = {null, null, null};
    /**
     * Set by whichever validation thread succeeds first; the polling loop in
     * validateApiHostSynchronously stops on it.
     */
    private boolean apiValidated = false;

    /**
     * True when mDDNS ends with the fixed DDNS suffix that thread [0] builds from the UID. Then
     * thread [2] is not started and thread [0] probes mDDNS itself.
     */
    private boolean isDdnsSenaoAlias = false;
    /**
     * Agent of the dummy connector used by thread [2]. The other threads cancel its Login request
     * when they win, and thread [2] releases it and sets the field back to null.
     */
    private TransferAgent dummyAgent = null;

    /**
     * Shared stop flag for the validation threads: the first to succeed sets it, and probeDdns in
     * the others returns false at its next check.
     */
    private boolean probeCancelled = false;
    @SuppressWarnings("unused")
    final private LoginModeInfo mLoginMode = new LoginModeInfo();

    /**
     * When set, this string is sent verbatim as every Login body (probes, relogin, check alive)
     * instead of one built from mUserName and mPassword; login() and clearLoginResult(true) drop
     * it.
     */
    private String mLoginRequestCache = null;
    /**
     * Guards the Login parsing method against a nested run for this connector.
     */
    private boolean isLogin = false;

    /**
     * Builds connector state from the two profiles; called by reflection from createConnector.
     * createHostUrls runs here, before the subclass constructor body, so subclass fields are not
     * yet set when it is called.
     */
    protected HttpConnectorBase(DeviceProfileBase profile, LoginProfileBase loginProfile) {
        // Null profile fields become empty strings, so later equals and isEmpty calls need no null
        // checks.
        mUID = profile.uid == null ? "" : profile.uid;
        mDDNS = HostUrlsBase.parseDdnsUrl(profile.host);
        mHostUrls = createHostUrls(mDDNS);
        mUserName = loginProfile != null && loginProfile.username != null ? loginProfile.username : "";
        mPassword = loginProfile != null && loginProfile.password != null ? loginProfile.password : "";
        mLinkType = PJTunnelCenter.isValidUid(mUID) ? LinkType.UID : LinkType.IP_DNS;
        mID = profile.id == null ? "" : profile.id;
        mName = profile.name == null ? "" : profile.name;

        // A null or non-numeric aport fails to parse and leaves -1.
        try {
            mHostPort = Integer.parseInt(profile.aport);
        } catch (Exception e) {
            mHostPort = -1;
        }

        // Port precedence: with no usable profile port, the port already held by the host URLs is
        // used; otherwise, for a profile without UID whose URLs hold no positive API port, the
        // profile port is written into them. E.g. aport "8080", no UID and apiPort 0 give apiPort
        // 8080.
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

        // The agent is bound to this connector and its URLs. SSL APIs send plain bodies, others go
        // through the shared encryption handler.
        mTxAgent = TransferAgent.getInstance(this, mHostUrls);
        // no extra encryption on top of an SSL API
        if (mHostUrls.isSslApi) {
            mTxAgent.setEncryptionHandler(null);
        } else {
            mTxAgent.setEncryptionHandler(myEncryptionHandler);
        }
    }

    /**
     * Forced form: drops the pending device map and the listener, cancels every check event and
     * its HTTP request, cancels tunnel device checks, then sleeps 100 ms.
     */
    protected static void cancelAliveChecks() {
        cancelAliveChecks(null, true); // forced
    }

    /**
     * True while any recorded check thread is still running; finished threads stay in the map,
     * hence the isAlive test.
     */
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

    /**
     * Stored in a static field of TransferAgent, so the value applies to every agent.
     */
    protected static void setUserAgent(String ua) {
        if (DEBUG) LOG.d(TAG, "set User-Agent: " + ua);
        TransferAgent.mUserAgent = ua;
    }

    /**
     * Returns false until registerSubclass has created the tunnel center.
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
     * UNKNOWN status counts as checking even when no thread exists. Otherwise a running list event
     * matches by UID, only for valid UIDs, and a running single event matches by handler identity.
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
     * Sets all flags; the version line reads two string resources and only logs a failure instead
     * of throwing.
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

    /**
     * Also passes the tunnel debug level to PJTunnelCenter.
     */
    protected static void setDebug(Context context, boolean httpDebug, boolean httpTxDebug, boolean httpRxDebug, int tunnelDebug) {
        setDebug(context, httpDebug, httpTxDebug, httpRxDebug);
        PJTunnelCenter.setDebug(tunnelDebug);
    }

    protected static void configConnectionType(boolean tunnelOnly, boolean ipDnsOnly) {
        mTunnelOnly = tunnelOnly;
        mIpDnsOnly = ipDnsOnly;
    }

    /**
     * Registration with an int: maxTask is passed to prepareProcHandler as the tunnel key for
     * PJTunnelCenter.getInstance(int). Only the first registration takes effect; a later call
     * returns without touching listeners. Order: the looper and tunnel center come first, then the
     * tunnel result handler and parsing methods, then the encryption and list handlers.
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

    /**
     * Same as above, except the string is passed to prepareProcHandler as the key for
     * PJTunnelCenter.getInstance(String), with 0 as the int key.
     */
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

    /**
     * Returns true only for the first registration; a different class later is logged as an error,
     * and the same class again is ignored silently.
     */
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
     * Builds the tunnel result handler once, then installs the parsing methods; the handler stays
     * until forced release sets it back to null.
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

                    // IGNORED carries the LAN host in info. BROKEN stores the error code and info,
                    // then falls through to default, which clears mLanHost as it does for every
                    // other status.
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

                    for (HttpConnectorBase connector : connectors) {
                        connector.mNatType = natType;
                    }

                    switch (tunnelStatus) {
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

        // The parsing methods are reinstalled on every successful registration, merged with the
        // subclass map.
        initMethodMap(methodMap);
    }

    /**
     * Returns a fresh array of the connectors registered for a UID, or null for an invalid or
     * unknown UID; the copy lets callers iterate without holding the uidMap lock.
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
     * With sync false the connector is only added. With sync true, the first connector of a UID is
     * reset to UNKNOWN, NAT -1 and link UID, while a later one copies status, NAT type and link
     * type from the first in the map, so all share one state. E.g. inserting A, B, C for one UID
     * stores A, then [A, B], then [A, B, C].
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
     * Returns -1 when the UID is not in the map, 0 when the entry was a single connector (then the
     * key is removed), otherwise the list size after removal. A list left with one connector is
     * stored back as that connector: removing B from [A, B] returns 1 and leaves A.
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
     * Needs a public constructor taking (DeviceProfileBase, LoginProfileBase) on the registered
     * class. Any failure, including no registration, where Class.forName receives null, is logged
     * and gives null.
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

    /**
     * Finds the recorded check event covering this connector, or null when no check thread is
     * running at all. List events match only for UIDs passing isSenaoUid, and the scan does not
     * test whether the matched event's own thread is still alive.
     */
    private static HttpEvent getCheckAliveRequest(HttpConnectorBase connector) {
        if (!isAliveChecking()) { // no alive check in progress
            return null;
        }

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
     * Stage one, for a null callback or the current one: forget the pending devices and the
     * listener. Stage two, always: mark queued check events switched so they send no reply.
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

        // Not forced: running checks are only marked switched, for a matching callback, and keep
        // running to the end.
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
            // Forced: every recorded check is switched and cancelled and its HTTP request aborted,
            // whatever the callback; tunnel checks are cancelled too, and the 100 ms sleep gives
            // the threads time to notice.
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
     * False unless the looper is running and the tunnel center is alive.
     */
    public static boolean isTunnelRelayed(String uid, int tunnelPort) {
        if (workOn && mTunnelCenter != null && mTunnelCenter.isAlive()) {
            return mTunnelCenter.isTunnelRelayed(uid, tunnelPort);
        }

        return false;
    }

    /**
     * Sends a Probe with an empty path through a throwaway dummy connector on port 9090 without
     * encryption, waits, stops the request by tag and returns the raw response, possibly null; the
     * dummy is released and unregistered afterwards.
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

        dummy.mTxAgent.stopRequest(PROBE); // stop request by tag only
        lastResponse = dummy.mTxAgent.getResponseData(PROBE);

        if (DEBUG) LOG.d(TAG, "probe IP address: " + ipaddress + " result: " + lastResponse);
        releaseInstance(dummy);

        return lastResponse;
    }

    /**
     * Wraps a bare host in a profile with no login profile; getInstance(DeviceProfileBase,
     * LoginProfileBase) decides whether a connector can be found or created from it.
     */
    protected static HttpConnectorBase getInstance(String hostname) {
        return getInstance(new DeviceProfileBase(hostname), null);
    }

    /**
     * User account permission for login.
     * <li> <b>UNKNOWN</b> - still processing login
     * <li> <b>ERROR</b> - login failed
     * <li> <b>GUEST</b> - guest account
     * <li> <b>ADMIN</b> - administrator account
     */
    public enum LoginMode {
        /**
         * Still processing login.
         */
        UNKNOWN,
        /**
         * Login failed.
         */
        ERROR,
        /**
         * Guest account.
         */
        GUEST,
        /**
         * Administrator account.
         */
        ADMIN };

    //----------------- static interface ---------------//
    
    /**************************************************************************
     *  Basic interface to get its instance with/without device profile
     **************************************************************************/
    protected static HttpConnectorBase getInstance(DeviceProfileBase profile, LoginProfileBase loginProfile) 
    {
        // The device ID is the registration key, so a null or empty one is refused.
        if (profile == null || profile.id == null || profile.id.isEmpty()) {
            if (DEBUG)
                LOG.e("HttpConnectorBase", "cannot register HttpConnectorBase "
                        + "with empty key (" + (profile == null? "null": profile.name) + ")!");
            return null;
        }

        // verify uid & ddns
        boolean hasValidUid = PJTunnelCenter.isValidUid(profile.uid);		
        // An empty ddns together with an invalid UID leaves nothing to connect to, which blocks
        // creation below.
        String ddns = HostUrlsBase.parseDdnsUrl(profile.host); // maybe none, just for connection creation

        HttpConnectorBase connector = null;
        synchronized (registrationMap) {
            connector = registrationMap.get(profile.id);
        }

        // New connector: needs a UID or DDNS and a login profile accepted by isValidProfile; it is
        // created by reflection, registered under its ID and, with a valid UID, added to uidMap
        // without resetting its status.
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

            if (hasValidUid) 
                insertConnectorToUidmap(connector, false);

        } else {
            // Existing connector: the profile is compared with it, a UID or host mismatch triggers
            // a reconnect, then credentials and display name are updated.
            if (DEBUG) {
                LOG.i("HttpConnectorBase", "registered connector key=" + profile.id + " found.");
            }

            // check and update host info
            boolean mismatchHostInfo = false;			
            if (profile.uid != null && ! profile.uid.isEmpty() && ! connector.mUID.equals(profile.uid)) {
                if (DEBUG)
                    LOG.w("HttpConnectorBase", "connector (" + connector.mUID + ") " 
                            + "query with mismatched UID (" + profile.uid + ")");
                mismatchHostInfo = true;
            }

            int dbport = 0;
            try {
                dbport = Integer.parseInt(profile.aport); 
            } catch (Exception e) { 
            }
            
            // The stored DDNS loses one trailing slash before it is compared with the raw profile
            // host, and a non-numeric aport parses as 0 and skips the port check. E.g. stored
            // "h/", host "h", aport "9090" and port 9090 all match.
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

            // Any mismatch hands the profile's UID, host and port strings to reconnectDevice,
            // which refreshes tunnels, URLs and alive state as needed.
            if (mismatchHostInfo) {
                connector.reconnectDevice(profile.uid, profile.host, profile.aport);
            }

            // Changed credentials disconnect a mapped tunnel and clear the login result, so the
            // next request logs in again.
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
        // Dummy connectors are real registered connectors with IDs "dummy", "dummy-1", "dummy-2"
        // and so on; the first free ID is taken, e.g. with "dummy" and "dummy-1" registered the
        // new one is "dummy-2".
        if (DEBUG)
            LOG.i("HttpConnectorBase", "create dummy connector");
        
        HttpConnectorBase connector = null;
        DeviceProfileBase profile = null;
        int dummyIdx = 0;
        
        String dummyId = null;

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
        
        // Port 9091 for HTTPS and 9090 otherwise, with no login profile; the constructor marks
        // 9091 as an SSL API.
        profile = new DeviceProfileBase(null, null, ""+(isHttps? 9091: 9090), dummyId, null);
        connector = createConnector(profile, null);
        synchronized (registrationMap) {
            registrationMap.put(connector.mID, connector);
        }
        
        // From the second dummy on, every registered connector, dummy or not, that
        // TransferAgent.isReleased reports as released is unregistered; values().remove drops the
        // mapping holding that connector.
        if (! hasDummy) {
            hasDummy = true;
        } else {
            // clean up old released connectors
            synchronized(registrationMap) {
                ArrayList<HttpConnectorBase> buf = new ArrayList<HttpConnectorBase>();
                for (HttpConnectorBase c: registrationMap.values())
                    if (TransferAgent.isReleased(c))
                        buf.add(c);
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
        // Dummy status comes only from the ID prefix, so any device ID starting with "dummy" is
        // treated as a dummy, and the Login parser then skips reading device info for it.
        return (connector != null? isDummyId(connector.mID): false);
    }

    /**
     * Check with connector id
     * @param id	id string
     * @return		result
     */
    private static boolean isDummyId(String id)
    {
        return id.startsWith("dummy");
    }

    //------------------ General func APIs -------------------//
    
    /**
     * This release all connectors' resources, so should be called only after them terminated.
     */
    protected static void releaseAll()
    {
        // Does nothing unless the looper is running. Each connector is released with force; those
        // calls return early while others remain, so only the last one runs the global teardown,
        // and with nothing registered the teardown runs directly.
        if (! workOn)
            return;
        
        ArrayList<HttpConnectorBase> buf = new ArrayList<HttpConnectorBase>();
        synchronized (registrationMap) {
            for (HttpConnectorBase c: registrationMap.values())
                buf.add(c);
        }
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
        // Only UID_IP is changed: back to UID_DDNS when a direct access host is known, else to
        // UID; every other type stays as it is.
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
        // The tunnel is stopped only for UIDs passing isSenaoUid; other connectors just lose their
        // login result and direct access settings.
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

       /**
        * With a non-empty new UID only the UID is compared. Otherwise the DDNS values are compared
        * after dropping one trailing slash from each, e.g. stored "h/" and new "h" match, and a
        * null new DDNS never matches.
        */
       public final boolean isSameProfile(String newUid, String newDDNS)
        {
            boolean sameProfile = true;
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
            // renewState reparses the LoginResult field of the last response before reading;
            // otherwise the cached mode is used as it stands.
            LoginMode code = null;
              synchronized (mLoginMode) {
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
            // Returns true only when a relogin actually succeeded. With rereadLoginSession false,
            // a successful forced validateApiHost counts as no relogin needed and returns false; a
            // cancelled request is never relogged.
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
            // Pass-through to the agent; handleHttpEvent reaches these through the
            // HttpConnectHandler interface.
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
            // handleHttpEvent calls equals and contains on this value, so null becomes an empty
            // string.
            return result != null? result: "";
        }

        /**
         * Get the response for last checked result 
         * @return		string buffer
         */
        @Override
        public String getHttpResponseData()
        {
            // Response of whichever request type the agent ran last, not of a given tag.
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
            // Whatever the agent's parsing method produced for the last response;
            // requestGeneralProc's post returns it to the caller.
            return mTxAgent.resultObject;
        }

        @Override
        public String getCurrentRequestType()
        {
            // Empty when the agent is idle.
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
            // Also the registrationMap key that requestProc checks before queuing an event.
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
            // viaValidate hands everything to validateApiHost, with bypassLoginCache as its force
            // flag. With fake results every host passes.
            if (viaValidate) {
                return validateApiHost(request, bypassLoginCache);
            }

            if (TransferAgent.withFakeResults) {
                return true;
            }

            boolean isPass = false;

            // re-connect to the host
            if (! bypassLoginCache) {
                // Cached path: a logged-in connector is marked online (RESTRICTED by NAT type),
                // and any status other than UNKNOWN, including OFFLINE or ERROR from an earlier
                // check, returns true without probing.
                if (isLoggedIn(false)) {
                    // fix apiUrl string
                    String apiUrl = mHostUrls.getApiUrl();
                    LinkType type = getLinkType();

                    // do not use UID type with IP/DNS
                    if (type == LinkType.UID) {
                        // Logged in as UID but not through the loopback tunnel means the session
                        // came over IP or DDNS, so the type becomes UID_IP or IP_DNS.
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

                if (mAliveStatus != AliveStatus.UNKNOWN) {
                    if (DEBUG)
                        LOG.d("HttpConnectorBase", "verify API host: alive status=" 
                                + getAliveStatusString(mAliveStatus));
                    return true;
                }
            }

            // no valid uid connection
            if (! PJTunnelCenter.isValidUid(mUID)) {
                // No UID: the URLs are rebuilt from mDDNS and false is returned. API port
                // precedence: existing apiPort, then mHostPort, then a port carried by the parsed
                // DDNS URL, then 9090; e.g. no ports set and a parsed URL port of 8443 give 8443.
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
                // The SSL flag follows mHostPort, not apiPort.
                mHostUrls.isSslApi = (mHostPort == 9091);
           
                int[] defaultPortAry = mHostUrls.getDefaultPortList();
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

                isPass = false;
            } else {
                // A UID connector not on the tunnel link is never probed here.
                if (mLinkType != LinkType.UID) {
                    if (DEBUG)
                        LOG.d("HttpConnectorBase", "skip verify host without tunnel.");
                    isPass = false;

                } else {
                    // check device alive with tunnel request
                    mErrorCode = -1;
                    mErrorMsg = null;

                    // Retries the tunnel alive request every 300 ms until the tunnel center
                    // accepts it, the event is cancelled or the tunnel center stops; the result
                    // arrives through mTunnelResultHandler, which sets mAliveStatus.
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

                    // A cancelled wait withdraws the pending alive request.
                    if (request.isCancelled() && isTunnelCenterAlive())
                        mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.TunnelType.DEVICE_ONLINE);
                     
                    if (mAliveStatus == AliveStatus.UNKNOWN)
                    {
                        mAliveStatus = AliveStatus.ERROR;
                    }
                    
                    // UNKNOWN has just been turned into ERROR, so only ONLINE or RESTRICTED
                    // passes.
                    isPass = (mAliveStatus == AliveStatus.ONLINE
                            || mAliveStatus == AliveStatus.RESTRICTED);
                }
            }

            return isPass;
        }

        /**
         * Runs once per looper lifetime: renews the tunnel center, installs the shutdown handler
         * and starts the looper thread. A positive int key wins over the string key; with neither,
         * mTunnelCenter is not assigned here.
         */
        private static void prepareProcHandler(final int tunnelKey, final String aesKey)
        {
            // create handler and its thread
            if (mHandlerThread == null) {
                allrejected = false;
                if (DEBUG)
                    LOG.d("HttpConnectorBase", "init tunnel API now..."); 
                
                PJTunnelCenter.renew();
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
                        // Ignored after release or when no UID is registered; every connector
                        // sharing the UID gets the tunnel type through removeTunnel.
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
                // Looper thread: sets workOn, prepares its Looper, creates mProcHandler and loops
                // until quitLooper. requestProc polls until mProcHandler exists, so early events
                // wait for this thread.
                mHandlerThread = new Thread() {
                    public void run() {
                        workOn = true;
                        LOG.d("HttpConnectorBase", "start HTTP event thread...");
                        Looper.prepare();
                        mProcHandler = new Handler() {
                            public void handleMessage(Message msg){
                                // Each message carries one event that requestProc has already
                                // added to procEventQueue.
                                final HttpEvent request = (HttpEvent)msg.obj;

                                boolean is_alive_thread = (request.tag.equals("CheckAlive") || request.tag.equals("CheckAliveList"));
                                if (! workOn)
                                    return;

                                // drop finished alive threads when too many are held
                                synchronized (mCheckAliveTasks) {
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
                                    // Check events run at once on their own thread; the thread is
                                    // recorded before start, so isAliveChecking sees it
                                    // immediately.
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
                                    // Other events are not handed to the worker: the message only
                                    // makes sure a worker exists, and the worker takes events from
                                    // procEventQueue itself, in queue order, skipping check events
                                    // that their own threads handle. handleHttpEvent removes each
                                    // event from the queue.
                                    Thread worker = currentProcTask;
                                    if (worker == null || ! worker.isAlive()) {
                                        currentProcTask = new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                while (workOn) {
                                                    HttpEvent proc = null;
                                                    synchronized(procEventQueue) {
                                                        for (HttpEvent e: procEventQueue) {
                                                            if (! e.tag.equals("CheckAlive")
                                                                      && ! e.tag.equals("CheckAliveList")) {
                                                                proc = e;
                                                                break;
                                                            }
                                                        }
                                                        // Ends under the queue's lock, so an event queued
                                                        // from now on starts a new worker.
                                                        if (proc == null) {
                                                            currentProcEvent = null;
                                                            currentProcTask = null;
                                                        }
                                                    }
                                                    if (proc == null)
                                                        break;
                                                    
                                                    // Published so cancelAllProcs and setAllRejected can
                                                    // reach the running event.
                                                    currentProcEvent = proc;
                                                    if (DEBUG)
                                                        LOG.d("HttpConnectorBase", "proc task " + proc.tag
                                                            + " (" + (proc.handler == null? "NA": proc.handler.getDeviceTag()) + "): starts...");
                                                
                                                    HttpConnectorBase.handleHttpEvent(proc);
                                                    if (DEBUG)
                                                        LOG.d("HttpConnectorBase", "proc task " + proc.tag
                                                            + " (" + (proc.handler == null? "NA": proc.handler.getDeviceTag()) + "): done.");
                                                }
                                            }
                                        });
                                        currentProcTask.start();
                                    }
                                }
                                super.handleMessage(msg);
                            }
                        };
                        
                        myLooper = Looper.myLooper();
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
            // Display name fallback: name, then UID, then DDNS, then "(null)".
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
            // Returns false for null or unchanged credentials and true for new ones. With relogin,
            // a mapped API tunnel causes disconnect() on the shared tunnel center, and the cached
            // login result and request body are cleared.
            if (username == null || password == null) 
                return false;
            
            if (mUserName.equals(username) && mPassword.equals(password))
                return false;
            
            mUserName = username;
            mPassword = password;
            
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

    //utility data structure...
    public static class AliveStatusInfo {
        /**
         * Reply payload pairing a connector with its status; the connector is null for UIDs that
         * were not registered during a list check.
         */
        public final HttpConnectorBase connector;
        public final AliveStatus status;
        
        public AliveStatusInfo(HttpConnectorBase conn, AliveStatus s) {
            connector = conn;
            status = s;
        }
    }

    /**
     * Port request payload: port is the appliance port, key and index are the caller's, and
     * maphost is the URL found for the port, filled by mapPort or later by its event's post.
     */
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

    /**
     * Reply of requestSimpleProc when the caller gave a key.
     */
    public static final class SimpleResult {
        public final boolean ok;
        public final Object key;
        public SimpleResult(final Object key, final boolean ok) {
            this.key = key;
            this.ok = ok;
        }
    }

    /**
     * Reply pairing the caller's key with a result object; list checks use the device array as key
     * and a status array as value.
     */
    public static final class PairedResult {
        public final Object key, value;
        public PairedResult(final Object key, final Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns false only for a null or empty name; an unchanged name still returns true.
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
     * Resolves the connector through getInstance(String), then removes it; returns the connector
     * or null.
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

    /**
     * isRemoved is set first so isAlive turns false and running events stop, then the connector's
     * events are cancelled and it is released without global teardown.
     */
    protected static void removeDevice(HttpConnectorBase conn) {
        if (DEBUG)	LOG.d("HttpConnectorBase", "remove connector of "+conn.getDeviceName());

        conn.isRemoved = true;

        //cancel all tasks...
        cancelAllProcs(conn);

        releaseInstance(conn, false);
    }

    /**
     * Reruns the UID part of reconnectDevice with no DDNS or port; returns false for connectors
     * without a valid UID.
     */
    protected boolean reconnectDevice() {
        if (PJTunnelCenter.isValidUid(mUID))
            return reconnectDevice(mUID, null, null);
        return false;
    }

    /**
     * Applies a new UID, DDNS or port and refreshes status when that matters. Returns false only
     * when neither UID is valid and the DDNS or port is unusable, otherwise true even when nothing
     * changed.
     */
    protected boolean reconnectDevice(String uid, String ddns, String port) {
        boolean needUpdate = false;

        final boolean newValidUid = PJTunnelCenter.isValidUid(uid);
        final boolean oldValidUid = PJTunnelCenter.isValidUid(this.mUID);

        if (DEBUG)	LOG.d("HttpConnectorBase", "update device profile for "+getDeviceName()+": "+uid+", "+ddns+":"+port);
        String ddnsHost = HostUrlsBase.parseDdnsUrl(ddns);
        int port_num = -1;
        // Integer.valueOf of a null or non-numeric string throws, leaving -1.
        try {
            port_num = Integer.valueOf(port);
        } catch (Exception e) {
            //invalid port, keep -1...
        }

        if (!newValidUid && !oldValidUid && (ddnsHost.isEmpty() || port_num <= 0)) {
            if (DEBUG)	LOG.w("HttpConnectorBase", "no update for invalid DDNS "+ddns+":"+port+" with empty UID!");
            return false;
        }

        // A new valid UID takes the connector out of uidMap under the old one; the API tunnel is
        // stopped only when no other connector still uses the old UID (remain 0) and the port is
        // mapped.
        if (newValidUid && !mUID.equals(uid)) {
            if (oldValidUid) {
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

        // A new DDNS is always stored but forces a refresh only on IP_DNS links.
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

        if (needUpdate)
            refreshDeviceProfile(newValidUid);

        return true;
    }

    /**
     * Resets login and alive state after a profile change. With a valid UID on an IP_DNS link,
     * running checks are not looked up and the link moves to UID_IP; otherwise a running check of
     * this connector is cancelled and paused, so handleHttpEvent parks it in procOnPaused and
     * reruns it from prepare once paused is cleared at the end.
     */
    private void refreshDeviceProfile(boolean isUpdateUid) {
        if (DEBUG)	LOG.d("HttpConnectorBase", "update device profile...");
        
        final boolean pause_checklink = isUpdateUid && mLinkType == LinkType.IP_DNS;

        HttpEvent check_alive = null;
        if (!pause_checklink) {
            check_alive = getCheckAliveRequest(this);
        }

        if (check_alive != null) {
            if (DEBUG)	LOG.d("HttpConnectorBase", "pause alive check now...");
            check_alive.cancelled = true;
            check_alive.paused = true;	//pause before updating status...
            if (PJTunnelCenter.isSenaoUid(mUID))
                mTunnelCenter.cancelDeviceChecks(mUID);
        }

        if (pause_checklink)
            mLinkType = LinkType.UID_IP;
        clearLoginResult(false);
        mAliveStatus = AliveStatus.UNKNOWN;
        mNatType = -1;

        // With a UID the connector is inserted with sync: as the first of its UID it is reset to
        // link UID, replacing UID_IP, otherwise it copies the first connector's state. Without a
        // UID it falls back to IP_DNS.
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
        // Clears the previous result of the api tag so post cannot read stale data.
        conn.mTxAgent.resetResult(api, false);
        //send cgi to update it...
        return requestProc(new HttpEvent(api, url, body, true, msgHandler, eventId, conn, conn, keyObj){

            // Non-forced validation passes at once for a logged-in connector. Passing without a
            // login, or failing and not being relogged by onLoginError, sets alldone, so no
            // request is sent.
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
                // Without a key: the parsed result object on success, else null. With a key: a
                // PairedResult carrying the result object whatever resultOk is.
                return key==null? (resultOk? handler.getHttpResultObject() : null) : new PairedResult(key, handler.getHttpResultObject());
            }
        });
    }

    /**
     * Same flow as requestGeneralProc, but a skipped request is reported as failure and the reply
     * is a Boolean, or a SimpleResult with the key.
     */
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

                if (alldone)
                    resultOk = false;
            }

            @Override
            public final Object post() {
                return key!=null? new SimpleResult(key, resultOk) : resultOk;
            }
        });
    }

    protected static String getDateString(int yr, int mon, int day) {
        // Month and day are zero-padded to two digits and the year is used as given, e.g. 12, 3, 5
        // give "120305".
        return yr+(mon < 10 ? "0"+mon : ""+mon)+(day < 10 ? "0"+day : ""+day);
    }

    public final boolean isOnline() {
        return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
    }

    public final boolean isAlive() {
        // Requires a running tunnel center for every connector, IP_DNS ones included, and turns
        // false after removeDevice.
        return mTunnelCenter != null && mTunnelCenter.isAlive() && !isRemoved;
    }

    private static boolean isLoginError(LoginMode mode) {
        return mode == LoginMode.ERROR;
    }

    /**
     * check true reparses the stored Login result before reading; only ADMIN and GUEST count as
     * logged in.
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

    /**
     * Only connectors on the tunnel link react: the login result is cleared so the next request
     * revalidates, and the subclass receives the tunnel type from the shutdown event.
     */
    private void removeTunnel(int id) {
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

    /**
     * Disconnects through the shared tunnel center while it is alive; connector URLs are left
     * unchanged.
     */
    public static void closeTunnels() {
        if (mTunnelCenter != null && mTunnelCenter.isAlive()) {
            mTunnelCenter.disconnect();
        }
    }

    /**
     * Stops the API port tunnel of this UID and forgets the LAN host.
     */
    public final void stopTunnel() {
        if (mTunnelCenter != null)
            mTunnelCenter.stopTunnel(mUID, mHostUrls.isSslApi ? 9091 : 9090);

        mLanHost = null;
        mErrorCode = 2;
        mErrorMsg = null;
    }

    /**
     * Local port mapped for an appliance port, or -1 when not on the tunnel link, the UID is
     * invalid or nothing is mapped.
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
     * Resolves a URL for an appliance port and delivers a PortInfo inside a PairedResult to
     * msgHandler after 100 ms, or queues a Login event that builds tunnels first. Returns true
     * when a message was posted or the event queued; returns false without a tunnel center, even
     * on direct links, and a null msgHandler gives false on the direct paths.
     */
    protected boolean mapPort(Object key, int index, int port, Handler msgHandler, int msg_what) {
        //directly return if no tunnel center...
        if (mTunnelCenter == null)
            return false;

        // Direct links already hold the URL in mHostUrls; a null URL means the port is not
        // reachable.
        if (mLinkType == LinkType.IP_DNS || mLinkType == LinkType.UID_DDNS || mLinkType == LinkType.UID_IP) {
            String host = mHostUrls.getUrl(port);
            if (host == null)
                return false;

            if (msgHandler != null) {
                final Message msg = new Message();
                msg.what = msg_what;
                msg.obj = new PairedResult(key, new PortInfo(port, key, index, host));

                if (DEBUG)	LOG.d("HttpConnectorBase", "mapPort: maphost="+host);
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

                // LAN link: the device is reached on its own port number at the LAN host.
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

            // Fallback for a tunnel link without a mapping yet, or a LAN link without a LAN host:
            // if the port is listed, queue an event that opens the tunnels.
            if (!mHostUrls.isPortListed(port))
                return false;	//skip request...

            final PortInfo key_obj = new PortInfo(port, key, index);

            //request login and set up tunnel for this port...
            return requestProc(new HttpEvent("Login", "json/", null, false, msgHandler, msg_what, null, this, key_obj) {

                // prepare opens tunnels for every default port, calling setupTunnel at most four
                // times with 100 ms sleeps, then sets alldone so no HTTP request is sent.
                @Override
                public void prepare() {
                    PortInfo port_info = (PortInfo) key;

                    if (port_info != null) {
                        int[] ports = handler.getHostUrls().getDefaultPortList();
                        int i = 0;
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

                // post reads whatever URL setupTunnel left for the port, possibly null.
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

    /**
     * Queues a quick check that trusts cached alive state. Returns true while the request stays
     * pending in mCheckAliveDeviceMap, false when the connector is not alive, queuing failed, or a
     * finished or cancelled check already took the entry out.
     */
    protected boolean checkAliveQuick(final DeviceDataBase device, Handler msg_hdl, int msg_what) {
        if (!isAlive())
            return false;
        if (DEBUG)	LOG.d("HttpConnectorBase", "send request to quick check online..."+"("+getDeviceName()+")");

        synchronized (mCheckAliveDeviceMap) {
            mCheckAliveDeviceMap.put(this, device);	//save alive request...
        }

        // The body comes from the cached Login body when one is set, otherwise from the stored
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
                // Non-forced verification without full validation: a cached non-UNKNOWN status
                // skips the request, a tunnel link may wait for an alive result; on failure the
                // state is reset and the CheckAlive request, sent as a Login, runs with up to
                // three tries.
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
                
                // Any settled login mode, even ERROR, shows the device answered; an unanswered
                // IP_DNS link is OFFLINE, while other links only reset their link type and end as
                // ERROR.
                if (mode != LoginMode.UNKNOWN) {
                    mAliveStatus = mTunnelCenter.isNatRestricted(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                } else if (mLinkType == LinkType.IP_DNS) {	//no need to switch connection method in IP_DNS mode...
                    mAliveStatus = AliveStatus.OFFLINE;
                } else {
                    resetLinkType();
                }

                if (mAliveStatus == AliveStatus.UNKNOWN)
                    mAliveStatus = AliveStatus.ERROR;
                // Error code 418 is reported as OFFLINE instead of ERROR; resultOk is true for
                // every status except ERROR.
                if (mAliveStatus == AliveStatus.ERROR && mErrorCode == 418) {	//treat error 418 as offline...
                    mAliveStatus = AliveStatus.OFFLINE;
                }
                if (mAliveStatus != AliveStatus.ERROR)
                    resultOk = true;

                if (DEBUG)	LOG.d("HttpConnectorBase", mUID+" alive status: "+getAliveStatusString(mAliveStatus));

                if (mProfileChangeListener != null)	//notify listener...
                    mProfileChangeListener.onCheckAliveResult(HttpConnectorBase.this);

                // The entry is removed only when it still holds this event's device; otherwise a
                // newer request replaced it and this reply is marked switched, so handleHttpEvent
                // sends no message and the listener is told instead.
                boolean key_switched;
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
                // Blocks the event thread in 100 ms steps until refreshDeviceProfile clears paused
                // or the looper stops.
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

        // A failed enqueue removes the entry, so the return below reports false.
        if (!requestProc(proc)) {
            synchronized (mCheckAliveDeviceMap) {
                mCheckAliveDeviceMap.remove(this);
            }
        }

        synchronized (mCheckAliveDeviceMap) {
            return mCheckAliveDeviceMap.containsKey(this);
        }
    }

    /**
     * Starts no checks: it switches off running ones (non-forced), installs the listener and
     * reports each device's current status through onCheckAlivePrepared. Returns true when at
     * least one device has a registered connector.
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
        // The non-forced cancel also clears the pending device map and the listener, so the
        // listener is set again right after.
        cancelAliveChecks(null, false);
        mDeviceCheckAliveListener = deviceCheckAliveListener;

        HashMap<DeviceDataBase, HttpConnectorBase> checked_devices = new HashMap<DeviceDataBase, HttpConnectorBase>();
        HashMap<HttpConnectorBase, Thread> checking_connectors = new HashMap<HttpConnectorBase, Thread>();

        Thread thread;
        boolean checking_all = true;
        // devices with a Senao UID, grouped by UID
        HashMap<String, ArrayList<DeviceDataBase>> uidMap = new HashMap<String, ArrayList<DeviceDataBase>>();
        // The local uidMap declared above hides the static uidMap inside this method.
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
        // Devices covered by a recorded list event get UNKNOWN while its thread runs, else the
        // connector's last status.
        synchronized (mCheckAliveTasks) {
            for (HttpEvent httpEvent : mCheckAliveTasks.keySet()) {
                thread = mCheckAliveTasks.get(httpEvent);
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
            // Remaining devices: no connector gives ERROR with a null connector, a running single
            // check gives UNKNOWN, otherwise the last status, with UNKNOWN shown as ERROR.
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
                    checked_devices.put(device, null);
                } else {
                    if (checking_all) {
                        checking_all = false;
                    }
                    thread = checking_connectors.get(connector);
                    if (thread != null && thread.isAlive()) {
                        device.updateStatus(AliveStatus.UNKNOWN);
                    } else {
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
     * Queues one batched check for devices with UIDs; deviceDataArray[i] belongs to
     * deviceUidArray[i], so the device array must be at least as long. One invalid UID aborts the
     * whole request.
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
        // Each UID is keyed to its device so post can return the devices in request order.
        synchronized (mCheckAliveDeviceMap) {
            for (int i = 0; i < deviceUidArray.length; i++) {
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
                // Cached login results of logged-in connectors are cleared so post judges them
                // afresh from the new check.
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
                // Results arrive through mCheckAliveListResultHandler; alldone skips the HTTP
                // request, so post follows directly.
                checkDeviceAliveList(this, key);
                resultOk = true;
                alldone = true;
            }

            // Removes the pending entries; a switched event reports every connector of its UIDs to
            // the listener instead of replying.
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
                String[] key = (String[]) this.key;
                DeviceDataBase[] checking_devices = new DeviceDataBase[key.length];
                String uid;
                // Any entry missing at post time means a newer request took it, so the event is
                // switched.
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
                    // Only the first occurrence of a UID evaluates its status; ERROR is checked
                    // against the login result the same way as single checks, then copied to the
                    // other connectors of the UID, together with the Login response data when
                    // their login mode differs.
                    if (indexMap.get(key[i]) == i) {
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
                    updatingList.add(new AliveStatusInfo(connector, connector.mAliveStatus));
                    uid = connector.mUID;
                    if (DEBUG) {
                        LOG.d("HttpConnectorBase", uid + " [" + i + "] alive status: " + getAliveStatusString(connector.mAliveStatus));
                    }
                }
                // Switched: null, since the listener already heard about each connector. Otherwise
                // the devices in key order paired with their statuses, e.g. keys [A, B] with A
                // online and B unregistered give [ONLINE, UNKNOWN].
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
     * Parses "appliance:external" pairs separated by commas, e.g. "9090:10090,80:10080" gives
     * {9090=10090, 80=10080}. Items without a colon are skipped, fields after the second are
     * ignored, and non-numeric items are logged and skipped.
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
     * The body is stored in mLoginRequestCache, so it stays in use for later logins and probes
     * until login() or clearLoginResult(true) drops it.
     */
    protected boolean checkAliveWithExtra(DeviceDataBase deviceData, String requestContent, Handler handler, int action, boolean skipUidCheck) {
        mLoginRequestCache = requestContent;
        return checkAliveWithExtra(deviceData, handler, action, skipUidCheck);
    }
    /**
     * Queues a full check. Returns true while the request is pending in mCheckAliveDeviceMap, and
     * false when registration is missing or queuing failed.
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
                // "SkipUID" probes mDDNS directly with this connector's own agent and skips the
                // HTTP request; otherwise a forced validateApiHost runs, and a false result lets
                // the CheckAlive request go out with up to three tries.
                boolean skip_uid = extra != null && extra.equals("SkipUID");
                mAliveStatus = AliveStatus.UNKNOWN;
                mNatType = -1;
                if (skip_uid) {
                    mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                    mDirectAccessHost = null;
                    probeCancelled = false;
                    if (!probeDdns(mTxAgent, mDDNS, mHostPort, this)) {
                        clearLoginResult(false);
                    }
                    alldone = true;
                } else {
                    alldone = handler.verifyApiHost(this, true, true);
                }
            }
            public void procOnCancelled() {
                // Nothing is cleaned up when prepare had already finished the work.
                if (alldone) {
                    return;
                }
                synchronized (mCheckAliveDeviceMap) {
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
                // Same status rules as checkAliveQuick, applied only when neither prepare nor the
                // tunnel callbacks set a status; a switched event notifies the listener only
                // inside this branch.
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
                // resultOk is true for every status except ERROR.
                if (mAliveStatus != AliveStatus.ERROR) {
                    resultOk = true;
                }
                if (mProfileChangeListener != null) {
                    mProfileChangeListener.onCheckAliveResult(HttpConnectorBase.this);
                }
                result = key == null ?
                    new AliveStatusInfo(HttpConnectorBase.this, mAliveStatus) : 
                    new PairedResult(key, new AliveStatusInfo(HttpConnectorBase.this, mAliveStatus));
                return result;
            }
        })) {
            synchronized (mCheckAliveDeviceMap) {
                mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
            }
        }
        synchronized (mCheckAliveDeviceMap) {
            return mCheckAliveDeviceMap.containsKey(HttpConnectorBase.this);
        }
    }

    protected static void setDeviceCheckAliveListener(DeviceCheckAliveListener listener) {
        mDeviceCheckAliveListener = listener;
    }

    /**
     * Does nothing before the looper starts or after release.
     */
    protected static void cancelAliveChecksBackground() {
        if (! workOn) {
            return;
        }
        cancelAliveChecks();
        if (mDeviceCheckAliveListener != null) {
            mDeviceCheckAliveListener.onCheckAliveCancel();
        }
    }

    /**
     * Queues a Login with the given credentials. Returns false without registration or when the
     * connector is not alive; otherwise the result of requestProc.
     */
    protected boolean login(Object key, String loginUserName, String loginPassword, Handler mHandler, int messageId) {

        if (mSubclassName == null) {
            LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }

        if (! isAlive()) {
            return false;
        }

        if (DEBUG) {
            LOG.d("HttpConnectorBase", "send request to login...(" + getDeviceName() + ")");
        }

        // Dropping the cached body makes this and later requests use credentials again.
        this.mLoginRequestCache = null;
        return requestProc(new HttpEvent("Login", "json/",
                "{\n" +
                        "  \"AdminUsername\" : " + JSONObject.quote(loginUserName) + ",\n" +
                        " \"AdminPassword\" : " + JSONObject.quote(loginPassword) + " \n" +
                        "}", true, mHandler, messageId, null, this, key) {

            @Override
            public void prepare() {
                // Forced validation probes with mUserName and mPassword; the credentials passed
                // here only feed this event's own request, which is sent when validation returns
                // false.
                if (HttpConnectorBase.this.validateApiHost(this, true)) {
                    this.alldone = true;
                    this.resultOk = HttpConnectorBase.this.isLoggedIn(false);
                }
            }

            @Override
            public Object post() {

                // The result is read again from the agent, since the HTTP request may have
                // replaced it.
                this.resultOk = HttpConnectorBase.this.isLoggedIn(true);
                if (this.resultOk) {
                    // The NAT type is asked of the tunnel center only for UIDs passing isSenaoUid.
                    if (PJTunnelCenter.isSenaoUid(HttpConnectorBase.this.mUID)) {
                        HttpConnectorBase.this.mNatType = mTunnelCenter.getNatType(HttpConnectorBase.this.mUID);
                        if (DEBUG) {
                            LOG.d("HttpConnectorBase", "NAT type:--------------- " + HttpConnectorBase.this.mNatType);
                        }
                    } else {
                        HttpConnectorBase.this.mNatType = -1;
                    }
                    if (mTunnelCenter == null) {
                        HttpConnectorBase.this.mAliveStatus = AliveStatus.ONLINE;
                    } else {
                        HttpConnectorBase.this.mAliveStatus =
                                mTunnelCenter.isNatRestricted(HttpConnectorBase.this.mNatType) ?
                                        AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                    }
                    if (DEBUG) {
                        LOG.d("HttpConnectorBase", HttpConnectorBase.this.mUID + " alive status:------------- " + HttpConnectorBase.this.mAliveStatus);
                    }

                }
                else {

                    HttpConnectorBase.this.resetLinkType();
                }

                if (this.key == null) {
                    return this.resultOk;
                }

                return new PairedResult(this.key, this.resultOk);
            }

        });

    }

    /**
     * True only with a created, running tunnel center; the wait loops in this class stop once it
     * turns false.
     */
    public static boolean isTunnelCenterAlive() {
        if (mTunnelCenter == null) {
            return false;
        }
        return mTunnelCenter.isAlive();
    }

    public static boolean resetLocalNatType() {
        if (mTunnelCenter == null) {
            return false;
        }
        mTunnelCenter.resetLocalNatType();
        return true;
    }

    public static boolean validateLocalNatType(boolean deepTest) {
        if (mTunnelCenter == null) {
            return false;
        }
        return mTunnelCenter.validateLocalNatType(deepTest);
    }

    private static void prepareTunnelHandlers() {
        // Encryption bridge: null stays null, and without a live tunnel center both directions
        // give an empty string.
        if (HttpConnectorBase.myEncryptionHandler == null) {
            HttpConnectorBase.myEncryptionHandler = new TransferAgent.EncryptionHandler() {

                @Override
                public String encryptData(String plainData) {
                    if (plainData == null) {
                        return null;
                    }
                    else {
                        if (mTunnelCenter != null && mTunnelCenter.isAlive()) {
                            return mTunnelCenter.encryptString(plainData);
                        }
                        return "";
                    }
                }

                @Override
                public String decryptData(String encryptedData) {
                    if (encryptedData == null) {
                        return null;
                    }
                    else {
                        if (mTunnelCenter != null && mTunnelCenter.isAlive()) {
                            return mTunnelCenter.decryptString(encryptedData);
                        }
                        return "";
                    }
                }

            };
        }
        if (mCheckAliveListResultHandler == null) {
            mCheckAliveListResultHandler = new PJTunnelCenter.CheckAliveListResultHandler() {

                @Override
                public void onCheckAliveListDone(String[] linkCodes, PJTunnelCenter.TunnelStatus[] codes, int[] natTypes, String[] hosts, String[] portPairs) {

                    if (linkCodes == null) {
                        if (DEBUG) {
                            LOG.e("HttpConnectorBase", "illegal check alive callback!");
                        }
                        return;
                    }

                    HashMap<String, Integer> checkedAlive = new HashMap<String, Integer>();

                    for (int i=0; i< linkCodes.length; i++) {
                        // 避免重複 key
                        if (! checkedAlive.containsKey(linkCodes[i])) {
                            checkedAlive.put(linkCodes[i], i);
                        }
                    }

                    // Only the first index of a UID is processed; a repeated UID is skipped.
                    for (int i=0; i< linkCodes.length; i++) {

                        if (checkedAlive.get(linkCodes[i]) != i) {
                            if (DEBUG) {
                                LOG.d("HttpConnectorBase", "duplicated mapping in alive list [" + i + "] for " + linkCodes[i] + ", op aborted.");
                            }
                            continue;
                        }

                        PJTunnelCenter.TunnelStatus code = PJTunnelCenter.TunnelStatus.UNKNOWN;
                        if (codes != null && codes.length > i) {
                            code = codes[i];
                        }
                        Object connectors = null;
                        synchronized (uidMap) {
                            connectors = uidMap.get(linkCodes[i]);
                        }

                        if (connectors == null) {
                            // the UID has been removed from uidMap !! abort this action
                            LOG.e("HttpConnectorBase", linkCodes[i] + " is dead!");
                            continue;
                        }

                        ArrayList<HttpConnectorBase> linkers = null;

                        if (connectors instanceof HttpConnectorBase) {
                            linkers = new ArrayList<HttpConnectorBase>();
                            linkers.add((HttpConnectorBase) connectors);
                        }
                        else {
                            linkers = (ArrayList<HttpConnectorBase>) connectors;
                        }

                        // Every connector of the UID starts with no direct access host, an empty
                        // port map and the reported NAT type, or -1 for an UNKNOWN code.
                        for (HttpConnectorBase linker : linkers) {

                            linker.mDirectAccessHost = null;

                            if (linker.mPortmap != null) {
                                linker.mPortmap.clear();
                            }
                            else {
                                linker.mPortmap = new HashMap<Integer, Integer>();
                            }

                            if (code == PJTunnelCenter.TunnelStatus.UNKNOWN) {
                                linker.mNatType = -1;
                            }
                            else {
                                linker.mNatType = natTypes[i];
                            }
                        }

                        HttpConnectorBase linker = linkers.get(0);

                        switch (code) {
                            // Direct access: parse the port map from portPairs[i], copy it to the
                            // other connectors, then pick the appliance port to reach.
                            case DEVICE_ALIVE_DIRECT_ONLY:{

                                if (DEBUG) {
                                    LOG.d("HttpConnectorBase", "set direct access host IP and port map for " + linker.getDeviceUid() + "...");
                                }

                                boolean clearLoginResult = linker.mLinkType == LinkType.UID_DDNS && linker.mDirectAccessHost != null;

                                if (hosts != null && hosts[i] != null && hosts[i].length() > 0) {

                                    if (clearLoginResult && linker.isLoggedIn(false)) {
                                        linker.clearLoginResult(false);
                                    }

                                    linker.mPortmap = (portPairs == null || portPairs[i] == null) ? null :
                                            parsePortPairs(portPairs[i]);

                                    for (int j=1; j< linkers.size(); j++) {
                                        HttpConnectorBase l = linkers.get(j);

                                        if (clearLoginResult && l.isLoggedIn(false)) {
                                            l.clearLoginResult(false);
                                        }

                                        if (linker.mPortmap == null) {
                                            l.mPortmap = null;
                                        } else {
                                            if (l.mPortmap == null) {
                                                l.mPortmap = new HashMap<Integer, Integer>();
                                            }
                                            else {
                                                l.mPortmap.clear();
                                            }
                                            for (int k : linker.mPortmap.keySet()) {
                                                try {
                                                    l.mPortmap.put(k, linker.mPortmap.get(k).intValue());
                                                }
                                                catch (Exception e) {
                                                    // donut bother
                                                }
                                            }
                                        }
                                    }
                                }

                                if (linker.mPortmap != null && !linker.mPortmap.isEmpty()) {
                                    int api = -1;
                                    int port = -1;

                                    // 主動檢查全部 port
                                    final int[] portList = linker.mHostUrls.getDefaultPortList();
                                    final int[] mappedPortList = new int[portList.length];
                                    Integer portMap;
                                    for (int j=0; j<portList.length; j++) {
                                        if (portList[j] <= 0 || (portMap = linker.mPortmap.get(portList[j])) == null || portMap.intValue() <= 0) {
                                            mappedPortList[j] = -1;
                                        }
                                        else {
                                            mappedPortList[j] = portMap.intValue();
                                        }
                                    }
                                    final int[] mappedPorts = new int[linker.mPortmap.keySet().size()];
                                    Iterator<Integer> iter = linker.mPortmap.keySet().iterator();
                                    int k = 0;
                                    while(iter.hasNext()) {
                                        mappedPorts[k] = iter.next();
                                        k++;
                                    }

                                    // Direct access needs a host and is off in tunnel-only mode.
                                    // The API port is tried first, then 9090, then the first
                                    // port-map key, in HashMap order, that isPortListed rejects.
                                    // E.g. an SSL API with only {9090=20090} mapped falls back to
                                    // 9090 and external 20090.
                                    if (hosts[i] != null && ! mTunnelOnly) {
                                        api = linker.mHostUrls.isSslApi ? 9091 : 9090;
                                        port = api;

                                        if (! linker.isLoggedIn(false)) {
                                            linker.mLinkType = LinkType.UID_DDNS;
                                        }

                                        linker.mDirectAccessHost = hosts[i];

                                        portMap = linker.mPortmap.get(api);
                                        if (portMap == null || portMap.intValue() <= 0) {
                                            if (DEBUG) {
                                                LOG.w("HttpConnectorBase", "cannot get mapped port for " + api + ", try alt...");
                                            }

                                            if (api != 9090) {
                                                portMap = linker.mPortmap.get(9090);
                                                if (portMap == null || portMap.intValue() <= 0) {
                                                    port = -1;
                                                }
                                                else {
                                                    port = 9090;
                                                }
                                            }
                                            else {
                                                port = -1;
                                            }

                                            if (port <= 0) {
                                                if (DEBUG) {
                                                    LOG.w("HttpConnectorBase", "still cannot get mapped port for 9090, try to guess...");
                                                }

                                                for (int apiPort : mappedPorts) {
                                                    if (! linker.mHostUrls.isPortListed(apiPort)) {
                                                        if (DEBUG) {
                                                            LOG.w("HttpConnectorBase", "guess mapped port is " + apiPort + "...");
                                                        }
                                                        port = apiPort;
                                                        portMap = linker.mPortmap.get(apiPort);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        linker.mDirectAccessPort = port;

                                        if (port > 0) {

                                            // URLs are rewritten only for connectors not logged
                                            // in, so a live session keeps its URLs; unmapped
                                            // default ports get a null URL.
                                            if (! linker.isLoggedIn(false)) {
                                                linker.mHostUrls.setApiUrl(
                                                        linker.mHostUrls.getProtocol(port) + "://" +
                                                                hosts[i] + ":" + portMap + "/");
                                                for (int j=0; j<portList.length; j++) {
                                                    if (portList[j] != 9091 && portList[j] != 9090) {
                                                        if (mappedPortList[j] > 0) {
                                                            linker.mHostUrls.setUrl(portList[j], linker.mHostUrls.getProtocol(portList[j]) + "://" +
                                                                    hosts[i] + ":" + mappedPortList[j]);
                                                        }
                                                        else {
                                                            linker.mHostUrls.setUrl(portList[j], null);
                                                        }
                                                    }
                                                }
                                            }

                                            // The other connectors share the same port map object
                                            // and copy the first connector's URLs.
                                            for (int j=1; j<linkers.size(); j++) {
                                                HttpConnectorBase l = linkers.get(j);
                                                l.mDirectAccessHost = linker.mDirectAccessHost;
                                                l.mDirectAccessPort = linker.mDirectAccessPort;
                                                l.mPortmap = linker.mPortmap;
                                                if (! l.isLoggedIn(false)) {
                                                    l.mLinkType = LinkType.UID_DDNS;
                                                    l.mHostUrls.setApiUrl(linker.mHostUrls.getApiUrl());
                                                    for (int k2=0; k2<portList.length; k2++) {
                                                        if (portList[k2] != port) {
                                                            if (mappedPortList[k2] > 0) {
                                                                l.mHostUrls.setUrl(portList[k2], linker.mHostUrls.getUrl(portList[k2]));
                                                            }
                                                            else {
                                                                l.mHostUrls.setUrl(portList[k2], null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                            // falls through to set the alive status

                            case DEVICE_ALIVE_ONLINE:{

                                // Online result: RESTRICTED or ONLINE by NAT type, copied to all
                                // connectors of the UID.
                                if (mTunnelCenter.isNatRestricted(linker.mNatType)) {
                                    linker.mAliveStatus = AliveStatus.RESTRICTED;
                                }
                                else {
                                    linker.mAliveStatus = AliveStatus.ONLINE;
                                }

                                for (int j=1; j< linkers.size(); j++) {
                                    linkers.get(j).mAliveStatus = linker.mAliveStatus;
                                }
                            }
                            break;

                            case DEVICE_NOTALIVE: {
                                linker.mAliveStatus = AliveStatus.OFFLINE;
                                for (int j=1; j<linkers.size(); j++) {
                                    linkers.get(j).mAliveStatus = AliveStatus.OFFLINE;
                                }
                            }
                            break;

                            case UNKNOWN:
                            default: {

                                // Unknown or other codes mark every connector ERROR and clear
                                // their login results so the next request revalidates.
                                linker.mAliveStatus = AliveStatus.ERROR;

                                if (DEBUG) {
                                    LOG.d("HttpConnectorBase", linkCodes[i] + " reset login mode and result.");
                                }

                                linker.clearLoginResult(false);

                                for (int j=1; j< linkers.size(); j++) {
                                    HttpConnectorBase l = linkers.get(j);
                                    l.clearLoginResult(false);
                                    l.mAliveStatus = AliveStatus.ERROR;
                                }

                            }
                            break;

                        }

                        // The profile listener hears about each connector of the UID.
                        for (HttpConnectorBase l : linkers) {

                            if (mProfileChangeListener != null) {
                                mProfileChangeListener.onCheckAliveResult(l);
                            }
                        }

                    }

                }

            };
        }
    }

    /**
     * Retries starting the tunnel list check every 300 ms until it is accepted, the event is
     * cancelled or the tunnel center stops; a cancelled start withdraws the request. Returns
     * whether the check started.
     */
    private static boolean checkDeviceAliveList(HttpEvent asynEvent, String[] checkLinkCodes) {
        if (mSubclassName == null) {
            LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }

        boolean startChecking = false;

        do {

            if (mTunnelCenter.checkDeviceListAlive(checkLinkCodes, mCheckAliveListResultHandler)) {
                startChecking = true;
                break;
            }

            if (asynEvent.isCancelled() || ! isTunnelCenterAlive()) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                LOG.printStackTrace("HttpConnectorBase", e);
                break;
            }

        } while (! asynEvent.isCancelled() && isTunnelCenterAlive());

        if (asynEvent.isCancelled() && isTunnelCenterAlive()) {
            mTunnelCenter.cancelRequest(checkLinkCodes);
        }

        return startChecking;
    }

    /**
     * Opens tunnels for the given appliance ports and rewrites their URLs. Returns true when there
     * is nothing to do (not a tunnel link or invalid UID) or for a final status; false for UNKNOWN
     * or BROKEN, which the caller may retry.
     */
    private boolean setupTunnel(int[] tunnelPorts, HttpEvent asynEvent) {

        if (mLinkType != LinkType.UID) {
            return true;
        }

        if (! PJTunnelCenter.isValidUid(this.mUID)) {
            return true;
        }

        if (DEBUG) {
            LOG.d("HttpConnectorBase", "setup tunnel now (" + this.mUID + ")...");
        }

        PJTunnelCenter.TunnelStatus tunnelStatus = PJTunnelCenter.TunnelStatus.UNKNOWN;

        do {

            tunnelStatus = mTunnelCenter.startTunnel(this.mUID, tunnelPorts, null);

            if (tunnelStatus != PJTunnelCenter.TunnelStatus.UNKNOWN) {
                break;
            }

            if (asynEvent.isCancelled() || ! isTunnelCenterAlive()) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                LOG.printStackTrace("HttpConnectorBase", e);
                break;
            }

        } while (! asynEvent.isCancelled() && isTunnelCenterAlive());

        if (asynEvent.isCancelled() && isTunnelCenterAlive()) {
            mTunnelCenter.cancelRequest(this.mUID, PJTunnelCenter.TunnelType.CONNECTION);
        }

        // callback check
        if (tunnelStatus == PJTunnelCenter.TunnelStatus.CONNECTED) {

            if (DEBUG && mLinkType != LinkType.UID) {
                LOG.e("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when tunneling " + tunnelPorts[0] + " for " + mUID);
            }

            // tunnel ok
            for (int port : tunnelPorts) {
                int tunnelPort = mTunnelCenter.getMappedPort(this.mUID, port);

                if (DEBUG) {
                    LOG.d("HttpConnectorBase", "set url (" + port + "): tunneling port=" + tunnelPort);
                }

                if (tunnelPort > 0) {
                    mHostUrls.setUrl(port, mHostUrls.getProtocol(port) + "://127.0.0.1:" + tunnelPort);
                }
                else {
                    mHostUrls.setUrl(port, null);
                }
            }
            return true;

        } else if (tunnelStatus == PJTunnelCenter.TunnelStatus.IGNORED) {
            // tunnel failure
            if (DEBUG && mLinkType != LinkType.UID_LAN) {
                LOG.e("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when tunneling " + tunnelPorts[0] + " for " + mUID);
            }

            // IGNORED: the device is on the LAN, so each port is reached on mLanHost with its own
            // number.
            for (int port : tunnelPorts) {
                mHostUrls.setUrl(port, mHostUrls.getProtocol(port) + "://" + mLanHost + ":" + port);
            }
            return true;

        } else {

            if (DEBUG) {
                LOG.e("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when " + this.mUID + " tunneling " + tunnelPorts[0]);
            }

            if (tunnelStatus == PJTunnelCenter.TunnelStatus.UNKNOWN || tunnelStatus == PJTunnelCenter.TunnelStatus.BROKEN) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Stores the request body for this and later logins, then validates.
     */
    protected boolean validateApiHost(HttpEvent asynEvent, String loginRequestCache, boolean z) {
        this.mLoginRequestCache = loginRequestCache;
        return validateApiHost(asynEvent, z);
    }

    /**
     * Check whether the API host is still connectable, or re-login if needed.
     * <p>
     * @param ev event object of the job.
     * @param force true for forcing to re-login, otherwise only re-login if needed.
     * @return true if already logged in, otherwise the result of the synchronous validation.
     */
    protected boolean validateApiHost(HttpEvent ev, boolean force) {
        if (mSubclassName == null) {
            LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }
        
        // An unforced call on a logged-in connector returns true without probing.
        if (!force && isLoggedIn(false)) {
            String apiUrl = mHostUrls.getApiUrl();
            // correct the link type when logged in through IP/DDNS instead of the tunnel
            if (getLinkType() == LinkType.UID && !apiUrl.contains("127.0.0.1")) {
                if (DEBUG)
                    LOG.i("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS in type UID, correct it now...");
                mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            }
            if (DEBUG)
                LOG.d("HttpConnectorBase", "validate API host: already logged in (type=" + getLinkTypeString() + ") " + apiUrl + ".");
            return true;
        }

        // Fake results skip validation and report not logged in.
        if (TransferAgent.withFakeResults) {
            return false;
        }

        if (!initSSLType) {
            initSSLType = true;
            validateSSLType(false);
        }
        boolean validUid = PJTunnelCenter.isValidUid(mUID);
        // Local-only or UID-less connectors are never probed: their URLs are rebuilt from mDDNS
        // only when the API URL is null, or empty outside local-only mode, and false means not
        // logged in. Port precedence is apiPort, then mHostPort, then 9090.
        if (localOnly || !validUid) {
            mLinkType = validUid ? LinkType.UID_IP : LinkType.IP_DNS;
            String apiUrl = mHostUrls.getApiUrl();
            if (apiUrl == null || (!localOnly && apiUrl.isEmpty())) {
                HostUrlsBase.UrlData urlData = HostUrlsBase.parseUrl(mDDNS, null, -1);
                mHostUrls.initApiUrl(mDDNS);
                if (mHostUrls.apiPort <= 0)
                    mHostUrls.apiPort = mHostPort <= 0 ? 9090 : mHostPort;
                if (mHostPort <= 0)
                    mHostPort = mHostUrls.apiPort;
                mHostUrls.isSslApi = (mHostPort == 9091);
                for (int port : mHostUrls.getDefaultPortList()) {
                    if (port > 0 && port != 9091 && port != 9090 && port != mHostUrls.apiPort)
                        mHostUrls.setUrl(port, urlData.protocol + "://" + urlData.host + ":" + port + "/");
                }
                if (DEBUG)
                    LOG.d("HttpConnectorBase", "validate API host IP-DDNS (" + mName + "): " + mHostUrls.getApiUrl());
            }
            return false;
        }

        // Only the login mode and result are cleared; the cached request body stays.
        clearLoginResult(false);
        return validateApiHostSynchronously(ev);
    }

    /**
     * Reset connections of registered connectors which are idle, not tunneling,
     * and either logged in or failed to log in.
     */
    protected static void clearAllConnections() {
        // Connectors busy with a request or still tunneling are skipped; a reset connector loses
        // its login result and direct access state.
        synchronized (registrationMap) {
            for (HttpConnectorBase conn : registrationMap.values()) {
                if (conn.isRequesting())
                    continue;
                if (mTunnelCenter!= null && mTunnelCenter.isTunneling(conn.mUID))
                    continue;
                if (isLoggedIn(conn.mLoginMode.mode) || isLoginError(conn.mLoginMode.mode)) {
                    conn.resetConnection();
                }
            }
        }
    }

    /**
     * Races the three validation threads, polling every 300 ms until one validates, all finish or
     * the event is cancelled. Returns true when the login result is settled (logged in or login
     * error) or nothing was found, and false when only a tunnel was built, after copying its URLs
     * into mHostUrls so the caller's request goes through it.
     */
    private boolean validateApiHostSynchronously(HttpEvent ev) {
        // wait until the old UID tunneling process is completed
        for (Thread t : mLoginThreads) {
            if (t != null && t.isAlive()) {
                if (DEBUG)
                    LOG.d("HttpConnectorBase", "waiting for previous login thread done...");
                try {
                    t.join();
                } catch (Exception e) {
                    LOG.printStackTrace("HttpConnectorBase", e);
                    return false;
                }
                if (ev.isCancelled())
                    return false;
            }
        }

        // Thread [1] writes into validatedUrls rather than mHostUrls, so the probes using
        // mHostUrls are not disturbed until the race is over.
        final HostUrlsBase tunHostUrls = mHostUrls;
        final boolean[] ifdone = new boolean[] {false, false, false};
        final HostUrlsBase validatedUrls = createHostUrls(null);
        probeCancelled = false;
        apiValidated = false;
        isDdnsSenaoAlias = mDDNS.toLowerCase().endsWith(".engeniusddns.com");

        if (DEBUG)
            LOG.d("HttpConnectorBase", "start validating API host...");

        // set up tunnels
        mLoginThreads[0] = validateApiHostSynchronouslyByUid(ev, null, ifdone);
        mLoginThreads[1] = validateApiHostSynchronouslyByUid(ev, validatedUrls, ifdone);
        mLoginThreads[2] = validateApiHostSynchronouslyByDdns(ev, ifdone);
        // A slot without a thread counts as done so the polling loop can end.
        for (int i = 0; i < mLoginThreads.length; i++) {
            if (mLoginThreads[i] == null) {
                ifdone[i] = true;
            } else {
                try {
                    if (DEBUG)
                        LOG.d("HttpConnectorBase", "start login thread [" + i + "]...");
                    mLoginThreads[i].start();
                } catch (Exception e) {
                    LOG.printStackTrace("HttpConnectorBase", e);
                    ifdone[i] = true;
                }
            }
        }

        while (!ev.isCancelled()) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                LOG.printStackTrace("HttpConnectorBase", e);
                break;
            }
            if (apiValidated || (ifdone[0] && ifdone[1] && ifdone[2]))
                break;
        }

        if (ev.isCancelled())
            return false;

        boolean ret = true;
        // isLoginError(false) is the instance overload that reads the cached mode without
        // reparsing.
        if (isLoggedIn(false) || isLoginError(false)) {
            if (DEBUG)
                LOG.d("HttpConnectorBase", "login " + (isLoginError(false) ? "failed" : "passed") + ", type=" + getLinkTypeString());
        } else {
            if (DEBUG)
                LOG.d("HttpConnectorBase", "tunneling done with API URL=" + validatedUrls.apiHost + ":" + validatedUrls.apiPort + "/");

            // The tunnel's API host and port become the API URL, and each default port takes the
            // tunnel's URL, null included.
            if (validatedUrls.apiHost != null && !validatedUrls.apiHost.isEmpty()) {
                for (int port : validatedUrls.getDefaultPortList()) {
                    tunHostUrls.setUrl(port, validatedUrls.getUrl(port));
                }
                tunHostUrls.setApiUrl(validatedUrls.apiHost + ":" + validatedUrls.apiPort + "/");
                ret = false;
            }
        }
        // Direct access settings are kept when validation ended on UID_DDNS or when only a tunnel
        // was built.
        if (ret && mLinkType != LinkType.UID_DDNS && mDirectAccessHost != null) {
            if (DEBUG)
                LOG.d("HttpConnectorBase", "direct access not work (" + mUID + "), remove settings...");
            mDirectAccessHost = null;
            mDirectAccessPort = -1;
            mPortmap = null;
        }

        if (DEBUG)
            LOG.d("HttpConnectorBase", "validating API host done.");
        return ret;
    }

    /**
     * Custom DDNS probe, thread [2]; null when the DDNS is the fixed alias, which thread [0]
     * already probes.
     */
    private Thread validateApiHostSynchronouslyByDdns(final HttpEvent ev, final boolean[] ifdone) {
        if (ifdone.length <= 2)
            return null;

        if (isDdnsSenaoAlias) {
            if (DEBUG)
                LOG.d("HttpConnectorBase", "no custom DDNS/IP, skip login [3].");
            ifdone[2] = true;
            return null;
        }

        try {
            return new Thread() {
                @Override
                public void run() {
                    if (!mTunnelOnly) {
                        if (ev.isCancelled()) {
                            ifdone[2] = true;
                            return;
                        }

                        if (mDDNS.isEmpty()) {
                            ifdone[2] = true;
                            return;
                        }
                        if (DEBUG)
                            LOG.d("HttpConnectorBase", "start new DDNS probe (" + mDDNS + ":" + mHostPort + ")...");
                        // A dummy connector's agent probes so this connector's own agent stays
                        // free for thread [0]; the dummy stays registered until a later
                        // getDummyInstance purges released connectors.
                        final HttpConnectorBase dummyConn = getDummyInstance(mHostPort == 9091);
                        dummyConn.mDDNS = mDDNS;
                        dummyConn.mHostPort = mHostPort;
                        dummyAgent = dummyConn.mTxAgent;
                        // Success also claims probeCancelled so thread [0] stops; when the UID
                        // already has a mapped tunnel for the API port, the tunnel is kept and
                        // nothing is copied.
                        if (probeDdns(dummyAgent, mDDNS, mHostPort, ev) && !probeCancelled) {
                            probeCancelled = true;
                            if (DEBUG)
                                LOG.d("HttpConnectorBase", "complete new DDNS probe (" + mDDNS + ":" + mHostPort + ")... tunnel port=" + mHostUrls.getApiPort(9090));
                            // keep the UID tunneling process when its tunnel port is mapped
                            if (!isValidUid(mUID) || mTunnelCenter.getMappedPort(mUID, mHostUrls.getApiPort(9090)) <= 0) {
                                mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                                mTxAgent.cancelRequest("Login");
                                if (DEBUG)
                                    LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") is canceling now.");
                                stopTunnel();

                                if (!ev.isCancelled()) {
                                    if (DEBUG)
                                        LOG.i("HttpConnectorBase", "new DDNS probe is done (" + mDDNS + ":" + mHostPort + ").");
                                    // The dummy's API URL, Login response and login mode are
                                    // copied into this connector, leaving it logged in over the
                                    // custom DDNS.
                                    HostUrlsBase urls = dummyConn.mHostUrls;
                                    mHostUrls.setApiUrl(urls.apiHost + ":" + urls.apiPort + "/");
                                    mTxAgent.setResponseData("Login", "LoginResult", dummyAgent.getResponseData("Login"));
                                    synchronized (mLoginMode) {
                                        mLoginMode.mode = dummyConn.mLoginMode.mode;
                                    }
                                    apiValidated = true;
                                }
                            }
                        }
                        dummyAgent.release();
                        dummyAgent = null;
                    }
                    ifdone[2] = true;
                }
            };
        }
        catch (Exception e) {
            LOG.printStackTrace("HttpConnectorBase", e);
        }
        return null;
    }

    /**
     * One factory for two threads: with hu set it builds tunnel thread [1], which fills hu; with
     * hu null it builds probe thread [0], which uses this connector's own agent.
     */
    private Thread validateApiHostSynchronouslyByUid(final HttpEvent ev, final HostUrlsBase hu, final boolean[] ifdone) {
        try {
            return new Thread() {
                @Override
                public void run() {
                    if (hu != null) {
                        if (ifdone.length < 2)
                            return;
                        
                        if (mIpDnsOnly) {
                            ifdone[1] = true;
                            return;
                        }
                        
                        if (!PJTunnelCenter.isValidUid(mUID)) {
                            ifdone[1] = true;
                            return;
                        }
                        // The tunnel side waits 300 ms, giving the probes a head start.
                        try {
                            Thread.sleep(300);
                        }
                        catch (Exception e) {
                            ifdone[1] = true;
                            return;
                        }

                        if (ev.isCancelled()) {
                            ifdone[1] = true;
                            return;
                        }

                        // new UID tunnel connection
                        if (DEBUG)
                            LOG.d("HttpConnectorBase", "start UID tunneling (" + mUID + ")...");
                        PJTunnelCenter.TunnelStatus ts = setupCommandTunnel(ev, hu);
                        LoginMode lm;
                        synchronized (mLoginMode) {
                            lm = mLoginMode.mode;
                        }
                        // If a probe already settled the login, the fresh tunnel is dropped;
                        // otherwise a CONNECTED or IGNORED tunnel wins and cancels the probes'
                        // Login requests.
                        if (lm != LoginMode.UNKNOWN) {
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") cancelled.");
                            stopTunnel();
                        } else if (ts == PJTunnelCenter.TunnelStatus.CONNECTED || ts == PJTunnelCenter.TunnelStatus.IGNORED) {
                            if (!probeCancelled)
                                probeCancelled = true;
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") done.");
                            mTxAgent.cancelRequest("Login");
                            if (dummyAgent != null)
                                dummyAgent.cancelRequest("Login");
                            if (ev.isCancelled()) {
                                ifdone[1] = true;
                                return;
                            }
                            if (ts == PJTunnelCenter.TunnelStatus.CONNECTED)
                                mLinkType = LinkType.UID;
                            else
                                mLinkType = LinkType.UID_LAN;
                            apiValidated = true;
                        }
                        ifdone[1] = true;
                        return;
                    }

                    boolean direct = false;
                    if (!mIpDnsOnly) {
                        if (ev.isCancelled()) {
                            ifdone[0] = true;
                            return;
                        }
                        if (DEBUG)
                            LOG.d("HttpConnectorBase", "start " + (mDirectAccessHost == null ? "UID DDNS" : "direct access") + " probe (" + mUID + ")...");
                        // Probe target: the direct access URL when one is known, else the UID
                        // under the fixed DDNS suffix for UIDs passing isSenaoUid; if mDDNS is
                        // that alias, or neither target exists, mDDNS is probed. E.g. no direct
                        // host, a UID passing isSenaoUid and an alias mDDNS give a probe of mDDNS
                        // and link UID_DDNS.
                        String host = "";
                        if (mDirectAccessHost != null)
                            host = mHostUrls.getProtocol(mDirectAccessPort) + "://" + mDirectAccessHost + ":" + mPortmap.get(mDirectAccessPort) + "/";
                        else if (isSenaoUid(mUID))
                            host = mUID + ".engeniusddns.com";
                        direct = !host.isEmpty();
                        if (isDdnsSenaoAlias || !direct)
                            host = mDDNS;

                        if (host.isEmpty()) {
                            ifdone[0] = true;
                            return;
                        }
                        if (probeDdns(mTxAgent, host, mHostPort, ev)) {
                            probeCancelled = true;
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", (mDirectAccessHost == null ? "UID DDNS" : "direct access") + " is probed done (" + mUID + ").");
                            if (dummyAgent != null)
                                dummyAgent.cancelRequest("Login");
                            if (ev.isCancelled()) {
                                ifdone[0] = true;
                                return;
                            }
                            // UID_DDNS after a direct or alias probe, otherwise UID_IP or IP_DNS
                            // by UID validity; the tunnel is stopped because the probe won.
                            mLinkType = !direct && !isDdnsSenaoAlias ? isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS : LinkType.UID_DDNS;
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") is cancelled again.");
                            stopTunnel();
                            if (mDirectAccessHost != null)
                                updateUrlsByDirectAccess();
                            apiValidated = true;
                        }
                    }
                    ifdone[0] = true;
                }
            };
        }
        catch (Exception e) {
            LOG.printStackTrace("HttpConnectorBase", e);
        }
        return null;
    }

    private void updateUrlsByDirectAccess() {
        if (mDirectAccessHost == null || mDirectAccessPort <= 0 || mPortmap == null)
            return;

        int[] portlist = mHostUrls.getDefaultPortList();
        for (int i = 0; i < portlist.length; i++) {
            if (portlist[i] == 9091)
                continue;
            if (portlist[i] == 9090)
                continue;
            try {
                int destport = mPortmap.get(portlist[i]);
                if (destport > 0)
                    mHostUrls.setUrl(portlist[i], mHostUrls.getProtocol(portlist[i]) + "://" + mDirectAccessHost + ":" + destport);
                else
                    mHostUrls.setUrl(portlist[i], null);
                if (DEBUG)
                    LOG.d("HttpConnectorBase", "set port mapping: " + portlist[i] + " >> " + destport);
            } catch (Exception e) {
                mHostUrls.setUrl(portlist[i], null);
            }
        }
    }

    /**
     * Opens the command tunnel, retrying every 300 ms while the status is UNKNOWN, and writes URLs
     * into pendingUrls when given, else into mHostUrls. Returns CANCELLED when the event was
     * cancelled or another thread had already settled the login.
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
        if (mode != LoginMode.UNKNOWN) {
            if (DEBUG) LOG.d("HttpConnectorBase", "Login already done, tunneling aborted.");
            mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.TunnelType.CONNECTION);
            status = PJTunnelCenter.TunnelStatus.CANCELLED;
        }

        if (status == PJTunnelCenter.TunnelStatus.CONNECTED) {
            // tunnel connected.
            if (DEBUG) LOG.d("HttpConnectorBase", "UID tunnel (" + mUID + ") connected.");
            apiPort = (mHostUrls.isSslApi)? 9091 : 9090;
            // get mapped port, init API URL
            int apiTunnelPort = mTunnelCenter.getMappedPort(mUID, apiPort);
            if (pendingUrls == null) {
                if (apiTunnelPort > 0) mHostUrls.setApiUrl(mHostUrls.getProtocol(apiPort) + "://127.0.0.1:" + apiTunnelPort + "/");
                if (DEBUG) LOG.d("HttpConnectorBase", "connected " + getDeviceName() + " API host=" + mHostUrls.getApiUrl());
                for (int k = 0; k < portList.length; k++) {
                    if (portList[k] != apiPort) {
                        int tunnelPort = mTunnelCenter.getMappedPort(mUID, portList[k]);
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
     * Tries a Login on the given DDNS through the agent's connector, up to three times. A settled
     * mode, logged in or login error, counts as success and is stored; otherwise that connector's
     * API URL, Login result, mode and SSL flag are restored. Another thread's win returns false at
     * once without restoring.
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
        if (HostUrlsBase.parseUrlPort(ddnsURL, -1) > 0) {
            urls.initApiUrl(ddnsURL);
            urls.isSslApi = ddnsURL.startsWith("https://");
        } else {
            String ddnsHost = HostUrlsBase.parseUrlHost(ddnsURL);
            urls.initApiUrl(urls.getProtocol(apiDefaultPort) + "://" + ddnsHost + ":" + apiDefaultPort + "/");
            urls.isSslApi = apiDefaultPort == 9091;
        }
        if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS URL=" + urls.getApiUrl());
        connector.clearLoginResult(false);
        boolean ok = false;
        for (int i = 0; i < 3; i++) {
            if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsURL + " (" + i + ")");
            // The body uses this connector's cached request or credentials even when the agent
            // belongs to a dummy.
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
            // A cancelled event breaks out with ok false, so the previous state is restored.
            if (evt.isCancelled()) {
                break;
            } else if (probeCancelled) {
                return false;
            }
            LoginMode ddnsMode = syncLoginStatus(agent);
            if (DEBUG) LOG.d("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsURL + " (" + i + ") login result: " + getLoginModeString(ddnsMode));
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
     * True if the device, or one with the same ID, waits in mCheckAliveDeviceMap, or any recorded
     * check event names its UID or ID; recorded events count even after their threads end, until
     * pruned.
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
     * Matches queued events by tag when the caller is the current callback or passes null; the
     * per-callback match needs rooted, which every shown HttpEvent constructor sets false. Check
     * tags also match any recorded check event.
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
     * Joins the records with blank lines; an empty string when none exist.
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
     * Selects records by the "start <tag> at " header that handleHttpEvent writes first.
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

    /**
     * Runs one event to completion on the calling thread and returns resultOk. Order: remove from
     * the queue, prepare, request loop with retries, then post and reply; a paused event loops
     * back and starts again from prepare.
     */
    private static boolean handleHttpEvent(HttpEvent evt) {
        String log, tmp, msg;
        HttpConnectHandler hdlr;
        
        if (!workOn) {
            return false;
        }
        
        if (DEBUG) LOG.d("HttpConnectorBase", "handle http event: "
                            +(evt.handler==null?"null":evt.handler.getDeviceId()));
        log = "start "+evt.tag+" at "+(new Date(System.currentTimeMillis()));
        
        // Removing first lets the worker move on to the next queued event.
        synchronized (procEventQueue) { procEventQueue.remove(evt); }
        hdlr = evt.handler;
        
        while (workOn) {
            // procOnPaused blocks until resumed (the base version returns at once); the flags are
            // then reset so the event reruns fully, even after the cancel set by
            // refreshDeviceProfile.
            if (evt.isPaused()) {
                tmp = "paused event "+evt.tag+" for "
                        +(hdlr!=null?hdlr.getDeviceId():"(unknown)");
                log += "\n"+tmp;
                if (DEBUG) LOG.i("HttpConnectorBase", tmp);
                
                // clear result state
                evt.procOnPaused();
                evt.alldone = false;
                evt.resultOk = false;
                evt.cancelled = false;
            }
            
            // A device no longer alive (removed, or no live tunnel center) ends the event with no
            // post, reply or cancel callback.
            if (hdlr != null && !hdlr.isDeviceAlive()) {
                tmp = "handle HTTP event: "+evt.tag+" for "+hdlr.getDeviceId()
                                +" but not alive!";
                log += "\n"+tmp;
                if (DEBUG) LOG.e("HttpConnectorBase", tmp);
                mEventLog.add(log);
                return false;
            }
            
            // Cancelled and not paused: procOnCancelled runs and nothing is posted. Cancelled
            // while paused falls through to the pause check and loops.
            if (evt.isCancelled()) {
                // aborted without own pause
                if (!evt.isPaused()) {
                    tmp = "HTTP event "+evt.tag+"is canceled";
                    if (DEBUG) LOG.d("HttpConnectorBase", tmp);
                    
                    log += "\n"+tmp;
                    evt.procOnCancelled();
                    mEventLog.add(log);
                    return false;
                }
                
                // pending wait interrupted
            }
            else {
                try {
                    // prepare
                    tmp = "HTTP event "+evt.tag
                            +(hdlr==null?"":(" for "+hdlr.getDeviceTag()));
                    if (DEBUG) LOG.d("HttpConnectorBase", tmp);
                    log += "\n"+tmp;
                    
                    if (DEBUG_TX) {
                        msg = "request: "+(evt.request==null
                                                ? "(null)" : ("\n"+evt.request));
                        LOG.d("HttpConnectorBase", msg);
                        log += "\n"+msg;
                    }
                    
                    if (!allrejected) {
                        tmp = "HTTP event "+evt.tag
                            +(hdlr==null?"":(" for "+hdlr.getDeviceTag()
                                                +" prepare now..."));
                        if (DEBUG) LOG.d("HttpConnectorBase", tmp);
                        log += "\n"+tmp;
                        
                        // prepare may do the whole job and set alldone, or leave the request to
                        // the loop below.
                        evt.prepare();
                    }
                    
                    // begin process
                    if (!evt.alldone)
                        evt.resultOk = false;
                    
                    int tries = 0;
                    while (workOn &&
                            (hdlr==null || hdlr.isDeviceAlive()) &&
                            !allrejected &&
                            !evt.isCancelled() && !evt.alldone) {
                        // Events without a handler, such as list checks, never send requests;
                        // their prepare must finish them.
                        if (hdlr == null) {
                            if (evt.tryTime > 1) {
                                tmp = "HTTP event "+evt.tag
                                        +" has no HTTP handler, op aborted.";
                                if (DEBUG) LOG.w("HttpConnectorBase", tmp);
                                log += "\n"+tmp;
                            }
                            break;
                        }
                        
                        tmp = "HTTP event "+evt.tag+" for "+hdlr.getDeviceTag()
                                +" ("+tries+") ...";
                        if (DEBUG) LOG.d("HttpConnectorBase", tmp);
                        log += "\n"+tmp;
                        
                        if (!TransferAgent.withFakeResults) {
                            msg = hdlr.getHostUrls().getApiUrl();
                            // No API URL yet: single-try events give up, others wait 300 ms per
                            // retry up to tryTime.
                            if (msg == null || msg.length() == 0) {
                                if (evt.tryTime <= 1)
                                    break;
                                
                                tmp = "HTTP event "+evt.tag+" for "+hdlr.getDeviceTag()
                                        +" ("+tries+") has no agent/host, retry later...";
                                if (DEBUG) LOG.w("HttpConnectorBase", tmp);
                                log += "\n"+tmp;
                                tries++;
                                
                                try{ Thread.sleep(300); }
                                catch (Exception ex) {
                                    if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
                                    log += "\n"+ex.toString();
                                    break;
                                }
                                if (tries >= evt.tryTime)
                                    break;
                                continue;
                            }
                            tmp = "HTTP event "+evt.tag+" for "+hdlr.getDeviceTag()
                                                +" ("+tries+") host: "+msg;
                            if (DEBUG) LOG.d("HttpConnectorBase", tmp);
                            log += "\n"+tmp;
                        }
                        
                        // CheckAlive is sent as a Login request
                        if (evt.tag.equals("CheckAlive")) {
                            tmp = "Login";
                        }
                        else tmp = evt.tag;
                        
                        // request and response handling
                        try {
                            // Blocking send and wait; the stop is always called so the agent is
                            // idle before the result is read.
                            if (hdlr.sendHttpRequest(evt.requestType, tmp, evt.path,
                                            evt.request, evt.sockTimeout, evt.connTimeout,
                                            evt.waittimeout)) {
                                
                                // block until response
                                hdlr.waitForHttpResponse(tmp);
                            }
                            else {
                                if (DEBUG) log += "\nHTTP event "+evt.tag
                                    +" for "+hdlr.getDeviceTag()+" HTTP request failed!";
                            }
                            hdlr.stopHttpRequest(tmp);
                        } catch (Exception ex) {
                            if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
                            log += "\n"+ex.toString();
                        }
                        
                        // the highest priority
                        if (!workOn)
                            break;
                        if (!hdlr.isDeviceAlive())
                            break;
                        if (allrejected)
                            break;
                        if (evt.isCancelled())
                            break;
                        
                        // response
                        tmp = hdlr.getHttpResult(tmp);
                        msg = "HTTP event "+evt.tag+" for "
                                +hdlr.getDeviceTag()+" result: "+tmp;
                        if (DEBUG) LOG.d("HttpConnectorBase", msg);
                        log += "\n"+msg;
                        
                        if (DEBUG_RX) {
                            msg = hdlr.getHttpResponseData();
                            msg = "HTTP event "+evt.tag+" response: "
                                    +(msg==null?"(null)":("\n"+msg));
                            LOG.d("HttpConnectorBase", msg);
                            log += "\n"+msg;
                        }
                        
                        // "OK" ends with success and any result containing "ERROR" ends without
                        // retry; other results may be login failures.
                        if (tmp.equals("OK")) {
                            evt.resultOk = true;
                            break;
                        }
                        if (tmp.contains("ERROR")) {
                            break;
                        }
                        
                        // A reparsed login error triggers onLoginError to log in again; if the
                        // mode is still a login error afterwards, the event stops.
                        if (evt.errorHandler != null) {
                            if (evt.errorHandler.isLoginError(true)) {
                                if (DEBUG) log += "\nHTTP event "
                                        +evt.tag+" onLoginError";
                                evt.errorHandler.onLoginError(evt, false);
                            }
                            
                            if (!workOn)
                                break;
                            if (!hdlr.isDeviceAlive())
                                break;
                            if (evt.isCancelled())
                                break;
                            
                            if (evt.errorHandler.isLoginError(false))
                                break;
                        }
                        
                        // response with error
                        if (evt.tryTime < 1)
                            break;
                        if (DEBUG) log += "\nHTTP event "+evt.tag
                                        +" going retry ("+tries+")";
                        tries++;

                        if (tries >= evt.tryTime)
                            break;
                    } // while (tries)
                } catch (Exception ex) {
                    if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
                    log += "\n"+ex.toString();
                }
            }
            
            if (!evt.isPaused())
                break;
        }
        
        // send back last state
        boolean paused = evt.isPaused();
        boolean cancelled = evt.isCancelled();
        // The do-while(false) lets the skip case break out before post.
        do {
            if ((hdlr != null && !hdlr.isDeviceAlive()) ||
                (cancelled && !paused) ||
                !workOn) {
                // skip event callback
                // but not skip event cancel
                if (cancelled && !paused)
                    evt.procOnCancelled();
                break;
            }
            
            try {
                log += "\nHTTP event "+evt.tag+" post()...";
                
                Object result = evt.post();
                boolean rooted = evt.rooted;
                // Non-rooted events, which is every event from the shown constructors, reply only
                // while their callback is still procEventCallback; otherwise they are switched.
                if (!rooted) {
                    if (evt.callback.get() != procEventCallback
                                || procEventCallback == null) {
                        evt.switched = true; // miss the callback
                    }
                }
                
                // State is checked again after post, which may have taken long or been cancelled
                // meanwhile.
                if ((hdlr != null && !hdlr.isDeviceAlive()) ||
                    (cancelled && !paused) ||
                    !workOn) {
                    if (cancelled && !paused)
                        evt.procOnCancelled();
                }
                else if (evt.switched) {
                    msg = "HTTP event "+evt.tag
                            +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                            +" cannot send back message: "+evt.callbackId;
                    if (DEBUG) LOG.i("HttpConnectorBase", msg);
                    log += "\n"+msg;
                }
                else if (evt.callback != null) {
                    msg = "HTTP event "+evt.tag
                            +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                            +" sends back message: "+evt.callbackId;
                    if (DEBUG) LOG.d("HttpConnectorBase", msg);
                    log += "\n"+msg;
                    
                    final Message mesgObj = new Message();
                    mesgObj.what = evt.callbackId;
                    mesgObj.obj = result;

                    // The weak reference may have been cleared, in which case nothing is sent.
                    Handler target = evt.callback.get();
                    if (target != null && !target.sendMessage(mesgObj)) {
                        msg = "ERROR send message for "+evt.tag
                                +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                                +" failed!";
                        LOG.e("HttpConnectorBase", msg);
                        log += "\n"+msg;
                    }
                }
            } catch (Exception ex) {
                if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
                log += "\n"+ex.toString();
                
                // If post throws, the caller still gets a message with a null object unless the
                // event is dead, cancelled or switched.
                try {
                    if ((hdlr != null && !hdlr.isDeviceAlive()) ||
                        (cancelled && !paused) ||
                        !workOn) {
                        if (cancelled && !paused)
                            evt.procOnCancelled();
                    }
                    else if (evt.switched) {
                        msg = "HTTP event "+evt.tag
                                +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                                +" cannot send back exception message: "
                                +evt.callbackId;
                        if (DEBUG) LOG.i("HttpConnectorBase", msg);
                        log += "\n"+msg;
                    }
                    else if (evt.callback != null) {
                        msg = "HTTP event "+evt.tag
                                +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                                +" sends exception message: "
                                +evt.callbackId;
                        if (DEBUG) LOG.d("HttpConnectorBase", msg);
                        log += "\n"+msg;
                        
                        final Message mesgObj = new Message();
                        mesgObj.what = evt.callbackId;
                        mesgObj.obj = null;

                        Handler target = evt.callback.get();
                        if (target != null && !target.sendMessage(mesgObj)) {
                            msg = "ERROR send exception message for "+evt.tag
                                    +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                                    +" failed!";
                            LOG.e("HttpConnectorBase", msg);
                            log += "\n"+msg;
                        }
                    }
                } catch (Exception e) {
                    if (DEBUG) LOG.printStackTrace("HttpConnectorBase", e);
                    log += "\n"+ex.toString();
                }
            }
        } while (false);
        
        msg = (cancelled&&!paused)? ("HTTP event "+evt.tag
                                        +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                                        +(workOn?" canceled":" quited"))
                                    :("HTTP event: "+evt.tag
                                        +(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
                                        +(evt.resultOk?" done.":" failed."));
        if (DEBUG) LOG.d("HttpConnectorBase", msg);
        log += "\n"+msg;
        mEventLog.add(log);
        
        /* clear old log */ {
            // Prunes the oldest records once more than 101000 are held: e.g. 101001 records give
            // delsize 2001, leaving 99000.
            if (mEventLog.size() > 100000+1000) {
                int delsize = mEventLog.size() - 100000 + 1000;
                boolean debug = DEBUG;

                if (debug)
                    LOG.d("HttpConnectorBase", "delete "+delsize+" old log messages...");
                
                for (int i=0 ; i<delsize; i++) {
                    mEventLog.remove(0);
                }
            }
        }
        
        return evt.resultOk;
    }

    /**
     * Adds the event to procEventQueue and wakes the looper. Returns false before registration,
     * when the looper stops or the event is cancelled while waiting for the handler, when the
     * handler's device ID is no longer registered, or when sending fails.
     */
    protected static boolean requestProc(final HttpEvent evt) {
        Message msg = null;

        // check proc thread started
        if (mHandlerThread == null) {
            LOG.e("HttpConnectorBase", "request HTTP event before init!");
            return false;
        }

        // new the message object
        msg = new Message();
        msg.what = 0;
        msg.obj = evt;
        
        // wait for current loop to be ready
        while (mProcHandler == null) {
            LOG.i("HttpConnectorBase", "wait for handler ready...");
            try{ Thread.sleep(100); }
            catch (Exception e) {
                LOG.printStackTrace("HttpConnectorBase", e);
                return false;
            }
            
            if (!workOn)
                return false;
            if (evt.isCancelled())
                return false;
        }
        
        // connector must still be registered
        if (evt.handler != null) {
            // The registration lookup goes through the handler's device ID.
            String deviceId = evt.handler.getDeviceId();
            
            HttpConnectorBase ins;
            synchronized (registrationMap) {
                ins = registrationMap.get(deviceId);
            }
            if (ins == null) {
                LOG.e("HttpConnectorBase", "ERROR connector "+evt.handler.getDeviceTag()
                                            +" is unregistered!");
                return false;
            }
        }
        
        synchronized (procEventQueue) {
            Handler uiProcHandler = (evt.callback==null)? null
                                : evt.callback.get();
            // Every non-rooted event with a live callback takes over procEventCallback, so later
            // replies of earlier events aimed at other handlers are switched off.
            if (!evt.rooted && uiProcHandler != null
                                && procEventCallback != uiProcHandler) {
                if (DEBUG)
                    LOG.d("HttpConnectorBase", "set up proc event callback...");
                procEventCallback = uiProcHandler;
            }

            procEventQueue.add(evt);
        }
        if (!mProcHandler.sendMessage(msg)) {
            LOG.e("HttpConnectorBase", "ERROR in proc send message "+evt.tag);
            synchronized (procEventQueue) {
                procEventQueue.remove(evt);
            }
            return false;
        }

        return true;
    }

    /**
     * Enabling cancels running check events, tunnel checks and the current event; queued events
     * stay queued and will skip prepare and requests. Disabling only clears the flag.
     */
    protected static void setAllRejected(boolean reject) {
        if (allrejected == reject)
            return;
        allrejected = reject;
        
        if (reject) {
            synchronized (mCheckAliveTasks) {
                for (HttpEvent event : mCheckAliveTasks.keySet()) {
                    event.cancelled = true;
                    if (event.handler != null) {
                        event.handler.cancelHttpRequest(null);
                    }
                }
            }
            if (mTunnelCenter != null)
                mTunnelCenter.cancelDeviceChecks();
            
            if (currentProcEvent != null) {
                currentProcEvent.cancelled = true;
                if (currentProcEvent.handler != null) {
                    currentProcEvent.handler.cancelHttpRequest(null);
                }
            }
        }
    }

    /**
     * Only the current callback may cancel. Queued events with that callback and message ID are
     * cancelled but stay queued; the running event is cancelled if its callback matches, whatever
     * its message ID. procEventCallback is then cleared, so replies are switched off until a new
     * request sets it.
     */
    private static void cancelAllProcs(Handler target, int msgId) {
        if (target == null) {
            if (DEBUG) LOG.w("HttpConnectorBase", "cannot cancel procs without handler.");
            return;
        }
        if (target != procEventCallback) {
            if (DEBUG) LOG.w("HttpConnectorBase", "cannot cancel procs out of current handler.");
            return;
        }
        if (mHandlerThread == null) {
            if (DEBUG) LOG.w("HttpConnectorBase", "cancel all procs without proc thread.");
            return;
        }
        
        ArrayList<HttpEvent> cancels = new ArrayList<HttpEvent>();
        synchronized (procEventQueue) {
            for (HttpEvent event : procEventQueue) {
                if (event.callback != null
                        && event.callback.get() == target
                        && event.callbackId == msgId) {
                    cancels.add(event);
                }
            }
        }
        for (HttpEvent event : cancels) {
            event.cancelled = true;
            if (event.handler != null) {
                event.handler.cancelHttpRequest(null);
            }
        }
        if (currentProcEvent != null
                && currentProcEvent.callback != null
                && currentProcEvent.callback.get() == target
                && !currentProcEvent.cancelled) {
            currentProcEvent.cancelled = true;
            if (currentProcEvent.handler != null) {
                currentProcEvent.handler.cancelHttpRequest(null);
            }
        }
        
        procEventCallback = null;
    }

    /**
     * Drops this connector's queued events and cancels its running event and its running check
     * events; finished check entries are left alone.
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
                Thread task = mCheckAliveTasks.get(ev);
                if ((task==null) || !task.isAlive()) continue;
                ev.cancelled = true;
                ev.handler.cancelHttpRequest(null);
            }
        }
    }

    /**
     * Cancels and removes queued non-check events of the callback, or all of them for null, and
     * the matching running event; check events are left to cancelAliveChecks.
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
        if (callback == null || callback == procEventCallback)
                procEventCallback = null;
    }

    /**
     * Cancels only events sent to callback with message ID reqType.
     */
    protected static void stopRequests(Handler callback, int reqType) {
        cancelAllProcs(callback, reqType);
    }

    /**
     * Non-forced: checks are switched off rather than aborted, and other events are cancelled.
     */
    protected static void stopRequests(Handler callback) {
        cancelAliveChecks(callback, false);
        cancelAllProcs(callback);
    }

    protected static void setDefaultWaitTimeout(int waitTimeout){
        // Non-positive values restore 5000 ms.
        HttpTransferAgent.defaultWaitTimeout = (waitTimeout<=0)? 5000 : waitTimeout;
    }

    protected static void releaseInstance(HttpConnectorBase connector){
        releaseInstance(connector, false);
    }

    /**
     * Per connector: cancel its requests, stop its tunnel, release its agent and unregister it;
     * returns while others stay registered. Global teardown runs only when forced and the looper
     * is up.
     */
    static private void releaseInstance(HttpConnectorBase connector, boolean force) {
        if (connector != null){
            if (DEBUG)
            LOG.d("HttpConnectorBase", "release connector now..." + connector.mID + " ("+registrationMap.size()+")");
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
        // Clearing workOn first makes every isCancelled true, so the worker and check threads wind
        // down before the joins below.
        workOn = false;
        if (DEBUG)
        LOG.d("HttpConnectorBase", "release all now...");
        synchronized (procEventQueue) {
            procEventQueue.clear();
        }
        Thread worker = currentProcTask;
        if (worker != null){
            if (worker.isAlive())    
                try {
                    worker.join();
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
        // Connectors should already have left uidMap through releaseInstance; leftovers are logged
        // and cleared.
        synchronized(uidMap){
            if (uidMap.size()>0){
                    LOG.e("HttpConnectorBase", "ERROR dirty data remains in UID map ("+uidMap.size()+")!");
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
        // Quitting the looper ends the thread's loop so the join can return.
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
        if (mSubclassReleaseHandler!=null)
            mSubclassReleaseHandler.onSubclassRelease();
        // Clearing the name allows registerSubclass again.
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

    /**
     * Name of a status; an unmatched value gives an empty string.
     */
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

    /**
     * UID_DDNS tells direct access from DDNS by whether a direct access host is set.
     */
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

    /**
     * Reads the stored result of the Login request.
     */
    private static LoginMode syncLoginStatus(TransferAgent agent) {
        LoginMode mode = LoginMode.UNKNOWN;
        String res = agent.getResult("Login");
        if (DEBUG)
        LOG.d("HttpConnectorBase", "sync login status res=" + res);
        mode = getLoginMode(res);
        return mode;
    }

    /**
     * Reparses the LoginResult field from the last response.
     */
    private static LoginMode resyncLoginStatus(TransferAgent agent) {
        LoginMode mode = LoginMode.UNKNOWN;
        String str = agent.parseResponseString("LoginResult");
        if (DEBUG)
        LOG.d("HttpConnectorBase", "resync login status: get response: " + str);
        mode = getLoginMode(str);
        return mode;
    }

    /**
     * "OK" is ADMIN, "GUEST" is GUEST, "ERROR" is ERROR; anything else, null included, is UNKNOWN.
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

    /**
     * Full clear: also drops the cached request body, and resets the result even while a request
     * runs.
     */
    protected final boolean clearLoginResult(){
        return clearLoginResult(true);
    }

    /**
     * The mode is always reset; with clearManagedLogin false a busy agent keeps its Login result
     * and false is returned.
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
     * Up to three Login attempts using the cached body or the stored credentials; a login error
     * ends the loop at once, e.g. an "ERROR" reply stops after one attempt and returns false. On
     * success the NAT type and alive status are refreshed. Returns false when cancelled.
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

    /**
     * Read under the mode lock.
     */
    public LoginMode getLoginMode(){
        synchronized(mLoginMode){
            return mLoginMode.mode;
        }
    }

    /**
     * Built-in Probe and Login parsers come first, and subclass entries with the same key replace
     * them; the whole set is handed to TransferAgent.
     */
    private static void initMethodMap(HashMap<String, TransferAgent.ParsingMethod> methodMap) {
        if (DEBUG)
        LOG.d("HttpConnectorBase", "init method map now...");
        HashMap<String, TransferAgent.ParsingMethod> map = new HashMap<String, TransferAgent.ParsingMethod>();
        TransferAgent.ParsingMethod method;
        // Probe returns the raw response text.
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

        // Login parser: stores the parsed result, and on OK or GUEST reads UID, privilege, MAC,
        // model and token into the connector; any change, or a report from the profile listener,
        // calls reconnectDevice(). Always returns null.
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
                if (!"OK".equals(loginmode)&&!"GUEST".equals(loginmode)){
                    if (DEBUG)
                        LOG.w("HttpConnectorBase", agent.getConnector().getDeviceName() 
                                + " (" + agent.getConnector().getDeviceId() +") fails in LOGIN:\n" + agent.getResponseData("Login"));
                    return null;
                }
                // dummy connector: do not read info in result.
                if (isDummy(connector))
                    return null;                
                    // UidInfo is preferred over UID; a reported UID is adopted only by a connector
                    // without one, and a different one is only logged.
                    String uidnew = agent.parseResponseString("UidInfo");                
                    if (uidnew==null || uidnew.length()==0)
                        uidnew = agent.parseResponseString("UID");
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
                // mMacAddress starts null, so the first successful login always marks a change.
                if (connector.mMacAddress == null || (macaddr != null
                        && !macaddr.equals(connector.mMacAddress))) {
                    connector.mMacAddress = macaddr;
                    uidchanged = true;
                }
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
                    // The token also goes to the agent for later requests.
                    agent.setToken(token);
                }
                if (mProfileChangeListener != null) {
                    if (DEBUG)
                        LOG.i("HttpConnectorBase", "update profile for " + uidnew);
                    boolean uidinfo = false;
                    try {
                        uidinfo = mProfileChangeListener.onLoginResult(connector.mTxAgent, connector);
                    } catch (Exception e) {
                        LOG.printStackTrace("HttpConnectorBase", e);
                    }
                    if (!uidchanged)
                        uidchanged = uidinfo;
                } else if (DEBUG)
                    LOG.i("HttpConnectorBase", "profile change listener is null (" + uidnew + "), ignore login result.");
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
     * Fixed batch size for list checks.
     */
    public static int getDeviceCheckListLimit(){
        return 5;
    }

    /**
     * removeTunnel passes the tunnel type from the shutdown event as the argument.
     */
    @SuppressWarnings("unused")
    protected abstract void onTunnelShutdown(int remainCount);
    public abstract DeviceProfileBase getDeviceProfile();
    public abstract boolean checkAlive(DeviceDataBase device, Handler callback, int buflen);
    /**
     * Also called from the base constructor, before subclass fields are set, and with a null host
     * for the scratch URLs of validation.
     */
    protected abstract HostUrlsBase createHostUrls(String host);

    public abstract LoginProfileBase getLoginProfile();

    /**
     * Unit of work for the looper: fixed request data and callback, plus flags that several
     * threads set. prepare and post are overridden per request, while procOnCancelled and
     * procOnPaused hook into cancel and pause handling.
     */
    protected static class HttpEvent {
        /**
         * Copied from autoSetCallAPI, which every delegating constructor passes as false.
         */
        public final boolean rooted;
        public final String path;
        public final String request;
        public final String requestType;
        public final String tag;
        public final Object key;
        public final LoginErrorHandler errorHandler;
        public final HttpConnectHandler handler;

        /**
         * Weak, so a queued event does not keep the caller's Handler alive; a cleared reference
         * means no reply.
         */
        public final WeakReference<Handler> callback;
        public final int callbackId;

        /**
         * switched suppresses the reply, paused reruns the event after procOnPaused, alldone means
         * prepare finished the job so no request is sent, and cancelled stops it.
         */
        public boolean switched;
        public boolean paused;
        public boolean resultOk;
        public boolean alldone;
        public boolean cancelled;

        /**
         * Maximum attempts of handleHttpEvent's request loop; the timeouts default to -1.
         */
        public final int tryTime;
        public final int waittimeout;
        public final int sockTimeout;
        public final int connTimeout;

        /**
         * Free option string; "SkipUID" selects the probe path in checkAliveWithExtra.
         */
        public String extra;

        public final boolean isCancelled() {
            // True once the looper stops, whatever the flag says.
            return !workOn || cancelled;
        }

        public final boolean isPaused() {
            return paused;
        }

        public void procOnCancelled() {}

        /**
         * The default returns at once by clearing paused, so the event reruns immediately.
         */
        public void procOnPaused() { paused = false; }

        public Object post() {
            return null;
        }

        public void prepare() {}

        // The boolean flag selects three tries instead of one.
        public HttpEvent(final String tag, final String path, final String requestUrl, final boolean rooted
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key)
        {
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, null, rooted ? 3 : 1, -1, -1, -1, false);
        }

        public HttpEvent(final String tag, final String path, final String requestUrl, final Handler callback, final int callbackId
                , final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key,
                         final int tryTime, final int sockTimeout, final int connTimeout)
        {
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, null, tryTime, sockTimeout, connTimeout, -1, false);
        }

        public HttpEvent(final String tag, final String path, final String requestUrl, final Handler callback, final int callbackId
                , final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key,
                         final int tryTime, final int sockTimeout, final int connTimeout, final int waittimeout)
        {
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, null, tryTime, sockTimeout, connTimeout, waittimeout, false);
        }

        public HttpEvent(final String requestType, final String tag, final String path, final String request, final boolean rooted
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key)
        {
            this(requestType, tag, path, request, callback, callbackId, errorHandler, handler, key, null, rooted ? 3 : 1, -1, -1, -1, false);
        }

        public HttpEvent(final String tag, final String path, final String requestUrl, final boolean rooted
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key
                , final String extra)
        {
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, extra, rooted ? 3 : 1, -1, -1, -1, false);
        }

        public HttpEvent(final String requestType, final String tag, final String path, final String request
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key
                , final String extra, final int tryTime, final int sockTimeout, final int connTimeout, final int waittimeout, final boolean autoSetCallAPI)
        {
            // The reference is created even for a null Handler, so callback itself is never null.
            this.callback = new WeakReference<>(callback);
            this.callbackId = callbackId;

            this.switched = false;
            this.paused = false;
            this.resultOk = false;
            this.alldone = false;
            this.cancelled = false;

            this.tag = tag;
            this.path = path;
            this.request = request;
            this.requestType = requestType;
            this.tryTime = tryTime;

            this.errorHandler = errorHandler;
            this.handler = handler;
            this.key = key;
            this.extra = extra;

            this.waittimeout = waittimeout;

            this.sockTimeout = sockTimeout;
            this.connTimeout = connTimeout;
            this.rooted = autoSetCallAPI;
        }
    }
}
