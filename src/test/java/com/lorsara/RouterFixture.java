package com.lorsara;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsara.afile.udpsearch.UdpDiscoverer;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;
import com.lorsara.share.pjsip.udptunnel.udptunnel;
import com.lorsara.share.pjsip.udptunnel.udptunnelJNI;

import device.Router;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The router's stand-in (device.Router) for Robolectric tests, started in the test's JVM before each
 * test and stopped after it. It listens with the app's fixed ports on a loopback address of its own
 * (127.x.y.z, so tests running side by side never meet), serves a new empty folder as /usb1, and
 * the app is pointed at it: the Wi-Fi gateway, the discovery target, the firmware check, the
 * tunnel's host for its UID, and the trust of its https certificate.
 * <pre>
 *   &#64;Rule public final RouterFixture router = new RouterFixture();
 *
 *   router.root          the served folder (device path /usb1); router.device.options.moreRoots
 *                        takes more (/usb2 ...), deleted after the test like root
 *   router.host          the router's address
 *   router.device        the running device.Router: device.settings (read back by its commands),
 *                        device.logout() (every login ends), device.options (uid, user, password ...)
 *   router.login("admin", "admin")   logs in from a new login screen as a user does (local login);
 *                        gives the TabsActivity intent the app started, or null if the login failed
 *   RouterFixture.submit(screen, user, password, remote)   the same on a given login screen;
 *                        remote is the typed host, address or UID, or null for a local login
 *   RouterFixture.closeActivities()   ends the activities left open, as before a new login
 * </pre>
 * After each test it ends what the test left running, through the app's own stop paths: the open
 * activities, the API calls in flight, the tunnels and the device search; then it stops the
 * router and waits until no thread runs the app's code, so nothing reaches the next test (the app
 * has one API call in flight at a time, in static state).
 * The default accounts: admin/admin logs in as admin, guest/guest as guest.
 */
public class RouterFixture extends ExternalResource {
    /** The https certificate, made once and trusted through javax.net.ssl.trustStore. */
    private static final File KEYSTORE = new File("target/router-test.p12").getAbsoluteFile();

    public File root;
    public String host;
    public Router device;

    @Override
    protected void before() throws Throwable {
        Random random = new Random();
        host = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (2 + random.nextInt(253));
        root = Files.createTempDirectory("usb").toFile();
        Router.Options o = new Router.Options();
        o.root = root;
        o.bind = host;
        o.udpPort = 0;
        o.keystore = KEYSTORE;
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", o.keystorePassword);
        device = Router.start(o);
        Config.discovery_ip = host;
        Config.discovery_port = o.udpPort;
        Config.udp_ip = "";
        Config.firmware_url = "http://" + host + ":9000/.firmware";
        udptunnelJNI.setDeviceHost(o.uid, host);
        gateway(host);
    }

    @Override
    protected void after() {
        closeActivities();
        TransferAgent.cancelRequests();
        udptunnel.stopTunnels(true);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof UdpDiscoverer) {
                ((UdpDiscoverer) t).stopScan();
            }
        }
        device.stop();
        udptunnelJNI.setDeviceHost(device.options.uid, null);
        delete(root);
        device.options.moreRoots.forEach(RouterFixture::delete);
        awaitAppThreads();
    }

    /** Puts the phone on a Wi-Fi whose DHCP gateway (where a local login falls back to) is address. */
    public static void gateway(String address) {
        String[] b = address.split("\\.");
        DhcpInfo dhcp = new DhcpInfo();
        for (int k = 0; k < 4; k++) {
            dhcp.gateway |= Integer.parseInt(b[k]) << (8 * k);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    public Intent login(String user, String password) throws InterruptedException {
        return submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password, null);
    }

    /**
     * Types into the login screen, taps Login and lets the app run until the login ends: gives the
     * activity intent it then starts, or null when the screen took the login button back.
     */
    public static Intent submit(LoginActivity screen, String user, String password, String remote)
            throws InterruptedException {
        ((EditText) screen.findViewById(R.id.login_et_username)).setText(user);
        ((EditText) screen.findViewById(R.id.login_et_password)).setText(password);
        ((CheckBox) screen.findViewById(R.id.login_cb_remote)).setChecked(remote != null);
        if (remote != null) {
            ((EditText) screen.findViewById(R.id.login_et_ipo)).setText(remote);
        }
        screen.findViewById(R.id.login_btn_login).performClick();
        for (int t = 0; t < 600; t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (screen.findViewById(R.id.login_btn_login).isEnabled()) {
                return null;
            }
        }
        fail("the login did not end in 30 s");
        return null;
    }

    /**
     * Ends every activity the test left open as the system would (pause, stop, destroy), so their
     * own stop paths end what they run: tab groups first, which pause their tabs.
     */
    public static void closeActivities() {
        for (boolean groups : new boolean[]{true, false}) {
            for (Stage stage : Stage.values()) {
                if (stage == Stage.DESTROYED) continue;
                for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                    ActivityController<?> c = ReflectionHelpers.getField(Shadow.extract(a), "controller");
                    if (a instanceof ActivityGroup == groups && c != null && !a.isDestroyed()) {
                        c.close();
                    }
                }
            }
        }
    }

    /** Fails unless within 10 s no other thread runs the app's code: nothing of this test reaches the next. */
    private static void awaitAppThreads() {
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            Optional<Thread> busy = Thread.getAllStackTraces().entrySet().stream()
                    .filter(t -> t.getKey() != Thread.currentThread()
                            && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.lorsara.")))
                    .map(Map.Entry::getKey).findAny();
            if (!busy.isPresent()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("still running after the test: " + busy.get() + Arrays.toString(busy.get().getStackTrace()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
