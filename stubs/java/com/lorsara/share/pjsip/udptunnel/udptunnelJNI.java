/*
 * Stand-in for the native tunnel library (libudptunnel), in pure Java, with the entry points
 * udptunnel.java calls.
 *
 * A tunnel to a device UID maps each requested device port to a local port on 127.0.0.1; every
 * connection accepted there is forwarded (TCP, both ways) to the host named for that UID, on the
 * same port unless setDevicePort names another. Hosts come from setDeviceHost
 * (tests) or from the system property udptunnel.devices=UID1=127.0.0.1,UID2=... (runs).
 * All ports are mapped first, then onTunnelConnected is called for each, ports[0] first, before
 * startTunnel* returns. An unknown UID gets onTunnelBroken with 418 (not online).
 *
 * getEncryptedString/getDecryptedBytes use encrypt/decrypt with the key that
 * setAppAesKey set: AES/CBC/PKCS5Padding, key = first 16 bytes of SHA-256 of the key text, a
 * random 16-byte IV put before the cipher text, the whole in Base64 without line breaks.
 */
package com.lorsara.share.pjsip.udptunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class udptunnelJNI {

    private static final int ERROR_NOERROR = -1;
    private static final int ERROR_INTERNAL_ERROR = 1;
    private static final int ERROR_UID_NOT_ONLINE = 418;

    private static final Map<String, String> hosts = new ConcurrentHashMap<>();
    private static final Map<String, Integer> targetPorts = new ConcurrentHashMap<>();
    /** "uid:devicePort" to its forwarder. */
    private static final Map<String, Forward> tunnels = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile TunnelCallback callback;
    private static volatile String aesKey;

    /** Names the host that tunnels to uid forward to; null forgets the UID. */
    public static void setDeviceHost(String uid, String host) {
        if (host == null) {
            hosts.remove(uid);
        } else {
            hosts.put(uid, host);
        }
    }

    /** Forwards device port devicePort of uid to targetPort on its host (default: the same port). */
    public static void setDevicePort(String uid, int devicePort, int targetPort) {
        targetPorts.put(uid + ":" + devicePort, targetPort);
    }

    private static String deviceHost(String uid) {
        String host = hosts.get(uid);
        if (host != null) {
            return host;
        }
        for (String entry : System.getProperty("udptunnel.devices", "").split(",")) {
            String[] pair = entry.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(uid)) {
                return pair[1].trim();
            }
        }
        return null;
    }

    public static boolean initTunnel() {
        return true;
    }

    public static boolean setTunnelConfig(String host, int port) {
        return true;
    }

    public static boolean setRelayConfig(String host, String port, String login) {
        return true;
    }

    public static boolean setTunnelCallback(long cPtr, TunnelCallback cb) {
        callback = cb;
        return cb != null;
    }

    public static boolean startTunnel__SWIG_0(String uid, String ports, int retryinterval, boolean reserved) {
        return start(uid, ports);
    }

    public static boolean startTunnel__SWIG_1(String uid, String ports, int retryinterval, boolean reserved,
                                              boolean json) {
        return start(uid, ports);
    }

    public static boolean startTunnelWithPause(String uid, String ports, int retryinterval, boolean reserved,
                                               boolean json, int pausecheck, boolean pause) {
        return start(uid, ports);
    }

    /** UDP tunnels are not emulated: they always end in onTunnelBroken. */
    public static boolean startUdpTunnel__SWIG_0(String uid, String port, int retryinterval, boolean reserved) {
        return udpUnsupported(uid, port);
    }

    public static boolean startUdpTunnel__SWIG_1(String uid, String port, int retryinterval, boolean reserved,
                                                 boolean json) {
        return udpUnsupported(uid, port);
    }

    public static boolean startUdpTunnelWithPause(String uid, String port, int retryinterval, boolean reserved,
                                                  boolean json, int pausecheck, boolean pause) {
        return udpUnsupported(uid, port);
    }

    private static boolean udpUnsupported(String uid, String port) {
        TunnelCallback cb = callback;
        if (cb != null) {
            cb.onTunnelBroken(uid, Integer.parseInt(port), ERROR_INTERNAL_ERROR, "UDP tunnels are not emulated");
        }
        return false;
    }

    private static boolean start(String uid, String ports) {
        if (ports.isEmpty()) {
            return false;
        }
        String[] list = ports.split(",");
        TunnelCallback cb = callback;
        String host = deviceHost(uid);
        if (host == null) {
            if (cb != null) {
                cb.onTunnelBroken(uid, Integer.parseInt(list[0]), ERROR_UID_NOT_ONLINE, "device " + uid + " is not online");
            }
            return false;
        }
        ArrayList<Forward> mapped = new ArrayList<>();
        try {
            synchronized (tunnels) {
                for (String port : list) {
                    String key = uid + ":" + port;
                    Forward forward = tunnels.get(key);
                    if (forward == null) {
                        Integer target = targetPorts.get(key);
                        forward = new Forward(host, target != null ? target : Integer.parseInt(port));
                        tunnels.put(key, forward);
                    }
                    mapped.add(forward);
                }
            }
        } catch (IOException e) {
            if (cb != null) {
                cb.onTunnelBroken(uid, Integer.parseInt(list[0]), ERROR_INTERNAL_ERROR, e.toString());
            }
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (cb != null) {
                cb.onTunnelConnected(uid, Integer.parseInt(list[i]), mapped.get(i).server.getLocalPort(), false);
            }
        }
        return true;
    }

    public static boolean setTunnelKeepalive(String uid, int port, boolean on) {
        return true;
    }

    public static boolean setAllTunnelsSleep(boolean on) {
        return true;
    }

    public static boolean setTunnelSleep(String uid, int port, boolean on) {
        return true;
    }

    public static boolean checkTunnelAlive(String uid, int port) {
        return tunnels.containsKey(uid + ":" + port);
    }

    public static int getTunnelLocalPort(String uid, int port) {
        Forward forward = tunnels.get(uid + ":" + port);
        return forward == null ? -1 : forward.server.getLocalPort();
    }

    public static String getTunnelLocalPorts(String uid) {
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, Forward> e : tunnels.entrySet()) {
            if (e.getKey().startsWith(uid + ":")) {
                pairs.append(pairs.length() > 0 ? ";" : "").append(e.getKey().substring(uid.length() + 1))
                        .append(':').append(e.getValue().server.getLocalPort());
            }
        }
        return pairs.toString();
    }

    public static boolean isTunnelRelayed(String uid, int port) {
        return false;
    }

    public static boolean stopTunnel(String uid, int port) {
        Forward forward = tunnels.remove(uid + ":" + port);
        if (forward == null) {
            return false;
        }
        forward.close();
        TunnelCallback cb = callback;
        if (cb != null) {
            cb.onTunnelDisconnected(uid, port);
        }
        return true;
    }

    public static void stopTunnels(boolean all) {
        for (String key : tunnels.keySet()) {
            int colon = key.lastIndexOf(':');
            stopTunnel(key.substring(0, colon), Integer.parseInt(key.substring(colon + 1)));
        }
    }

    public static void setTunnelDebug(int level) {
    }

    public static void setLocalTunnelIgnore(boolean ignore) {
    }

    /** Answers at once through onDeviceChecked: alive when a host is named for the UID. */
    public static boolean checkDeviceAlive(String uid) {
        boolean alive = deviceHost(uid) != null;
        TunnelCallback cb = callback;
        if (cb != null) {
            cb.onDeviceChecked(uid, alive, alive ? ERROR_NOERROR : ERROR_UID_NOT_ONLINE,
                    alive ? "" : "device " + uid + " is not online");
        }
        return true;
    }

    /** Answers at once with one onDeviceListChecked: status 1 (online) or 0 for each UID. */
    public static boolean checkDeviceListAlive(int count, String uidlist) {
        String[] uids = uidlist.split(",");
        int[] status = new int[uids.length];
        int[] natTypes = new int[uids.length];
        String[] portmap = new String[uids.length];
        String[] ip = new String[uids.length];
        String[] other = new String[uids.length];
        for (int i = 0; i < uids.length; i++) {
            String host = deviceHost(uids[i]);
            status[i] = host != null ? 1 : 0;
            portmap[i] = "";
            ip[i] = host != null ? host : "";
            other[i] = "";
        }
        TunnelCallback cb = callback;
        if (cb != null) {
            cb.onDeviceListChecked(ERROR_NOERROR, status, natTypes, portmap, ip, uids, other);
        }
        return true;
    }

    public static void cancelDeviceListCheck() {
    }

    public static void skipLocalNatTypeCheck(boolean mode) {
    }

    public static void resetLocalNatType() {
    }

    public static String getLocalPublicIp(boolean fromserver) {
        return "";
    }

    public static String getRemotPublicIp(String uid) {
        return "";
    }

    public static int getLocalNatType(boolean fromserver) {
        return udptunnel.NATTYPE_OPEN;
    }

    public static int getRemoteNatType(String uid) {
        return udptunnel.NATTYPE_OPEN;
    }

    public static void deinitTunnel() {
        callback = null;
        for (String key : tunnels.keySet()) {
            Forward forward = tunnels.remove(key);
            if (forward != null) {
                forward.close();
            }
        }
    }

    public static String getEncryptedString(String rawStr) {
        try {
            return encrypt(aesKey, rawStr.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    public static byte[] getDecryptedBytes(String encStr) {
        try {
            return decrypt(aesKey, encStr);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static boolean setAppAesKey(String key) {
        aesKey = key;
        return true;
    }

    /** The stand-in has no built-in keys to choose from. */
    public static boolean setAppAesKeyType(int type) {
        return false;
    }

    public static String getVersionName() {
        return "java-stand-in";
    }

    public static long getVersionCode() {
        return 0;
    }

    /** Encrypts plain with key: Base64(IV + AES/CBC/PKCS5Padding cipher text), no line breaks. */
    public static String encrypt(String key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Reverses {@link #encrypt}; throws when text is not such a cipher text for key. */
    public static byte[] decrypt(String key, String text) throws GeneralSecurityException {
        byte[] in = Base64.getMimeDecoder().decode(text);
        if (in.length < 32) {
            throw new GeneralSecurityException("not a cipher text");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
        return cipher.doFinal(in, 16, in.length - 16);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("no key set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /** One mapped port: a listener on 127.0.0.1 whose connections are piped to host:port. */
    private static final class Forward extends Thread {
        final ServerSocket server;
        private final String host;
        private final int port;
        private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

        Forward(String host, int port) throws IOException {
            this.host = host;
            this.port = port;
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    daemon(() -> connect(client));
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void connect(Socket client) {
            Socket device = new Socket();
            try {
                device.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException e) {
                closeQuietly(client);
                closeQuietly(device);
                return;
            }
            sockets.add(client);
            sockets.add(device);
            AtomicInteger open = new AtomicInteger(2);
            daemon(() -> pipe(client, device, open));
            pipe(device, client, open);
        }

        /** Copies until end of stream, then half-closes; the second direction to end closes both. */
        private void pipe(Socket from, Socket to, AtomicInteger open) {
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
            } catch (IOException e) {
                open.set(1);
            }
            if (open.decrementAndGet() <= 0) {
                closeQuietly(from);
                closeQuietly(to);
                sockets.remove(from);
                sockets.remove(to);
            }
        }

        void close() {
            closeQuietly(server);
            for (Socket s : sockets) {
                closeQuietly(s);
            }
            sockets.clear();
            try {
                join(1000); // the port stops listening once the blocked accept has returned
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r, "tunnel");
            t.setDaemon(true);
            t.start();
        }

        private static void closeQuietly(java.io.Closeable c) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
