/*
 * Drives the storage tab and the explorer screens it opens against files written into
 * RouterFixture's served root. Tests seed files with put or png, log in through TabsActivity and
 * open a category. Each explorer is built from the intent the tab starts, and the test waits until
 * its list shows the expected rows. Checks read names only from laid-out rows and inspect the
 * served files directly after deletes, uploads and favourite changes. Some static Config fields
 * and RouterExplorerActivity.currentPath are read to see where the app moved.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.RealTabs;
import com.lorsara.RouterFixture;
import com.lorsara.Utilities.CircularProgressBar;
import com.lorsara.settings.Config;

import device.Router;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The storage tab and its explorer against the router's stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class,
        RealTabs.Spec.class, RealTabs.Children.class})
public class StorageTest {
    @Rule
    public final RouterFixture router = new RouterFixture();

    /** Lets the app run until the condition holds (30 s at most). */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 600 passes of 50 ms looper idling plus a 50 ms real sleep. The condition is checked
        // after each idle, so work posted by threads is seen on the next pass.
        for (int t = 0; t < 600; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private File put(String path, String text) throws IOException {
        File f = new File(router.root, path);
        // Parent folders are created so nested paths like Docs/Sub work on an empty root.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Logs in and gives the tab the app then shows: the storage tab. */
    private RouterMainActivity storageTab(String user) throws Exception {
        // The user name doubles as the password.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, router.login(user, user)).setup().get();
        RouterMainActivity tab = (RouterMainActivity) tabs.getCurrentActivity();
        waitUntil(() -> text(tab, R.id.text_mesh).length() > 0); // the tab asks which mesh node it is on
        return tab;
    }

    /** Taps a category of the tab and waits for the explorer it opens to show that many rows. */
    private RouterExplorerActivity explorer(RouterMainActivity tab, int button, int rows) throws Exception {
        tab.findViewById(button).performClick();
        // The category button starts the explorer as a plain activity, so it is built by hand from
        // that intent.
        Intent started = shadowOf(tab).getNextStartedActivity();
        RouterExplorerActivity e = Robolectric.buildActivity(RouterExplorerActivity.class, started).setup().get();
        // Both conditions are needed: the rows can be right while a loading dialog is still up,
        // and a count of 0 also matches before loading starts.
        waitUntil(() -> !dialogShowing() && names(e).size() == rows);
        return e;
    }

    private static boolean dialogShowing() {
        // The latest dialog may already be dismissed, so isShowing is checked as well.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The names the list shows. */
    private static List<String> names(RouterExplorerActivity e) {
        RecyclerView rv = (RecyclerView) e.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, and views with no top_view are skipped, so rows that
        // are off screen are not counted.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = (TextView) rv.getChildAt(i).findViewById(R.id.top_view);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static View row(RouterExplorerActivity e, int position) {
        // The holder is null for a position that is not bound, so this suits only rows on screen.
        return ((RecyclerView) e.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void choosePartitionAndNoUsbMessage() throws Exception {
        File second = Files.createTempDirectory("usb").toFile();
        // A second root gives the picker two partitions; item 1 is the second one, so
        // Config.patition becomes "usb2".
        router.device.options.moreRoots.add(second);
        RouterMainActivity tab = storageTab("admin");
        tab.findViewById(R.id.btn_storage_select).performClick();
        waitUntil(() -> tab.findViewById(android.R.id.list) != null
                && ((ListView) tab.findViewById(android.R.id.list)).getCount() == 2);
        ListView partitions = (ListView) tab.findViewById(android.R.id.list);
        partitions.performItemClick(partitions.getChildAt(1), 1, 1);
        // An empty back stack means the picker fragment has closed and the choice is applied.
        waitUntil(() -> tab.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("usb2", Config.patition);
        assertEquals("usb2", text(tab, R.id.text_storage));

        assertTrue(second.delete());
        File unplugged = new File(router.root.getPath() + "-unplugged");
        // Deleting the second root and renaming the first away leaves the router with no
        // partition. The finally block renames it back for RouterFixture.
        assertTrue(router.root.renameTo(unplugged));
        try {
            tab.findViewById(R.id.btn_storage_select).performClick();
            waitUntil(StorageTest::dialogShowing);
            assertEquals(tab.getString(R.string.nousb), dialog().getContentView().getText().toString());
            RouterExplorerActivity music = explorer(tab, R.id.btn_music, 0);
            waitUntil(() -> text(music, R.id.text_status).equals(tab.getString(R.string.nousb)));
        } finally {
            unplugged.renameTo(router.root);
        }
    }

    @Test
    public void chooseMeshNodeLogsInToIt() throws Exception {
        Router.Options o = new Router.Options();
        o.root = router.root;
        // The regex swaps the host's last octet for 1; for example, a host ending in .5 gives a
        // node bound at the same prefix ending in .1.
        o.bind = router.host.replaceAll("\\.\\d+$", ".1");
        o.keystore = router.device.options.keystore;
        o.udpPort = -1;
        Router node = Router.start(o);
        try {
            node.settings.put("LocationName", "Office");
            // The added node appears as the second entry of the mesh picker under its
            // LocationName.
            router.device.mesh.add(node);
            RouterMainActivity tab = storageTab("admin");
            assertEquals("Home", text(tab, R.id.text_mesh));
            tab.findViewById(R.id.btn_mesh_select).performClick();
            waitUntil(() -> tab.findViewById(android.R.id.list) != null
                    && ((ListView) tab.findViewById(android.R.id.list)).getChildCount() == 2);
            ListView nodes = (ListView) tab.findViewById(android.R.id.list);
            assertEquals("Office", ((TextView) nodes.getChildAt(1).findViewById(R.id.text)).getText().toString());
            nodes.performItemClick(nodes.getChildAt(1), 1, 1);
            waitUntil(() -> tab.getSupportFragmentManager().getBackStackEntryCount() == 0);
            // Picking a node points the app's API base at that node's address on port 9091 over
            // HTTPS.
            assertEquals("https://" + o.bind + ":9091/", Config.apiIP);
            waitUntil(() -> text(tab, R.id.text_mesh).equals("Office"));
        } finally {
            // The node is stopped even when an assertion fails, so its port does not stay bound.
            node.stop();
        }
    }

    @Test
    public void listsByTypeLeaveOutWhatAGuestMayNotSee() throws Exception {
        put("Music/a.mp3", "a");
        put("Guest/g.mp3", "g");
        put("Video/v.mp4", "v");
        put("Docs/d.txt", "d");
        put("Photo/p.png", "p");
        // The favourites file lists one path per line; it names only a.mp3.
        put(".Fujitsu_config/favorite_list", "/usb1/Music/a.mp3\n");
        RouterMainActivity tab = storageTab("admin");
        RouterExplorerActivity music = explorer(tab, R.id.btn_music, 2);
        // The music category gathers .mp3 files from both Music and Guest for the admin.
        assertEquals(Arrays.asList("a.mp3", "g.mp3"), names(music));
        music.findViewById(R.id.btn_tab_favorite).performClick();
        waitUntil(() -> names(music).equals(Arrays.asList("a.mp3")));
        assertEquals(Arrays.asList("v.mp4"), names(explorer(tab, R.id.btn_video, 1)));
        assertEquals(Arrays.asList("p.png"), names(explorer(tab, R.id.btn_photo, 1)));
        assertEquals(Arrays.asList("d.txt"), names(explorer(tab, R.id.btn_doc, 1)));

        // The tabs of the admin's login are closed before the guest logs in.
        RouterFixture.closeActivities(); // a new login replaces the tabs
        RouterExplorerActivity g = explorer(storageTab("guest"), R.id.btn_music, 1);
        // The guest sees only Guest's song.
        assertEquals(Arrays.asList("g.mp3"), names(g));
        g.findViewById(R.id.btn_tab_favorite).performClick();
        // Only the looper is idled, since the favourite filter reads the list the explorer already
        // has.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), names(g)); // the admin's favourite is in Music, not Guest
    }

    @Test
    public void browseFoldersAndSort() throws Exception {
        put("Docs/big.txt", "333");
        put("Docs/mid.txt", "22");
        put("Docs/small.txt", "1");
        new File(router.root, "Docs/Sub").mkdirs();
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_all, 1);
        assertEquals("/usb1/", e.getTitle().toString());
        assertEquals(Arrays.asList("Docs"), names(e));
        row(e, 0).performClick();
        // Opening Docs gives 4 rows: the Sub folder first, then files by name.
        waitUntil(() -> names(e).size() == 4);
        assertEquals("/usb1/Docs/", e.getTitle().toString());
        assertEquals(Arrays.asList("Sub", "big.txt", "mid.txt", "small.txt"), names(e));

        shadowOf(e).clickMenuItem(R.id.menu_storage_sort);
        waitUntil(() -> dialog().getRecyclerView().getChildCount() == 2);
        // Entry 1 sorts by size ascending: 1, 2 then 3 bytes gives small, mid, big, with the
        // folder still first.
        dialog().getRecyclerView().getChildAt(1).performClick(); // by size
        waitUntil(() -> names(e).equals(Arrays.asList("Sub", "small.txt", "mid.txt", "big.txt")));
        e.onBackPressed();
        waitUntil(() -> names(e).equals(Arrays.asList("Docs")));
        // Going back restores /usb1/ both in the list and in the explorer's static currentPath.
        assertEquals("/usb1/", RouterExplorerActivity.currentPath);

        // With the router stopped, opening Docs gets no listing. The status shows the no-USB text
        // and the list empties.
        router.device.stop(); // a folder the router gives no list of shows none
        row(e, 0).performClick();
        waitUntil(() -> text(e, R.id.text_status).equals(e.getString(R.string.nousb)));
        assertEquals(Arrays.asList(), names(e));
    }

    private File png(String path, int width) throws IOException {
        File f = new File(router.root, path);
        f.getParentFile().mkdirs();
        // Height is width × 3 / 4, so 400 gives 400 × 300 and 40 gives 40 × 30.
        ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void viewAPhotoThumbnailFirstThenShareAndDeleteIt() throws Exception {
        File p = png("Photo/p.png", 400);
        png("Photo/q.png", 40);
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_photo, 2);
        row(e, 0).performClick();
        Intent open = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("/usb1/Photo/p.png", "/usb1/Photo/q.png"),
                open.getStringArrayListExtra(RouterPhotoViewActivity.INTENT_EXTRA_FILE_LIST));
        RouterPhotoViewActivity viewer = Robolectric.buildActivity(RouterPhotoViewActivity.class, open).setup().get();
        ImageView photo = (ImageView) viewer.findViewById(R.id.iv_photo);
        // The wait ends only on the full 400-pixel bitmap, not on any earlier smaller image.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 400);
        // A thumbnail copy is written in a hidden folder of the root before the full file is
        // loaded.
        assertTrue(new File(router.root, ".EnGenius/Photo/p.png").exists()); // asked for before the original

        viewer.findViewById(R.id.btn_photo_share).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.btn_photo_delete).performClick();
        // The delete needs the confirm dialog's positive button.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(viewer::isFinishing);
        assertFalse(p.exists());
        // Feeding RESULT_OK back to the explorer makes it reload, after which only q.png is left.
        shadowOf(e).receiveResult(open, Activity.RESULT_OK, null);
        waitUntil(() -> names(e).equals(Arrays.asList("q.png")));
    }

    @Test
    public void downloadGivesANameThatExistsTheSuffix() throws Exception {
        put("Docs/d.txt", "doc");
        File folder = new File(Config.SD_PATH + Config.FILE_PATH);
        // Any local d.txt left by an earlier run is removed, so the first download keeps the plain
        // name.
        new File(folder, "d.txt").delete();
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_doc, 1);
        for (int n = 1; n <= 2; n++) {
            row(e, 0).performLongClick();
            e.findViewById(R.id.btn_download).performClick();
            // The loop counter is copied because the lambda needs an effectively final value.
            int files = n;
            // The wait counts local files starting with "d": 1 after the first download, 2 after
            // the second.
            waitUntil(() -> folder.list((dir, name) -> name.startsWith("d")).length == files);
        }
        assertEquals("doc", read(new File(folder, "d.txt")));
        String[] both = folder.list((dir, name) -> name.startsWith("d_"));
        // The second copy is named d_ followed by 17 digits, and the first file keeps its content.
        assertTrue(both[0], both[0].matches("d_\\d{17}\\.txt"));
    }

    @Test
    public void openADocumentThroughTheCache() throws Exception {
        put("Docs/d.txt", "doc");
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_doc, 1);
        row(e, 0).performClick();
        waitUntil(() -> shadowOf(e).peekNextStartedActivity() != null);
        // Tapping a document starts a chooser wrapping a VIEW intent on a local copy.
        Intent view = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File cached = new File(view.getData().getPath());
        assertEquals("doc", read(cached));
        // The copy sits in either the external or the internal cache folder.
        assertTrue(cached.getParentFile().equals(e.getExternalCacheDir()) || cached.getParentFile().equals(e.getCacheDir()));
    }

    @Test
    public void aTapOnASongPlaysTheSongsShown() throws Exception {
        put("Music/alpha.mp3", "a");
        put("Music/beta.mp3", "b");
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_music, 2);
        // The row order is read from the list, so the test does not assume how songs are sorted.
        int beta = names(e).indexOf("beta.mp3");
        row(e, beta).performClick();
        Intent player = shadowOf(e).getNextStartedActivity();
        assertEquals(com.lorsara.player.Player_music.class.getName(), player.getComponent().getClassName());
        assertEquals("online", player.getStringExtra("mode"));
        // The player gets the whole shown list as full router paths, with the tapped song's index
        // as position.
        assertEquals("/usb1/Music/beta.mp3", player.getStringArrayExtra("music_list")[beta]);
        assertEquals(2, player.getStringArrayExtra("music_list").length);
        assertEquals(beta, player.getIntExtra("position", -1));
    }

    @Test
    public void addASongToTheFavouritesAndRemoveIt() throws Exception {
        put("Music/a.mp3", "a");
        File favorites = new File(router.root, ".Fujitsu_config/favorite_list");
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_music, 1);
        row(e, 0).findViewById(R.id.img_bookmark).performClick();
        // A bookmark tap appends the song's path and a newline to the favourites file.
        waitUntil(() -> read(favorites).equals("/usb1/Music/a.mp3\n"));
        e.findViewById(R.id.btn_tab_favorite).performClick();
        waitUntil(() -> names(e).equals(Arrays.asList("a.mp3")));

        e.findViewById(R.id.btn_tab_music).performClick();
        waitUntil(() -> names(e).size() == 1);
        // Tapping the same bookmark again removes the line, leaving the file empty, and the
        // favourites tab then shows nothing.
        row(e, 0).findViewById(R.id.img_bookmark).performClick();
        waitUntil(() -> read(favorites).isEmpty());
        e.findViewById(R.id.btn_tab_favorite).performClick();
        waitUntil(() -> names(e).isEmpty());
    }

    @Test
    public void deleteFilesOnTheRouter() throws Exception {
        File v = put("Video/v.mp4", "v");
        put("Video/w.mp4", "w");
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_video, 2);
        // A long click selects the row, which brings up the selection buttons.
        row(e, 0).performLongClick();
        e.findViewById(R.id.btn_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> !dialogShowing() && names(e).equals(Arrays.asList("w.mp4")));
        assertFalse(v.exists());
        // The delete also rewrites the video index file in the root's hidden config folder so it
        // keeps only w.mp4.
        assertEquals("/usb1/Video/w.mp4\n", read(new File(router.root, ".Fujitsu_config/video_list")));
    }

    @Test
    public void uploadPhonePhotosIntoTheAlbumUntilTheStorageIsFull() throws Exception {
        // The album folder name in these preferences becomes the subfolder under Album_Uploads.
        RuntimeEnvironment.getApplication().getSharedPreferences("album", 0).edit().putString("foldername", "Phone").commit();
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        camera.mkdirs();
        Files.write(new File(camera, "c.jpg").toPath(), "camera".getBytes("UTF-8"));
        RouterExplorerActivity e = explorer(storageTab("admin"), R.id.btn_photo, 0);
        shadowOf(e).clickMenuItem(R.id.menu_storage_upload);
        RouterUploadActivity up = Robolectric.buildActivity(RouterUploadActivity.class,
                shadowOf(e).getNextStartedActivityForResult().intent).setup().get();
        // The success OK button appears only when the upload has finished, and the ring then reads
        // 100.
        waitUntil(() -> up.findViewById(R.id.btn_success_ok).getVisibility() == View.VISIBLE);
        assertEquals(100, ((CircularProgressBar) up.findViewById(R.id.circularprogressbar)).getProgress());
        assertEquals("camera", read(new File(router.root, "Album_Uploads/Phone/c.jpg")));

        // A quota of 0 leaves the router with no room for the next upload.
        router.device.options.quota = 0;
        Files.write(new File(camera, "d.jpg").toPath(), "a photo with no room left".getBytes("UTF-8"));
        shadowOf(e).clickMenuItem(R.id.menu_storage_upload);
        Intent second = shadowOf(e).getNextStartedActivityForResult().intent;
        // Only d.jpg is offered, so c.jpg, which was already uploaded, is left out.
        assertEquals(Arrays.asList(new File(camera, "d.jpg").getPath()),
                second.getStringArrayListExtra(RouterUploadActivity.INTENT_EXTRA_UPLOAD_FILES));
        RouterUploadActivity full = Robolectric.buildActivity(RouterUploadActivity.class, second).setup().get();
        waitUntil(() -> full.findViewById(R.id.ll_upload_failed).getVisibility() == View.VISIBLE);
        // The failure panel shows the storage-full text, and no partial file is left on the
        // router.
        assertEquals(full.getString(R.string.storage_error_2), text(full, R.id.text_upload_failed_info));
        assertFalse(new File(router.root, "Album_Uploads/Phone/d.jpg").exists());
    }
}
