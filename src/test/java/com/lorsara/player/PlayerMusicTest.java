/*
 * Exercises Player_music on Robolectric's ShadowMediaPlayer. song() registers a duration for each
 * data source, and open() starts the player through the intent that Document_OpenFile fires. run()
 * interleaves sleeps for the song loader thread with steps of the main looper's clock. The create
 * listener keeps the most recently created MediaPlayer in mp, so assertions always look at the
 * player in use. Shuffle and play mode are static on Player_music and are reset before each test.
 * The tests cover the on-screen controls, the notification's "player_mode" broadcasts, repeat and
 * shuffle, and streaming from the router until LoginActivity pauses playback.
 */
package com.lorsara.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsara.RouterFixture;
import com.lorsara.cloud.Document_OpenFile;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The music player on Robolectric's MediaPlayer, and its notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMusicTest {
    /**
     * Set by open(); destroy() uses it, so every test must call open() first.
     */
    private ActivityController<Player_music> player;
    /**
     * Replaced whenever a new MediaPlayer is created, so after a skip it refers to the new song's
     * player.
     */
    private MediaPlayer mp;

    @Rule
    public final RouterFixture router = new RouterFixture();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener((m, shadow) -> mp = m);
        // shuffle and the repeat mode are kept for the next player; each test starts from none
        ReflectionHelpers.setStaticField(Player_music.class, "random", false);
        // Resets the static play mode to PlayMode's first enum constant, reached by class name
        // through reflection.
        ReflectionHelpers.setStaticField(Player_music.class, "playMode",
                Class.forName("com.lorsara.player.Player_music$PlayMode").getEnumConstants()[0]);
    }

    @After
    public void destroy() {
        // Only a player that is not already destroyed is torn down through the controller.
        if (!player.get().isDestroyed()) {
            player.destroy();
        }
    }

    /**
     * Registers ms as the source's duration and returns the path, so calls can nest inside
     * open()'s list; song("/sdcard/Music/a.mp3", 3000) shows as "00:03".
     */
    static String song(String path, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return path;
    }

    private Player_music open(String mode, String... list) throws InterruptedException {
        // A bare activity that serves only as the context Document_OpenFile needs to start the
        // player.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new Document_OpenFile(caller).openMusic(mode, list, 0);
        // openMusic only records a started intent; the player is built from that intent here.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        player = Robolectric.buildActivity(Player_music.class, it).setup();
        run(0);
        return player.get();
    }

    /** Lets the song loader thread run, then the main looper by ms of its clock. */
    private static void run(long ms) throws InterruptedException {
        // The first sleep lets the loader thread post its result, and idleFor then runs it with
        // the clock advanced by ms. The second sleep and idle() catch work that those tasks handed
        // back to the loader.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        run(0);
    }

    private static void assertPlaying(Activity a, String name, String duration) {
        TextView n = a.findViewById(R.id.music_name);
        assertEquals(View.VISIBLE, n.getVisibility());
        assertEquals(name, n.getText().toString());
        assertEquals(duration, ((TextView) a.findViewById(R.id.tv_player_playering_duration)).getText().toString());
    }

    private static Notification notification(Context c) {
        // Looks up notification id 2; null means it was never posted or has since been cancelled.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void playsPausesSkipsSeeksAndGoesThroughTheList() throws Exception {
        Player_music p = open("offline", song("/sdcard/Music/a.mp3", 3000), song("/sdcard/Music/b.mp3", 5000));
        // The shown name is the file name without its extension, and the duration comes from the
        // MediaInfo registered by song().
        assertPlaying(p, "a", "00:03");
        assertTrue(mp.isPlaying());
        assertNotNull(notification(p));
        click(p, R.id.ibtn_player_control_play);
        assertFalse(mp.isPlaying());
        click(p, R.id.ibtn_player_control_play);
        assertTrue(mp.isPlaying());

        click(p, R.id.ibtn_player_control_next);
        assertPlaying(p, "b", "00:05");
        click(p, R.id.ibtn_player_control_pre);
        assertPlaying(p, "a", "00:03");
        SeekBar bar = p.findViewById(R.id.sp_player_playprogress);
        bar.setProgress(2000);
        // setProgress alone does not seek; the player seeks only when the listener sees the drag
        // end, here to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        run(0);
        assertEquals(2000, mp.getCurrentPosition());

        // Seeking to 2000 of a's 3000 ms leaves 1000 ms, so this step reaches a's end.
        run(1000); // a ends, b follows
        assertPlaying(p, "b", "00:05");
        run(5000);
        // Together the two runs pass b's 5000 ms, and completing the last song closes the player
        // and clears its notification.
        run(1000); // b, the last one, ends and the player closes
        assertTrue(p.isFinishing());
        assertNull(notification(p));
    }

    @Test
    public void notificationButtonsReachThePlayer() throws Exception {
        Player_music p = open("offline", song("/sdcard/Music/a.mp3", 3000), song("/sdcard/Music/b.mp3", 3000));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creating the service from the intent the player started lets the notification broadcasts
        // below reach the player, as they would on a device.
        Robolectric.buildService(Player_music_service.class, started).create(); // as the system does
        // "play" toggles playback: the first broadcast pauses and the second resumes.
        p.sendBroadcast(new Intent("player_mode").putExtra("broadcast", "play"));
        run(0);
        assertFalse(mp.isPlaying());
        p.sendBroadcast(new Intent("player_mode").putExtra("broadcast", "play"));
        run(0);
        assertTrue(mp.isPlaying());
        p.sendBroadcast(new Intent("player_mode").putExtra("broadcast", "next"));
        run(0);
        assertPlaying(p, "b", "00:03");
        p.sendBroadcast(new Intent("player_mode").putExtra("broadcast", "pre"));
        run(0);
        assertPlaying(p, "a", "00:03");
        // "clean" stops playback and removes the notification.
        p.sendBroadcast(new Intent("player_mode").putExtra("broadcast", "clean"));
        run(0);
        assertFalse(mp.isPlaying());
        assertNull(notification(p));
    }

    @Test
    public void repeatsOneThenShufflesThroughEachOnce() throws Exception {
        Player_music p = open("offline", song("/sdcard/Music/a.mp3", 1000), song("/sdcard/Music/b.mp3", 2000));
        // Mode clicks step through the modes from the reset first one: repeat one, then cycle,
        // then all.
        click(p, R.id.ibtn_player_control_mode); // repeat one
        // a lasts 1000 ms, so after its end it must still be a that plays.
        run(1000);
        assertPlaying(p, "a", "00:01");
        assertTrue(mp.isPlaying());
        click(p, R.id.ibtn_player_control_mode); // cycle
        click(p, R.id.ibtn_player_control_mode); // all
        // With two songs, shuffle can only move from a to b.
        click(p, R.id.ibtn_player_random);
        run(1000);
        assertPlaying(p, "b", "00:02");
        run(2000);
        // b's 2000 ms plus one more second; each song has then played once and the player
        // finishes.
        run(1000);
        assertTrue(p.isFinishing());
    }

    @Test
    public void streamsFromTheRouterUntilTheLoginScreenPausesIt() throws Exception {
        new File(router.root, "music").mkdir();
        // Places the file under the fixture's root so the router can serve it.
        Files.write(new File(router.root, "music/s 1.mp3").toPath(), new byte[]{1, 2, 3});
        assertNotNull(router.login("admin", "admin"));
        // The URL-encoded path (space as %20) is the data source the player will use, so its 4000
        // ms duration is registered under that URL.
        String url = song(Config.downloadIP + "/usb1/music/s%201.mp3", 4000);
        // Confirms the fixture serves the file's bytes at that URL before the player is started.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing the list leaves only the services started by open() to be checked below.
        app.clearStartedServices();
        Player_music p = open("online", "/usb1/music/s 1.mp3");
        app.getNextStartedService(); // Player_music_service
        // The first started service is Player_music_service; the second must be Polling_service.
        assertEquals(Polling_service.class.getName(), app.getNextStartedService().getComponent().getClassName());
        Thread.sleep(2000); // the player waits before it opens a stream
        run(0);
        assertPlaying(p, "s 1", "00:04");
        assertTrue(mp.isPlaying());

        // Building LoginActivity alone has to pause the music and cancel its notification.
        Robolectric.buildActivity(LoginActivity.class).setup(); // back to the login screen
        assertFalse(mp.isPlaying());
        assertNull(notification(p));
    }
}
