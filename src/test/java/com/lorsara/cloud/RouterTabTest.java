/*
 * Drives the router tab through the real tab classes against a router served by RouterFixture.
 * Each test logs in, opens the tab and waits for the status page, then switches pages by button
 * and edits rows in the list. Saving goes to the router's settings map, and the test then checks
 * that map and the reloaded rows. Most waits poll a condition: the main looper is idled in virtual
 * time and the test sleeps in real time so background HTTP threads can finish. Rows are read by
 * visible child index, so these lookups only hold while the list is scrolled to the top. The one
 * scrolled test subtracts the first visible position.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorsara.RealTabs;
import com.lorsara.RouterFixture;
import com.lorsara.Utilities.CircularProgressBar;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The router tab against the router's stand-in: status, Wi-Fi, clients, LAN/WAN and the tools. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp", shadows = {RealTabs.Group.class, RealTabs.Tabs.class,
        RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Children.class})
public class RouterTabTest {
    // Supplies the login intent, the served root folder, the host and the device whose settings
    // map the tests seed and read back.
    @Rule
    public final RouterFixture router = new RouterFixture();

    /** Logs in and opens the router tab; its status page is shown. */
    private RouterActivity openRouterTab() throws Exception {
        // The intent from router.login both logs in and starts the tabs; 13 is the row count of
        // the status page.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, router.login("admin", "admin")).setup().get();
        tabs.findViewById(R.id.tab_router).performClick();
        RouterActivity r = (RouterActivity) tabs.getCurrentActivity();
        waitForRows(r, 13);
        return r;
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // The deadline is 20 s of real time. Each pass idles 50 ms of looper time and then sleeps
        // 20 ms so worker threads progress between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    /** Waits until the page shows its rows anew. */
    private static void waitForRows(RouterActivity r, int rows) throws InterruptedException {
        // The child-count check matters because value() reads laid-out children: an adapter with
        // the right count but no layout yet would give null rows.
        waitFor(() -> r.findViewById(R.id.pb).getVisibility() == View.GONE && list(r).getCount() == rows
                && list(r).getChildCount() > 0);
    }

    private static void page(RouterActivity r, int button, int rows) throws InterruptedException {
        // Clearing the adapter first stops waitForRows from matching the previous page. For
        // example, the wireless page has 8 rows both before and after a save, so stale rows would
        // pass at once.
        list(r).setAdapter(null);
        r.findViewById(button).performClick();
        waitForRows(r, rows);
    }

    // The index is a visible child index, not an adapter position.
    private static TextView value(Activity r, int row) {
        return list(r).getChildAt(row).findViewById(R.id.value);
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void statusShowsTheRouterAndItsLiveRate() throws Exception {
        // A 400000-byte file in the served root gives the download below enough bytes to move the
        // rate.
        Files.write(new File(router.root, "a.bin").toPath(), new byte[400000]);
        RouterActivity r = openRouterTab();
        assertEquals("SR-100", value(r, 1).getText().toString());
        assertEquals(router.host, value(r, 3).getText().toString());
        // Row 12 is not laid out on this screen, so its view is built straight from the adapter.
        View key5 = list(r).getAdapter().getView(12, null, list(r)); // below the screen
        assertEquals("key-5ghz", ((TextView) key5.findViewById(R.id.value)).getText().toString());
        // The rate must first settle at zero, so a later non-zero reading can only come from this
        // download.
        waitFor(() -> r.tvDownload.getText().toString().equals("0.0 KB/s"));
        try (InputStream in = new URL(Config.downloadIP + "usb1/a.bin").openStream()) {
            while (in.read() >= 0) ;
        }
        // the rate of the next poll counts the download
        waitFor(() -> !r.tvDownload.getText().toString().equals("0.0 KB/s"));
        assertTrue(r.tvDownload.getText().toString().endsWith(" KB/s"));
    }

    @Test
    public void wifiEditShowsSaveAndSavedSettingsReadBack() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_wireless, 8);
        View save = r.findViewById(R.id.btn_save);
        // The save button stays hidden until a field is edited.
        assertEquals(View.GONE, save.getVisibility());
        ((EditText) value(r, 5)).setText("");
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // An empty SSID is refused with a dialog before any key is checked.
        assertEquals(r.getString(R.string.router_ssid_empty), dialogText());
        ((EditText) value(r, 5)).setText("Upstairs");
        ((SwitchCompat) list(r).getChildAt(0).findViewById(R.id.sectionitem2_btn_switch)).setChecked(false);
        ((Spinner) list(r).getChildAt(6).findViewById(R.id.value)).setSelection(2);
        // The key row appears only after the spinner's choice is handled on the looper, so the
        // test waits for it.
        waitFor(() -> list(r).getChildAt(7).getVisibility() == View.VISIBLE);
        ((EditText) value(r, 7)).setText("short");
        save.performClick();
        assertEquals(r.getString(R.string.router_key_invalid), dialogText());
        ((EditText) value(r, 7)).setText("new-key-5g");
        save.performClick();
        // Saving is asynchronous, so the saved dialog is the signal that the router holds the new
        // settings. Spinner index 2 was stored as WPA-PSK.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().equals(r.getString(R.string.router_saved)));
        assertEquals("false", router.device.settings.get("2.4GHZ.Enabled"));
        assertEquals("WPA-PSK", router.device.settings.get("5GHZ.Security.Type"));
        assertEquals("new-key-5g", router.device.settings.get("5GHZ.Security.Key"));
        // After the save the page reloads from the router, so these values are read back and are
        // not the edited views.
        waitForRows(r, 8);
        assertEquals("Upstairs", value(r, 5).getText().toString());
        assertFalse(((SwitchCompat) list(r).getChildAt(0).findViewById(R.id.sectionitem2_btn_switch)).isChecked());
    }

    // This height overrides the class's 780dp, so the 5 GHz rows (positions 7 and below) have no
    // views.
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h480dp")
    public void wifiSaveOnASmallScreenReadsTheRowsBelowIt() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_wireless, 8);
        assertTrue(list(r).getLastVisiblePosition() < 7); // the 5 GHz rows are below the screen
        ((EditText) value(r, 1)).setText("Attic");
        r.findViewById(R.id.btn_save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().equals(r.getString(R.string.router_saved)));
        assertEquals("Attic", router.device.settings.get("2.4GHZ.SSID"));
        // The 5 GHz SSID keeps its value, so saving takes rows that are off screen from the data
        // rather than from views.
        assertEquals("Router-5GHZ", router.device.settings.get("5GHZ.SSID"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h480dp")
    public void wifiSecurityChosenInAScrolledListShowsTheKeyRowBelowIt() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_wireless, 8);
        list(r).setSelection(7); // scrolled to the 5 GHz rows at the bottom
        // Scrolling is applied on layout, so the test waits until the last row is visible and has
        // moved off the top.
        waitFor(() -> list(r).getFirstVisiblePosition() > 0 && list(r).getLastVisiblePosition() == 7);
        int first = list(r).getFirstVisiblePosition();
        ((Spinner) list(r).getChildAt(6 - first).findViewById(R.id.value)).setSelection(2);
        waitFor(() -> list(r).getChildAt(7 - first).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lanAndWanAddressesSavedAndAWrongOneRefused() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_advanced, 9);
        assertEquals(r.getString(R.string.router_wan_up), value(r, 3).getText().toString());
        ((EditText) value(r, 1)).setText("127.0.0.300");
        r.findViewById(R.id.btn_save).performClick();
        assertEquals(r.getString(R.string.router_ip_invalid), dialogText());
        ((EditText) value(r, 1)).setText("127.0.0.5");
        ((EditText) value(r, 4)).setText("127.0.0.6");
        r.findViewById(R.id.btn_save).performClick();
        // Waiting on the WAN value shows the save reached the router; the page then reloads with
        // both addresses.
        waitFor(() -> "127.0.0.6".equals(router.device.settings.get("Wan.IPAddress")));
        waitForRows(r, 9);
        assertEquals("127.0.0.5", value(r, 1).getText().toString());
        assertEquals("127.0.0.6", value(r, 4).getText().toString());
    }

    @Test
    public void clientBlockedAndUnblocked() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_clients, 4);
        TextView phone = list(r).getChildAt(1).findViewById(R.id.listitem3_tv_dname);
        assertEquals("phone", phone.getText().toString());
        // Blocking stores a "Blocked.<MAC>" key on the router, and the list is rebuilt from the
        // router's answer.
        list(r).getChildAt(1).findViewById(R.id.listitem3_btn_action).performClick();
        waitFor(() -> router.device.settings.containsKey("Blocked.02:00:00:00:00:11"));
        waitForRows(r, 4);
        // connected: laptop; blocked: phone
        assertEquals("laptop", ((TextView) list(r).getChildAt(1).findViewById(R.id.listitem3_tv_dname)).getText().toString());
        assertEquals("phone", ((TextView) list(r).getChildAt(3).findViewById(R.id.listitem3_tv_dname)).getText().toString());
        // The phone now sits at row 3. Its action button unblocks it and removes the key, and
        // after the reload it returns to row 1.
        list(r).getChildAt(3).findViewById(R.id.listitem3_btn_action).performClick();
        waitFor(() -> !router.device.settings.containsKey("Blocked.02:00:00:00:00:11"));
        waitForRows(r, 4);
        assertEquals("phone", ((TextView) list(r).getChildAt(1).findViewById(R.id.listitem3_tv_dname)).getText().toString());
    }

    @Test
    public void configBackupDownloadedIntoTmpAndShared() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_advanced, 9);
        // Row 6 of the advanced page downloads the configuration, writes it to a temp file on
        // external storage and shares it through a chooser.
        list(r).getChildAt(6).performClick();
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("SR-100 Configuration Backup - "));
        File backup = new File(Environment.getExternalStorageDirectory(), "MESSHU_Drive/.tmp/backup.conf");
        assertEquals(Uri.fromFile(backup), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file holds the router's settings as JSON, so a known SSID pair must appear in it.
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("\"5GHZ.SSID\":\"Router-5GHZ\""));
    }

    @Test
    public void cacheCleared() throws Exception {
        // External storage is marked mounted so that getExternalCacheDir gives a usable folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RouterActivity r = openRouterTab();
        // 3 × 1024 × 1024 bytes is shown as "3 MB" in row 8.
        Files.write(new File(r.getExternalCacheDir(), "a.tmp").toPath(), new byte[3 * 1024 * 1024]);
        page(r, R.id.btn_advanced, 9);
        TextView size = list(r).getChildAt(8).findViewById(R.id.size);
        assertEquals("3 MB", size.getText().toString());
        list(r).getChildAt(8).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        assertEquals(r.getString(R.string.clean_done), dialogText());
        // The size row is only reset after the dialog's OK is tapped, and by then the cache folder
        // is empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals("0 MB", size.getText().toString());
        assertEquals(0, r.getExternalCacheDir().list().length);
    }

    @Test
    public void wifiKeyShownAsQrCodeSavedAndShared() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_advanced, 9);
        // Row 7 opens the QR screen for the 2.4 GHz key.
        list(r).getChildAt(7).performClick();
        Intent open = shadowOf(r).getNextStartedActivity();
        assertEquals(QrcodeActivity.class.getName(), open.getComponent().getClassName());
        QrcodeActivity q = Robolectric.buildActivity(QrcodeActivity.class, open).setup().get();
        ImageView image = q.findViewById(R.id.qr_code);
        waitFor(() -> image.getDrawable() != null);
        assertEquals("key-2.4ghz", ((TextView) q.findViewById(R.id.key)).getText().toString());
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The bitmap is decoded back with ZXing, so the test checks the shown code and not only
        // the caption.
        assertEquals("key-2.4ghz", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText());
        File jpg = new File(Environment.getExternalStorageDirectory(), "EnShareQRCode.jpg");
        assertTrue(jpg.length() > 0);
        // a mail app that takes several files
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("image/*");
        shadowOf(q.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.mail", "Send"));
        shadowOf(q.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.mail", "Send"), filter);
        q.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(q).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(jpg), share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void firmwareUpgradeRunsItsRingAndOkGoesToLogin() throws Exception {
        // The static firmware flag and the two seeded settings make the firmware screen offer
        // version 1.1.0.
        Config.isFirmwareDetected = true;
        router.device.settings.put("LatestFirmware", "1.1.0");
        router.device.settings.put("UpdateId", "fw-110");
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_advanced, 9);
        r.findViewById(R.id.btn_firmware).performClick();
        Intent open = shadowOf(r).getNextStartedActivity();
        firmware_upgrate_Activity f = Robolectric.buildActivity(firmware_upgrate_Activity.class, open).setup().get();
        assertEquals("1.1.0", ((TextView) f.findViewById(R.id.TextVersion)).getText().toString());
        f.findViewById(R.id.done).performClick();
        waitFor(() -> f.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE);
        assertEquals("1.1.0", router.device.settings.get("FirmwareVersion"));
        // Five minutes of looper time run the progress ring's posted steps to 100 with no real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(100, ((CircularProgressBar) f.findViewById(R.id.circularprogressbar)).getProgress());
        f.findViewById(R.id.ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rebootEndsTheLoginAndOpensTheLoginScreenInRebootMode() throws Exception {
        RouterActivity r = openRouterTab();
        page(r, R.id.btn_advanced, 9);
        r.findViewById(R.id.btn_reboot).performClick();
        // The reboot only starts after the confirm dialog's positive button is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        Intent login = shadowOf(r).getNextStartedActivity();
        assertEquals("reboot", login.getStringExtra("mode"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the reboot ended the login
        TransferAgent.sendRequest(Config.apiIP, "CheckAlive", null);
        TransferAgent.waitToResponse_Login();
        assertEquals("ERROR", TransferAgent.mLoginResult);
    }
}
