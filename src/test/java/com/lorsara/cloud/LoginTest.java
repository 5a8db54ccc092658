package com.lorsara.cloud;

import android.content.Intent;

import com.lorsara.RouterFixture;
import com.lorsara.settings.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Logging in from the login screen to the router's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final RouterFixture router = new RouterFixture();

    @Test
    public void localLogin() throws Exception {
        Intent next = router.login("admin", "admin");
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://" + router.host + ":9091/", Config.apiIP);
    }
}
