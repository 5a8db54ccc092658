package com.lorsara.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.R;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;
import com.lorsara.util.SenaoUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This activity plays video.
 * It has the repeat modes all, cycle and repeat one, and a random mode.
 * When playing online, Polling_service is started while the video plays.
 * 
 * @see {@link Polling_service}
 */
public class Player_video extends Activity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnTouchListener {

	private static final String TAG = "Player_video";

	
	/**
	 * Used for top bar and bottom bar.
	 */
	private RelativeLayout player_topbar;
	private LinearLayout player_bottombar;
	/**
	 * media player to playing video
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * surface view to preview video
	 */
	private SurfaceView mPreview;
	/**
	 * surface holder to display video
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * TextViews for play time, duration and video name
	 */
	private TextView playtimes = null;
	private TextView durationTime = null;
	private TextView file_name = null;
	/**
	 * ImageButton for previous, next, play or pause, repeat mode and random
	 */
	private ImageButton last_btn;
	private ImageButton next_btn;
	private ImageButton play_btn;
	private ImageButton mode_btn;
	private ImageButton random_btn;
	
	/**
	 * container that put all of videos name
	 */
	private String[] music_list;

	/**
	 * playing state
	 */
	private static final int STATE_PLAY = 1;
	private static final int STATE_PAUSE = 2;
	
	/**
	 * play flag to record player state
	 */
	private int flag = STATE_PAUSE;

	private ProgressBar pb;
	/**
	 * seek bar to play progress
	 */
	private SeekBar seekbar;
	/**
	 * the path of play song
	 */
	private String path = "";
	/**
	 * set the play mode: all, single or cycle
	 */
	public static String Mode = "all";
	/**
	 * the position to record the current music on the container
	 */
	private int position;

	/**
	 *  random flag
	 */
	public static Boolean random = false;
	/**
	 * buffer flag : just used for online player
	 */
	public int buffer = 0;
	
	private Handler mHandler_reload;
	
	/**
	 * source mode: "online" or "offline"
	 */
	private String mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		
		// Write debug log
		FileUtil.writeLogToFile("Play Video");
		// The volume keys adjust the music stream that the player outputs to.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		play_btn = (ImageButton) findViewById(R.id.ibtn_player_control_play);
		last_btn = (ImageButton) findViewById(R.id.ibtn_player_control_pre);
		next_btn = (ImageButton) findViewById(R.id.ibtn_player_control_next);
		mode_btn = (ImageButton) findViewById(R.id.ibtn_player_control_mode);
		random_btn = (ImageButton) findViewById(R.id.ibtn_player_random);

		playtimes = (TextView) findViewById(R.id.tv_player_playing_time);
		durationTime = (TextView) findViewById(R.id.tv_player_playering_duration);
		file_name = (TextView) findViewById(R.id.video_name);

		pb = (ProgressBar) findViewById(R.id.music_progress);
		seekbar = (SeekBar) findViewById(R.id.sp_player_playprogress);
		player_bottombar = (LinearLayout) findViewById(R.id.ll_player_bottombar);
		player_topbar = (RelativeLayout) findViewById(R.id.player_topbar);

		/* show video in SurfaceView */
		mPreview = (SurfaceView) findViewById(R.id.video_view);
		surfaceHolder = mPreview.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mPreview.setOnTouchListener(this);

		Bundle extras = getIntent().getExtras();
		// The extras must carry "mode", because it is compared with equals throughout. "position"
		// indexes into "video_list".
		position = extras.getInt("position");
		mode = extras.getString("mode");
		music_list = extras.getStringArray("video_list");
		/* set seek bar image */
		if (mode.equals("offline")) {
			seekbar.setProgressDrawable(getResources().getDrawable(
					R.drawable.seekbar_img_offline));
			pb.setVisibility(View.GONE);
		} 
		
		SenaoUtilities.LOG.d(TAG , "create" );

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		filename_disshow();
		ShowPlayBtn();

		/* set up the control listeners */
		pre();
		next();
		seek();
		random();
		mode();

		play();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (handler != null) {
			// This stops the once-per-second progress updates so they do not run after the
			// activity finishes.
			handler.removeCallbacks(r);
		}
		finish();
		FileUtil.writeLogToFile("Quit Video");
		overridePendingTransition(0, 0);
	}

	/**
	 * playing or pause
	 */
	private void ShowPlayBtn() {
		play_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The default branch covers the value 3 that all_stop() leaves behind.
				switch (flag) {
				case STATE_PLAY:
					pause();
					break;
				case STATE_PAUSE:
					flag = STATE_PLAY;
					play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
					mMediaPlayer.start();
					StrartbarUpdate();
					break;
				default:
					play();
					break;
				}
			}
		});
	}

	/** 
	 * play and set the UI.
	 */
	@SuppressWarnings("deprecation")
	private void play() {

		/* click and set */
		flag = STATE_PLAY;
		play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
		mPreview.setVisibility(View.VISIBLE);

		/* get filename (path)
		 * if mode is ONLINE, need to encode 
		 * else OFFLINE , just filename
		 */
		if (mode.equals("online")) {
			try {
				path = Config.downloadIP
						+ URLEncoder.encode(String.valueOf(music_list[position]),
								"UTF-8");
				// URLEncoder turns spaces into "+", which a URL path does not read as a space, so
				// they become %20. For example, "my clip.mp4" becomes "my+clip.mp4" and then
				// "my%20clip.mp4". A literal "+" in the name was already encoded as %2B, so it is
				// not touched here.
				path = path.replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			path = String.valueOf(music_list[position]);
		}
		/* transition animation for the preview */
		final Animation albumanim = AnimationUtils.loadAnimation(Player_video.this,R.anim.album_replace);
		
		/* prepare the player on a background thread */
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				try {
					/* set the data source */
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(path);
					/* prepare to play */
					mMediaPlayer.prepare();
				} catch (IllegalStateException e) {
					msg.what = 2;
					e.printStackTrace();
				} catch (IOException e) {
					msg.what = 2;
					e.printStackTrace();
				}
				/* handler to set the UI */
				mHandler_reload.sendMessage(msg);
			}
		});
		
		mHandler_reload = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (mMediaPlayer == null) return;
				/* show the file name */
				filename_show();
				if (msg.what == 1) {
					try {
						mMediaPlayer.setDisplay(surfaceHolder);
						// when have a error to action
						mMediaPlayer
								.setOnErrorListener(new MediaPlayer.OnErrorListener() {

									@Override
									public boolean onError(MediaPlayer player,
											int what, int extra) {
										// Returning true marks the error as handled, so the player
										// does not also call onCompletion. The toast shows only
										// the last path segment, and the list moves on to the next
										// item.
										String [] filename = music_list[position].split("/");
										Toast.makeText(Player_video.this, filename[filename.length - 1]+ " Play Error", Toast.LENGTH_SHORT).show();
										next_btn.performClick();
										return true;
									}
								});
						
						/* get the video real size */
						int video_Width = mMediaPlayer.getVideoWidth();
						int video_Height = mMediaPlayer.getVideoHeight();
						/* get the preset width size */
						int widths = Config.vWidth;
						/* set the view width and height */
						ViewGroup.LayoutParams params = mPreview
								.getLayoutParams();
						/* orientation will change with the get current real height */
						DisplayMetrics metrics = new DisplayMetrics(); 
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int realheight = getCurrentHeight(metrics);
						/* orientation change to portrait mode */
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							params.width = widths; //ELEMENT 寬
							// The float cast keeps the aspect ratio from collapsing to 0 in
							// integer division. For a 1280x720 video with widths = 720, the height
							// is 720 / 1280 * 720 = 405.
							params.height = (int) (((float)video_Height) / video_Width * widths); // ELEMENT 高
						} 
						/* orientation change to landscape mode */
						else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							params.height = realheight; // ELEMENT 高
							// Landscape fills the visible height and scales the width to match.
							// For a 1280x720 video with realheight = 1000, the width is 1777
							// (1777.7 truncated).
							params.width = (int) (((float)video_Width) / video_Height * realheight); // ELEMENT 寬 
						}

						mPreview.startAnimation(albumanim);
						/* set pixels size to surfaceView */
						mPreview.setLayoutParams(params);
						try {
							/* prepare was already called on the background thread */
							mMediaPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						/* start play */
						mMediaPlayer.start();
						
						/* when the play mode is online, start polling service */
						if(mode.equals("online")){
						    Intent it=new Intent(Player_video.this,Polling_service.class);  
						    startService(it); 
						}
						
						file_name.setText(filename(music_list[position]));
						// The duration is read after start(), once prepare has succeeded.
						durationTime.setText(Utilities.toTime(mMediaPlayer.getDuration()));

						/* start the periodic progress updates */
						StrartbarUpdate();
					} catch (IllegalArgumentException e) {
					}
				} else {
					file_name.setText(filename(music_list[position]) + " "
							+ getString(R.string.player_cantplay));
				}
			}
		};
		if (mHandler_reload != null) {
			mHandler_reload.removeCallbacks(null);
		}
		// started once the handler it reports to exists
		loader.start();
	}

	/**
	 * pause 
	 */
	public void pause() {
		flag = STATE_PAUSE;
		play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
		
		// The flag and icon switch to paused even when the player is not playing.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
	}

	/**
	 * stop , reset
	 */
	public void stop() {
		filename_disshow();
		flag = STATE_PAUSE;
		play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
		    if(mMediaPlayer != null)
		        mMediaPlayer.reset();
	}

	public void all_stop() {
		flag = STATE_PAUSE;
		file_name.setText("");
		play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
		pb.setVisibility(View.GONE);
		play_btn.setClickable(true);
		playtimes.setText("00:00");
		durationTime.setText("00:00");
		seekbar.setProgress(0);
		mMediaPlayer.reset();
		// 3 is neither STATE_PLAY nor STATE_PAUSE. The play button then falls to the default
		// branch and plays, and surfaceCreated ignores it.
		flag = 3;
		if (handler != null) {
			handler.removeCallbacks(r);
		}
		ShowPlayBtn();

		mPreview.setVisibility(View.INVISIBLE);
	}

	/**
	 * last song.
	 */
	private void pre() {
		last_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// stop() resets the player to the idle state that setDataSource in play() needs.
				// It also disables the controls until the prepare result calls filename_show().
				stop();

				if (random) {
					/* get random number about tmp position */
					int tmp = position;
					/* is the random number be same with the last number,repeat create */
					if (music_list.length != 1) {
						do {
							position = Utilities.getRandom(0, music_list.length);
						} while (tmp == position);
					}

				} else {
					/* at the top of the list wrap to the end, otherwise, position minus 1. */
					if (position == 0) {
						position = music_list.length - 1;
					} else {
						position = position - 1;
					}
				}
				/* stop the progress updates */
				if (handler != null) {
					handler.removeCallbacks(r);
				}
				// play() runs from a new message 100 ms after the reset, not inside this click.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						play();
					}
				}, 100);

			}

		});
	}

	/**
	 * next song.
	 */
	private void next() {
		next_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				stop();

				if (random) {
					int tmp = position;
					if (music_list.length != 1) {
						do {
							position = Utilities.getRandom(0, music_list.length);
						} while (tmp == position);
					}

				} else {
					/**
					 * at the end of the list it starts again from the top, otherwise, position add 1.
					 */
					if (position == music_list.length - 1) {
						position = 0;
					} else {
						position = position + 1;
					}
				}
				/* stop the progress updates, continue play */
				if (handler != null) {
					handler.removeCallbacks(r);

				}

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						play();
					}

				}, 100);
			}

		});
	}

	/**
	 * random setting
	 */
	private void random() {
		random_btn = (ImageButton) findViewById(R.id.ibtn_player_random);

		// random and Mode are static, so they keep their values across instances of this activity
		// within the same process, and the buttons show them on creation.
		if (random) {
			random_btn.setBackgroundResource(R.drawable.btn_random);
		} else {
			random_btn.setBackgroundResource(R.drawable.btn_random_n);
		}

		random_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!random) {
					random = true;
					random_btn.setBackgroundResource(R.drawable.btn_random);
				} else {
					random = false;
					random_btn.setBackgroundResource(R.drawable.btn_random_n);
				}
			}
		});

	}

	/**
	 * mode setting are cycle, single, all
	 */
	private void mode() {
		mode_btn = (ImageButton) findViewById(R.id.ibtn_player_control_mode);

		if (Mode.equals("cycle")) {
			mode_btn.setBackgroundResource(R.drawable.btn_repeat_cycle);
		} else if (Mode.equals("single")) {
			mode_btn.setBackgroundResource(R.drawable.btn_repeat_one);
		} else {
			mode_btn.setBackgroundResource(R.drawable.btn_repeat_all);
		}

		mode_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each press cycles the mode: all → single → cycle → all.
				if (Mode.equals("all")) {
					Mode = "single";
					mode_btn.setBackgroundResource(R.drawable.btn_repeat_one);
				} else if (Mode.equals("single")) {
					Mode = "cycle";
					mode_btn.setBackgroundResource(R.drawable.btn_repeat_cycle);
				} else {
					Mode = "all";
					mode_btn.setBackgroundResource(R.drawable.btn_repeat_all);
				}
			}
		});
	}

	public void onBufferingUpdate(MediaPlayer player, int percent) {
		if (mode.equals("online")) {
			// buffer is in the same units as the seek bar, which is milliseconds once the progress
			// loop has set max to the duration. For example, max 200000 at 40 percent gives 80000.
			buffer = (int) (seekbar.getMax() * percent / 100);
			seekbar.setSecondaryProgress((int) (seekbar.getMax() * percent / 100));
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		stop();
		// In cycle or all with random on, a different random item plays at once. Cycle wraps
		// through next_btn. All closes the player after the last item. Single replays the same
		// position.
		if (Mode.equals("cycle") || Mode.equals("all")) {
			if (random) {
				int tmp = position;
				if (music_list.length != 1) {
					do {
						position = Utilities.getRandom(0, music_list.length);
					} while (tmp == position);
				}
				if (handler != null) {
					handler.removeCallbacks(r);
				}
				play();
			} else if (Mode.equals("cycle")) {
				next_btn.performClick();
			} else {
				if (position == music_list.length - 1) {
					// In "all" mode, finishing the last item leaves the activity.
					onBackPressed();
				} else {
					next_btn.performClick();
				}
			}
		} else {
			if (handler != null) {
				handler.removeCallbacks(r);
			}
			// Single mode replays the current position after the reset.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					play();
				}
			}, 100);
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mode.equals("online")){
			stopService(new Intent(Player_video.this,Polling_service.class)); 
		}
		if (handler != null) {
			handler.removeCallbacks(r);
		}
		if (mHandler_reload != null) {
			mHandler_reload.removeCallbacksAndMessages(null);
		}
		releaseMediaPlayer();
		finish();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// surfaceDestroyed sets STATE_PAUSE, so when the surface comes back the display is
		// re-attached and play() runs again. During the first creation the flag is already
		// STATE_PLAY, because onCreate called play(), so nothing happens here.
		switch (flag) {
		case STATE_PAUSE:
			surfaceHolder = mPreview.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mMediaPlayer.setDisplay(surfaceHolder);
			play();
			break;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		pause();
	}

	private void seek() {

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

				int currenttime = bar.getProgress();
				playtimes.setText(Utilities.toTime(currenttime));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				int currenttime = seekBar.getProgress();
				playtimes.setText(Utilities.toTime(currenttime));
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				int progress = seekBar.getProgress();

				if (mode.equals("online")) {
					// Online seeks stay inside the buffered range. A target at or past buffer is
					// pulled back to 1000 ms before the buffered point.
					if (progress < buffer) {
						seekbar.setProgress(progress);
						mMediaPlayer.seekTo(progress);
					} else {
						seekbar.setProgress(buffer - 1000);
						mMediaPlayer.seekTo(buffer - 1000);
					}
				} else {
					seekbar.setProgress(progress);
					mMediaPlayer.seekTo(progress);
				}

				// Seeking keeps the earlier play or pause state. The player restarts only if it
				// was playing.
				if (flag == STATE_PLAY) {
					play_btn.setBackgroundResource(R.drawable.player_btn_player_pause);
					mMediaPlayer.start();
				} else {
					flag = STATE_PAUSE;
					play_btn.setBackgroundResource(R.drawable.player_btn_player_play);
				}
			}

		});
	}


	private String filename(String path) {
		/* last path segment without its extension */
        String[] tmp = path.split("/");
    	String[] tt = tmp[tmp.length-1].split("\\.");
		String name = "";
		// All segments except the one after the last dot are joined back with dots. For example,
		// "/v/clip.part1.mp4" gives "clip.part1". A name with no dot gives "".
		for (int i = 0; i < tt.length-1; i++) {
			name += tt[i];
			if (i != tt.length-2)
				name += ".";
		}
		return name;
	}


	Handler handler = new Handler();

	public void StrartbarUpdate() {

		handler.post(r);

	}

	Runnable r = new Runnable() {

		public void run() {
			// The loop reschedules itself only while playing, so it stops by itself after a pause,
			// stop or completion. Only a successful prepare restarts it through StrartbarUpdate().
			if (mMediaPlayer.isPlaying()) {
				/* This call back each 1 second ， compute and set the time that has been played */
				int time = mMediaPlayer.getCurrentPosition();
				playtimes.setText(Utilities.toTime(time));
				/* Calculate and set play progress */
				int total = mMediaPlayer.getDuration();
				// Max is the duration in milliseconds, so progress values and seekTo share that
				// unit.
				seekbar.setMax(total);
				seekbar.setProgress(time);
				handler.postDelayed(r, 1000);
			}
		}
	};

	public void filename_show() {
		file_name.setVisibility(View.VISIBLE);
		// This runs after both successful and failed prepares, so the controls come back either
		// way.
		pb.setVisibility(View.GONE);
		play_btn.setClickable(true);
		last_btn.setClickable(true);
		next_btn.setClickable(true);
		seekbar.setEnabled(true);
	}

	public void filename_disshow() {
		file_name.setVisibility(View.INVISIBLE);
		seekbar.setEnabled(false);
		// For online sources the spinner shows and both progress layers clear while the next item
		// loads.
		if (mode.equals("online")) {
			pb.setVisibility(View.VISIBLE);
			seekbar.setProgress(0);
			seekbar.setSecondaryProgress(0);
		}
		seekbar.setEnabled(false);
		last_btn.setClickable(false);
		next_btn.setClickable(false);
		play_btn.setClickable(false);

	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		int video_Width = mMediaPlayer.getVideoWidth();
		int video_Height = mMediaPlayer.getVideoHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widths = metrics.widthPixels;
		/* Orientation will change with the real height and width */
		int realheight = getCurrentHeight(metrics);

		ViewGroup.LayoutParams params = mPreview.getLayoutParams();
		/* change to landscape mode */
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Landscape hides both bars for full screen. onTouch toggles them back.
			player_topbar.setVisibility(View.GONE);
			player_bottombar.setVisibility(View.GONE);

			params.height = realheight; // ELEMENT 高
			params.width = (int) (((float)video_Width) / video_Height * realheight); // ELEMENT 寬
			
			/* change to portrait mode */	 
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			player_topbar.setVisibility(View.VISIBLE);
			player_bottombar.setVisibility(View.VISIBLE);

			params.width = widths;
			// Portrait here uses the display width, while the prepare path uses Config.vWidth.
			params.height = (int) (video_Height / (float) video_Width * widths);
		}
		/* set pixels size to surfaceview */
		mPreview.setLayoutParams(params);
	}

	/* Calculate the real screen height (Not include status bar）*/
	private int getCurrentHeight(DisplayMetrics metrics) {
		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// frame.top is the status bar height. For example, heightPixels 1920 with top 75 gives
		// 1845.
		int statusBarHeight = frame.top;
		return metrics.heightPixels - statusBarHeight;
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Bars toggle only in landscape. Returning false leaves the touch unconsumed.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			/* click on screen on full screen mode */
			if (player_topbar.getVisibility() == View.VISIBLE
					&& player_bottombar.getVisibility() == View.VISIBLE) {
				player_topbar.setVisibility(View.GONE);
				player_bottombar.setVisibility(View.GONE);
			} else {
				player_topbar.setVisibility(View.VISIBLE);
				player_bottombar.setVisibility(View.VISIBLE);
			}
		}
		return false;
	}
	
	
}
