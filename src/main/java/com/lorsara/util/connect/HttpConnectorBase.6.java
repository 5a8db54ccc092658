package com.lorsara.util.connect;

import com.lorsara.util.LOG;
import java.util.HashMap;

/**
 * Foundation of HTTP connectors.
 * <p>
 * By connecting with an appliance, a connector validates the API host through UID tunneling,
 * UID DDNS, direct access or custom DDNS/IP probing during login.
 */
public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {

    static boolean DEBUG;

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

    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
    private static String mSubclassName = null;
    protected static boolean mIpDnsOnly = false;
    protected static boolean mTunnelOnly = false;
    private static PJTunnelCenter mTunnelCenter;

    protected String mName = null;

    /** URLs of managed API. */
    protected HostUrlsBase mHostUrls;
    /** Transfer agent used for requests of this connector. */
    protected TransferAgent mTxAgent;

    private boolean initSSLType = false;
    private Thread[] mLoginThreads = new Thread[] { null, null, null };
    private boolean apiValidated = false;
    private boolean isDdnsSenaoAlias = false;
    private TransferAgent dummyAgent = null;
    private boolean probeCancelled = false;

    private final LoginModeInfo mLoginMode = new LoginModeInfo();

    /** Current UID of assigned appliance. */
    protected String mUID;
        
    /** Current DDNS hostname of assigned appliance. */
    protected String mDDNS;
    
    /** Port of the API host. */
    protected int mHostPort;

    /** Hostname of direct access from global Internet. */
    protected String mDirectAccessHost = null;
    /** Port map of direct access, from appliance port to external port. */
    protected HashMap<Integer, Integer> mPortmap = null;
    /** Port value of direct access from global Internet. */
    protected int mDirectAccessPort = -1;

    /** Link type of latest login. */
    protected LinkType mLinkType;
    
    /**
     * Indicate this connection is only working locally, without UID login threads.
     */
    protected boolean localOnly = false;

    /**
     * Check whether the API host is still connectable, or re-login if needed.
     * <p>
     * @param ev event object of the job.
     * @param force true for forcing to re-login, otherwise only re-login if needed.
     * @return true if already logged in, otherwise the result of the synchronous validation.
     */
    protected boolean validateApiHost(HttpEvent ev, boolean force) {
        // Fails until a subclass has registered.
        if (mSubclassName == null) {
            LOG.e("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }
        
        if (!force && isLoggedIn(false)) {
            String apiUrl = mHostUrls.getApiUrl();
            // correct the link type when logged in through IP/DDNS instead of the tunnel
            if (getLinkType() == LinkType.UID && !apiUrl.contains("127.0.0.1")) {
                if (DEBUG)
                    LOG.i("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS in type UID, correct it now...");
                // UID_IP applies only when isSenaoUid accepts the UID. Otherwise it is IP_DNS.
                mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            }
            if (DEBUG)
                LOG.d("HttpConnectorBase", "validate API host: already logged in (type=" + getLinkTypeString() + ") " + apiUrl + ".");
            return true;
        }

        // With fake results the host is never validated.
        if (TransferAgent.withFakeResults) {
            return false;
        }

        // SSL type is validated only once per instance, on the first validation that gets past the
        // logged-in check.
        if (!initSSLType) {
            initSSLType = true;
            validateSSLType(false);
        }
        boolean validUid = PJTunnelCenter.isValidUid(mUID);
        // Without a valid UID, or when local-only, no login threads start and the call always
        // returns false after preparing the URLs.
        if (localOnly || !validUid) {
            mLinkType = validUid ? LinkType.UID_IP : LinkType.IP_DNS;
            String apiUrl = mHostUrls.getApiUrl();
            // A null API URL is always rebuilt. An empty one is rebuilt only when the connector is
            // not local-only.
            if (apiUrl == null || (!localOnly && apiUrl.isEmpty())) {
                HostUrlsBase.UrlData urlData = HostUrlsBase.parseUrl(mDDNS, null, -1);
                mHostUrls.initApiUrl(mDDNS);
                // With mHostPort 0 and apiPort 0, both become 9090 and isSslApi is false. With
                // mHostPort 9091, apiPort becomes 9091 and isSslApi is true.
                if (mHostUrls.apiPort <= 0)
                    mHostUrls.apiPort = mHostPort <= 0 ? 9090 : mHostPort;
                if (mHostPort <= 0)
                    mHostPort = mHostUrls.apiPort;
                mHostUrls.isSslApi = (mHostPort == 9091);
                for (int port : mHostUrls.getDefaultPortList()) {
                    // 9090, 9091 and the API port are skipped, so only the remaining default ports
                    // get URLs built from the DDNS host.
                    if (port > 0 && port != 9091 && port != 9090 && port != mHostUrls.apiPort)
                        mHostUrls.setUrl(port, urlData.protocol + "://" + urlData.host + ":" + port + "/");
                }
                if (DEBUG)
                    LOG.d("HttpConnectorBase", "validate API host IP-DDNS (" + mName + "): " + mHostUrls.getApiUrl());
            }
            return false;
        }

        // Clears the previous result so that the login mode read by the threads starts from a
        // fresh state.
        clearLoginResult(false);
        return validateApiHostSynchronously(ev);
    }

    /**
     * Reset connections of registered connectors which are idle, not tunneling,
     * and either logged in or failed to log in.
     */
    protected static void clearAllConnections() {
        // Locked so the map is not changed while it is iterated.
        synchronized (registrationMap) {
            for (HttpConnectorBase conn : registrationMap.values()) {
                if (conn.isRequesting())
                    continue;
                if (mTunnelCenter!= null && mTunnelCenter.isTunneling(conn.mUID))
                    continue;
                // Connectors still in UNKNOWN mode are mid-login and are left alone.
                if (isLoggedIn(conn.mLoginMode.mode) || isLoginError(conn.mLoginMode.mode)) {
                    conn.resetConnection();
                }
            }
        }
    }

    /**
     * Returns false on cancel or a failed join, and also when the tunnel produced an API host that
     * was copied into mHostUrls without the login resolving. Otherwise it returns true.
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

        // Captured before the threads start, so the tunnel URLs below are written into this
        // object.
        final HostUrlsBase tunHostUrls = mHostUrls;
        // Slot i of ifdone belongs to mLoginThreads[i]: 0 is the UID DDNS or direct access probe,
        // 1 is the UID tunnel and 2 is the custom DDNS/IP probe.
        final boolean[] ifdone = new boolean[] {false, false, false};
        final HostUrlsBase validatedUrls = createHostUrls(null);
        probeCancelled = false;
        apiValidated = false;
        // mDDNS must be non-null here. The alias flag skips slot 2 and forces slot 0 to probe
        // mDDNS.
        isDdnsSenaoAlias = mDDNS.toLowerCase().endsWith(".engeniusddns.com");

        if (DEBUG)
            LOG.d("HttpConnectorBase", "start validating API host...");

        // set up tunnels
        mLoginThreads[0] = validateApiHostSynchronouslyByUid(ev, null, ifdone);
        mLoginThreads[1] = validateApiHostSynchronouslyByUid(ev, validatedUrls, ifdone);
        mLoginThreads[2] = validateApiHostSynchronouslyByDdns(ev, ifdone);
        for (int i = 0; i < mLoginThreads.length; i++) {
            // A slot with no thread, or one whose start failed, is marked done so the wait loop
            // does not wait for it.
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

        // Polls every 300 ms until cancelled, until any thread sets apiValidated, or until all
        // three slots are done. Threads still running are joined by the next call.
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
        if (isLoggedIn(false) || isLoginError(false)) {
        	if (DEBUG)
                LOG.d("HttpConnectorBase", "login " + (isLoginError(false) ? "failed" : "passed") + ", type=" + getLinkTypeString());
        } else {
            if (DEBUG)
                LOG.d("HttpConnectorBase", "tunneling done with API URL=" + validatedUrls.apiHost + ":" + validatedUrls.apiPort + "/");

            if (validatedUrls.apiHost != null && !validatedUrls.apiHost.isEmpty()) {
                for (int port : validatedUrls.getDefaultPortList()) {
                    tunHostUrls.setUrl(port, validatedUrls.getUrl(port));
                }
                tunHostUrls.setApiUrl(validatedUrls.apiHost + ":" + validatedUrls.apiPort + "/");
                ret = false;
            }
        }
        // Direct access settings are dropped unless the winning link was UID_DDNS.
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

    private Thread validateApiHostSynchronouslyByDdns(final HttpEvent ev, final boolean[] ifdone) {
        // An array without a third slot has nowhere to record this probe.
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
                    // With mTunnelOnly set, the probe is skipped but the slot is still marked
                    // done.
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
                        // This probe runs on a separate connector so its Login response stays out
                        // of mTxAgent until it wins. Port 9091 is passed as the SSL choice.
                        final HttpConnectorBase dummyConn = getDummyInstance(mHostPort == 9091);
                        dummyConn.mDDNS = mDDNS;
                        dummyConn.mHostPort = mHostPort;
                        // Kept in a field so the other threads can cancel this probe's Login
                        // request once they succeed.
                        dummyAgent = dummyConn.mTxAgent;
                        // Only the first path to set probeCancelled may apply its result. A path
                        // that succeeds after the tunnel or the UID probe has set it is ignored.
                        if (probeDdns(dummyAgent, mDDNS, mHostPort, ev) && !probeCancelled) {
                            probeCancelled = true;
                            if (DEBUG)
                                LOG.d("HttpConnectorBase", "complete new DDNS probe (" + mDDNS + ":" + mHostPort + ")... tunnel port=" + mHostUrls.getApiPort(9090));
                            // keep the UID tunneling process when its tunnel port is mapped
                            if (!isValidUid(mUID) || mTunnelCenter.getMappedPort(mUID, mHostUrls.getApiPort(9090)) <= 0) {
                                mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                                // Cancels the tunnel's pending Login request and stops the tunnel
                                // before adopting the probe's URL.
                                mTxAgent.cancelRequest("Login");
                                if (DEBUG)
                                    LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") is canceling now.");
                                stopTunnel();

                                if (!ev.isCancelled()) {
                                    if (DEBUG)
                                        LOG.i("HttpConnectorBase", "new DDNS probe is done (" + mDDNS + ":" + mHostPort + ").");
                                    HostUrlsBase urls = dummyConn.mHostUrls;
                                    mHostUrls.setApiUrl(urls.apiHost + ":" + urls.apiPort + "/");
                                    // Copies the winning Login response from the dummy agent into
                                    // the main agent, so the result reads as if mTxAgent had made
                                    // the request.
                                    mTxAgent.setResponseData("Login", "LoginResult", dummyAgent.getResponseData("Login"));
                                    // Guarded because the tunnel thread reads mLoginMode to decide
                                    // whether to stop its tunnel.
                                    synchronized (mLoginMode) {
                                    	mLoginMode.mode = dummyConn.mLoginMode.mode;
                                    }
                                    apiValidated = true;
                                }
                            }
                        }
                        // Released whether the probe succeeded or not. Clearing the field stops
                        // the other threads from cancelling a released agent.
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
        // If constructing the thread throws, null is returned and the caller marks the slot done.
        return null;
    }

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
                        try {
                            // Delays the tunnel start by 300 ms. An interrupt counts as done
                            // without tunneling.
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
                        // A resolved login mode means another path already won, so this tunnel is
                        // torn down whatever its status.
                        if (lm != LoginMode.UNKNOWN) {
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") cancelled.");
                            stopTunnel();
                        } else if (ts == PJTunnelCenter.TunnelStatus.CONNECTED || ts == PJTunnelCenter.TunnelStatus.IGNORED) {
                            // Setting this keeps a later custom DDNS probe from overwriting the
                            // tunnel result.
                            if (!probeCancelled)
                                probeCancelled = true;
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") done.");
                            // Cancels Login requests on both the main agent and any running custom
                            // DDNS probe.
                            mTxAgent.cancelRequest("Login");
                            if (dummyAgent != null)
                                dummyAgent.cancelRequest("Login");
                            if (ev.isCancelled()) {
                                ifdone[1] = true;
                                return;
                            }
                            // CONNECTED maps to UID, and IGNORED maps to UID_LAN.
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
                        String host = "";
                        if (mDirectAccessHost != null)
                            host = mHostUrls.getProtocol(mDirectAccessPort) + "://" + mDirectAccessHost + ":" + mPortmap.get(mDirectAccessPort) + "/";
                        else if (isSenaoUid(mUID))
                            host = mUID + ".engeniusddns.com";
                        direct = !host.isEmpty();
                        // The engeniusddns alias, or the lack of a direct or UID host, makes this
                        // probe use mDDNS.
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
                            // UID_DDNS whenever a direct or UID host was found or mDDNS is the
                            // alias. Otherwise it is UID_IP for a valid UID and IP_DNS for any
                            // other.
                            mLinkType = !direct && !isDdnsSenaoAlias ? isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS : LinkType.UID_DDNS;
                            if (DEBUG)
                                LOG.i("HttpConnectorBase", "UID tunneling (" + mUID + ") is cancelled again.");
                            stopTunnel();
                            // Direct access URLs are rewritten only when a direct access host was
                            // probed.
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
            // The API ports 9090 and 9091 keep their URLs. Only the other default ports are
            // remapped.
            if (portlist[i] == 9091)
                continue;
            if (portlist[i] == 9090)
                continue;
            try {
                // A port missing from mPortmap unboxes null and throws, and the catch then clears
                // that URL.
                int destport = mPortmap.get(portlist[i]);
                // With mPortmap {8080→18080} and host h, port 8080 gets "<protocol>://h:18080". A
                // mapping of 0 or less clears the URL.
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
}
