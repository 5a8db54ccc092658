/*
 * Drives TabsActivity under Robolectric, using the RealTabs shadows so that clicking a tab's radio
 * button starts that tab's activity. The RouterFixture rule supplies the logged-in start intent,
 * and a share intent stands in for a start with no login. The tests check which activity each tab
 * shows for an admin, a guest and a shared file. The last test checks that Polling_service counts
 * one success, then one error once the router logs the device out, and that the error sends the
 * app back to LoginActivity.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsara.RealTabs;
import com.lorsara.RouterFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** After the login: the tabs, the keep-alive and the way back to the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Children.class})
public class TabsTest {
    // Each test gets a fresh fixture, so logins and logouts do not carry over between tests.
    @Rule
    public final RouterFixture router = new RouterFixture();

    // Clicks the radio button with that id, then returns the ActivityGroup's current activity,
    // which is the activity that click brought up.
    private static Activity tab(TabsActivity tabs, int radio) {
        tabs.findViewById(radio).performClick();
        return tabs.getCurrentActivity();
    }

    // Depth-first search of the view tree for a TextView whose text starts with the given prefix,
    // so a long message can be matched by its first words.
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void adminGetsRouterStorageAndAboutTabs() throws Exception {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, router.login("admin", "admin")).setup().get();
        // An admin login yields exactly three tabs, and the first one shown is RouterMainActivity.
        assertEquals(3, tabs.getTabHost().getTabWidget().getTabCount());
        assertTrue(tabs.getCurrentActivity() instanceof RouterMainActivity);
        assertTrue(tab(tabs, R.id.tab_router) instanceof RouterActivity);
        assertTrue(tab(tabs, R.id.tab_about) instanceof AboutActivity);
    }

    @Test
    public void guestGetsTheGuestRouterTab() throws Exception {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, router.login("guest", "guest")).setup().get();
        Activity routerTab = tab(tabs, R.id.tab_router);
        assertTrue(routerTab instanceof Offline_router);
        assertTrue(shows(routerTab.getWindow().getDecorView(), "Guests"));
    }

    @Test
    public void offlineTabsShowWhenAFileIsShared() {
        // There is no router.login here, so the tabs start from a shared file with no session and
        // fall back to the offline activities.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.txt"));
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, share).setup().get();
        assertTrue(tabs.getCurrentActivity() instanceof Offline_document);
        Activity routerTab = tab(tabs, R.id.tab_router);
        assertTrue(routerTab instanceof Offline_router);
        assertTrue(shows(routerTab.getWindow().getDecorView(), "Router settings need"));
        assertTrue(tab(tabs, R.id.tab_about) instanceof AboutActivity);
    }

    @Test
    public void pollingChecksAliveAndALostLoginSendsTheTabsBackToLogin() throws Exception {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, router.login("admin", "admin")).setup().get();
        Polling_service polling = Robolectric.buildService(Polling_service.class).create().get();
        // Polling runs off this thread, so the loop checks every 100 ms, up to 100 times (about 10
        // s), until either counter has moved.
        for (int i = 0; i < 100 && polling.OKCount + polling.errorCount == 0; i++) Thread.sleep(100);
        // The service is destroyed before the assertion, which therefore expects exactly one
        // successful check.
        polling.onDestroy();
        assertEquals(1, polling.OKCount);

        // After the fixture's device logs out, the next check made by a fresh service counts as an
        // error.
        router.device.logout();
        polling = Robolectric.buildService(Polling_service.class).create().get();
        for (int i = 0; i < 100 && polling.OKCount + polling.errorCount == 0; i++) Thread.sleep(100);
        polling.onDestroy();
        assertEquals(1, polling.errorCount);
        // Advances the main looper 600 ms on its clock so that work posted after the error can
        // start LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the login screen replaces the tabs' task rather
        // than stacking on it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(tabs.getCurrentActivity().isFinishing());
    }
}
