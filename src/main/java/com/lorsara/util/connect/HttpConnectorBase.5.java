package com.lorsara.util.connect;
import android.os.Handler;

import com.lorsara.util.LOG;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONObject;

public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler
{
    protected HostUrlsBase mHostUrls;
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    private String mLoginRequestCache = null;
    /**
     * -1 means the NAT type is not known or does not apply.
     */
    protected int mNatType = -1;
    /**
     * -1 means no usable direct-access port.
     */
    protected int mDirectAccessPort = -1;
    protected String mLanHost;
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    protected String mUID;
    protected LinkType mLinkType;

    /**
     * The static fields below are shared by every connector in the process.
     */
    private static boolean workOn = false;

    private static ProfileChangeListener mProfileChangeListener = null;

    private static DeviceCheckAliveListener mDeviceCheckAliveListener = null;

    private static PJTunnelCenter.CheckAliveListResultHandler mCheckAliveListResultHandler = null;

    private static TransferAgent.EncryptionHandler myEncryptionHandler = null;

    private static String mSubclassName = null;

    static boolean DEBUG = false;

    private static PJTunnelCenter mTunnelCenter;

    protected static boolean mTunnelOnly;

    /**
     * Maps a UID to one connector or to an ArrayList of connectors; the shown code reads it only
     * while holding its lock.
     */
    private static HashMap<String, Object> uidMap = new HashMap<>();

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE
    }

    protected static void setDeviceCheckAliveListener(DeviceCheckAliveListener listener) {
        mDeviceCheckAliveListener = listener;
    }

    /**
     * This does nothing unless workOn is set; the listener is told only after the checks have been
     * cancelled.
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


    protected boolean login(Object key, String loginUserName, String loginPassword, Handler mHandler, int messageId) {

        // Login cannot run until a subclass has registered itself.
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

        // The cache is cleared before each login request, so a value from an earlier request is
        // never reused.
        this.mLoginRequestCache = null;
        return requestProc(new HttpEvent("Login", "json/",
                "{\n" +
                        "  \"AdminUsername\" : " + JSONObject.quote(loginUserName) + ",\n" +
                        " \"AdminPassword\" : " + JSONObject.quote(loginPassword) + " \n" +
                        "}", true, mHandler, messageId, null, this, key) {

            @Override
            public void prepare() {
                // When the API host validates during prepare, the event is marked done and the
                // current login state becomes the result.
                if (HttpConnectorBase.this.validateApiHost(this, true)) {
                    this.alldone = true;
                    this.resultOk = HttpConnectorBase.this.isLoggedIn(false);
                }
            }

            @Override
            public Object post() {

                this.resultOk = HttpConnectorBase.this.isLoggedIn(true);
                if (this.resultOk) {
                    // A NAT type is fetched only for UIDs that pass isSenaoUid; all others get -1.
                    if (PJTunnelCenter.isSenaoUid(HttpConnectorBase.this.mUID)) {
                        HttpConnectorBase.this.mNatType = mTunnelCenter.getNatType(HttpConnectorBase.this.mUID);
                        if (DEBUG) {
                            LOG.d("HttpConnectorBase", "NAT type:--------------- " + HttpConnectorBase.this.mNatType);
                        }
                    } else {
                        HttpConnectorBase.this.mNatType = -1;
                    }
                    // Without a tunnel center a successful login always counts as ONLINE.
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

                    // A failed login resets the link type.
                    HttpConnectorBase.this.resetLinkType();
                }

                // With a request key, the result is wrapped with that key so the caller can match
                // it to its request.
                if (this.key == null) {
                    return this.resultOk;
                }

                return new PairedResult(this.key, this.resultOk);
            }

        });

    }



    /**
     * These static helpers return false when no tunnel center exists instead of failing.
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

    public static final class PairedResult {

        public final Object key;
        public final Object value;

        public PairedResult(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The handlers are created once and shared by all connectors; later calls keep the existing
     * instances.
     */
    private static void prepareTunnelHandlers() {
        if (HttpConnectorBase.myEncryptionHandler == null) {
            HttpConnectorBase.myEncryptionHandler = new TransferAgent.EncryptionHandler() {

                @Override
                public String encryptData(String plainData) {
                    // Null input gives null; when the tunnel center is missing or not alive, the
                    // result is an empty string.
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

                    // A callback without link codes carries nothing to match to connectors and is
                    // ignored.
                    if (linkCodes == null) {
                        if (DEBUG) {
                            LOG.e("HttpConnectorBase", "illegal check alive callback!");
                        }
                        return;
                    }

                    // Link codes can repeat in one callback; only the first index of each code is
                    // processed, so a device is never updated twice from conflicting entries.
                    HashMap<String, Integer> checkedAlive = new HashMap<String, Integer>();

                    for (int i=0; i< linkCodes.length; i++) {
                        // 避免重複 key
                        if (! checkedAlive.containsKey(linkCodes[i])) {
                            checkedAlive.put(linkCodes[i], i);
                        }
                    }

                    for (int i=0; i< linkCodes.length; i++) {

                        // Any later index carrying an already-seen code is skipped here, keeping
                        // the first occurrence authoritative.
                        if (checkedAlive.get(linkCodes[i]) != i) {
                            if (DEBUG) {
                                LOG.d("HttpConnectorBase", "duplicated mapping in alive list [" + i + "] for " + linkCodes[i] + ", op aborted.");
                            }
                            continue;
                        }

                        PJTunnelCenter.TunnelStatus code = PJTunnelCenter.TunnelStatus.UNKNOWN;
                        // A status array that is null or too short leaves this entry UNKNOWN.
                        if (codes != null && codes.length > i) {
                            code = codes[i];
                        }
                        // A uidMap value is either a single connector or an ArrayList of
                        // connectors sharing one UID; the lookup is done under the uidMap lock.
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

                        // Every connector for the UID drops its old direct host and port map
                        // before the new result is applied, so stale values never survive a check.
                        for (HttpConnectorBase linker : linkers) {

                            linker.mDirectAccessHost = null;

                            if (linker.mPortmap != null) {
                                linker.mPortmap.clear();
                            }
                            else {
                                linker.mPortmap = new HashMap<Integer, Integer>();
                            }

                            // An UNKNOWN status gives NAT type -1; otherwise natTypes must have an
                            // entry at index i.
                            if (code == PJTunnelCenter.TunnelStatus.UNKNOWN) {
                                linker.mNatType = -1;
                            }
                            else {
                                linker.mNatType = natTypes[i];
                            }
                        }

                        // The first connector acts as the primary; the others copy host, port,
                        // port map, URLs and alive status from it.
                        HttpConnectorBase linker = linkers.get(0);

                        switch (code) {
                            case DEVICE_ALIVE_DIRECT_ONLY:{

                                if (DEBUG) {
                                    LOG.d("HttpConnectorBase", "set direct access host IP and port map for " + linker.getDeviceUid() + "...");
                                }

                                boolean clearLoginResult = linker.mLinkType == LinkType.UID_DDNS && linker.mDirectAccessHost != null;

                                if (hosts != null && hosts[i] != null && hosts[i].length() > 0) {

                                    if (clearLoginResult && linker.isLoggedIn(false)) {
                                        linker.clearLoginResult(false);
                                    }

                                    // The port map is rebuilt only when the device reports a
                                    // non-empty host; a missing pair string leaves it null, which
                                    // skips the block below.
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
                                        // Unusable default ports are marked -1: a port that is not
                                        // positive, has no mapping, or maps to a value that is not
                                        // positive.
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

                                    if (hosts[i] != null && ! mTunnelOnly) {
                                        // The preferred API port is 9091 for SSL and 9090
                                        // otherwise; if it has no usable mapping, 9090 is tried,
                                        // then the first mapped port not listed by the host URLs.
                                        api = linker.mHostUrls.isSslApi ? 9091 : 9090;
                                        port = api;

                                        if (! linker.isLoggedIn(false)) {
                                            linker.mLinkType = LinkType.UID_DDNS;
                                        }

                                        linker.mDirectAccessHost = hosts[i];


                                        // Example: SSL API, port map {9090: 40123}. 9091 has no
                                        // mapping, so port becomes 9090 and portMap 40123, giving
                                        // an API URL of protocol(9090)://host:40123/.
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

                                        // This stores the device-side port, not the mapped one,
                                        // and is -1 when no usable port was found.
                                        linker.mDirectAccessPort = port;

                                        if (port > 0) {

                                            // URLs are rewritten only for a connector that is not
                                            // logged in; a connector that is already logged in
                                            // keeps its current URLs.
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

                                            for (int j=1; j<linkers.size(); j++) {
                                                HttpConnectorBase l = linkers.get(j);
                                                l.mDirectAccessHost = linker.mDirectAccessHost;
                                                l.mDirectAccessPort = linker.mDirectAccessPort;
                                                // Secondary connectors get the same HashMap instance
                                                // as the primary, so a later clear() through any of
                                                // them empties it for all.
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

                                // Direct-only results fall through to here, so both alive cases
                                // get RESTRICTED or ONLINE from the NAT type.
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

                                linker.mAliveStatus = AliveStatus.ERROR;

                                if (DEBUG) {
                                    LOG.d("HttpConnectorBase", linkCodes[i] + " reset login mode and result.");
                                }

                                // An unknown or unrecognised status also drops the login result of
                                // every connector for this UID.
                                linker.clearLoginResult(false);

                                for (int j=1; j< linkers.size(); j++) {
                                    HttpConnectorBase l = linkers.get(j);
                                    l.clearLoginResult(false);
                                    l.mAliveStatus = AliveStatus.ERROR;
                                }

                            }
                            break;

                        }

                        // The listener is told about each connector, including ones whose status
                        // did not change.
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

    private static boolean checkDeviceAliveList(HttpEvent asynEvent, String[] checkLinkCodes) {
        if (mSubclassName == null) {
            LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }

        boolean startChecking = false;

        do {

            // The request is retried every 300 ms until it is accepted, the event is cancelled,
            // the tunnel center stops, or the sleep is interrupted.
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

        // A cancelled check is withdrawn only while the tunnel center is still alive.
        if (asynEvent.isCancelled() && isTunnelCenterAlive()) {
            mTunnelCenter.cancelRequest(checkLinkCodes);
        }

        // The result only says whether the check was started; results arrive later through
        // mCheckAliveListResultHandler.
        return startChecking;
    }

    private boolean setupTunnel(int[] tunnelPorts, HttpEvent asynEvent) {

        // Only UID links with a valid UID need a tunnel; every other case counts as success with
        // no change.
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

            // UNKNOWN means the start did not complete, so the loop retries every 300 ms under the
            // same exit rules as the alive check.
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

            // An IGNORED tunnel falls back to the LAN host on the unmapped device port.
            for (int port : tunnelPorts) {
                mHostUrls.setUrl(port, mHostUrls.getProtocol(port) + "://" + mLanHost + ":" + port);
            }
            return true;

        } else {

            if (DEBUG) {
                LOG.e("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when " + this.mUID + " tunneling " + tunnelPorts[0]);
            }

            // Only UNKNOWN and BROKEN fail the setup; any other status returns true without
            // touching the URLs.
            if (tunnelStatus == PJTunnelCenter.TunnelStatus.UNKNOWN || tunnelStatus == PJTunnelCenter.TunnelStatus.BROKEN) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * The login request cache is stored before validation so the delegated call can see it.
     */
    protected boolean validateApiHost(HttpEvent asynEvent, String loginRequestCache, boolean z) {
        this.mLoginRequestCache = loginRequestCache;
        return validateApiHost(asynEvent, z);
    }

}
