/*
 * Drives the phone-file explorer's upload path end to end under Robolectric, against a router that
 * the RouterFixture rule provides for each test. The upload helper selects rows, taps Upload,
 * fills in the login dialog when it appears, builds the UploadActivity from the intent the
 * explorer started, and polls until the screen reports all done. It then compares each file byte
 * for byte with its copy in the router's root. The first test runs several uploads on one explorer
 * and logs the router out between them, so each login kind is used in turn: local, remote by
 * address and remote by UID. The tests also check the Config fields each login leaves behind.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.RouterFixture;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static com.lorsara.afile.ExplorerTest.openFromHome;
import static com.lorsara.afile.ExplorerTest.row;
import static com.lorsara.afile.ExplorerTest.write;
import static org.robolectric.Shadows.shadowOf;

/** Upload from the phone's files: not logged in → the login dialog → the upload screen → the router's folder. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerUploadTest {
    @Rule
    public final RouterFixture router = new RouterFixture();

    /**
     * Sleeps the test thread so background work can run, then moves the main looper's clock on by
     * 50 ms so posted and delayed main-thread messages fire. One call costs about 100 ms, so the
     * 600-turn polls below give up after roughly a minute.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Selects the files, taps Upload, logs in with the dialog unless still logged in (remote: the typed
     * address or UID, or null for a local login) and runs the upload screen the explorer starts; gives
     * its progress text once the files are in the router's folder.
     */
    private String upload(ExplorerActivity explorer, boolean loggedIn, String remote, File... files) throws Exception {
        // A long click starts selection with the first file and later files join with plain
        // clicks, so at least one file must be passed.
        row(explorer, files[0].getName()).performLongClick();
        for (int i = 1; i < files.length; i++) row(explorer, files[i].getName()).performClick();
        shadowOf(explorer).clickMenuItem(R.id.action_upload);
        Intent next = null;
        boolean dialogShown = false;
        // Polls until the explorer has started a new activity. The dialogShown flag makes sure the
        // dialog is filled and submitted at most once, even if it stays visible over several
        // turns.
        for (int t = 0; t < 600 && next == null; t++) {
            idle();
            LoginDialogFragment login = (LoginDialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("login");
            // The fragment can be found by its "login" tag before its dialog is up, so the fields
            // are filled in only once the dialog is showing.
            if (!dialogShown && login != null && login.getDialog().isShowing()) {
                dialogShown = true;
                MaterialDialog dialog = (MaterialDialog) login.getDialog();
                ((EditText) dialog.findViewById(R.id.login_et_username)).setText("admin");
                ((EditText) dialog.findViewById(R.id.login_et_password)).setText("admin");
                ((CheckBox) dialog.findViewById(R.id.login_cb_remote)).setChecked(remote != null);
                if (remote != null) ((EditText) dialog.findViewById(R.id.login_et_ipo)).setText(remote);
                dialog.getActionButton(DialogAction.POSITIVE).performClick();
            }
            next = shadowOf(explorer).getNextStartedActivity();
        }
        // Passes only when the dialog appeared in the not-logged-in case and was absent otherwise,
        // so a kept session must skip the dialog.
        assertEquals("the login dialog only when not logged in", !loggedIn, dialogShown);
        assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
        // Builds the screen from the explorer's own intent so it receives the same extras; setup
        // takes it through create, start and resume.
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
        TextView title = (TextView) screen.findViewById(R.id.text_status_title);
        // Uses the same polling budget as the wait above, this time for the status title to change
        // to the all-done string.
        for (int t = 0; t < 600 && !title.getText().toString().equals(screen.getString(R.string.all_done)); t++) idle();
        assertEquals(screen.getString(R.string.all_done), title.getText().toString());
        for (File f : files) {
            // Each upload is expected at the top level of the router's root under its own file
            // name.
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(router.root, f.getName()).toPath()));
        }
        // The progress text reads done/total, for example "2/2" after the two-file upload.
        return ((TextView) screen.findViewById(R.id.text_upload_progress)).getText().toString();
    }

    @Test
    public void uploadLogsInLocallyByAddressAndByUidThenSendsTheChosenFiles() throws Exception {
        // Files grow by 100 bytes each: f[0] is 100 bytes and f[4] is 500.
        File[] f = new File[5];
        for (int i = 0; i < f.length; i++) {
            f[i] = write(new File(Environment.getExternalStorageDirectory(), "f" + i + ".txt"), 100 * (i + 1), 0);
        }
        ExplorerActivity explorer = openFromHome(R.id.btn_all);

        assertEquals("2/2", upload(explorer, false, null, f[0], f[1]));
        assertEquals("1/1", upload(explorer, true, null, f[2])); // still logged in: no dialog
        // Logging out on the router side makes the next upload go through the dialog again.
        router.device.logout();
        assertEquals("1/1", upload(explorer, false, router.host, f[3]));
        assertEquals("remote", Config.login_mode);
        router.device.logout();
        // A UID typed into the address field gives a remote login whose connectmode is recorded as
        // "UID".
        assertEquals("1/1", upload(explorer, false, router.device.options.uid, f[4]));
        assertEquals("UID", Config.connectmode); // through the tunnel
    }

    @Test
    public void remoteLoginByAddressToARouterOfferingHttpRetriesByHttp() throws Exception {
        router.device.settings.put("AgentCapability", "1"); // the app moves to http 9090
        File f = write(new File(Environment.getExternalStorageDirectory(), "f.txt"), 100, 0);
        assertEquals("1/1", upload(openFromHome(R.id.btn_all), false, router.host, f));
        assertEquals("remote", Config.login_mode);
        // The API address ends with a slash and uses port 9090 over plain http, unlike the https
        // form the login uses otherwise.
        assertEquals("http://" + router.host + ":9090/", Config.apiIP);
    }
}
