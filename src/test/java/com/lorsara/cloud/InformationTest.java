/*
 * Tests the about page: its help and about web views, version texts, language choice,
 * firmware-alert switch and temp-folder cleaning. Each test builds a fresh AboutActivity, so state
 * that has to survive, such as the language or the alert setting, is read back through Utilities
 * or through a new page. Dialogs are reached through the shadows' latest dialog, and the main
 * looper is idled where the page posts work.
 */
package com.lorsara.cloud;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsara.Utilities.Utilities;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The about tab (the information page, also behind the login screen's info button). */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Before
    public void setUp() {
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
    }

    /**
     * Builds a new page on each call, reading whatever settings are currently saved.
     */
    private static AboutActivity page() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void helpAndAboutPagesWithTheVersions() {
        AboutActivity page = page();
        // The WebView shadow records the last loadDataWithBaseURL call, and the help page's HTML
        // must contain "Logging in".
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("Logging in"));
        page.findViewById(R.id.about_b).performClick();
        // The about and info buttons switch which layout is visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_about).getVisibility());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView2)).getLastLoadDataWithBaseURL().data.contains("About this app"));
        assertTrue(text(page.findViewById(R.id.gen_version)).endsWith("vjava-stand-in"));
        page.findViewById(R.id.info_b).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_info).getVisibility());
        assertEquals("vjava-stand-in", text(page.findViewById(R.id.TextNetworkVersion)));
    }

    @Test
    public void languageChoiceIsConfirmedSavedAndApplied() {
        AboutActivity page = page();
        page.findViewById(R.id.info_b).performClick();
        page.findViewById(R.id.language_button).performClick();
        // Picks the third item in the language list, then confirms in the follow-up dialog. The
        // saved value is "TW", the locale becomes Traditional Chinese and the label shows its own
        // name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TW", Utilities.getLanguage(page));
        assertEquals(Locale.TRADITIONAL_CHINESE, page.getResources().getConfiguration().locale);
        assertEquals("繁體中文", text(page.findViewById(R.id.Language_setting)));
    }

    @Test
    public void firmwareAlertSwitchTurnsOffOnlyWhenConfirmed() {
        AboutActivity page = page();
        ToggleButton alert = page.findViewById(R.id.switch_alert);
        // The alert switch starts on while no choice has been saved.
        assertTrue(alert.isChecked());
        alert.setChecked(false);
        // Cancelling the confirmation turns the switch back on and keeps the saved setting true.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        assertTrue(alert.isChecked());
        assertTrue(Utilities.getShowAlert(page));
        alert.setChecked(false);
        // In this dialog the detail button is the one that confirms. It saves false and clears
        // Config.isFirmwareDetected.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_detail).performClick();
        assertFalse(Utilities.getShowAlert(page));
        assertFalse(Config.isFirmwareDetected);
        // A new page reads the saved choice, so its switch starts off.
        assertFalse(((ToggleButton) page().findViewById(R.id.switch_alert)).isChecked());
    }

    @Test
    public void clearingTheTempFolder() throws Exception {
        File temp = new File(Config.SD_PATH + "/.MESSHU_Drive-temp");
        temp.mkdirs();
        File cached = new File(temp, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3000 bytes show as "2 KB": 3000 / 1024 = 2.93, so the size is truncated rather than
            // rounded.
            out.write(new byte[3000]);
        }
        AboutActivity page = page();
        assertEquals("2 KB", text(page.findViewById(R.id.size)));
        page.findViewById(R.id.listitem4_btn_action).performClick();
        Thread.sleep(2500); // the page waits two seconds after deleting
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.clean_done), text(done.findViewById(R.id.message)));
        done.findViewById(R.id.ok_btn).performClick();
        // Once the folder is empty the size reads "0 MB", so the unit changes at zero.
        assertEquals("0 MB", text(page.findViewById(R.id.size)));
    }
}
