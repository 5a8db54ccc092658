package com.lorsara.afile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.cleveroad.slidingtutorial.TutorialFragment;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App set-up, the intro, and the home screen's buttons and share target. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The share folder is Config.FILE_PATH under external storage. setUp only builds the path, and
     * the code under test creates the folder when it copies into it.
     */
    private File shareFolder;

    @Before
    public void setUp() {
        // Config is static, so the discovery address is set again before every test.
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
        shareFolder = new File(Environment.getExternalStorageDirectory(), Config.FILE_PATH); // not made yet
    }

    /**
     * The application shadow collects the intents started by any activity, so one queue serves
     * every screen here.
     */
    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void applicationSetsUpImageLoaderAndTracker() {
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(((com.lorsara.cloud.EnShareApplication) RuntimeEnvironment.getApplication()).getDefaultTracker());
    }

    @Test
    public void introSkipMarksIntroSeenAndOpensHome() {
        // setup takes the activity to resumed, so the tutorial fragment is attached to
        // R.id.container by the time it is looked up.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TutorialFragment f = (TutorialFragment) intro.getFragmentManager().findFragmentById(R.id.container);
        assertNotNull(f);
        intro.findViewById(com.cleveroad.slidingtutorial.R.id.tvSkip).performClick();
        // Skipping stores PREF_INTRO_STARTED as true. The splash screen reads this flag to go
        // straight to home, as StartActivityTest shows.
        assertTrue(new TinyDB(intro).getBoolean("PREF_INTRO_STARTED"));
        assertEquals(MainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void homeButtonsOpenExplorerIntroAndLogin() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btn_all, R.id.btn_doc, R.id.btn_video, R.id.btn_photo, R.id.btn_music};
        SimpleUtils.ExplorerType[] types = {SimpleUtils.ExplorerType.ALL, SimpleUtils.ExplorerType.DOCUMENT,
                SimpleUtils.ExplorerType.VIDEO, SimpleUtils.ExplorerType.ALBUM, SimpleUtils.ExplorerType.MUSIC};
        // Buttons and explorer types are paired by index, so btn_photo must yield ALBUM. The two
        // arrays have to stay the same length and order.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent it = app().getNextStartedActivity();
            assertEquals(ExplorerActivity.class.getName(), it.getComponent().getClassName());
            assertEquals(types[i], it.getSerializableExtra("intent_extra_explorer_type"));
        }
        home.findViewById(R.id.btn_info).performClick();
        assertEquals(IntroActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        // The login link starts LoginActivity and also finishes the home screen.
        home.findViewById(R.id.textView_st).performClick();
        assertEquals(LoginActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Creates any missing parent folders, writes the text as UTF-8 and returns f so the call can
     * be used inline.
     */
    private static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    private static void waitFor(File f) throws InterruptedException {
        // Waits up to 50 × 100 ms, about five seconds. It returns quietly on timeout, so a missing
        // copy shows up as a failed read in the caller.
        for (int i = 0; i < 50 && !f.exists(); i++) Thread.sleep(100); // copied on the activity's thread
    }

    @Test
    public void sharedFilesAreCopiedIntoTheShareFolder() throws Exception {
        // Source files sit in Download on the SD path, away from the share folder they are copied
        // into.
        File a = write(new File(Config.SD_PATH, "Download/a.txt"), "one");
        File b = write(new File(Config.SD_PATH, "Download/b.txt"), "two");
        // A single share carries one Uri in EXTRA_STREAM, while the multiple form below carries an
        // ArrayList under the same key.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a));
        Robolectric.buildActivity(MainActivity.class, send).setup();
        waitFor(new File(shareFolder, "a.txt"));
        assertEquals("one", new String(Files.readAllBytes(new File(shareFolder, "a.txt").toPath()), "UTF-8"));

        ArrayList<Uri> many = new ArrayList<>();
        many.add(Uri.fromFile(b));
        Intent sendMany = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many);
        Robolectric.buildActivity(MainActivity.class, sendMany).setup();
        waitFor(new File(shareFolder, "b.txt"));
        assertEquals("two", new String(Files.readAllBytes(new File(shareFolder, "b.txt").toPath()), "UTF-8"));
    }

    /** A mail attachment whose display name tries to leave the share folder. */
    public static class MailProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment().replace('_', '/')});
            return c;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mailAttachmentIsCopiedButANameLeavingTheFolderIsRefused() throws Exception {
        new File(Config.SD_PATH, "Download").mkdirs();
        // Registers the provider under the authority the URIs below use, so the content resolver
        // sends their name queries to it.
        Robolectric.buildContentProvider(MailProvider.class).create("com.google.android.gm.sapi");
        Uri note = Uri.parse("content://com.google.android.gm.sapi/att/note.txt");
        // Only the first URI is given bytes to read; the escaping URI is never given a stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(note, new ByteArrayInputStream("mail".getBytes("UTF-8")));

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, note)).setup();
        // Unlike the file shares above, the copy is read right after setup with no waiting.
        assertEquals("mail", new String(Files.readAllBytes(new File(shareFolder, "note.txt").toPath()), "UTF-8"));

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://com.google.android.gm.sapi/att/.._escaped.txt"))).setup();
        // "../escaped.txt" would resolve to the share folder's parent, so the test checks that no
        // file appeared there.
        assertFalse(new File(shareFolder.getParentFile(), "escaped.txt").exists());
    }
}
