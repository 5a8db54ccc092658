/*
 * Tests Player_video on Robolectric's ShadowMediaPlayer, reusing PlayerMusicTest.song to register
 * durations. The video list is passed through the "video_list", "position" and "mode" extras.
 * Before each test, Mode and random are reset on Player_video. The tests cover the play, pause and
 * skip controls, playing through the list until the player finishes, shuffle in both directions,
 * and resuming when the surface is recreated.
 */
package com.lorsara.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static com.lorsara.player.PlayerMusicTest.song;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The MediaPlayer-based video list player on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVideoTest {
    /**
     * Always refers to the most recently created MediaPlayer, through the create listener.
     */
    private MediaPlayer mp;

    @Before
    public void setUp() {
        // Points discovery at port 10009 on this machine before any activity starts.
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
        ShadowMediaPlayer.setCreateListener((m, shadow) -> mp = m);
        // Mode and random are static and would carry over to the next test in this JVM, so each
        // test starts from "all" with no shuffle.
        Player_video.Mode = "all";
        Player_video.random = false;
    }

    private Player_video open(String... list) throws InterruptedException {
        // Starts offline at index 0, as the music player's caller would.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), Player_video.class)
                .putExtra("video_list", list).putExtra("position", 0).putExtra("mode", "offline");
        Player_video p = Robolectric.buildActivity(Player_video.class, it).setup().get();
        run(0);
        return p;
    }

    /** Lets the loader thread run, then the main looper by ms of its clock. */
    private static void run(long ms) throws InterruptedException {
        Thread.sleep(150);
        // Adds 100 ms to each span so that run(3000) passes a 3000 ms video's end with some
        // margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100));
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        run(0);
    }

    private void assertPlaying(Activity a, String name, String duration) {
        assertEquals(name, ((TextView) a.findViewById(R.id.video_name)).getText().toString());
        assertEquals(duration, ((TextView) a.findViewById(R.id.tv_player_playering_duration)).getText().toString());
        // Also requires the player to be playing, unlike the music test's version.
        assertTrue(mp.isPlaying());
    }

    @Test
    public void playsPausesSkipsAndGoesThroughTheList() throws Exception {
        Player_video p = open(song("/sdcard/Movies/a.mp4", 3000), song("/sdcard/Movies/b.mp4", 2000));
        assertPlaying(p, "a", "00:03");
        run(1000);
        click(p, R.id.ibtn_player_control_play);
        assertFalse(mp.isPlaying());
        click(p, R.id.ibtn_player_control_play);
        assertPlaying(p, "a", "00:03");
        // After one second of play, the pause and resume continue from where playback stopped
        // rather than from zero.
        assertTrue(mp.getCurrentPosition() >= 1000); // on from where it paused

        click(p, R.id.ibtn_player_control_next);
        assertPlaying(p, "b", "00:02");
        click(p, R.id.ibtn_player_control_pre);
        assertPlaying(p, "a", "00:03");
        // a restarted from zero after the pre click, so 3000 ms reaches its end and b starts.
        run(3000); // a ends, b follows
        assertPlaying(p, "b", "00:02");
        run(2000); // b, the last one, ends and the player closes
        assertTrue(p.isFinishing());
    }

    @Test
    public void shuffleGoesToAnotherVideoEitherWay() throws Exception {
        Player_video p = open(song("/sdcard/Movies/a.mp4", 3000), song("/sdcard/Movies/b.mp4", 2000));
        // With shuffle on and only two videos, both pre and next move to the other video.
        click(p, R.id.ibtn_player_random);
        click(p, R.id.ibtn_player_control_pre);
        assertPlaying(p, "b", "00:02");
        click(p, R.id.ibtn_player_control_next);
        assertPlaying(p, "a", "00:03");
    }

    @Test
    public void playsAgainWhenTheScreenComesBack() throws Exception {
        Player_video p = open(song("/sdcard/Movies/a.mp4", 3000));
        SurfaceView view = p.findViewById(R.id.video_view);
        SurfaceHolder holder = view.getHolder();
        // Calls the fake holder's registered callbacks directly to simulate the surface going
        // away.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(holder); // the app goes to the background
        }
        assertFalse(mp.isPlaying());
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // surfaceCreated is expected to restart playback once the looper has run.
        run(0);
        assertPlaying(p, "a", "00:03");
    }
}
