package com.lorsara;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;
import com.lorsara.share.pjsip.udptunnel.udptunnelJNI;

import device.Router;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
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
 *   router.root          the served folder (device path /usb1)
 *   router.host          the router's address
 *   router.device        the running device.Router: device.settings (read back by its commands),
 *                        device.logout() (every login ends), device.options (uid, user, password ...)
 *   router.login("admin", "admin")   logs in from a new login screen as a user does (local login);
 *                        gives the TabsActivity intent the app started, or null if the login failed
 *   RouterFixture.submit(screen, user, password, remote)   the same on a given login screen;
 *                        remote is the typed host, address or UID, or null for a local login
 * </pre>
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
        device.stop();
        udptunnelJNI.setDeviceHost(device.options.uid, null);
        delete(root);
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
