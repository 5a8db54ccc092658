/*
 * Plays a list of tracks with one MediaPlayer, either from local URIs or over HTTP, using the
 * intent extras "position", "mode" and "music_list". play() builds the path for
 * music_list[position] and starts a loader thread that sets the data source and calls
 * prepareAsync. When preparation finishes, a message goes to mHandler_reload, which refreshes the
 * UI and starts the once-per-second progress runnable r. The previous and next buttons and
 * onCompletion all call stop() first, then move position according to the shuffle and repeat
 * state, then call play() again. A RemoteViews notification sends "player_mode" broadcasts, which
 * notificationMusicControl maps back onto the same actions. finishPlayback tears everything down
 * once, guarded by isBack.
 */
package com.lorsara.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.BaseActivity;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.R;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;
import com.lorsara.util.SenaoUtilities;

import java.io.IOException;

/**
 * The activity is itself the player's completion and buffering listener, so onCompletion picks the
 * next track and onBufferingUpdate feeds the seek limit.
 */
public class Player_music extends BaseActivity implements
        OnCompletionListener, OnBufferingUpdateListener {
    private static final String TAG = "Player_music";
    private static final boolean DEBUG = Config.DEBUG;
    private MediaPlayer mMediaPlayer;
    /**
     * Background loader started by each play() call; it is interrupted and replaced on the next
     * call, and joined or interrupted during teardown.
     */
    private Thread music;
    /**
     * Static reference to the latest created instance; onDestroy clears it only while it still
     * points at that instance.
     */
    private static Player_music mThis = null;

    /**
     * Static, so the repeat mode and shuffle setting outlive one activity instance; random() and
     * mode() restore the button icons from them.
     */
    private static PlayMode playMode = PlayMode.ALL;
    private static boolean random = false;

    /**
     * ALL plays through the list once and then closes the activity, CYCLE wraps from the last
     * index to 0, and SINGLE leaves position unchanged, so onCompletion replays the same track.
     */
    private enum PlayMode {
        ALL, CYCLE, SINGLE
    }

    private TextView playtimes = null;
    private TextView durationTime = null;
    private SeekBar seekbar;
    private ImageButton play_btn;
    private ImageButton last_btn;
    private ImageButton next_btn;
    private ImageButton mode_btn;
    private ImageButton random_btn;
    private TextView file_name = null;
    private Handler mHandler_reload;
    private ProgressBar pb;

    private static final int STATE_PLAY = 1;
    private static final int STATE_PAUSE = 2;
    /**
     * Holds STATE_PLAY or STATE_PAUSE; it decides what the play button does and whether releasing
     * the seek bar resumes playback.
     */
    private int flag = STATE_PAUSE;
    private String[] music_list;
    private String path = "";
    private int position;
    private Bitmap bm;
    private ImageView cover;
    private FrameLayout cover_n;
    /**
     * Set true by pause() and false by play(); showDefaultNotification shows the pause icon while
     * it is true and then clears it.
     */
    private boolean play = true;
    private boolean online;
    private boolean notification = true;
    private RemoteViews remoteView;
    private NotificationManager mnotiManager;
    /**
     * Index-aligned flags for tracks already played in shuffle with mode ALL; null whenever
     * shuffle is off or another mode is chosen.
     */
    private boolean[] playDone = null;
    /**
     * Buffered position in the seek bar's units, which r sets to milliseconds; used only online to
     * cap how far the user can seek.
     */
    private int buffer = 0;
    /**
     * Set once by finishPlayback; it makes getInstance return null and stops a late onPrepared
     * from starting playback.
     */
    boolean isBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.music_player);
        SenaoUtilities.LOG.d(TAG, "create");
        // Lets the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        FileUtil.writeLogToFile("Play Music");
        if (notification) {
            Player_music_service.setContextAndStart(this);
        }
        play_btn = (ImageButton) findViewById(R.id.ibtn_player_control_play);
        last_btn = (ImageButton) findViewById(R.id.ibtn_player_control_pre);
        next_btn = (ImageButton) findViewById(R.id.ibtn_player_control_next);
        mode_btn = (ImageButton) findViewById(R.id.ibtn_player_control_mode);
        random_btn = (ImageButton) findViewById(R.id.ibtn_player_random);
        playtimes = (TextView) findViewById(R.id.tv_player_playing_time);
        durationTime = (TextView) findViewById(R.id.tv_player_playering_duration);
        file_name = (TextView) findViewById(R.id.music_name);
        pb = (ProgressBar) findViewById(R.id.music_progress);
        seekbar = (SeekBar) findViewById(R.id.sp_player_playprogress);
        cover = (ImageView) findViewById(R.id.iv_player_ablum);
        cover_n = (FrameLayout) findViewById(R.id.cover_n);

        // The launching intent must carry extras, because position indexes music_list directly.
        Bundle nextadd = getIntent().getExtras();
        position = nextadd.getInt("position");
        String mode = nextadd.getString("mode");
        // Playback is online only when the mode extra is exactly "online"; a missing or different
        // value means local files.
        online = null != mode && true == mode.equals("online");
        music_list = nextadd.getStringArray("music_list");
        if (!online) {

            seekbar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.seekbar_img_offline));
            pb.setVisibility(ProgressBar.GONE);
        } else {
            // The polling service runs only in online mode; onDestroy and the "clean" broadcast
            // stop it.
            startService(new Intent(Player_music.this, Polling_service.class));
        }

        // A single player is reused for every track; stop() resets it to idle before play() sets
        // the next data source.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // Hides the title and disables the controls until the first track is prepared.
        filename_disshow();
        ShowPlayBtn();
        pre();
        next();
        seek();
        play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
        // Posting defers restoring the shuffle and mode buttons, and the first play() call, until
        // after onCreate has returned.
        play_btn.post(new Runnable() {
            public void run() {
                random();
                mode();
                play();
            }
        });


        if (notification) {
            mnotiManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }


    /**
     * Returns null once teardown has begun, so outside callers never reach a player that has been
     * released.
     */
    public static Player_music getInstance() {
        return (null == mThis || mThis.isBack ? null : mThis);
    }

    @Override
    public void onBackPressed() {
        // Playback stops at once instead of waiting for onDestroy; the later call from onDestroy
        // does nothing because isBack is already set.
        finishPlayback();
        finish();
        FileUtil.writeLogToFile("Quit Music");
    }

    /**
     * Stops only a playing player, then resets it to idle so a new data source can be set.
     */
    public void resetPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }
    }

    public void pausePlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Cancels the same notification id that showDefaultNotification posts.
     */
    public void cancelNotification() {
        if (mnotiManager != null) {
            mnotiManager.cancel(2);
        }
    }

    /**
     * Teardown order matters: stop and reset the player, drop the progress runnable and pending
     * reload messages, wait for the loader thread, remove the notification, and release the player
     * last.
     */
    private void finishPlayback() {
        if (!isBack) {
            isBack = true;
            if (mMediaPlayer != null) {
				// Exceptions from stop or reset are only printed, so the remaining teardown steps
				// still run.
				try {
                	if (mMediaPlayer.isPlaying()) {
                    	mMediaPlayer.stop();
                    }
                	mMediaPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
				}                    
            }
            if (handler != null) {
                handler.removeCallbacks(r);
                if (DEBUG)
                    Log.i(TAG, "MediaPlayer Status: mediaplayer runable remove");
            }
            if (mHandler_reload != null) {
                mHandler_reload.removeCallbacksAndMessages(null);
                if (DEBUG)
                    Log.i(TAG, "MediaPlayer Status: mediaplayer handler remove");
            }
            // Joins for 300 ms while i runs from 0 to 10, which is at most 11 joins or about 3.3
            // seconds; a thread still alive after that is interrupted.
            if (music != null) {
                int i = 0;
                while (music.isAlive() && i <= 10) {
                    if (DEBUG) Log.d(TAG, "try to stop music (" + i + ")...");
                	try {
                		music.join(300);
                		i++;
                	} catch (Exception e) {
						e.printStackTrace();
						break;
					}
                }
                if (music.isAlive()) {
                	try {
                		if (!music.isInterrupted()) {
                            if (DEBUG) Log.d(TAG, "force finish music thread...");
                        	music.interrupt();
                        }
                    } catch (Exception e) {
						e.printStackTrace();
					}
                }
                music = null;
            }
            if (notification) {
                removeNotification();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        }
    }

    private void ShowPlayBtn() {
        play_btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // STATE_PLAY pauses; STATE_PAUSE resumes the already prepared track through
                // replay() without reloading it.
                switch (flag) {
                    case STATE_PLAY: // 播放
                        pause();
                        break;
                    case STATE_PAUSE: // 暫停
                        replay();
                        break;
                    default:
                        play();
                        break;
                }
            }
        });
    }

    /**
     * Loads music_list[position] asynchronously; the UI is updated later through mHandler_reload
     * on the main thread.
     */
    @SuppressLint("NewApi")
    private void play() {
        // Clearing play lets the next notification take its icon from the player's real state.
        play = false;
        flag = STATE_PLAY;

        // Marks the new track as played whenever shuffle tracking is active.
        if (null != playDone) {
            playDone[position] = true;
        }

        String new_music = music_list[position];
        file_name.setText(filename(new_music));
        // Escaping '#' and spaces keeps Uri.parse from treating '#' as a fragment, and keeps the
        // URL valid; "a b#1.mp3" becomes "a%20b%231.mp3", and getPath decodes local paths back.
        new_music = new_music.replace("#", "%23");
        new_music = new_music.replace(" ", "%20");
        if (online) {
            path = Config.downloadIP + new_music;
            if (DEBUG) Log.d(TAG, "HTTP path: " + path);
        } else {
            path = Uri.parse(new_music).getPath();
            if (DEBUG) Log.d(TAG, "local path: " + path);
        }

        // The cover is always the default drawable; no artwork is read from the track.
        bm = BitmapFactory.decodeResource(getResources(),
                R.drawable.img_cover);
        final Animation albumanim = AnimationUtils.loadAnimation(this,
                R.anim.album_replace);

        // An earlier loader still sleeping in its 2-second wait returns when interrupted, so it
        // never sets a data source.
        if (music != null) {
            music.interrupt();
        }
        music = new Thread(new Runnable() {
            public void run() {
                // what is 1 after a successful prepareAsync call and 2 after an I/O failure; each
                // thread has its own message.
                final Message msg = new Message();
                msg.what = 1; // 設定發送數據給handler
                try {
                    if (DEBUG) {
                        Log.i(TAG, "path: " + path);
                        Log.i(TAG, "Song number: " + position);
                    }
                    if (online) {
                        try {
                            // Online loads wait two seconds first; an interrupt during the wait
                            // abandons this load.
                            Thread.sleep(2000);
                            if (Player_music.DEBUG) Log.i(Player_music.TAG, "MediaPlayer Status: sleep 2");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    // The player must be idle here; an IllegalStateException is only printed and
                    // no message is sent.
                    mMediaPlayer.setDataSource(path);
                    if (Player_music.DEBUG) Log.i(Player_music.TAG, "MediaPlayer Status: mediaplayer setdata");
                    mMediaPlayer
                            .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                // The player was created in onCreate on the main thread, so this
                                // callback runs there and can safely send to mHandler_reload.
                                public void onPrepared(MediaPlayer mp) {
                                    // Skips starting if teardown began while the track was
                                    // preparing.
                                    if (!Player_music.this.isBack) {
                                        mMediaPlayer.start();
                                        if (Player_music.DEBUG) Log.i(Player_music.TAG, "MediaPlayer Status: mediaplayer start");
                                        mHandler_reload.sendMessage(msg);
                                    }
                                }
                            });
                    mMediaPlayer.prepareAsync();
                    if (Player_music.DEBUG) Log.i(Player_music.TAG, "MediaPlayer Status: mediaplayer prepareasync");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    msg.what = 2;
                    e.printStackTrace();
                    if (!Player_music.this.isBack) {
                        mHandler_reload.sendMessage(msg);
                    }
                }

            }
        });
        // A new handler is assigned on each play() call before the thread starts, so the field is
        // never null when the thread sends.
        mHandler_reload = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (notification) {
                    showDefaultNotification();
                }
                cover.startAnimation(albumanim);
                cover.setImageBitmap(bm);
                filename_show();
                play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
                // Success shows the duration and starts the progress runnable; failure appends the
                // "can't play" text to the title.
                if (msg.what == 1) {
                    file_name.setText(filename(music_list[position]));
                    int duration = mMediaPlayer.getDuration();
                    durationTime.setText(Utilities.toTime(duration));
                    StrartbarUpdate();
                } else if (msg.what == 2) {
                    file_name.setText(filename(music_list[position]) + " "
                            + getString(R.string.player_cantplay));
                }
            }
        };
        music.start();
    }

    /**
     * Resumes the current prepared track from its paused position and restarts the progress
     * updates.
     */
    private void replay() {
        if (notification) {
            showDefaultNotification();
        }
        flag = STATE_PLAY;
        play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
        mMediaPlayer.start();
        int duration = mMediaPlayer.getDuration();
        durationTime.setText(Utilities.toTime(duration));
        StrartbarUpdate();
    }

    /**
     * The notification is removed only if the player was actually playing.
     */
    public void pause() {
        play = true;
        flag = STATE_PAUSE;
        play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                if (DEBUG) Log.i(TAG, "MediaPlayer Status: mediaplayer pause");
                if (notification) {
                    removeNotification();
                }
            }
        }
    }

    /**
     * Returns the player to idle for the next play() call; each step has its own try, so reset
     * still runs if stop throws.
     */
    public void stop() {
        filename_disshow();
        flag = STATE_PAUSE;
        play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
        if (mMediaPlayer != null) {
			try {
		        mMediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
            try {
                mMediaPlayer.reset();
                if (DEBUG) Log.i(TAG, "MediaPlayer Status: mediaplayer reset");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Previous track, wrapping from index 0 to the last index; with shuffle on, random_function
     * picks another index. Removing r stops the old track's progress updates.
     */
    private void pre() {
        last_btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (Player_music.DEBUG) Log.i(Player_music.TAG, "MediaPlayer Status: mediaplayer next");
                stop();
                if (random) {
                    position = random_function(position);
                } else {
                    if (position == 0) {
                        position = music_list.length - 1;
                    } else {
                        position -= 1;
                    }
                }
                if (handler != null)
                    handler.removeCallbacks(r);
                play();
            }
        });
    }

    /**
     * Next track, wrapping from the last index to 0; shuffle and progress handling match pre().
     */
    private void next() {
        next_btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                stop();
                if (random) {
                    position = random_function(position);
                } else {
                    if (position == music_list.length - 1) {
                        position = 0;
                    } else {
                        position += 1;
                    }
                }
                if (handler != null)
                    handler.removeCallbacks(r);
                play();
            }
        });
    }

    /**
     * Restores the shuffle icon from the static flag and installs the toggle. Turning shuffle on
     * in mode ALL starts a fresh playDone with the current index marked; turning it off discards
     * playDone.
     */
    private void random() {
        random_btn = (ImageButton) findViewById(R.id.ibtn_player_random);
        if (random) {
            if (playMode == PlayMode.ALL) {
                playDone = new boolean[music_list.length];
                playDone[position] = true;
            }
            random_btn.setBackgroundResource(R.drawable.btn_random);
        } else {
            random_btn.setBackgroundResource(R.drawable.btn_random_n);
        }
        random_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (random == false) {
                    random = true;
                    if (playMode == PlayMode.ALL) {
                        playDone = new boolean[music_list.length];
                        playDone[position] = true;
                    }
                    random_btn.setBackgroundResource(R.drawable.btn_random);
                } else {
                    random = false;
                    playDone = null;
                    random_btn.setBackgroundResource(R.drawable.btn_random_n);
                }
            }
        });
    }

    /**
     * Each click moves ALL to SINGLE, SINGLE to CYCLE, and CYCLE back to ALL. playDone is cleared
     * every time and rebuilt only when the mode reaches ALL with shuffle on.
     */
    private void mode() {
        mode_btn = (ImageButton) findViewById(R.id.ibtn_player_control_mode);
        if (playMode == PlayMode.CYCLE) {
            mode_btn.setBackgroundResource(R.drawable.btn_repeat_cycle);
        } else if (playMode == PlayMode.SINGLE) {
            mode_btn.setBackgroundResource(R.drawable.btn_repeat_one);
        } else {
            mode_btn.setBackgroundResource(R.drawable.btn_repeat_all);
        }
        mode_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                playDone = null;
                if (playMode == PlayMode.ALL) {
                    playMode = PlayMode.SINGLE;
                    mode_btn.setBackgroundResource(R.drawable.btn_repeat_one);
                } else if (playMode == PlayMode.SINGLE) {
                    playMode = PlayMode.CYCLE;
                    mode_btn.setBackgroundResource(R.drawable.btn_repeat_cycle);
                } else {
                    playMode = PlayMode.ALL;
                    if (random) {
                        playDone = new boolean[music_list.length];
                        playDone[position] = true;
                    }
                    mode_btn.setBackgroundResource(R.drawable.btn_repeat_all);
                }
            }
        });
    }

    /**
     * While dragging, only the time label follows the thumb. On release, online seeks are capped
     * just under the buffered point, e.g. buffer 60000 and a drag to 90000 seek to 59000.
     */
    private void seek() {

        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int jumpTime = seekBar.getProgress();
                playtimes.setText(Utilities.toTime(jumpTime));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                int jumpTime = seekBar.getProgress();
                playtimes.setText(Utilities.toTime(jumpTime));
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int jumpTime = seekBar.getProgress();
                if (online) {
                    if (jumpTime < buffer) {
                        seekbar.setProgress(jumpTime);
                        mMediaPlayer.seekTo(jumpTime);
                    } else {
                        seekbar.setProgress(buffer - 1000);
                        mMediaPlayer.seekTo(buffer - 1000);
                    }
                } else {
                    seekbar.setProgress(jumpTime);
                    mMediaPlayer.seekTo(jumpTime);
                }
                // Playback resumes after the seek only if it was playing; a paused player stays
                // paused at the new spot.
                if (flag == STATE_PLAY) {
                    play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
                    mMediaPlayer.start();
                    if (notification) {
                        showDefaultNotification();
                    }
                } else {

                    flag = STATE_PAUSE;
                    play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
                }
            }

        });
    }

    /**
     * Returns the last path segment without its final extension and keeps inner dots:
     * "dir/a.b.mp3" gives "a.b", and "dir/song", which has no dot, gives "".
     */
    private String filename(String name) {
        String temp_name = "";
        String[] temp = name.split("/");
        String[] temp_name_ext = temp[temp.length - 1].split("\\.");
        for (int i = 0; i < temp_name_ext.length - 1; i++) {
            temp_name += temp_name_ext[i];
            if (i != temp_name_ext.length - 2) {
                temp_name += ".";
            }
        }

        return temp_name;
    }

    /**
     * r reads the position and duration each second and sets the seek bar's max to the duration,
     * so the bar works in milliseconds. It reposts itself until removeCallbacks(r) is called.
     */
    Handler handler = new Handler();
    // 創建一個線程對象
    Runnable r = new Runnable() {
        public void run() {
            int jumpTime = mMediaPlayer.getCurrentPosition();
            playtimes.setText(Utilities.toTime(jumpTime));
            int durationTime = mMediaPlayer.getDuration();
            seekbar.setMax(durationTime);
            seekbar.setProgress(jumpTime);
            handler.postDelayed(r, 1000);
            // 一秒之後用線程對象再發送這個消息到消息隊列
        }
    };

    public void StrartbarUpdate() {
        handler.post(r);
    }

    /**
     * MediaPayer 緩衝
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (online)
            buffer = (seekbar.getMax() * percent / 100);
        seekbar.setSecondaryProgress(seekbar.getMax() * percent / 100);
    }

    /**
     * After resetting, chooses the next index. SINGLE keeps position. CYCLE without shuffle wraps
     * to 0. ALL without shuffle advances, or closes one second after the last track. CYCLE with
     * shuffle takes any other index. ALL with shuffle searches for a track not yet played.
     */
    public void onCompletion(MediaPlayer mp) {
        stop();
        if (handler != null)
            handler.removeCallbacks(r);
        if (playMode == PlayMode.CYCLE || playMode == PlayMode.ALL) {
            if (random) {
                int new_pos = random_function(position);
                if (playMode == PlayMode.ALL) {
                    // A one-track list has nothing else to shuffle to, so the screen closes after
                    // one second.
                    if (music_list.length <= 1) {
                        play_btn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
								onBackPressed();
							}
                        }, 1000);
                        return;
                    }
                    // numPlay records the indices already examined in this search, starting with
                    // the current one.
                    boolean[] numPlay = new boolean[music_list.length];
                    numPlay[position] = true;
                    while (true) {
                        // A pick equal to the current index is discarded and drawn again.
                        if (new_pos == position) {
                            new_pos = random_function(position);
                            continue;
                        }
                        // Any index is accepted when nothing is tracked; otherwise it must not be
                        // marked in playDone yet.
                        if (null == playDone || false == playDone[new_pos]) {
                            break;
                        }
                        Log.d("Play music", "[" + position + "] new [" + new_pos + "]");
                        // An index seen before becomes -1, which falls back to the scan below; a
                        // new one is marked as examined.
                        if (numPlay[new_pos]) {
                            new_pos = -1;
                        } else {
                            numPlay[new_pos] = true;
                        }
                        int i;
                        // i becomes the first index not yet examined; if there is none, every
                        // track in this round has been played.
                        for (i = 0; i < numPlay.length; i++) {
                            if (!numPlay[i]) break;
                        }
                        // every song has already been tried
                        if (i >= numPlay.length) {
                            play_btn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
									onBackPressed();
								}
                            }, 1000);
                            return;
                        }
                        // A newly marked index is drawn again at random; only a repeated pick
                        // falls through to the scan.
                        if (new_pos >= 0) {
                            continue;
                        }
                        // Example with 3 tracks, position 0 and playDone {T,T,F}: pick 1 is played
                        // and marked, the retry gives 1 again and becomes -1, the scan finds i=2,
                        // and index 2 is unplayed, so it is chosen.
                        new_pos = i;
                        if (null == playDone || false == playDone[new_pos]) {
                            break;
                        }
                    }
                }
                Log.d("Play music", "[" + position + "] => [" + new_pos + "]");
                // play() then marks the new position in playDone.
                position = new_pos;
            } else if (playMode == PlayMode.CYCLE) {
                if (position == music_list.length - 1) {
                    position = 0;
                } else {
                    position += 1;
                }
            } else {
                if (position != music_list.length - 1) {
                    position += 1;
                } else {
                    play_btn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
							onBackPressed();
						}
                    }, 1000);
                    return;
                }
            }
        }
        // Reached in every mode, including SINGLE, where the same position simply plays again.
        play();
    }

    /**
     * Enables the controls once loading has either succeeded or failed.
     */
    public void filename_show() {
        file_name.setVisibility(TextView.VISIBLE);
        pb.setVisibility(ProgressBar.GONE);
        play_btn.setClickable(true);
        play_btn.setEnabled(true);
        seekbar.setEnabled(true);
    }

    /**
     * Online, this also clears both seek bar progresses and shows the loading spinner; the
     * controls are disabled in both modes.
     */
    public void filename_disshow() {
        file_name.setVisibility(TextView.INVISIBLE);

        if (online) {

            pb.setVisibility(ProgressBar.VISIBLE);
            seekbar.setProgress(0);
            seekbar.setSecondaryProgress(0);
        }
        seekbar.setEnabled(false);
        play_btn.setClickable(false);
        play_btn.setEnabled(false);
    }

    /**
     * Posts notification id 2 with four buttons that broadcast action "player_mode" with different
     * "broadcast" extras. Different request codes 0 to 3 keep the PendingIntents apart, because
     * intents differing only in extras would otherwise match.
     */
    private void showDefaultNotification() {
        // 創建狀態列通知
        long when = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.ic_launcher,
                "EnShare", when);
        notification.flags = Notification.FLAG_INSISTENT;

        // 引用布局文件

        remoteView = new RemoteViews(this.getPackageName(),
                R.layout.music_player_notification);
        remoteView.setImageViewResource(R.id.cover, R.drawable.ic_launcher);

        // 填充通知條中的 TextView 顯示數據的
        String new_music = music_list[position];
        remoteView.setTextViewText(R.id.text, filename(new_music));
        Intent intent;
        PendingIntent pi;

        // Right after a pause, play is true, so the pause icon is shown once and the flag cleared;
        // otherwise the icon follows isPlaying.
        if (play) {
            remoteView.setImageViewResource(R.id.ibtn_player_control_play,
                    R.drawable.player_btn_player_pause);
            play = false;
        } else if (null != mMediaPlayer) {
            if (mMediaPlayer.isPlaying()) {
                remoteView.setImageViewResource(R.id.ibtn_player_control_play,
                        R.drawable.player_btn_player_pause);
            } else {
                remoteView.setImageViewResource(R.id.ibtn_player_control_play,
                        R.drawable.player_btn_player_play);
            }
        }

        intent = new Intent("player_mode");
        intent.putExtra("broadcast", "play");
        pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        remoteView.setOnClickPendingIntent(
                R.id.ibtn_player_control_play, pi);
        notification.contentIntent = pi;

        intent = new Intent("player_mode");
        intent.putExtra("broadcast", "pre");
        pi = PendingIntent.getBroadcast(this, 1, intent, 0);
        remoteView.setOnClickPendingIntent(
                R.id.ibtn_player_control_pre, pi);
        notification.contentIntent = pi;

        intent = new Intent("player_mode");
        intent.putExtra("broadcast", "next");
        pi = PendingIntent.getBroadcast(this, 2, intent, 0);
        remoteView.setOnClickPendingIntent(
                R.id.ibtn_player_control_next, pi);
        notification.contentIntent = pi;

        intent = new Intent("player_mode");
        intent.putExtra("broadcast", "clean");
        pi = PendingIntent.getBroadcast(this, 3, intent, 0);
        remoteView.setOnClickPendingIntent(R.id.clean, pi);
        notification.contentIntent = pi;

        // Tapping the notification body opens the app's launch activity when one exists; otherwise
        // the "clean" broadcast set last stays as the content intent.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            notification.contentIntent = PendingIntent.getActivity(this, 4, open, 0);
        }

        notification.contentView = remoteView;
        // This replaces the earlier FLAG_INSISTENT, so only FLAG_NO_CLEAR is set and the
        // notification cannot be swiped away.
        notification.flags = Notification.FLAG_NO_CLEAR;

        // post
        mnotiManager.notify(2, notification);
    }

    private void removeNotification() {
        mnotiManager.cancel(2);
    }

    /**
     * finishPlayback does nothing here if back was already pressed. mThis is cleared only if it
     * still refers to this instance, so a newer instance is kept.
     */
    protected void onDestroy() {
        finishPlayback();
        super.onDestroy();
        if (notification) {
            removeNotification();
        }
        if (DEBUG) Log.i(TAG, "MediaPlayer Status: mediaplayer reset_destroy");
        if (mThis == this) mThis = null;
        if (online) {
            stopService(new Intent(Player_music.this, Polling_service.class));
        }
    }

    /**
     * A new intent sent to the running instance just advances to the next track; its extras are
     * not read.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        next_btn.performClick();
    }

    /**
     * Handles a notification broadcast by its "broadcast" extra. "pre" and "next" simulate the
     * button clicks, so they follow the same stop and play path. "clean" stops polling, removes
     * the notification and pauses.
     */
    public void notificationMusicControl(Intent intent) {

        String broadcast = intent.getStringExtra("broadcast");
        if (broadcast == null)
            Toast.makeText(this, broadcast, Toast.LENGTH_LONG).show();
        else if (broadcast.equals("play")) {
            // Pauses without removing the notification, then redraws it; play is false here, so
            // the icon follows isPlaying.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                flag = STATE_PAUSE;
                play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            } else {
                replay();
            }
            if (notification) {
                showDefaultNotification();
                Log.i("noti", "notificationMusicControl");
            }
        } else if (broadcast.equals("pre")) {
            last_btn.performClick();
        } else if (broadcast.equals("next")) {
            next_btn.performClick();
        } else if (broadcast.equals("clean")) {
            if (online) {
                stopService(new Intent(Player_music.this, Polling_service.class));
            }
            removeNotification();
            pause();
        }
    }

    /**
     * Loops until Utilities.getRandom(0, music_list.length) returns a value different from
     * position; with a single track it returns position at once.
     */
    public Integer random_function(int position) {
        if (music_list.length == 1)
            return position;
        int new_pos = 1;
        do {
            if (position == (new_pos = Utilities.getRandom(0, music_list.length))) {
                continue;
            } else {
                break;
            }
        } while (true);
        return new_pos;
    }

}
