/*
 * Drives the phone-side file explorer end to end under Robolectric: each test opens a category
 * from the home screen, acts on the list as a user would, and checks the visible row names, icons,
 * started intents and the files on disk. A fixed tree is built in external storage before each
 * test, and the helpers read rows by laying out the RecyclerView. Work that finishes on other
 * threads is awaited by idling the main looper in short rounds until a condition holds.
 */
package com.lorsara.afile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone's files: browse by category, sort, bookmarks, paste, delete, photo viewer, folder watcher. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    private File root;
    private File docs;

    @Before
    public void setUp() throws Exception {
        // Points the app's device search at a loopback address and port for every test.
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
        root = Environment.getExternalStorageDirectory();
        docs = new File(root, "Docs");
        // Docs holds one file, so its row reads "1 Files" until a test adds more.
        write(new File(docs, "inner.txt"), 1, 0);
        FileOutputStream out = new FileOutputStream(new File(root, "a.jpg"));
        // a.jpg carries real PNG-compressed pixels, 200 by 200, so the thumbnail loader can decode
        // it; it is also by far the largest file, which puts it last in size order.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Sizes c 1, e 2, d 3, b 5, a largest, and times d > c > a > e > b, give the size and date
        // orders checked in the first test.
        new File(root, "a.jpg").setLastModified(30000000000L);
        write(new File(root, "b.png"), 5, 10000000000L);
        write(new File(root, "c.txt"), 1, 40000000000L);
        write(new File(root, "d.mp4"), 3, 50000000000L);
        write(new File(root, "e.mp3"), 2, 20000000000L);
    }

    static File write(File f, int size, long time) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        // A time of 0 leaves the file's current modification time.
        if (time > 0) f.setLastModified(time);
        return f;
    }

    /** Home screen → category button → the explorer it starts. */
    static ExplorerActivity openFromHome(int button) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        // The intent the category button starts carries the category the explorer then lists.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
    }

    static List<View> rows(Activity a, int list) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Rows animate in and out, so the looper is run a second ahead before reading them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // row animations end
        // A RecyclerView creates its row views only during layout; the 3000 pixel height makes
        // every row of these short lists a child, in list order.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (View row : rows(a, R.id.list_browser)) names.add(((TextView) row.findViewById(R.id.top_view)).getText().toString());
        return names;
    }

    static View row(Activity a, String name) {
        for (View row : rows(a, R.id.list_browser)) {
            if (((TextView) row.findViewById(R.id.top_view)).getText().toString().equals(name)) return row;
        }
        // The message lists the rows shown, which helps when a name is missing or misspelt.
        throw new AssertionError("no row " + name + " in " + names(a));
    }

    /** Lets the main looper and the tasks' threads run until cond holds. */
    private static void waitUntil(Callable<Boolean> cond) throws Exception {
        // Each round idles the main looper 20 ms and sleeps 30 ms, so work on other threads can
        // post its result; after 100 rounds, about 5 s, the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.call()) return;
            Thread.sleep(30);
        }
        fail("condition never held");
    }

    @Test
    public void eachCategoryListsItsFilesWithPhotoThumbnailsAndSorts() throws Exception {
        int[] buttons = {R.id.btn_all, R.id.btn_doc, R.id.btn_video, R.id.btn_photo, R.id.btn_music};
        // Each category lists the Docs folder first and then only its own file types, so all five
        // buttons get a different list.
        String[][] expected = {{"Docs", "a.jpg", "b.png", "c.txt", "d.mp4", "e.mp3"}, {"Docs", "c.txt"},
                {"Docs", "d.mp4"}, {"Docs", "a.jpg", "b.png"}, {"Docs", "e.mp3"}};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(Arrays.asList(expected[i]), names(openFromHome(buttons[i])));
        }

        final ExplorerActivity all = openFromHome(R.id.btn_all);
        final ImageView thumb = (ImageView) row(all, "a.jpg").findViewById(R.id.row_image);
        // Robolectric records the decoded source in the bitmap's description, so a description
        // naming a.jpg means the thumbnail came from the file itself and not from a placeholder.
        waitUntil(() -> shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getDescription().contains("a.jpg"));
        assertTrue(((TextView) row(all, "Docs").findViewById(R.id.dateview)).getText().toString().startsWith("1 Files, "));

        ShadowActivity shadow = shadowOf(all);
        shadow.clickMenuItem(R.id.action_sort_size);
        // Size order is ascending after the folder: c 1, e 2, d 3, b 5, then a.jpg.
        assertEquals(Arrays.asList("Docs", "c.txt", "e.mp3", "d.mp4", "b.png", "a.jpg"), names(all));
        shadow.clickMenuItem(R.id.action_sort_date);
        // Date order is newest first: d 50e9, c 40e9, a 30e9, e 20e9, b 10e9.
        assertEquals(Arrays.asList("Docs", "d.mp4", "c.txt", "a.jpg", "e.mp3", "b.png"), names(all));
        shadow.clickMenuItem(R.id.action_sort_type);
        // Type order follows the extension: jpg, mp3, mp4, png, txt.
        assertEquals(Arrays.asList("Docs", "a.jpg", "e.mp3", "d.mp4", "b.png", "c.txt"), names(all));
        shadow.clickMenuItem(R.id.action_sort_name);
        assertEquals(Arrays.asList("Docs", "a.jpg", "b.png", "c.txt", "d.mp4", "e.mp3"), names(all));

        row(all, "Docs").performClick();
        assertEquals(Arrays.asList("inner.txt"), names(all));
        // Back in a subfolder returns to its parent; back at the root finishes the explorer.
        all.onBackPressed();
        assertEquals("Docs", names(all).get(0));
        all.onBackPressed();
        assertTrue(all.isFinishing());
    }

    private static int heart(View row) {
        // Identifies the heart by the drawable resource it was made from: btn_heart_h marked,
        // btn_heart_n not.
        return shadowOf(((ImageView) row.findViewById(R.id.img_bookmark)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void heartBookmarksAFileAndTheFavouritesListShowsAndOpensIt() {
        ExplorerActivity all = openFromHome(R.id.btn_all);
        row(all, "c.txt").findViewById(R.id.img_bookmark).performClick();
        row(all, "Docs").findViewById(R.id.img_bookmark).performClick();
        assertEquals(R.drawable.btn_heart_h, heart(row(all, "c.txt")));
        assertEquals(R.drawable.btn_heart_n, heart(row(all, "a.jpg")));

        all.findViewById(R.id.btn_tab_fav).performClick();
        List<View> favs = rows(all, R.id.list_fav);
        assertEquals("c.txt", ((TextView) favs.get(0).findViewById(R.id.top_view)).getText().toString());
        // The favourites list puts the file before the folder, so index 1 is Docs.
        favs.get(1).performClick(); // the folder opens in the file list
        assertEquals(View.VISIBLE, all.findViewById(R.id.list_browser).getVisibility());
        assertEquals(Arrays.asList("inner.txt"), names(all));

        all.onBackPressed();
        row(all, "c.txt").findViewById(R.id.img_bookmark).performClick();
        row(all, "Docs").findViewById(R.id.img_bookmark).performClick();
        assertEquals(R.drawable.btn_heart_n, heart(row(all, "c.txt")));
        all.findViewById(R.id.btn_tab_fav).performClick();
        // With both bookmarks removed the favourites list shows a single empty-state row.
        assertNotNull(rows(all, R.id.list_fav).get(0).findViewById(R.id.text_fav_empty));
    }

    @Test
    public void aTapOnAVideoPlaysTheVideosShown() throws Exception {
        // A time of 0 keeps f.mp4 at the current time.
        write(new File(root, "f.mp4"), 3, 0);
        ExplorerActivity video = openFromHome(R.id.btn_video);
        row(video, "f.mp4").performClick();
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals(com.lorsara.cloud.SenaoVideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("offline", player.getStringExtra("mode"));
        assertArrayEquals(new String[]{new File(root, "d.mp4").getPath(), new File(root, "f.mp4").getPath()},
                player.getStringArrayExtra("video_list"));
        // The player gets every video shown, in list order, and the index of the tapped one: f.mp4
        // is second, so 1.
        assertEquals(1, player.getIntExtra("position", -1));
    }

    @Test
    public void copiedAndMovedFilesArePastedIntoAnotherFolder() throws Exception {
        final ExplorerActivity all = openFromHome(R.id.btn_all);
        // A long click starts selection with a.jpg; a plain click then adds b.png.
        row(all, "a.jpg").performLongClick();
        row(all, "b.png").performClick();
        shadowOf(all).clickMenuItem(R.id.action_copy);
        row(all, "Docs").performClick();
        shadowOf(all).clickMenuItem(R.id.action_paste);
        // Copies keep their names, and the originals remain in the root.
        waitUntil(() -> names(all).equals(Arrays.asList("a.jpg", "b.png", "inner.txt")));
        assertTrue(new File(root, "a.jpg").exists());
        assertEquals(new File(root, "a.jpg").length(), new File(docs, "a.jpg").length());

        row(all, "inner.txt").performLongClick(); // a copy onto its own name gets a time stamp
        shadowOf(all).clickMenuItem(R.id.action_copy);
        shadowOf(all).clickMenuItem(R.id.action_paste);
        waitUntil(() -> names(all).size() == 4);
        // The stamped copy sorts after inner.txt because '.' comes before '_', so it is at index
        // 3.
        assertTrue(names(all).get(3).matches("inner_\\d{17}\\.txt"));

        all.onBackPressed();
        row(all, "c.txt").performLongClick();
        shadowOf(all).clickMenuItem(R.id.action_move);
        row(all, "Docs").performClick();
        shadowOf(all).clickMenuItem(R.id.action_paste);
        waitUntil(() -> names(all).contains("c.txt"));
        // A move leaves no file at the source.
        assertFalse(new File(root, "c.txt").exists());
    }

    @Test
    public void aCopyPastedIntoAFolderWithADotGetsItsTimeStampAfterTheFileName() throws Exception {
        write(new File(root, "My.Docs/notes"), 1, 0);
        final ExplorerActivity all = openFromHome(R.id.btn_all);
        row(all, "My.Docs").performClick();
        row(all, "notes").performLongClick();
        shadowOf(all).clickMenuItem(R.id.action_copy);
        shadowOf(all).clickMenuItem(R.id.action_paste);
        waitUntil(() -> names(all).size() == 2);
        // The stamp goes after the whole file name even when the file has no extension and only
        // the folder name has a dot.
        assertTrue(names(all).get(1).matches("notes_\\d{17}"));
    }

    @Test
    public void deleteRemovesFilesTheirBookmarksAndSyncEntries() throws Exception {
        File c = new File(root, "c.txt");
        // The default preferences map c.txt's path to its sync entry, through which the delete
        // finds what to drop.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(c.getPath(), "c-entry").commit();
        new TinyDB(RuntimeEnvironment.getApplication()).putListString("PREF_USER_SYNC_DATA",
                new ArrayList<>(Arrays.asList("c-entry", "e-entry")));
        final ExplorerActivity all = openFromHome(R.id.btn_all);
        row(all, "c.txt").findViewById(R.id.img_bookmark).performClick();

        row(all, "c.txt").performLongClick();
        row(all, "Docs").performClick();
        shadowOf(all).clickMenuItem(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> names(all).equals(Arrays.asList("a.jpg", "b.png", "d.mp4", "e.mp3")));
        // Deleting the selected folder removes it with inner.txt inside.
        assertFalse(c.exists() || docs.exists());
        // Only the entry reached through the deleted file's path is taken out of the sync list.
        assertEquals(Arrays.asList("e-entry"), new TinyDB(all).getListString("PREF_USER_SYNC_DATA"));
        all.findViewById(R.id.btn_tab_fav).performClick();
        assertNotNull(rows(all, R.id.list_fav).get(0).findViewById(R.id.text_fav_empty));
    }

    @Test
    public void photoViewerSwipesBookmarksSharesAndDeletes() throws Exception {
        ExplorerActivity album = openFromHome(R.id.btn_photo);
        row(album, "b.png").performClick();
        // The viewer is started for a result, so the album can refresh once it ends.
        Intent view = shadowOf(album).getNextStartedActivityForResult().intent;
        // The viewer gets the album's photos in list order, not only the tapped one.
        assertEquals(Arrays.asList(new File(root, "a.jpg").getPath(), new File(root, "b.png").getPath()),
                view.getStringArrayListExtra(PhotoViewActivity.INTENT_EXTRA_FILE_LIST));

        final PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        TextView title = (TextView) viewer.findViewById(R.id.toolbar_title);
        assertEquals("b.png", title.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(0);
        assertEquals("a.jpg", title.getText().toString());

        viewer.findViewById(R.id.btn_photo_fav).performClick();
        viewer.findViewById(R.id.btn_photo_share).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        viewer.findViewById(R.id.btn_photo_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(viewer::isFinishing);
        assertFalse(new File(root, "a.jpg").exists());

        // Passing the viewer's result back to the album stands in for the system delivering it.
        shadowOf(album).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(Arrays.asList("Docs", "b.png"), names(album));
        album.findViewById(R.id.btn_tab_fav).performClick();
        // The bookmark made in the viewer is gone along with the deleted photo.
        assertNotNull(rows(album, R.id.list_fav).get(0).findViewById(R.id.text_fav_empty));
    }

    @Test
    public void folderWatcherReloadsTheListWhenAFileIsMade() throws Exception {
        final ExplorerActivity all = openFromHome(R.id.btn_all);
        write(new File(root, "new.txt"), 1, 0);
        waitUntil(() -> names(all).contains("new.txt"));
        // A new file inside Docs changes its row's count, so subfolders are watched as well as the
        // folder shown.
        write(new File(docs, "deep.txt"), 1, 0); // folders below are watched too
        waitUntil(() -> ((TextView) row(all, "Docs").findViewById(R.id.dateview)).getText().toString().startsWith("2 Files"));
    }
}
