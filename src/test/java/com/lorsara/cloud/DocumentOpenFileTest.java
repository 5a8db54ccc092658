/*
 * Tests Document_OpenFile, which turns a router path or a phone path into a view intent. Router
 * video and music open directly by URL, while router documents are fetched to the phone first and
 * then opened. Unknown types show a "file can't open" toast, and photos go to ImagePagerActivity
 * with the download address prefixed. assertViews checks the action and MIME type, then opens the
 * intent's data URL and compares what it serves. The object works on a blank resumed Activity, and
 * the intents it starts are read from the application's queue.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lorsara.RouterFixture;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Opening a file of the router or of the phone in another app, or in the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class DocumentOpenFileTest {
    @Rule
    public final RouterFixture router = new RouterFixture();
    private Document_OpenFile open;

    @Before
    public void setUp() {
        // A plain resumed Activity is enough context for the opener to start intents and show
        // toasts.
        open = new Document_OpenFile(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent views type; what its address gives is content. */
    private static void assertViews(Intent it, String type, String content) throws Exception {
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(type, it.getType());
        try (InputStream in = new URL(it.getData().toString()).openStream()) {
            assertEquals(content, new String(in.readAllBytes()));
        }
    }

    @Test
    public void routerFilesOpenInOtherAppsAndThePhotoViewer() throws Exception {
        // Names containing a space check that the paths still work once turned into URLs, since
        // assertViews actually opens them.
        new File(router.root, "my files").mkdir();
        for (String name : new String[]{"a b.mp4", "a b.mp3", "a b.pdf", "a b.xyz"}) {
            Files.write(new File(router.root, "my files/" + name).toPath(), name.getBytes());
        }
        // Logging in first sets the Config addresses that the opener builds its URLs from.
        assertNotNull(router.login("admin", "admin"));
        open.openVideo("/usb1/my files/a b.mp4");
        assertViews(next(), "video/*", "a b.mp4");
        open.openMusic("/usb1/my files/a b.mp3");
        assertViews(next(), "audio/*", "a b.mp3");

        open.openDoc("/usb1/my files/a b.pdf", 0); // fetched to the phone first
        // Polls up to 50 × 100 ms, idling the main looper each turn, until some intent has been
        // started for the fetched document.
        for (int i = 0; i < 50 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertViews(next(), "application/pdf", "a b.pdf");
        open.openDoc("/usb1/my files/a b.xyz", 0);
        // Gives the unknown-type attempt half a second plus a looper idle, then expects no intent
        // and the toast instead.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());
        assertEquals("file can't open", ShadowToast.getTextOfLatestToast());

        // No jpg is created. The photo path only builds an address, Config.downloadIP joined to
        // the path with its space kept as is.
        open.openPhoto("/usb1/my files/a b.jpg");
        Intent photo = next();
        assertEquals(ImagePagerActivity.class.getName(), photo.getComponent().getClassName());
        assertArrayEquals(new String[]{Config.downloadIP + "/usb1/my files/a b.jpg"}, photo.getStringArrayExtra("URLPath"));
    }

    @Test
    public void phoneFilesOpenInOtherApps() {
        // Phone files open in place under the app's drive folder without any fetch.
        String dir = Config.SD_PATH + "/MESSHU_Drive/";
        open.collection_openVideo(dir + "a.mp4");
        Intent it = next();
        assertEquals("video/*", it.getType());
        assertTrue(it.getData().getPath().endsWith(dir + "a.mp4"));
        open.collection_openMusic(dir + "a.mp3");
        it = next();
        assertEquals("audio/*", it.getType());
        assertTrue(it.getData().getPath().endsWith(dir + "a.mp3"));
        // A .docx opens as application/msword, and the data path is the file path itself.
        open.collection_openDoc(dir + "a.docx", 1);
        it = next();
        assertEquals("application/msword", it.getType());
        assertEquals(new File(dir, "a.docx").getPath(), it.getData().getPath());
    }
}
