/*
 * Wraps the native tunnel library behind static methods that build tunnels to remote devices named
 * by seven-character UIDs, check whether devices are alive, read NAT and public-IP details, and
 * encrypt or decrypt strings with a key set in the library. initTunnel must run first: it loads
 * the library and sets isInited, which nearly every wrapper checks, returning false, -1, null, an
 * empty string or nothing when it is unset. Most wrappers then validate the UID and ports, turn
 * ports into strings and pass them to udptunnelJNI. deinitTunnel sets isDeinited, which blocks
 * only the crypto and key calls until init_lib runs again.
 */
package com.lorsara.share.pjsip.udptunnel;

import android.util.Log;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

/**
 * Should check return boolean or other value to make sure tunnel operation succeed
 */
public final class udptunnel {

    /**
     * Name passed to System.loadLibrary, returned by getLibraryName and used as the log tag for
     * the crypto and version calls.
     */
    private static final String LIBNAME = "udptunnel";
    /**
     * isSenaoUid accepts only UIDs of exactly this length.
     */
    private static final int UID_LENGTH = 7;
    /**
     * Only reported through getMaxDeviceAliveListQuerySize; checkDeviceListAlive passes lists of
     * any length to the native side.
     */
    private static final int MAX_DEVICES_PER_CHECK = 12;
    /**
     * Only reported through getMaxPortSizePerTunnel; the startTunnel variants do not compare the
     * port count with it.
     */
    private static final int MAX_PORTS_PER_TUNNEL = 16;
    /**
     * Set once the native library has loaded; all public wrappers except the UID checks, the two
     * size getters and getLibraryName check it first, and deinitTunnel leaves it true.
     */
    private static boolean isInited = false;
    /**
     * Set by deinitTunnel and cleared by init_lib; only the encrypt, decrypt and key-setting
     * wrappers refuse to run while it is true.
     */
    private static boolean isDeinited = false;
    /**
     * The single callback registered through setTunnelCallback; while it is non-null further
     * registrations fail, until deinitTunnel clears it.
     */
    private static TunnelCallback targetCallback = null;
    private static final boolean DEBUG = true;


    /**
     * Status, NAT-type and access-mode codes; the matching annotations below have no members and
     * are dropped at compile time, so nothing enforces that an int holds one of these values.
     */
    public static final int TUNNEL_UNKNOWN = -1, TUNNEL_OFFLINE = 0,
            TUNNEL_ONLINE = 1, TUNNEL_ERROR = -2;
    public static final int NATTYPE_UNKNOWN = -1, NATTYPE_OPEN = 0,
            NATTYPE_FULLCONE = 1, NATTYPE_RESTRICTED = 2,
            NATTYPE_PORTRESTRICTED = 3, NATTYPE_SYMMETRIC = 4, NATTYPE_SYMMETRICUDP = 3,
            NATTYPE_BLOCKED = 5;
    public static final int ACCESS_INVALID = -1, ACCESS_BLOCKED = -2,
            ACCESS_UNKNOWN = -3, ACCESS_OFFLINE = 0, ACCESS_ONLINE = 1,
            ACCESS_DIRECTONLY = 2, ACCESS_P2PDISABLED = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TunnelStatus {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AccessMode {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NatType {

    }

    private static Pattern nonalphanumpatt = null;

    /**
     * Loads the native library at most once per process; a repeat call, including after
     * deinitTunnel, just clears isDeinited and reports success. An unloadable library is caught as
     * UnsatisfiedLinkError and leaves both flags unchanged.
     */
    private static boolean init_lib() {

        if (isInited) {
            isDeinited = false;
            return true;
        }

        try {
            System.loadLibrary(LIBNAME);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }

        isDeinited = false;
        isInited = true;

        return true;
    }

    /**
     * Accepts only non-null strings of exactly seven ASCII letters or digits; for example
     * "AB12cd9" passes, "AB-12cd" fails on the hyphen and "AB12cd" fails on length.
     */
    public static boolean isSenaoUid(String uid) {
        if (uid == null) {
            return false;
        }

        if (uid.length() != UID_LENGTH) {
            return false;
        }

        return isAlphanum(uid);
    }

    /**
     * Verify the return UID string from device
     *
     * @param uid
     *            the UID string return from device API
     * @return whether or not the uid match the format or not
     */
    public static boolean isValidUid(String uid) {
        if (!isSenaoUid(uid)) {
            return false;
        }

        if (uid.length() == 7) {
            return true;
        }

        return false;
    }

    /**
     * Must run before any other wrapper; it returns the native initialisation result, but isInited
     * is already true once the library loads, even if that result is false.
     */
    public static boolean initTunnel() {
        if (!init_lib()) {
            return false;
        }

        return udptunnelJNI.initTunnel();
    }

    public static boolean setTunnelConfig(String uid, int config) {
        if (!isInited) {
            return false;
        }

        return udptunnelJNI.setTunnelConfig(uid, config);
    }

    public static boolean setRelayConfig(String host, String port,
                                         String login) {
        if (!isInited) {
            return false;
        }

        return udptunnelJNI.setRelayConfig(host, port, login);
    }

    /**
     * Refused while a callback is already held; the callback is remembered only when the native
     * call reports success, so a failed attempt can be retried.
     */
    public static boolean setTunnelCallback(TunnelCallback callback) {
        if (!isInited) {
            return false;
        }

        if (targetCallback != null) {
            return false;
        } else {
            boolean ret = udptunnelJNI.setTunnelCallback(
                    TunnelCallback.getCPtr(callback), callback);

            if (ret) {
                targetCallback = callback;
            }

            return ret;
        }

    }

    public static boolean startTunnel(String uid, int[] ports, int retryinterval,
                                      boolean reserved) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid) || ports == null) {
            return false;
        }

        // Joins the ports in order with commas, so {80, 443} becomes "80,443"; a zero or negative
        // port rejects the whole call before anything reaches the native side, and an empty array
        // sends an empty string.
        String portstr = "";
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] <= 0) {
                return false;
            }

            if (i > 0) {
                portstr += "," + ports[i];
            } else {
                portstr += ports[i];
            }
        }

        return udptunnelJNI.startTunnel__SWIG_0(uid, portstr, retryinterval,
                reserved);
    }

    /**
     * Same validation and comma-joined port string as the variant above, with the json flag
     * forwarded as well.
     */
    public static boolean startTunnel(String uid, int[] ports,
                                      int retryinterval, boolean reserved, boolean json) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid) || ports == null) {
            return false;
        }

        String portstr = "";
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] <= 0) {
                return false;
            }

            if (i > 0) {
                portstr += "," + ports[i];
            } else {
                portstr += ports[i];
            }
        }

        return udptunnelJNI.startTunnel__SWIG_1(uid, portstr, retryinterval,
                reserved, json);
    }

    /**
     * Same validation and port string as startTunnel, plus a pausecheck value; the final native
     * argument is always true.
     */
    public static boolean startTunnelWithPause(String uid, int[] ports,
                                               int retryinterval, boolean reserved, boolean json, int pausecheck) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid) || ports == null) {
            return false;
        }

        String portstr = "";
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] <= 0) {
                return false;
            }

            if (i > 0) {
                portstr += "," + ports[i];
            } else {
                portstr += ports[i];
            }
        }

        return udptunnelJNI.startTunnelWithPause(uid, portstr,
                retryinterval, reserved, json, pausecheck, true);
    }

    /**
     * Takes one port, sent as its decimal string; unlike startTunnel, it does not reject zero or
     * negative ports.
     */
    public static boolean startUdpTunnel(String uid, int port,
                                         int retryinterval, boolean reserved) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.startUdpTunnel__SWIG_0(uid, port + "", retryinterval,
                reserved);
    }

    public static boolean startUdpTunnel(String uid, int port,
                                         int retryinterval, boolean reserved, boolean json) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.startUdpTunnel__SWIG_1(uid, port + "", retryinterval,
                reserved, json);
    }

    public static boolean startUdpTunnelWithPause(String uid, int port,
                                                  int retryinterval, boolean reserved, boolean json, int pausecheck) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.startUdpTunnelWithPause(uid, port + "",
                retryinterval, reserved, json, pausecheck, true);
    }

    public static boolean setTunnelKeepalive(String uid, int port, boolean on) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.setTunnelKeepalive(uid, port, on);
    }

    public static boolean setAllTunnelsSleep(boolean on) {
        if (!isInited) {
            return false;
        }

        return udptunnelJNI.setAllTunnelsSleep(on);
    }

    public static boolean setTunnelSleep(String uid, int port, boolean on) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.setTunnelSleep(uid, port, on);
    }

    public static boolean checkTunnelAlive(String uid, int port) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.checkTunnelAlive(uid, port);
    }

    /**
     * Returns -1 when not initialised or when the UID fails the format check, otherwise the native
     * result.
     */
    public static int getTunnelLocalPort(String uid, int port) {
        if (!isInited) {
            return -1;
        }

        if (!isSenaoUid(uid)) {
            return -1;
        }

        return udptunnelJNI.getTunnelLocalPort(uid, port);
    }

    /**
     * Get tunnel pair from remote device ports to local ports
     * @param uid
     *            the remote device uid
     * @return pair of remote port and local port
     */
    public static SparseIntArray getTunnelLocalPorts(String uid) {
        if (!isInited) {
            return null;
        }

        if (!isSenaoUid(uid)) {
            return null;
        }

        // The native side answers with entries such as "80:5001;443:5002", which become 80→5001
        // and 443→5002; a null answer yields null and an empty one an empty map.
        String rawInfo = udptunnelJNI.getTunnelLocalPorts(uid);

        if (rawInfo == null) {
            return null;
        }

        SparseIntArray remoteLocalPortMap = new SparseIntArray();
        if (rawInfo.isEmpty()) {
            return remoteLocalPortMap;
        }

        try {
            String[] portInfoArray = rawInfo.split(";");

            // An entry without a colon or with a non-number throws inside the loop and is caught
            // below, so the whole result becomes null instead of a partial map; a repeated remote
            // port keeps its last local port, since put overwrites.
            for (String portPair : portInfoArray) {
                String[] pairArray = portPair.split(":");
                Integer remotePort = Integer.valueOf(pairArray[0]);
                Integer localPort = Integer.valueOf(pairArray[1]);
                if (remotePort != null && localPort != null) {
                    remoteLocalPortMap.put(remotePort, localPort);
                }
            }

            return remoteLocalPortMap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean isTunnelRelayed(String uid, int port) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.isTunnelRelayed(uid, port);
    }

    /**
     * Stop established UDP tunnel
     * @param uid
     *            the remote device uid
     * @param port
     *            the remote device port that open by tunnel
     * @return whether the operation succeed
     */
    public static boolean stopTunnel(String uid, int port) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.stopTunnel(uid, port);
    }

    /**
     * Passes the all flag straight to the native side; only initialisation is checked.
     */
    public static void stopTunnels(boolean all) {
        if (!isInited) {
            return;
        }

        udptunnelJNI.stopTunnels(all);
    }

    public static void setTunnelDebug(int level) {
        if (!isInited) {
            return;
        }

        udptunnelJNI.setTunnelDebug(level);
    }

    public static void setLocalTunnelIgnore(boolean ignore) {
        if (!isInited) {
            return;
        }

        udptunnelJNI.setLocalTunnelIgnore(ignore);
    }

    public static boolean checkDeviceAlive(String uid) {
        if (!isInited) {
            return false;
        }

        if (!isSenaoUid(uid)) {
            return false;
        }

        return udptunnelJNI.checkDeviceAlive(uid);
    }

    public static int getMaxDeviceAliveListQuerySize() {
        return MAX_DEVICES_PER_CHECK;
    }

    /**
     * Every UID must pass the format check, so one bad or null entry fails the whole request; the
     * UIDs are joined with commas and sent with their count, e.g. {"AB12cd9","XY34ef0"} becomes 2
     * and "AB12cd9,XY34ef0".
     */
    public static boolean checkDeviceListAlive(String[] uidlist) {
        if (!isInited) {
            return false;
        }

        if (uidlist == null) {
            return false;
        }

        String listunit = "";
        for (int pos = 0; pos < uidlist.length; pos++) {
            if (!isSenaoUid(uidlist[pos])) {
                return false;
            }

            if (pos > 0) {
                listunit += ",";
            }

            listunit += uidlist[pos];
        }

        return udptunnelJNI.checkDeviceListAlive(uidlist.length, listunit);
    }

    public static void cancelDeviceListCheck() {
        if (!isInited) {
            return;
        }

        udptunnelJNI.cancelDeviceListCheck();
    }
    public static void skipLocalNatTypeCheck(boolean mode) {
        if (!isInited) {
            return;
        }

        udptunnelJNI.skipLocalNatTypeCheck(mode);
    }
    public static void resetLocalNatType() {
        if (!isInited) {
            return;
        }

        udptunnelJNI.resetLocalNatType();
    }
    /**
     * Returns an empty string, not null, before initialisation; fromserver is forwarded unchanged.
     */
    public static String getLocalPublicIp(boolean fromserver) {
        if (!isInited) {
            return "";
        }

        return udptunnelJNI.getLocalPublicIp(fromserver);
    }
    public static String getRemotePublicIp(String uid) {
        if (!isInited) {
            return "";
        }

        if (!isSenaoUid(uid)) {
            return "";
        }

        return udptunnelJNI.getRemotPublicIp(uid);
    }
    /**
     * Returns -1 before initialisation, which equals NATTYPE_UNKNOWN.
     */
    public static int getLocalNatType(boolean fromserver) {
        if (!isInited) {
            return -1;
        }

        return udptunnelJNI.getLocalNatType(fromserver);
    }

    /**
     * Returns -1, equal to NATTYPE_UNKNOWN, before initialisation or for a malformed UID.
     */
    public static int getRemoteNatType(String uid) {
        if (!isInited) {
            return -1;
        }

        if (!isSenaoUid(uid)) {
            return -1;
        }

        return udptunnelJNI.getRemoteNatType(uid);
    }

    /**
     * Marks the library as deinitialised and drops the callback before the native teardown, so a
     * new callback can be registered later; isInited stays true, so the tunnel wrappers still pass
     * their guard.
     */
    public static void deinitTunnel() {
        if (!isInited) {
            return;
        }

        isDeinited = true;
        targetCallback = null;

        udptunnelJNI.deinitTunnel();
    }

    /**
     * Return the AES key encrypted string use built-in algorithm
     * @param rawStr
     * @return null when uninited, deinited or given null; empty for empty input or on failure
     */
    public static String getEncryptedString(final String rawStr) {
        if (!isInited || rawStr == null) {
            Log.e(LIBNAME, "enc: uninited/null str!");
            return null;
        }

        // Checked separately because isInited stays true after deinitTunnel.
        if (isDeinited) {
            Log.e(LIBNAME, "enc: deinited!");
            return null;
        }

        // An empty input returns an empty string without calling the native side.
        if (rawStr.length() == 0) {
            return "";
        }

        try {
            return udptunnelJNI.getEncryptedString(rawStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Return the AES key decrypted string use built-in algorithm
     * @param encStr
     * @return null when uninited, deinited or given null; empty for empty input or on failure
     */
    public static String getDecryptedString(final String encStr) {
        if (!isInited || encStr == null) {
            Log.e(LIBNAME, "dec: uninited/null str!");
            return null;
        }

        if (isDeinited) {
            Log.e(LIBNAME, "dec: deinited!");
            return null;
        }

        if (encStr.length() == 0) {
            return "";
        }

        try {
            // The native side returns raw bytes, decoded here as UTF-8; a null array makes the
            // String constructor throw, which is caught and turned into an empty string.
            byte[] rawBytes = udptunnelJNI.getDecryptedBytes(encStr);
            return new String(rawBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * A null or empty key identifier is rejected before isDeinited is checked, so the log line
     * shows which check failed.
     */
    public static boolean setAppAesKey(final String resId) {
        if (!isInited || resId == null || resId.length() == 0) {
            Log.e(LIBNAME, "set key: uninited/illegal key!");
            return false;
        }

        if (isDeinited) {
            Log.e(LIBNAME, "set key: deinited!");
            return false;
        }

        return udptunnelJNI.setAppAesKey(resId);
    }

    /**
     * Only positive type values reach the native side; zero or negative ones fail with the same
     * log message as an uninitialised library.
     */
    public static boolean setAppAesKeyType(final int type) {
        if (!isInited || type <= 0) {
            Log.e(LIBNAME, "set key type: uninited/illegal key!");
            return false;
        }

        if (isDeinited) {
            Log.e(LIBNAME, "set key type: deinited!");
            return false;
        }

        return udptunnelJNI.setAppAesKeyType(type);
    }

    /**
     * Returns null before initialisation; after deinitTunnel it still queries the native side.
     */
    public static String getVersionName() {
        if (!isInited) {
            Log.e(LIBNAME, "get version name: uninited!");
            return null;
        }

        return udptunnelJNI.getVersionName();
    }

    public static long getVersionCode() {
        if (!isInited) {
            Log.e(LIBNAME, "get version code: uninited!");
            return -1;
        }

        return udptunnelJNI.getVersionCode();
    }

    /**
     * Compiles the pattern on first use and returns true when no character outside ASCII letters
     * and digits is found, so an empty string counts as alphanumeric.
     */
    private static boolean isAlphanum(String str) {
        if (nonalphanumpatt == null) {
            nonalphanumpatt = Pattern.compile("[^a-zA-Z0-9]");
        }

        return !nonalphanumpatt.matcher(str).find();
    }

    /**
     * Needs no initialisation, unlike most wrappers here.
     */
    public static String getLibraryName() {

        return LIBNAME;
    }

    public static int getMaxPortSizePerTunnel() {
        return MAX_PORTS_PER_TUNNEL;
    }

}
