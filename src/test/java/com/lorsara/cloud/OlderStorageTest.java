/*
 * Drives the app's older storage screens under Robolectric against a router whose files live in
 * the local directory router.root, then checks what ends up on disk, in lists, in dialogs and in
 * started intents. The static helpers act as a small driver. run advances the paused main looper
 * in 50 ms steps and starts the services the app asked for. find looks for a view in showing
 * dialogs, then the latest popup, then the activity. click, item and text act on views, and the
 * first two let the app settle afterwards. setUp empties the phone's drive folder, resets app
 * statics, writes four files under router.root and logs in. tearDown destroys the services that
 * run started, which sit in one static list shared by every test.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsara.RealTabs;
import com.lorsara.RouterFixture;
import com.lorsara.settings.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older storage screens (StorageGroup and what it opens) against the router's stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {RealTabs.Group.class, RealTabs.Children.class})
public class OlderStorageTest {
    // Each test gets a fresh RouterFixture, whose root and device are what the app's screens read
    // and change.
    @Rule
    public final RouterFixture router = new RouterFixture();

    @Before
    public void setUp() throws Exception {
        // the phone's folder and the app's statics outlive a test's application
        com.lorsara.Utilities.Utilities.deleteAll(Config.SD_PATH + "/MESSHU_Drive");
        // Cleared so no test sees an activity kept by an earlier one.
        StatusActivity.Context = null;
        TabsActivity.isShareToCollectionPage = false;
        // Two songs in Music, one text file in Docs and a video at the root; the lists asserted
        // below, such as "a.mp3,b.mp3", follow from this layout.
        write("Music/a.mp3", "a");
        write("Music/b.mp3", "b");
        write("Docs/x.txt", "hello");
        write("v.mp4", "v");
        // A null login result fails setUp, so no test runs logged out unless it logs in again
        // itself.
        assertNotNull(router.login("admin", "admin"));
    }

    // Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
    // file's content.
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** Stops the services the app started (their timers would outlive the test). */
    @After
    public void tearDown() {
        // The list is static, so it is cleared after destroying each service; otherwise the next
        // test would destroy these services a second time.
        for (ServiceController<?> s : services) s.destroy();
        services.clear();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    // Paths are relative to router.root, so "Music/a.mp3" lands in the Music folder the app lists.
    private void write(String path, String text) throws Exception {
        write(new File(router.root, path), text);
    }

    // Static because the static helper run adds to it.
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /** Lets the app's looper, timers and threads run; starts the services it asked for. */
    static void run(long ms) throws Exception {
        // Works in 50 ms steps, rounding ms up: run(300) takes six steps and run(120) takes three.
        // The real sleep lets background threads progress, and idleFor moves the main looper's
        // clock on so messages due within that window run.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent s;
            // Drains every start request queued so far, including ones made by a service while it
            // starts. Each one is built from its component class, created and given startCommand
            // with flags 0 and start id 1.
            while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                services.add(Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s)
                        .create().startCommand(0, 1));
            }
        }
    }

    /** The view with this id in the dialogs shown (the latest first), else the latest popup, else the screen. */
    static View find(Activity a, int id) {
        View v = null;
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest dialog first, skipping any no longer showing; the loop stops at the first dialog
        // that holds the id.
        for (int i = shown.size() - 1; i >= 0 && v == null; i--) {
            v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
        }
        // The popup is only searched when no showing dialog had the view, and the activity is the
        // last fallback.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (v == null && p != null && p.isShowing()) v = p.getContentView().findViewById(id);
        return v != null ? v : a.findViewById(id);
    }

    static void click(Activity a, int id) throws Exception {
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus()); // the window's focus, as on a device
        // The run(300) that follows lets handlers posted by the click run before the test looks at
        // the result.
        find(a, id).performClick();
        run(300);
    }

    static void text(Activity a, int id, String text) {
        ((TextView) find(a, id)).setText(text);
    }

    static void item(Activity a, int list, int position) throws Exception {
        AdapterView<?> l = (AdapterView<?>) find(a, list);
        // Passing a null convertView makes the adapter build a fresh row; the row id passed equals
        // the position.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        run(800);
    }

    /** The texts a list shows, row by row. */
    static String rows(Activity a, int list, int textId) {
        // Reads the activity's own list, not one in a dialog. Rows are joined with commas: two
        // rows a.mp3 and b.mp3 give "a.mp3,b.mp3", and an empty adapter gives "".
        AdapterView<?> l = (AdapterView<?>) a.findViewById(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            sb.append(sb.length() == 0 ? "" : ",")
                    .append(((TextView) l.getAdapter().getView(i, null, l).findViewById(textId)).getText());
        }
        return sb.toString();
    }

    static String message() {
        // Reads the latest dialog's R.id.message text whether or not that dialog is still showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** The storage screens as the app hosts them, on their type list. */
    static StorageGroup storage() throws Exception {
        // setup takes the activity through create, start and resume; the 1500 ms run then gives
        // the first listing time to arrive.
        StorageGroup g = Robolectric.buildActivity(StorageGroup.class).setup().get();
        run(1500);
        return g;
    }

    static Activity shown(StorageGroup g) {
        // StorageGroup hosts its screens through a LocalActivityManager, and the current one is
        // the screen the tests tap on.
        return g.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void typeListsSearchAndMusicFavourites() throws Exception {
        Activity doc = shown(storage());
        // Row order fixes the indexes used below: 0 Music, 1 Video, 2 Photo, 3 Document.
        assertEquals("Music,Video,Photo,Document", rows(doc, R.id.mylistview_1, R.id.type));
        item(doc, R.id.mylistview_1, 0);
        assertEquals("a.mp3,b.mp3", rows(doc, R.id.mylistview_1, R.id.type));
        item(doc, R.id.mylistview_1, 1); // a track goes to the music player with the list
        // getNextStartedActivity removes the intent it returns, so each later check sees only
        // newer starts.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.lorsara.player.Player_music.class.getName(), play.getComponent().getClassName());
        // Row 1 of the music page is b.mp3.
        assertEquals(1, play.getIntExtra("position", -1));
        click(doc, R.id.favorite);
        click(doc, R.id._btn_refresh); // no favourites yet: an empty list
        run(1500);
        // The refresh must leave no dialog showing even though there is nothing to list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((AdapterView<?>) doc.findViewById(R.id.mylistview_1)).getCount());
        click(doc, R.id.allmusic);
        ((ViewGroup) ((AdapterView<?>) doc.findViewById(R.id.mylistview_1)).getChildAt(1))
                .findViewById(R.id.favorite_select).performClick();
        run(500);
        // Favourites are stored as router paths under the partition, one per line, each ending in
        // a newline.
        assertEquals("/usb1/Music/b.mp3\n", read(new File(router.root, ".Fujitsu_config/favorite_list")));
        click(doc, R.id.favorite);
        assertEquals("b.mp3", rows(doc, R.id.mylistview_1, R.id.type));
        click(doc, R.id._btn_refresh);
        run(1500);
        item(doc, R.id.mylistview_1, 0); // the refreshed favourites play the favourite tapped
        play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The played entry is looked up through the passed position, so a list and position that
        // fall out of step fail here.
        assertEquals("/usb1/Music/b.mp3", play.getStringArrayExtra("music_list")[play.getIntExtra("position", -1)]);
        click(doc, R.id.allmusic);
        text(doc, R.id.editText1, "b");
        click(doc, R.id.search);
        assertEquals("b.mp3", rows(doc, R.id.mylistview_1, R.id.type));
        doc.onBackPressed();
        // Two Backs leave the search result and the music page, so row 3 of the type list opens
        // the documents.
        doc.onBackPressed();
        run(1000);
        item(doc, R.id.mylistview_1, 3);
        assertEquals("x.txt", rows(doc, R.id.mylistview_1, R.id.type));
        text(doc, R.id.editText1, "nothing");
        click(doc, R.id.search);
        // A search with no match shows the not-found dialog instead of changing the list.
        assertEquals(doc.getString(R.string.dialog_search_file_not_find), message());
    }

    @Test
    public void guestRefreshesFavouritesWithNoneOnTheDiskAndNoVideoListYet() throws Exception {
        // Clears the video list the app keeps statically, so the guest's refresh runs with none
        // loaded.
        DocumentActivity.Video_list = null;
        RouterFixture.closeActivities();
        // Activities from setUp's admin session are closed before the guest logs in.
        assertNotNull(router.login("guest", "guest"));
        Activity doc = shown(storage());
        item(doc, R.id.mylistview_1, 0);
        click(doc, R.id.favorite);
        click(doc, R.id._btn_refresh);
        run(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((AdapterView<?>) doc.findViewById(R.id.mylistview_1)).getCount());
    }

    @Test
    public void musicPageDeletesTheSelectedSong() throws Exception {
        Activity doc = shown(storage());
        item(doc, R.id.mylistview_1, 0);
        // Row 0 is a.mp3; ok_btn confirms the delete.
        edit(doc, 0, R.id.delete);
        click(doc, R.id.ok_btn);
        run(1500);
        assertFalse(new File(router.root, "Music/a.mp3").exists());
        assertEquals("b.mp3", rows(doc, R.id.mylistview_1, R.id.type));
    }

    @Test
    public void switchDisksListsTheOtherPartition() throws Exception {
        // A second temporary directory serves as another partition once added to the device's
        // roots.
        File second = Files.createTempDirectory("usb").toFile();
        write(new File(second, "Music/c.mp3"), "c");
        router.device.options.moreRoots.add(second);
        Activity doc = shown(storage());
        click(doc, R.id.btn_storage);
        run(1000);
        // Partitions are listed by name, usb1 first.
        assertEquals("usb1,usb2", rows(doc, R.id.mylistview_1, R.id.name));
        item(doc, R.id.mylistview_1, 1);
        // Choosing row 1 switches the app's partition, which later listings use.
        assertEquals("usb2", Config.patition);
        item(doc, R.id.mylistview_1, 0);
        // Only the second partition's song is listed, so the listing follows Config.patition.
        assertEquals("c.mp3", rows(doc, R.id.mylistview_1, R.id.type));
    }

    /** In edit mode, selects a row and taps an action of the edit menu. */
    static void edit(Activity a, int row, int action) throws Exception {
        // Edit mode has to be entered before a row can be selected; the action then applies to
        // that row.
        click(a, R.id._btn_edit);
        item(a, R.id.mylistview_1, row);
        click(a, action);
    }

    @Test
    public void folderViewBrowsesDownloadsRenamesAndDeletes() throws Exception {
        StorageGroup g = storage();
        click(shown(g), R.id.doc_btn_change_to_folder);
        run(1000);
        Activity folders = shown(g);
        assertTrue(folders instanceof FolderView);
        // The folder view lists the root as is: the Docs and Music folders, then v.mp4.
        assertEquals("Docs,Music,v.mp4", rows(folders, R.id.mylistview_1, R.id.type));
        item(folders, R.id.mylistview_1, 1);
        assertEquals("a.mp3,b.mp3", rows(folders, R.id.mylistview_1, R.id.type));
        folders.onBackPressed();
        run(500);

        // Row 2 is v.mp4; the download lands in the phone's drive folder.
        edit(folders, 2, R.id.download);
        run(2000);
        assertEquals("v", read(new File(Config.SD_PATH + "/MESSHU_Drive/v.mp4")));

        edit(folders, 2, R.id.rename);
        // A colon breaks the naming rule, so the rule dialog shows and the file keeps its name.
        text(folders, R.id.filename, "w:mp4");
        click(folders, R.id.ok_btn);
        assertEquals(folders.getString(R.string.string_rule, folders.getString(R.string.string_rule_rename)), message());
        assertTrue(new File(router.root, "v.mp4").exists());
        edit(folders, 2, R.id.rename);
        text(folders, R.id.filename, "w.mp4");
        click(folders, R.id.ok_btn);
        assertEquals(folders.getString(R.string.dialog_change_success), message());
        // Dismisses the success dialog before the refresh, which then shows the new name.
        click(folders, R.id.ok_btn);
        click(folders, R.id._btn_refresh);
        assertEquals("Docs,Music,w.mp4", rows(folders, R.id.mylistview_1, R.id.type));

        edit(folders, 2, R.id.delete);
        click(folders, R.id.ok_btn);
        run(500);
        assertEquals(folders.getString(R.string.dialog_delete_success), message());
        assertFalse(new File(router.root, "w.mp4").exists());
        click(folders, R.id.ok_btn);
        // Switching back brings the type list up again in the same StorageGroup.
        click(folders, R.id.doc_btn_change_to_type);
        assertTrue(shown(g) instanceof DocumentActivity);
    }

    static void image(File f) throws Exception {
        f.getParentFile().mkdirs();
        // Writes an all-black 40 by 30 JPEG through the JDK's ImageIO, which the test JVM
        // provides.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    /** The next activity the app starts, once it has started one (up to 10 s). */
    static Intent started() throws Exception {
        Intent i = null;
        // Polls at most 100 times with run(100) between polls, about 10 s in all, and returns null
        // if nothing started.
        for (int k = 0; k < 100 && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; k++) {
            run(100);
        }
        return i;
    }

    /** The activity the app started last (of this app), created and shown. */
    static Activity next() throws Exception {
        Intent i = started();
        // Needs started() to have found an intent; the activity is built with that intent so it
        // sees the same extras.
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                .setup().get();
        run(1500);
        return a;
    }

    static void menu(Activity a) throws Exception {
        // Sends a key-down for the menu key straight to onKeyDown, which opens the pager's menu
        // popup that find searches.
        a.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_MENU));
        run(300);
    }

    @Test
    public void photoGridOpensThePagerWhichSharesRenamesAndDeletes() throws Exception {
        image(new File(router.root, "Photos/p.jpg"));
        image(new File(router.root, "Photos/q.jpg"));
        Activity doc = shown(storage());
        // Row 2 is Photo, which shows a grid of the two images.
        item(doc, R.id.mylistview_1, 2);
        AdapterView<?> grid = (AdapterView<?>) doc.findViewById(R.id.gridView1);
        assertEquals(2, grid.getCount());
        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
        ImagePagerActivity pager = (ImagePagerActivity) next();
        // Tapping the second cell opens the pager on q.jpg, addressed through Config.downloadIP
        // and the partition.
        assertEquals(Config.downloadIP + "usb1/Photos/q.jpg", pager.getFilePath());
        ViewGroup pages = (ViewGroup) pager.findViewById(R.id.pager);
        assertNotNull(((android.widget.ImageView) pages.getChildAt(0).findViewById(R.id.image)).getDrawable());

        menu(pager);
        click(pager, R.id.share);
        click(pager, R.id.ok_btn);
        Intent chooser = started();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Sharing first downloads the photo into the drive folder; equal sizes show the whole file
        // arrived.
        assertEquals(new File(Config.SD_PATH + "/MESSHU_Drive/q.jpg").length(), new File(router.root, "Photos/q.jpg").length());

        menu(pager);
        click(pager, R.id.rename);
        text(pager, R.id.filename, "r.jpg");
        click(pager, R.id.ok_btn);
        assertEquals(pager.getString(R.string.dialog_change_success), message());
        assertTrue(new File(router.root, "Photos/r.jpg").exists());
        // After the rename the pager's current path follows the new name.
        assertEquals(Config.downloadIP + "usb1/Photos/r.jpg", pager.getFilePath());

        menu(pager);
        click(pager, R.id.delete);
        click(pager, R.id.ok_btn);
        assertEquals(pager.getString(R.string.dialog_delete_success), message());
        assertFalse(new File(router.root, "Photos/r.jpg").exists());
        // Deleting the shown photo moves the pager to the one left, p.jpg.
        assertEquals(Config.downloadIP + "usb1/Photos/p.jpg", pager.getFilePath());
    }

    @Test
    public void typeListEditMenuDownloadsSharesRenamesAndDeletes() throws Exception {
        Activity doc = shown(storage());
        // Row 3 is Document, which lists x.txt.
        item(doc, R.id.mylistview_1, 3);
        edit(doc, 0, R.id.download);
        run(2000);
        assertEquals("hello", read(new File(Config.SD_PATH + "/MESSHU_Drive/x.txt")));

        // The local copy is deleted so the share has to fetch the file again.
        new File(Config.SD_PATH + "/MESSHU_Drive/x.txt").delete();
        edit(doc, 0, R.id.share);
        click(doc, R.id.ok_btn);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share sends the downloaded file as the first EXTRA_STREAM uri of the chooser's inner
        // intent.
        assertEquals(android.net.Uri.fromFile(new File(Config.SD_PATH + "/MESSHU_Drive/x.txt")),
                share.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertTrue(new File(Config.SD_PATH + "/MESSHU_Drive/x.txt").exists());

        new File(Config.SD_PATH + "/MESSHU_Drive/x.txt").delete();
        File gone = new File(router.root, "x.txt");
        // Moving the file out of Docs makes the share's download fail.
        assertTrue(new File(router.root, "Docs/x.txt").renameTo(gone)); // a file the router no longer has
        edit(doc, 0, R.id.share);
        click(doc, R.id.ok_btn);
        run(2000);
        // A failed share starts nothing and only shows the operate-fail toast; the file is then
        // moved back for the rename.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(doc.getString(R.string.edit_operate_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(gone.renameTo(new File(router.root, "Docs/x.txt")));

        click(doc, R.id.rename); // the row stays chosen after the failed share
        text(doc, R.id.filename, "y.txt");
        click(doc, R.id.ok_btn);
        run(1000);
        assertEquals(doc.getString(R.string.dialog_change_success), message());
        assertTrue(new File(router.root, "Docs/y.txt").exists());
        assertEquals("y.txt", rows(doc, R.id.mylistview_1, R.id.type));

        edit(doc, 0, R.id.delete);
        click(doc, R.id.ok_btn);
        run(1000);
        assertEquals(doc.getString(R.string.dialog_delete_success), message());
        assertFalse(new File(router.root, "Docs/y.txt").exists());
        // After the only document is deleted, the router's document list file is left empty.
        assertEquals("", read(new File(router.root, ".Fujitsu_config/document_list")));
    }

    @Test
    public void phoneFilesOpenNewFolderSearchAndUploadIntoTheTransferHistory() throws Exception {
        File drive = new File(Config.SD_PATH + "/MESSHU_Drive");
        // Two files in the phone's drive folder, which CollectionActivity lists.
        write(new File(drive, "a.txt"), "aaa");
        write(new File(drive, "song.mp3"), "mmm");
        storage(); // the storage screens pick the partition uploads go to
        CollectionActivity phone = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        run(500);
        assertEquals("a.txt,song.mp3", rows(phone, R.id.mylistview_1, R.id.type));
        item(phone, R.id.mylistview_1, 0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping a phone file opens it through ACTION_VIEW with its file uri.
        assertEquals(android.net.Uri.fromFile(new File(drive, "a.txt")), view.getData());

        click(phone, R.id.collection_create_folder_btn);
        // A pipe breaks the naming rule, so the rule dialog shows and no folder is made.
        text(phone, R.id.filename, "a|b");
        click(phone, R.id.ok_btn);
        assertEquals(phone.getString(R.string.string_rule, phone.getString(R.string.string_rule_rename)), message());
        click(phone, R.id.ok_btn);
        click(phone, R.id.collection_create_folder_btn);
        text(phone, R.id.filename, "New");
        click(phone, R.id.ok_btn);
        assertEquals(phone.getString(R.string.dialog_create_folder_success), message());
        click(phone, R.id.ok_btn);
        run(500);
        // The new folder is listed before the files.
        assertEquals("New,a.txt,song.mp3", rows(phone, R.id.mylistview_1, R.id.type));

        text(phone, R.id.editText1, "SONG");
        // The upper-case query still finds song.mp3.
        click(phone, R.id.search);
        assertEquals("song.mp3", rows(phone, R.id.mylistview_1, R.id.type));
        phone.onBackPressed();
        run(500);

        item(phone, R.id.mylistview_1, 0);
        // Opening New shows its path with a trailing slash.
        assertEquals(drive.getPath() + "/New/", ((TextView) phone.findViewById(R.id.mPath)).getText().toString());
        phone.onBackPressed();
        run(500);
        // Row 2 is song.mp3 once New is listed; it uploads to the root of the partition storage()
        // chose.
        edit(phone, 2, R.id.upload);
        run(2000);
        assertEquals("mmm", read(new File(router.root, "song.mp3")));
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The upload is recorded in the transfer history that StatusActivity shows.
        assertEquals("song.mp3", rows(status, R.id.status_list, R.id.filename));
        click(status, R.id.cleanhistory);
        assertEquals(0, ((AdapterView<?>) status.findViewById(R.id.status_list)).getCount());
    }

    @Test
    public void phoneFilesBackFromAFolderStopsAtTheDriveFolder() throws Exception {
        File drive = new File(Config.SD_PATH + "/MESSHU_Drive");
        new File(drive, "New").mkdirs();
        CollectionActivity phone = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        run(500);
        // Row 0 is the New folder.
        item(phone, R.id.mylistview_1, 0);
        phone.onBackPressed(); // the system Back
        run(500);
        // Back from New returns to the drive folder, where the back button is disabled.
        assertFalse(phone.findViewById(R.id.backTobeforeBtn).isEnabled());
        item(phone, R.id.mylistview_1, 0);
        click(phone, R.id.backTobeforeBtn);
        run(500);
        // The back button also returns to the drive folder itself, with no trailing slash.
        assertEquals(drive.getPath(), ((TextView) phone.findViewById(R.id.mPath)).getText().toString());
        assertFalse(phone.findViewById(R.id.backTobeforeBtn).isEnabled());
    }

    /**
     * The move waits in a nested Looper.loop() that its handler ends by throwing, which Robolectric's
     * main looper can't leave; so the tap runs on a thread with a looper of its own, where the
     * list's refresh after the move fails (only the main thread may touch the screen's views).
     */
    @Test
    public void phoneFilesMoveIntoAFolder() throws Exception {
        File drive = new File(Config.SD_PATH + "/MESSHU_Drive");
        write(new File(drive, "a.txt"), "aaa");
        new File(drive, "New").mkdirs();
        CollectionActivity phone = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        run(500);
        // Row 1 is a.txt, since New is listed first.
        edit(phone, 1, R.id.move);
        item(phone, R.id.mylistview_1, 0); // the move dialog's folder list: into New
        View done = find(phone, R.id.done);
        CountDownLatch tapped = new CountDownLatch(1);
        // Exceptions the tap's thread throws would otherwise fail the test through the looper; the
        // setting is switched back in finally.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            new Thread(() -> {
                Looper.prepare();
                try {
                    done.performClick();
                } catch (RuntimeException refresh) {
                    // the refresh, off the main thread
                } finally {
                    tapped.countDown();
                }
            }).start();
            // Fails if the tap has not finished within 20 s.
            assertTrue(tapped.await(20, TimeUnit.SECONDS));
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
        assertEquals(phone.getString(R.string.dialog_move_success), message());
        assertEquals("aaa", read(new File(drive, "New/a.txt")));
        assertFalse(new File(drive, "a.txt").exists());
    }

    /** The phone's media store: one photo, added at 1700000000 s. */
    public static class PhoneMedia extends android.content.ContentProvider {
        /**
         * Set by the test before the app queries; query reads it for the _data column.
         */
        static File photo;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            // With no projection asked for, the cursor has just _id and _data.
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns != null ? columns : new String[]{"_id", "_data"});
            Object[] row = new Object[c.getColumnCount()];
            for (int k = 0; k < row.length; k++) {
                String column = c.getColumnName(k);
                // _data gets the photo's path, _id gets 1, and any other column gets 1700000000L.
                row[k] = column.equals("_data") ? photo.getPath() : column.equals("_id") ? (Object) 1 : (Object) 1700000000L;
            }
            // Only image queries get the row; any other uri gets an empty cursor with the same
            // columns.
            if (uri.getPath().contains("images/media")) c.addRow(row);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void albumUploadSendsThePhonesNewPhotosIntoTheChosenFolder() throws Exception {
        PhoneMedia.photo = new File(Config.SD_PATH, "DCIM/Camera/IMG_1.jpg");
        image(PhoneMedia.photo);
        // Registered under the authority "media", so the app's media queries reach PhoneMedia.
        Robolectric.buildContentProvider(PhoneMedia.class).create("media");
        Robolectric.buildActivity(StartActivity.class).setup(); // the older start: the phone's thumbnails
        run(1000);
        Activity doc = shown(storage());
        // Row 2 is Photo, whose upload switch asks for an album folder name.
        item(doc, R.id.mylistview_1, 2);
        click(doc, R.id.upload_switch);
        text(doc, R.id.filename, "a/b");
        click(doc, R.id.ok_btn);
        // A slash in the folder name is refused with the folder rule dialog, and ok_btn closes it.
        assertEquals(doc.getString(R.string.folder_string_rule), message());
        click(doc, R.id.ok_btn);
        text(doc, R.id.filename, "Trip");
        click(doc, R.id.ok_btn);
        run(2000);
        // The uploaded name is the photo's base name, an underscore and Utilities.toDate of the
        // added time from PhoneMedia, then .jpg.
        File sent = new File(router.root, "Album_Uploads/Trip/IMG_1_" + com.lorsara.Utilities.Utilities.toDate(1700000000L) + ".jpg");
        assertEquals(PhoneMedia.photo.length(), sent.length());
        assertEquals(doc.getString(R.string.all_done), ((TextView) doc.findViewById(R.id.filename)).getText().toString());
        // The refused name created no folder on the router.
        assertFalse(new File(router.root, "Album_Uploads/a").exists());
    }

    @Test
    public void oldLoginRefusesAWrongPasswordThenOffersTheAlbumFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the old login stops the keep-alive
        LoginActivityOld login = Robolectric.buildActivity(LoginActivityOld.class).setup().get();
        text(login, R.id.login_et_username, "admin");
        text(login, R.id.login_et_password, "wrong");
        click(login, R.id.login_btn_login);
        run(3000);
        // A wrong password shows login_failed in the dialog's own message view.
        assertEquals(login.getString(R.string.login_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_msg)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        text(login, R.id.login_et_password, "admin");
        click(login, R.id.login_btn_login);
        run(3000);
        // The right password leads to the Promotion screen.
        Activity promotion = next();
        assertTrue(promotion instanceof Promotion);
        click(promotion, R.id.enable);
        text(promotion, R.id.filename, "Phone");
        click(promotion, R.id.ok_btn);
        android.content.SharedPreferences album = promotion.getSharedPreferences("album", 0);
        assertEquals("Phone", album.getString("foldername", ""));
        assertTrue(album.getBoolean("flag", false));
        // The album settings remember the folder name, the enabled flag and the router's WAN MAC
        // address.
        assertEquals(router.device.settings.get("WanMacAddress"), album.getString("mac", ""));
        assertEquals(TabsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firmwareNoticeClosesOnTheNoStoragePage() throws Exception {
        // These statics make the storage screen raise its firmware notice.
        Config.warnning = true;
        Config.fw_version_login = "";
        com.lorsara.http.TransferAgent.mTotolSize.clear();
        // Emptying the router root leaves no USB storage to list.
        com.lorsara.Utilities.Utilities.deleteAll(router.root.getPath()); // no USB storage
        Activity doc = shown(storage());
        run(2000);
        assertEquals(View.VISIBLE, doc.findViewById(R.id.btn_logout).getVisibility());
        // The no-storage page has the logout button but no list.
        assertNull(doc.findViewById(R.id.mylistview_1));
        click(doc, R.id.dialog_btn_ok);
        // The notice is the first dialog shown, and its ok button closes it.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }
}
