/*
 * Tests the splash screen. On create it records the screen size in Config, applies the saved
 * language and sends a discovery packet. After a timer it finishes and starts the next screen: the
 * intro on first run, home once the intro is marked seen, or login when launched by a mesh event
 * carrying credentials. nextAfterSplash builds the activity, waits in real time for the timer
 * thread, and then reads the intent it started. Config is static, so the discovery address is
 * reset before each test.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.Bundle;

import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.afile.udpsearch.UdpDiscoverer;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen: screen size, saved language, discovery and the route to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void pointDiscoveryHere() {
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
    }

    /**
     * Checks the welcome image exists before waiting, then requires that the splash has finished
     * itself and returns the intent it started.
     */
    private Intent nextAfterSplash(Intent launch) throws InterruptedException {
        StartActivity a = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertNotNull(a.findViewById(R.id.img_welcome));
        Thread.sleep(3000); // the splash timer is a real thread
        assertTrue(a.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesToIntroThenToHome() throws Exception {
        Utilities.setLanguage(RuntimeEnvironment.getApplication(), "TW");
        Intent next = nextAfterSplash(null);
        // Default Robolectric display values must give a positive width and height and must not
        // count as a tablet.
        assertTrue(Config.vWidth > 0 && Config.vHeight > 0);
        assertFalse(Config.istablet);
        assertEquals(Locale.TRADITIONAL_CHINESE,
                RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        // Marks the intro as seen and switches to English, so the second splash should go home and
        // apply the English locale.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("PREF_INTRO_STARTED", true);
        Utilities.setLanguage(RuntimeEnvironment.getApplication(), "EN");
        next = nextAfterSplash(null);
        assertEquals(Locale.ENGLISH, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashSendsDiscoveryToTheConfiguredAddress() throws Exception {
        // Binds port 0 on loopback so the system picks a free port, which then becomes
        // Config.discovery_port. receive blocks for at most the five-second timeout and throws if
        // nothing arrives.
        try (DatagramSocket router = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            router.setSoTimeout(5000);
            Config.discovery_port = router.getLocalPort();
            Robolectric.buildActivity(StartActivity.class).setup();
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            router.receive(p);
            // Only the packet's first three bytes are compared. They are decoded as ISO-8859-1,
            // one character per byte, against upd_id as converted by the discoverer.
            assertEquals(UdpDiscoverer.convertHex2String(Config.upd_id), new String(p.getData(), 0, 3, "ISO-8859-1"));
        }
    }

    @Test
    public void meshEventHandsCredentialsToLogin() throws Exception {
        // The login intent renames these extras: strPassword becomes strPass, strIP becomes strIp,
        // strUID becomes strUid and isLocal becomes islocal. It also adds isFromEnMesh, as the
        // assertions below check.
        Intent mesh = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("EventMesh", true).putExtra("strIP", "127.0.0.1").putExtra("strUser", "admin")
                .putExtra("strPassword", "secret").putExtra("strUID", "ABC1234").putExtra("isLocal", true);
        Intent next = nextAfterSplash(mesh);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Bundle b = next.getExtras();
        assertEquals("admin", b.getString("strUser"));
        assertEquals("secret", b.getString("strPass"));
        assertEquals("127.0.0.1", b.getString("strIp"));
        assertEquals("ABC1234", b.getString("strUid"));
        assertTrue(b.getBoolean("islocal"));
        assertTrue(b.getBoolean("isFromEnMesh"));
    }
}
