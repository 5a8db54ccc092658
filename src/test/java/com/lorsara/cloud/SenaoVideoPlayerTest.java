/*
 * Plays lists of local files and a streamed router file in the video player screen. It checks the
 * clock labels, pause, skip, seek, play modes, the lifecycle and failure. A file's byte count sets
 * its length: 400000 bytes plays as "00:04" and 100000 as "00:01". The player is opened through
 * Document_OpenFile the way the app opens it. The started intent is then built into a controller
 * that the @After hook destroys.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsara.RouterFixture;
import com.lorsara.util.mediaplayer.SenaoMediaPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The list player on the native player's stand-in, which plays 100 kB of a source a second. */
@RunWith(RobolectricTestRunner.class)
public class SenaoVideoPlayerTest {
    private ActivityController<SenaoVideoPlayer> player;

    @Rule
    public final RouterFixture router = new RouterFixture();

    /**
     * The file is zero-filled; only its size matters to the player.
     */
    static File media(File dir, String name, int bytes) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f.getAbsoluteFile();
    }

    /**
     * Files go under the app's cache folder, and the absolute path string is returned for the play
     * list.
     */
    static String media(String name, int bytes) throws IOException {
        return media(RuntimeEnvironment.getApplication().getCacheDir(), name, bytes).getPath();
    }

    /** Lets the player's threads and the main looper run for up to ms, or until stop holds. */
    static boolean run(long ms, BooleanSupplier stop) throws InterruptedException {
        // stop is checked before each pass, so an already-true condition returns at once. Each
        // pass idles 20 ms of looper time and sleeps 20 ms of real time. run returns false once
        // real time passes ms.
        for (long end = System.currentTimeMillis() + ms; !stop.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        assertTrue("timed out", run(8000, cond));
    }

    /** The player is a single native instance that outlives its screen until the screen is destroyed. */
    @After
    public void destroy() {
        // Tests that destroy the player themselves would otherwise be destroyed twice.
        if (!player.get().isDestroyed()) {
            player.destroy();
        }
    }

    private ActivityController<SenaoVideoPlayer> open(String mode, String... list) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new Document_OpenFile(caller).openVideo(mode, list, 0);
        // openVideo starts the player through the application, so the intent is taken from the
        // application's shadow and not from the caller's.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return player = Robolectric.buildActivity(SenaoVideoPlayer.class, it).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static BooleanSupplier shows(Activity a, String played, String total) {
        return () -> text(a, R.id.tv_player_playing_time).equals(played)
                && text(a, R.id.tv_player_playering_duration).equals(total);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void playsPausesSkipsSeeksAndGoesThroughTheList() throws Exception {
        SenaoVideoPlayer a = open("offline", media("a.mp4", 400000), media("b.mp4", 100000)).get();
        waitFor(shows(a, "00:01", "00:04"));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        click(a, R.id.ibtn_player_control_play); // pause
        // 1.2 s while paused is longer than one second of play, so an unchanged "00:01" shows the
        // clock stopped.
        run(1200, () -> false);
        assertEquals("00:01", text(a, R.id.tv_player_playing_time));
        click(a, R.id.ibtn_player_control_play);

        click(a, R.id.ibtn_player_control_next);
        waitFor(shows(a, "00:00", "00:01"));
        click(a, R.id.ibtn_player_control_pre);
        waitFor(shows(a, "00:00", "00:04"));
        SeekBar bar = a.findViewById(R.id.sp_player_playprogress);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        // The seek only takes effect between the start- and stop-tracking calls, which the test
        // makes as a user's drag would.
        bar.setProgress(3);
        l.onStopTrackingTouch(bar);
        waitFor(shows(a, "00:03", "00:04"));

        // After a.mp4 runs from 00:03 to its end, b.mp4 starts on its own; when it, the last
        // entry, ends, the screen finishes.
        waitFor(shows(a, "00:00", "00:01")); // the next one on its own
        waitFor(a::isFinishing); // the last one ended
    }

    @Test
    public void goesOnAfterTheHomeButtonAndBack() throws Exception {
        ActivityController<SenaoVideoPlayer> c = open("offline", media("a.mp4", 400000));
        waitFor(shows(c.get(), "00:01", "00:04"));
        // A full trip home and back, including a saved state, keeps playback moving from "00:01"
        // to "00:02".
        c.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        waitFor(shows(c.get(), "00:02", "00:04"));
    }

    @Test
    public void repeatsOneThenShufflesThroughEachOnce() throws Exception {
        SenaoVideoPlayer a = open("offline", media("a.mp4", 100000), media("b.mp4", 200000)).get();
        click(a, R.id.ibtn_player_control_mode); // repeat one
        // In repeat-one mode, 3 s is longer than a.mp4's 1 s, yet its duration is still shown, so
        // the same file replays.
        run(3000, () -> false);
        assertEquals("00:01", text(a, R.id.tv_player_playering_duration));
        click(a, R.id.ibtn_player_control_mode); // cycle
        click(a, R.id.ibtn_player_control_mode); // all
        // With shuffle on, b.mp4 (2 s) plays next and then the player finishes, so each file is
        // played once.
        click(a, R.id.ibtn_player_random);
        waitFor(() -> text(a, R.id.tv_player_playering_duration).equals("00:02"));
        waitFor(a::isFinishing);
    }

    @Test
    public void streamFromTheRouterKeepsItsPlaceAcrossARotation() throws Exception {
        media(router.root, "v.mp4", 300000);
        assertNotNull(router.login("admin", "admin"));
        ActivityController<SenaoVideoPlayer> c = open("online", "/usb1/v.mp4");
        waitFor(shows(c.get(), "00:01", "00:03"));
        // The qualifier change and recreate act like a rotation. The new screen must resume at
        // "00:01" rather than restart.
        RuntimeEnvironment.setQualifiers("+land");
        SenaoVideoPlayer turned = c.recreate().get();
        run(100, () -> false);
        assertEquals("00:01", text(turned, R.id.tv_player_playing_time));
        waitFor(shows(turned, "00:02", "00:03"));
        c.destroy();
        assertNull(SenaoMediaPlayer.getInstance(turned, null, 6, false)); // released
    }

    @Test
    public void aSourceThatCannotBeOpenedEndsThePlayer() throws Exception {
        // The path does not exist, so opening fails. The screen finishes and shows the failure
        // toast.
        SenaoVideoPlayer a = open("offline", "/nowhere/x.mp4").get();
        waitFor(a::isFinishing);
        assertEquals("Playback failed.", ShadowToast.getTextOfLatestToast());
    }
}
