/*
 * Tests LoginActivity against the router the RouterFixture rule runs. Cases cover wifi-triggered
 * discovery, local and remote logins by address or UID, a move to http port 9090 when the router
 * advertises it, a double-NAT redirect, input errors, remember-me and the firmware warning. submit
 * fills and sends the form and returns the started intent, or null when login stops with a dialog.
 * Because the outcome is mostly read from static Config fields, such as apiIP, downloadIP,
 * uploadIP and login_mode, each test checks them right after its own login.
 */
package com.lorsara.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsara.RouterFixture;
import com.lorsara.afile.MainActivity;
import com.lorsara.afile.RouterInfoActivity;
import com.lorsara.settings.Config;

import device.Router;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.lorsara.RouterFixture.submit;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The login screen against the router's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final RouterFixture router = new RouterFixture();

    /**
     * Builds a new login screen through resume, so it loads any remembered fields.
     */
    private static LoginActivity screen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void assertTabs(Intent next) {
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Reads the message of the latest dialog, which is where login errors appear.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_msg)).getText().toString();
    }

    @Test
    public void wifiReconnectSearchFindsTheRouterAndLocalLoginGoesThere() throws Exception {
        RouterFixture.gateway("127.255.255.254"); // nothing there: only the search leads to the router
        // The router first replies without a mesh id, which the app must ignore.
        router.device.settings.put("MeshId", "");
        LoginActivity screen = screen();
        // A supplicant state of COMPLETED tells the screen that wifi has reconnected, which starts
        // the search.
        screen.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        assertEquals("", Config.udp_ip); // a reply without a mesh id is skipped
        router.device.settings.put("MeshId", "mesh-1");
        // Waits up to 100 × 100 ms for a reply that now carries a mesh id to set udp_ip.
        for (int i = 0; i < 100 && Config.udp_ip.isEmpty(); i++) Thread.sleep(100);
        assertEquals(router.host, Config.udp_ip);

        // A null address means a local login, which ends with https on 9091 for the API and http
        // on 9000 for downloads.
        assertTabs(submit(screen, "admin", "admin", null));
        assertEquals("https://" + router.host + ":9091/", Config.apiIP);
        assertEquals("http://" + router.host + ":9000/", Config.downloadIP);
        assertEquals("admin", Config.user_mode);
    }

    @Test
    public void routerWithHttpMovesTheLoginToHttpWithTheCipher() throws Exception {
        // With AgentCapability set to "1", the login moves the API to http on 9090.
        router.device.settings.put("AgentCapability", "1");
        assertTabs(router.login("admin", "admin"));
        assertEquals("http://" + router.host + ":9090/", Config.apiIP);
    }

    @Test
    public void remoteLoginByAddress() throws Exception {
        assertTabs(submit(screen(), "admin", "admin", router.host));
        assertEquals("remote", Config.login_mode);
        assertEquals("https://" + router.host + ":9091/", Config.apiIP);
        // A remote login by address sets uploadIP to port 2000 with no trailing slash.
        assertEquals("http://" + router.host + ":2000", Config.uploadIP);
    }

    @Test
    public void remoteLoginByAddressMovesToHttpTooWhenTheRouterHasIt() throws Exception {
        router.device.settings.put("AgentCapability", "1");
        assertTabs(submit(screen(), "admin", "admin", router.host));
        assertEquals("http://" + router.host + ":9090/", Config.apiIP);
    }

    @Test
    public void remoteLoginByUidGoesThroughTheTunnel() throws Exception {
        assertTabs(submit(screen(), "admin", "admin", router.device.options.uid));
        // A UID login goes through a local port the system picks, so only the pattern is checked
        // and 9091 must be absent. The address itself is the failure message.
        assertTrue(Config.apiIP, Config.apiIP.matches("https://127\\.0\\.0\\.1:\\d+/") && !Config.apiIP.contains(":9091"));
        assertTrue(Config.downloadIP, Config.downloadIP.matches("http://127\\.0\\.0\\.1:\\d+/"));
        // An unknown UID returns no intent and shows the connection-failure message.
        assertNull(submit(screen(), "admin", "admin", "ZZZ9999")); // no such device
        assertEquals(screen().getString(R.string.connection_fail), dialogMessage());
    }

    @Test
    public void doubleNatRedirectIsFollowedToTheInnerRouter() throws Exception {
        Router.Options o = new Router.Options();
        o.root = router.root;
        o.bind = "127.0.0." + (2 + (router.host.hashCode() & 0x7f));
        o.keystore = router.device.options.keystore;
        o.udpPort = -1;
        o.redirect = router.host;
        Router outer = Router.start(o);
        try {
            assertTabs(submit(screen(), "admin", "admin", o.bind));
        } finally {
            outer.stop();
        }
        // After following the redirect, all three addresses point at the inner router, and
        // uploadIP here ends with a slash.
        assertEquals("https://" + router.host + ":9091/", Config.apiIP);
        assertEquals("http://" + router.host + ":9000/", Config.downloadIP);
        assertEquals("http://" + router.host + ":2000/", Config.uploadIP);
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        LoginActivity screen = screen();
        assertNull(submit(screen, "admin", "wrong", null));
        assertEquals(screen.getString(R.string.login_failed), dialogMessage());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        LoginActivity screen = screen();
        // A name of only a space counts as empty, and with a null address only the name is
        // checked.
        assertNull(submit(screen, " ", "admin", null)); // a local login needs the user name only
        assertEquals(screen.getString(R.string.name_input_empty), dialogMessage());
        // An empty string instead of null gives the remote form with no address, which shows
        // ip_input_empty. When every field is empty, all_input_empty is shown instead.
        assertNull(submit(screen, "admin", "", ""));
        assertEquals(screen.getString(R.string.ip_input_empty), dialogMessage());
        assertNull(submit(screen, "", "", ""));
        assertEquals(screen.getString(R.string.all_input_empty), dialogMessage());
    }

    @Test
    public void rememberMeFillsTheFieldsNextTime() throws Exception {
        LoginActivity screen = screen();
        ((CheckBox) screen.findViewById(R.id.login_cb_rember)).setChecked(true);
        assertTabs(submit(screen, "admin", "admin", router.host));
        LoginActivity next = screen();
        assertEquals("admin", ((EditText) next.findViewById(R.id.login_et_username)).getText().toString());
        assertEquals("admin", ((EditText) next.findViewById(R.id.login_et_password)).getText().toString());
        assertEquals(router.host, ((EditText) next.findViewById(R.id.login_et_ipo)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.login_cb_remote)).isChecked());
        assertTrue(((CheckBox) next.findViewById(R.id.login_cb_rember)).isChecked());
    }

    @Test
    public void newerFirmwareRaisesTheWarning() throws Exception {
        // Detection must be on for the login to compare the router's LatestFirmware and record the
        // warning and update id.
        Config.isFirmwareDetected = true;
        router.device.settings.put("LatestFirmware", "1.2.0");
        router.device.settings.put("UpdateId", "fw-120");
        assertTabs(router.login("admin", "admin"));
        assertTrue(Config.warnning);
        assertEquals("1.2.0", Config.lastFirmwareVersion);
        assertEquals("fw-120", Config.update_id);
    }

    @Test
    public void rebootModeShowsTheRebootingWait() {
        // The "reboot" mode extra makes the screen open showing the rebooting wait dialog.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("mode", "reboot")).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(screen.getString(R.string.rebooting), ((TextView) d.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void backGoesHomeAndInfoOpensTheInformationPage() {
        LoginActivity screen = screen();
        // The info button opens RouterInfoActivity, which carries the same alert switch as the
        // about page.
        screen.findViewById(R.id.login_btn_info).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(RouterInfoActivity.class.getName(), info.getComponent().getClassName());
        RouterInfoActivity page = Robolectric.buildActivity(RouterInfoActivity.class, info).setup().get();
        assertNotNull(page.findViewById(R.id.switch_alert));

        screen.findViewById(R.id.text_back_to_storage).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen = screen();
        // The back press also returns home, and in addition it finishes the login screen.
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
