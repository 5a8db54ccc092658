/*
 * Stand-in for the storage router's services, on loopback only: the JSON API on http (9090, bodies
 * through the tunnel stand-in's cipher) and https (9091), the file server (9000), the upload server
 * (2000) and the UDP discovery answer (10001), serving a folder of this machine as its USB storage.
 * Start it with java -cp <classes> device.Router --root DIR [options] or, in tests, with
 * start(Options). A port of 0 takes any free port (written back into the options), -1
 * leaves that service off; https needs a keystore (made with keytool when the file is missing).
 * With --redirect HOST it stands in for the outer router of a double NAT instead.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Router {

    /** What the router serves and how; the defaults are what the app expects. */
    public static final class Options {
        public File root;
        /** Further partitions /usb2, /usb3 ... (--root given again); may grow while it runs. */
        public final List<File> moreRoots = new CopyOnWriteArrayList<>();
        public String user = "admin";
        public String password = "admin";
        public String guestUser = "guest";
        public String guestPassword = "guest";
        /** The folder of the partition a guest sees (GetStorageInfo's UsbGuestPath). */
        public String guestFolder = "Guest";
        /** Bytes of each served partition; -1: the real disk's size and free space. */
        public long quota = -1;
        public String bind = "127.0.0.1";
        public int httpPort = 9090;
        public int httpsPort = 9091;
        public int filePort = 9000;
        public int uploadPort = 2000;
        public int udpPort = 10001;
        /** The cipher key of the http port (the app's TunnelUtil key). */
        public String key = "YOUR_AES_KEY";
        public File keystore;
        public String keystorePassword = "changeit";
        public String model = "SR-100";
        public String fwVersion = "1.0.0";
        /** The newest firmware the firmware check offers; null means the running one. */
        public String latestFirmware;
        public String releaseDate = "";
        public String changeLog = "";
        public String updateId = "";
        public String meshId = "mesh-1";
        public String uid = "ABC1234";
        /** "1" sends the app from https to http with the cipher; "" leaves the key out. */
        public String agentCapability = "";
        /** The outer router of a double NAT: every port redirects to the same port of this host. */
        public String redirect;
    }

    public final Options options;
    /** Device settings kept in memory: what the commands read and write. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Logged-in client addresses and their LoginResult (OK or GUEST). */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The other routers of this one's mesh (GetMeshNodeSimplifyInfo lists them). */
    public final List<Router> mesh = new CopyOnWriteArrayList<>();
    final AtomicLong uploaded = new AtomicLong();
    final AtomicLong downloaded = new AtomicLong();
    final Storage storage;
    volatile byte[] configBackup;
    private final List<HttpServer> servers = new ArrayList<>();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "router");
        t.setDaemon(true);
        return t;
    });
    private Discovery discovery;
    private Upload upload;

    private Router(Options o) {
        options = o;
        storage = new Storage(this, o.root.toPath());
        String[][] defaults = {
                {"FirmwareVersion", o.fwVersion}, {"ModelName", o.model}, {"ModelType", "1"},
                {"WanMacAddress", "02:00:00:00:00:01"}, {"RemoteAccess", "ENABLE"},
                {"AgentCapability", o.agentCapability}, {"UID", o.uid}, {"MeshId", o.meshId},
                {"LocationName", "Home"},
                {"LatestFirmware", o.latestFirmware != null ? o.latestFirmware : o.fwVersion},
                {"ReleaseDate", o.releaseDate}, {"ChangeLog", o.changeLog}, {"UpdateId", o.updateId}};
        for (String[] d : defaults) {
            settings.put(d[0], d[1]);
        }
        for (String radio : new String[]{"2.4GHZ", "5GHZ"}) {
            String[][] wlan = {{"SSID", "Router-" + radio}, {"Enabled", "true"}, {"Mode", "802.11ax"},
                    {"SSIDBroadcast", "true"}, {"ChannelWidth", "Auto"}, {"Channel", "Auto"},
                    {"Security.Key", "key-" + radio.toLowerCase()}, {"Security.Encryption", "AES"},
                    {"Security.Enabled", "true"}, {"Security.Type", "WPA2-PSK"}};
            for (String[] w : wlan) {
                settings.put(radio + "." + w[0], w[1]);
            }
        }
        RouterSettingsApi.seed(settings, o);
    }

    public static Router start(Options o) throws IOException, GeneralSecurityException, InterruptedException {
        if (o.root == null || !o.root.isDirectory() && !o.root.mkdirs()) {
            throw new IOException("--root must name a folder: " + o.root);
        }
        InetAddress bind = InetAddress.getByName(o.bind);
        if (!bind.isLoopbackAddress() || o.redirect != null && !InetAddress.getByName(o.redirect).isLoopbackAddress()) {
            throw new IOException("the router serves (and redirects) on loopback only, not " + o.bind + " " + o.redirect);
        }
        Router r = new Router(o);
        HttpHandler front = o.redirect == null ? null : x -> {
            x.getResponseHeaders().set("Location", (x instanceof HttpsExchange ? "https://" : "http://") + o.redirect
                    + ":" + x.getLocalAddress().getPort() + x.getRequestURI());
            reply(x, 302, new byte[0], "text/plain");
            x.close();
        };
        try {
            o.httpPort = r.serve(bind, o.httpPort, null, front != null ? front : new Api(r, true));
            o.httpsPort = o.keystore == null ? -1 : r.serve(bind, o.httpsPort, sslContext(o), front != null ? front : new Api(r, false));
            o.filePort = r.serve(bind, o.filePort, null, front != null ? front : r.storage);
            if (front != null) {
                o.uploadPort = r.serve(bind, o.uploadPort, null, front);
            } else if (o.uploadPort >= 0) {
                r.upload = new Upload(r, new InetSocketAddress(bind, o.uploadPort));
                o.uploadPort = r.upload.port();
                r.upload.start();
            }
            if (o.udpPort >= 0) {
                r.discovery = new Discovery(r, new InetSocketAddress(bind, o.udpPort));
                o.udpPort = r.discovery.port();
                r.discovery.start();
            }
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            r.stop();
            throw e;
        }
        return r;
    }

    /** Starts a server (https with tls) unless its port is -1; returns the port it listens on. */
    private int serve(InetAddress bind, int port, SSLContext tls, HttpHandler handler) throws IOException {
        if (port < 0) {
            return port;
        }
        HttpServer server;
        if (tls != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, port), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    // RSA key exchange, which the app's trust manager asks for (authType "RSA")
                    params.setProtocols(new String[]{"TLSv1.2"});
                    params.setCipherSuites(new String[]{"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"});
                }
            });
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress(bind, port), 50);
        }
        server.createContext("/", handler);
        server.setExecutor(pool);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        if (discovery != null) {
            discovery.close();
        }
        if (upload != null) {
            try {
                upload.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        pool.shutdownNow();
    }

    /** Ends every login, so the next call of each client answers "LoginResult":"ERROR". */
    public void logout() {
        sessions.clear();
    }

    private static SSLContext sslContext(Options o) throws IOException, GeneralSecurityException, InterruptedException {
        char[] password = o.keystorePassword.toCharArray();
        if (!o.keystore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", o.keystore.getPath(),
                    "-storetype", "PKCS12", "-storepass", o.keystorePassword, "-keypass", o.keystorePassword,
                    "-alias", "router", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + o.bind, "-ext", "SAN=ip:" + o.bind + ",dns:localhost").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool could not make " + o.keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(o.keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void reply(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Options o = new Options();
        for (int k = 0; k < args.length; k += 2) {
            if (k + 1 >= args.length) {
                throw new IllegalArgumentException(args[k] + " needs a value");
            }
            String v = args[k + 1];
            switch (args[k]) {
                case "--root": if (o.root == null) o.root = new File(v); else o.moreRoots.add(new File(v)); break;
                case "--user": o.user = v; break;
                case "--password": o.password = v; break;
                case "--guest-user": o.guestUser = v; break;
                case "--guest-password": o.guestPassword = v; break;
                case "--guest-folder": o.guestFolder = v; break;
                case "--quota": o.quota = Long.parseLong(v); break;
                case "--bind": o.bind = v; break;
                case "--http-port": o.httpPort = Integer.parseInt(v); break;
                case "--https-port": o.httpsPort = Integer.parseInt(v); break;
                case "--file-port": o.filePort = Integer.parseInt(v); break;
                case "--upload-port": o.uploadPort = Integer.parseInt(v); break;
                case "--udp-port": o.udpPort = Integer.parseInt(v); break;
                case "--key": o.key = v; break;
                case "--keystore": o.keystore = new File(v); break;
                case "--keystore-password": o.keystorePassword = v; break;
                case "--model": o.model = v; break;
                case "--fw-version": o.fwVersion = v; break;
                case "--latest-firmware": o.latestFirmware = v; break;
                case "--release-date": o.releaseDate = v; break;
                case "--change-log": o.changeLog = v; break;
                case "--update-id": o.updateId = v; break;
                case "--mesh-id": o.meshId = v; break;
                case "--uid": o.uid = v; break;
                case "--agent-capability": o.agentCapability = v; break;
                case "--redirect": o.redirect = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[k]);
            }
        }
        Router r = start(o);
        System.out.println("router on " + o.bind + ": api http " + o.httpPort + ", https "
                + (o.httpsPort >= 0 ? o.httpsPort : "off (no --keystore)") + ", files " + o.filePort
                + ", upload " + o.uploadPort + ", discovery udp " + o.udpPort + "; storage /usb1.. = " + r.storage.roots());
        Thread.currentThread().join();
    }
}
