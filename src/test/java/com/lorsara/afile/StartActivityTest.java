package com.lorsara.afile;

import android.content.Intent;

import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void pointDiscoveryHere() {
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
    }

    @Test
    public void splashOpensIntroOnFirstRun() throws Exception {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(Config.vWidth > 0);
        Thread.sleep(3000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
