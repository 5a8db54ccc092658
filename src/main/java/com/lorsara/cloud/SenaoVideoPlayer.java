package com.lorsara.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.settings.Config;
import com.lorsara.util.mediaplayer.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer.SenaoSurfaceView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * This activity plays videos or music from a media list.<br>
 * Please always set mode on extras when using this activity.<br>
 * <br>mode=online|offline<br>
 */
public class SenaoVideoPlayer extends Activity implements
		SenaoMediaPlayerEventListener {
	
	private static String[] abis = null;

	private static final String TAG = "SenaoVideoPlayer";
	private static final boolean DEBUG = Config.DEBUG;
	
	private static final int HOUR = 3600;
	private static final int MINUTE = 60;
	
	/** screen width in pixels */
	private int screenWidth;
	/** screen height in pixels */
	private int screenHeight;
	/** screen orientation, true for landscape, otherwise portrait */
	private boolean isLandscape;

	private SenaoSurfaceView ivZoom;
	private final static int VIDEO_DEFAULT_WIDTH = 1280;
	private final static int VIDEO_DEFAULT_HEIGHT = 720;

	private static final int MESSAGE_UPDATE_BITMAP = 100;
	private static final int MESSAGE_UPDATE_PROGRESS = 101;
	private static final int MESSAGE_PLAY_EVENT = 102;

	/** real width/height in pixels of the video resolution of its source */
	private int mVideoWidth = VIDEO_DEFAULT_WIDTH, mVideoHeight = VIDEO_DEFAULT_HEIGHT;
	/** indicates the total duration of this video in microseconds, 0 for no video */
	private long mVideoDuration = 0;
	/** indicates current download progress of this video in microseconds */
	private long mVideoProgress = 0;
	/** indicates current replay progress of this video in microseconds */
	private long mVideoPresent = 0;

	private boolean isResumed = false;
	/** true once controls are ready */
	private boolean isInited = false;
	private boolean isBuffering = false;
	private boolean isSeekable = false;
	private boolean isPlaying = false;
	private boolean isPaused = false;
	private boolean isRotating = false;
	private boolean autoHide = true;
	private int nParentWidth, nParentHeight;
	/** track the playing video name in playlist for resume */
	private int mediaIndex; 
	private boolean[] playDone = null;

	private ImageView ivMusic;
	private ImageButton btnPlay, btnLast, btnNext, btnMode, btnRandom;
	private TextView playTime_tv, totalTime_tv;
	private SeekBar seekBar;
	private LinearLayout player_bottombar;
	private RelativeLayout player_topbar;
	private RelativeLayout player_layout;
	private ProgressBar pb;
	
	
	/** indicates current url list in playing */
	private String[] mediaList = null;
	/** indicates the download server ip given by extras */
	private String downloadIp = null;
	private boolean isVideo;
	private boolean isOnline;
	private enum PlayMode {ALL, CYCLE, SINGLE}
	/** the play mode for media list */
	private PlayMode playMode = PlayMode.ALL;
	/** true to play the playlist in random mode */
	private boolean isRandom = false;
	/** indicates current play path, null for not playing */
	private String playUrl = null;
	/** true when user click on play next/last, to prevent auto next */
	private boolean isUserCut = false;
	/** indicates to play next video when ready */
	private boolean autoNext = false;
	
	/**
	 * Receive messages from asynchronous thread
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once releasing starts (finishing, saving state or destroyed), late player messages
			// must not touch the views.
			if (isReleasing) {
				return;
			}
			handleUpdateMessage(msg.what, msg.arg1, msg.obj);
			super.handleMessage(msg);
		}

	};
	
	// ***********************************************
	// Below are resources for pull-down dragging
	// ***********************************************
	private static final int TOLERATE_X = 40;
	private static final int MARGIN_Y = 30;
	private boolean stretchable = false;
	private float startX;
	private float oldX;
	private float oldY;
	private boolean isPulldown = false;
	
	private GestureDetector mGestureDetector;
	/** SenaoMediaPlayer to handle decode, record, and other actions on displaying a media */
	private SenaoMediaPlayer mMediaPlayer = null;
	/** indicates the life cycle, true for activity is in finish, in finished,
	 * in rotation, or returning from "HOME" button to app */
	private boolean isReleasing = false;
	private String temppath = null;

	// see if the video size is changed
	private int displayWidth = 0;
	private int displayHeight = 0;
	private Handler mFinishHandler = null;
	private Random rand = null;

	/**
	 * Handle update messages from background; run on UI thread.
	 * @param what message type
	 * @param arg arg provided
	 * @param obj object provided
	 */
	private void handleUpdateMessage(final int what, final int arg, final Object obj) {
		switch (what) {
		case MESSAGE_UPDATE_PROGRESS:
			long[] p = (long[])obj;
			boolean buffering = p[2] == 1;
			boolean seekable = p[3] == 1;
			if (isBuffering != buffering) {
				isBuffering = buffering;
				showProgress(isBuffering);
			}
			isSeekable = seekable;
			// A progress value of -1 carries a new total duration in p[1] rather than a position.
			if (p[0] == -1) {
				if (DEBUG) {
					Log.d(TAG, "onPlayerProgressUpdate: duration=" + p[1]);
				}
				mVideoDuration = p[1];
				initProgress(mVideoPresent, mVideoProgress, mVideoDuration); // duration may be changed
			} else {
				// The position is clamped to the total, e.g. progress 305 s with total 300 s shows
				// 300 s.
				setProgress((p[0] > p[1]? p[1] : p[0]), p[1]);
			}
			break;

		case MESSAGE_PLAY_EVENT:
			handlerPlayerEvent(arg, obj);
			break;
			
		default:
			Log.e(TAG, "unknown update message: " + what + "!");
			break;
		}
	}
	
	/**
	 * Clean out-of-time events from handling queue.
	 */
	private void cleanEvents() {
		updateHandler.removeMessages(MESSAGE_PLAY_EVENT);
		updateHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
	}
	
	/**
	 * Handle real-time error, event or message from player.
	 * This method runs on UI thread.
	 * @param what message type from the player
	 * @param obj object with specific data type, see each specification.
	 */
	private void handlerPlayerEvent(int what, Object obj) {
		// Events for a stopped player are dropped. The connect failure below clears isPlaying, so
		// nothing after it is handled.
		if (!isPlaying) {
			return; // drop all events when not playing (playback is stopped)
		}
		switch(what) {
		case 7:
			if (DEBUG) {
				Log.d(TAG, "MSG_PLAY_START");
			}
			showProgress(false);
			if (!mMediaPlayer.hasVideo()) {
				// re-enable decoding for video feed even though there's no video
				mMediaPlayer.enableDecode(true);
				mMediaPlayer.enablePreview(true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isResumed) {
							playVideo(true);
						}
					}
				});
			}
			break;
		case 5:
			if (DEBUG) {
				Log.d(TAG, "MSG_PLAY_FAIL");
			}
			showProgress(false);
			Toast.makeText(this, "Playback failed.", Toast.LENGTH_SHORT).show();
			finishlater();
			break;
		case 6:
			if (DEBUG) {
				Log.d(TAG, "MSG_PLAY_END");
			}
			showProgress(false);
			if (!isUserCut) {
				// defer the finish event so that the system could have time 
				// to respond to user operations (pause, play, last, next)
				autoNext = true;
				// The 1 s delay gives the user time to press next or last. Those clicks clear
				// autoNext, and then this deferred step does nothing. When there is no next item,
				// the activity finishes.
				btnNext.postDelayed(new Runnable() { 
					@Override 
					public void run() { 
						if (!isUserCut && autoNext) {
							if (!playNext(true)) {
								finishlater();
							}
						}
					} 
				}, 1000); 
			}
			break;
		case 14:
			if (DEBUG) {
				Log.d(TAG, "MSG_PLAY_CONTINUE");
			}
			showProgress(false);
			break;
		case 11:
			if (DEBUG) {
				Log.d(TAG, "MSG_RECORD_STOP_STORAGE_FULL");
			}
			Toast.makeText(this, "No more space for record.", Toast.LENGTH_SHORT).show();
			finishlater();
			break;
		case 10:
			if (DEBUG) {
				Log.d(TAG, "MSG_CONNECT_TIMEOUT");
			}
			showProgress(true);
			break;
		case 9:
			if (DEBUG) {
				Log.d(TAG, "MSG_CONNECT_FAIL");
			}
			isPlaying = false;
			Toast.makeText(this, "Can not connect to media center.", Toast.LENGTH_SHORT).show();
			finishlater();
			break;
		case 12:
			if (DEBUG) {
				Log.d(TAG, "MSG_FORMAT_CHANGE");
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.resetFormat();
			}
			break;
		case 20:
			String message = (String)obj;
			if (DEBUG) {
				Log.d(TAG, "MSG_SURFACE_ERROR " + message);
			}
			if (player_layout != null) {
				nParentWidth = player_layout.getMeasuredWidth();
				nParentHeight = player_layout.getMeasuredHeight();
			}
			updateScreenSize(); // resize again if Surface size is wrong by initially measured
			break;
		case 16:
			if (DEBUG) {
				Log.d(TAG, "MSG_SURFACE_REMOVE");
			}
			break;
		case 17:
			// move view for Surface pulled down (dragged)
			String offsetY = (String)obj;
			if (DEBUG) {
				Log.d(TAG, "MSG_SURFACE_STRETCH " + offsetY);
			}
			// Skips re-stretching while the user is still dragging the surface down.
			if (mMediaPlayer != null && isPulldown == false) {
				mMediaPlayer.stretchScreen();
			}
			break;
		case 15:
		case 18:
			String size = (String)obj;
			boolean reset = what == 18;
			if (DEBUG) {
				Log.d(TAG, "MSG_SURFACE_RESIZE " + size);
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.adjustScreen(reset);
			}
			// pulldownY ignores drags until the first resize event has arrived for the current
			// source.
			stretchable = true;
			break;
		case 8:
			if (DEBUG) {
				Log.d(TAG, "MSG_VIDEO_CHANGE");
			}
			updateScreenSize();
			mMediaPlayer.enableDecode(true); // to prevent player stop decoding
			mMediaPlayer.enablePreview(true);
			if (isResumed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playVideo(true);
					}
				});
			}
			break;
		case 13:
		case 19:
			if (DEBUG) {
				Log.d(TAG, "MSG_OPENGL_ERROR");
			}
			Toast.makeText(this, "OpenGL failed!", Toast.LENGTH_LONG).show();
			finishlater();
			break;
		default:
			if (DEBUG) {
				Log.d(TAG, "unknown message: " + what);
			}
			break;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) {
			Log.d(TAG, "onCreate");
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getWindow().setFormat(PixelFormat.RGB_565);

		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenWidth = mDisplay.getWidth();
		screenHeight = mDisplay.getHeight();
		isLandscape = ((screenWidth > screenHeight) ? true : false);

		if (isLandscape) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			hideNavigationBar();
			
			if (SenaoVideoPlayer.DEBUG) {
				Log.d(TAG, "set landscape (" + screenWidth + "x" + screenHeight + ")");
			}

			this.setContentView(R.layout.senao_video_player_l);
		} else {
			if (SenaoVideoPlayer.DEBUG) {
				Log.d(TAG, "set portrait (" + screenWidth + "x" + screenHeight + ")");
			}

			this.setContentView(R.layout.senao_video_player);
		}

		player_layout = (RelativeLayout) this.findViewById(R.id.player_top);
		player_topbar = (RelativeLayout) this.findViewById(R.id.player_topbar);

		ivZoom = (SenaoSurfaceView) findViewById(R.id.imageViewZoom);
		if (DEBUG) {
			Log.d(TAG, "onCreate set surfaceview holder callback");
		}

		ivMusic = (ImageView)findViewById(R.id.ivMusic);
		player_bottombar = (LinearLayout) findViewById(R.id.ll_player_bottombar);

		Bundle extras = this.getIntent().getExtras();
		mediaIndex = extras.getInt(
				"position", 0);
		String mode = extras.getString("mode", null);
		isOnline = (mode != null && mode.equals("online"));
		mediaList = extras.getStringArray("video_list");
		// The list key decides the kind. A "video_list" extra means video; otherwise "music_list"
		// is read.
		isVideo = (mediaList != null);
		TextView title_tv = (TextView) findViewById(R.id.title_layout);
		if (isVideo) {
			title_tv.setText(R.string.video);
			ivMusic.setVisibility(View.GONE);
			ivZoom.setFocusable(true);
			ivZoom.setVisibility(View.VISIBLE);
		} else {
			title_tv.setText(R.string.music);
		}
		
		if (!isVideo) {
			mediaList = extras.getStringArray("music_list");
		} 
		downloadIp = extras.getString("downloadIP", null);

		// Online mode needs a download address. Without one, paths are played as given.
		if (downloadIp == null || downloadIp.isEmpty()) {
			isOnline = false;
		}
		// A missing or empty list gives -1, which prepareMediaPlayer rejects. A position past the
		// end falls back to the first item.
		if (mediaList == null || mediaList.length == 0) {
			mediaIndex = -1;
		} else if (mediaIndex >= mediaList.length) {
			mediaIndex = 0;
		}
		if (DEBUG) {
			Log.d(TAG, "extras: " + (isOnline? "online":"offline") + " list size=" + (mediaList == null? 0:mediaList.length) + 
					" [" + mediaIndex + "]=" + (mediaIndex < 0? "(null)":mediaList[mediaIndex]));
		}

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (isLandscape) {
					showHideControlPanel();
				}
			}

		});
		
		initScreenTouch();
		showProgress(true);

		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		
		if (isLandscape) {
			// In landscape the controls show for 1.5 s after start, then hide unless the user has
			// touched the screen.
			player_topbar.postDelayed(new Runnable() { 
				@Override 
				public void run() { 
					if (autoHide) {
						showHideControlPanel(false);
					}
				} 
			}, 1500); 
		}

		player_layout.post(new Runnable() {
			@Override
			public void run() {
				if (DEBUG) {
					Log.d(TAG, "init UI now...");
				}
				// Runs after the first layout pass, so the measured sizes of player_layout are
				// valid here. After rotation it reattaches to the running player and resumes it
				// instead of opening the source again.
				if (isRotating) {
					nParentWidth = player_layout.getMeasuredWidth();
					nParentHeight = player_layout.getMeasuredHeight();
					prepareMediaPlayer(false);
					mMediaPlayer.enableDecode(true); // to prevent player stop decoding
					mMediaPlayer.enablePreview(true);
					mMediaPlayer.addSenaoMediaPlayEventListener(SenaoVideoPlayer.this);
					mMediaPlayer.setMaxStretch(nParentWidth, nParentHeight);
					if (isVideo) {
						modifyScreenAspectRatio(false);
					}
					initButtons();
					initProgress(mVideoPresent, mVideoProgress, mVideoDuration);
					showProgress(!mMediaPlayer.isStreaming());
					if (isResumed) {
						playVideo(true);
					}
					isRotating = false;
				} else {
					if (mMediaPlayer == null) { // not ready
						mMediaPlayer = SenaoMediaPlayer.getInstance(SenaoVideoPlayer.this, ivZoom, 6);
					}
					if (isVideo) {
						modifyScreenAspectRatio(false);
					}
					if (isResumed) {
						startPlayback();
					}
				}
				// Static, so the ABI check runs once per process. A device without an ARM ABI only
				// gets an error log.
				if (abis == null) {
					abis = new String[2];
					abis[0] = Build.CPU_ABI;
					abis[1] = Build.CPU_ABI2;
					boolean found = false;
					for (String abi : abis) {
						if (DEBUG) {
							Log.d(TAG, "check device support: " + abi);
						}
						if (abi.toLowerCase().startsWith("arm")) {
							found = true;
							break;
						}
					}
					if (!found) {
						Log.e(TAG, "NO ARM support in this device!");
					}
				}
				isInited = true;
				if (DEBUG) {
					Log.d(TAG, "init UI done.");
				}
			}
			
		});
	}
	
	/**
	 * Set player to start/pause playback.<br>
	 * User operations and explicit playback control must invoke this method.
	 * @param start true to start, otherwise to pause
	 * @return false for operation failed
	 */
	private boolean playVideo(boolean start) {
		if (mMediaPlayer == null || !isPlaying) {
			return false;
		}
		mMediaPlayer.pause(!start);
		isPaused = !start;
		if (start) {
			btnPlay.setBackgroundResource(R.drawable.player_btn_player_pause);
		} else {
			btnPlay.setBackgroundResource(R.drawable.player_btn_player_play);
		}
		
		return true;
	}
	
	/**
	 * Hide the navigation bar in immersive sticky mode
	 */
	private void hideNavigationBar() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	
	/**
	 * Initialize buttons on screen and status if needed
	 */
	private void initButtons() {
		btnPlay = (ImageButton) findViewById(R.id.ibtn_player_control_play);
		btnLast = (ImageButton) findViewById(R.id.ibtn_player_control_pre);
		btnNext = (ImageButton) findViewById(R.id.ibtn_player_control_next);

		btnMode = (ImageButton) findViewById(R.id.ibtn_player_control_mode);
		btnRandom = (ImageButton) findViewById(R.id.ibtn_player_random);

		playTime_tv = (TextView) findViewById(R.id.tv_player_playing_time);
		totalTime_tv = (TextView) findViewById(R.id.tv_player_playering_duration);

		seekBar = (SeekBar) findViewById(R.id.sp_player_playprogress);

		// play, pause button
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo(isPaused);
			}
		});

		// progress
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int startspot = -1;
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// seek back to last valid spot
				if (!isSeekable) {
					// Seeking is refused while the source is not seekable, and the thumb returns
					// to where the drag began.
					bar.setProgress(startspot);
				}
				int progress = bar.getProgress();
				if (startspot == progress) {
					return;
				}
				if (DEBUG) {
					Log.d(TAG, "seek to " + progress + " ...");
				}
				int max = bar.getMax();
				if (progress > max) {
					progress = max;
				} else if (progress < 0) {
					progress = 0;
				}
				// The bar counts whole seconds, so the position is scaled back to microseconds.
				// E.g. max 300, progress 150 and duration 300,000,000 give a seek to 150,000,000.
				if (!mMediaPlayer.seekTo((long)((double)progress/(double)max * (double)mVideoDuration))) {
					// A failed seek also snaps the thumb back.
					bar.setProgress(startspot);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				startspot = bar.getProgress();
				if (DEBUG) {
					Log.d(TAG, "seek from " + startspot + "...");
				}
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
			}
		});
		
		if (!isOnline) {
			seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_img_offline));
			showProgress(false);
		}

		// repeat mode
		if (playMode == PlayMode.CYCLE) {
			btnMode.setBackgroundResource(R.drawable.btn_repeat_cycle);
		} else if (playMode == PlayMode.SINGLE) {
			btnMode.setBackgroundResource(R.drawable.btn_repeat_one);
		} else {
			btnMode.setBackgroundResource(R.drawable.btn_repeat_all);
		}

		btnRandom.setBackgroundResource(R.drawable.btn_random_n);
		btnRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRandom) {
					isRandom = true;
					// In random play-all, playDone records the items already played, so auto-next
					// ends only after each has played once. The current item counts as played.
					if (playMode == PlayMode.ALL && mediaIndex >= 0) {
						// to prevent play all in random mode to ending early
						playDone = new boolean[mediaList.length];
						playDone[mediaIndex] = true;
					}
					btnRandom.setBackgroundResource(R.drawable.btn_random);
				} else {
					isRandom = false;
					playDone = null;
					btnRandom.setBackgroundResource(R.drawable.btn_random_n);
				}
			}
		});
		btnMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Modes cycle ALL, SINGLE, CYCLE, then ALL again. Played-item tracking is dropped
				// on every change and rebuilt only when returning to ALL in random mode.
				playDone = null; // regret for current ongoing playback
				if (playMode == PlayMode.ALL) {
					playMode = PlayMode.SINGLE;
					btnMode.setBackgroundResource(R.drawable.btn_repeat_one);
				} else if (playMode == PlayMode.SINGLE) {
					playMode = PlayMode.CYCLE;
					btnMode.setBackgroundResource(R.drawable.btn_repeat_cycle);
				} else {
					playMode = PlayMode.ALL;
					if (isRandom && mediaIndex >= 0) {
						// to prevent play all in random mode to ending early
						playDone = new boolean[mediaList.length];
						playDone[mediaIndex] = true;
					}
					btnMode.setBackgroundResource(R.drawable.btn_repeat_all);
				}
			}
		});

		btnLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// regret about auto finish
				autoNext = false; 
				// Clearing autoNext above cancels a pending deferred auto-next from the
				// end-of-playback event. isUserCut is true only during the synchronous switch, so
				// the deferred step cannot act while it runs.
				if (!isUserCut) {
					isUserCut = true;
					playLast();
					isUserCut = false; // let system dispatch other touch events
				}
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// regret about auto finish
				autoNext = false; 
				if (!isUserCut) {
					isUserCut = true;
					playNext(false);
					isUserCut = false; // let system dispatch other touch events
				}
			}
		});
		
		// With one item or none there is nothing to switch to, and playLast would also refuse.
		if (mediaList == null || mediaList.length <= 1) {
			btnLast.setClickable(false);
			btnLast.setEnabled(false);
			btnNext.setClickable(false);
			btnNext.setEnabled(false);
		}

	}

	/**
	 * Initialize touch reactions on screen for pull-down (drag) scope of display<br>
	 */
	private void initScreenTouch() {
		ivZoom.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isReleasing || mMediaPlayer == null) {
					return true;
				}
				float x = event.getX();
				float y = event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = x;
					oldY = y;
					// -1 marks a touch that did not start at the bottom edge. Only such touches
					// scroll, so a cancelled pull-down never turns into a scroll.
					startX = -1;
					if (DEBUG) {
						Log.d(TAG, "touch down: (" + oldX + "," + oldY + ")");
					}
					if (inScreenMarginY(y)) {
						startX = x;
						isPulldown = true;
						if (DEBUG) {
							Log.d(TAG, "touch down: pull down (" + x + "," + y + ")");
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (isPulldown) {
						if (!inScreenTolerateX(startX, x)) {
							isPulldown = false;
							if (DEBUG) {
								Log.d(TAG, "touch: pull move canceled (" + x + "," + y + ").");
							}
							break;
						}
						if (DEBUG) {
							Log.d(TAG, "touch move: pull down (" + x + "," + y + ")");
						}
						float offsetY = y - oldY;
						pulldownY(offsetY);
					} else if (startX == -1) { // scroll for zoom-scale (NOT for pull-down drag)
						if (DEBUG) {
							Log.d(TAG, "touch: scroll (" + x + "," + y + ")");
						}
						float offsetX = x - oldX;
						float offsetY = y - oldY;
						scroll(offsetX, offsetY);
					}
					oldX = x;
					oldY = y;
					break;
				case MotionEvent.ACTION_UP:
					isPulldown = false;
					if (mMediaPlayer != null) {
						mMediaPlayer.stretchScreen();
					}
					break;
				default:
					break;
				}
				return true;
			}

		});
	}
	
	/**
	 * Check if the y meets the range for valid pull-down
	 * @param y axis-y in pixels
	 * @return true if y is in the range
	 */
	private boolean inScreenMarginY(float y) {
		// A pull-down starts only when the touch lands within 30 px of the view's bottom edge,
		// taken from its layout height. E.g. height 600 accepts y from 570 to 630.
		float margin = ivZoom.getLayoutParams().height - y;
		return (margin <= MARGIN_Y && margin >= -MARGIN_Y);
	}

	/**
	 * Move the screen by drag for y-offset
	 * @param offsetY y offset offered
	 */
	private void pulldownY(float offsetY) {
		if (!stretchable) {
			return;
		}
		ivZoom.stretch(0, offsetY);
	}
	
	/**
	 * Check if the x offset meets the range for valid pull-down
	 * @param startX start x in pixels
	 * @param x end x in pixels
	 * @return true if end x is in the range
	 */
	private boolean inScreenTolerateX(float startX, float x) {
		// The finger may move at most 40 px sideways from where the pull started before the pull
		// is cancelled.
		float offset = x - startX;
		return (offset <= TOLERATE_X && offset >= -TOLERATE_X);
	}
	
	/**
	 * Move the zoomed (larger) screen by drag for x- and y- offsets
	 * @param offsetX x offset offered
	 * @param offsetY y offset offered
	 */
	private void scroll(float offsetX, float offsetY) {
		Log.d(TAG, "scope move dx=" + offsetX + " dy=" + offsetY);
		// the player takes the y-axis reversed
		mMediaPlayer.scroll(offsetX, -offsetY); 
	}

	/**
	 * Play the last item in {@link #mediaList play list}.
	 * @return true if playback of the last item started
	 */
	private boolean playLast() {
		if (mediaList == null || mediaList.length <= 1) {
			return false;
		}
		stopPlayback();
		if (isRandom) {
			// The loop needs at least two items to end, which the length check above guarantees.
			int save = mediaIndex;
			do {
				this.mediaIndex = getRandom(mediaList.length);
			} while (save == mediaIndex);
		} else {
			this.mediaIndex--;
			if (this.mediaIndex < 0) {
				this.mediaIndex = mediaList.length - 1;
			}
		}
		mVideoPresent = 0;
		mVideoProgress = 0;
		mVideoDuration = 0;
		return startPlayback();
	}

	
	/**
	 * Play the next item within {@link #mediaList play list}
	 * and {@link #playMode play mode}.
	 * @param auto true for ended and auto-played next
	 * @return true if playback of the next item started
	 */
	private boolean playNext(boolean auto) {
		if (mediaList == null) {
			return false;
		}
		// Must run before mediaIndex changes, because startPlayback returns early without loading
		// anything while isPlaying is still true.
		stopPlayback();
		if (!auto) { // manually play next
			if (isRandom) {
				if (mediaList.length > 1) {
					int save = mediaIndex;
					do {
						this.mediaIndex = getRandom(mediaList.length);
					} while (save == mediaIndex);
				}
			} else {
				this.mediaIndex++;
				if (this.mediaIndex >= mediaList.length) {
					this.mediaIndex = 0;
				}
			}
		} else { // auto play next when previous playback ends
			// SINGLE leaves mediaIndex unchanged, so the same item plays again.
			if (playMode == PlayMode.SINGLE) {
				// do nothing
			} else if (isRandom) {
				if (mediaList.length <= 1) {
					return false;
				}
				int nextIndex; // for new index chosen to play, avoid current play
				boolean[] done = new boolean[mediaList.length];
				done[mediaIndex] = true;
				// Picks a random index other than the current one. With playDone set (random
				// play-all), an index already played is marked in done and another is drawn. Once
				// every entry of done is true, the list is used up and false is returned, so the
				// caller finishes. Without playDone, any other index is accepted on the first
				// draw. The continue jumps to the while(true) test, so it just draws again.
				do {
					nextIndex = getRandom(mediaList.length);
					if (nextIndex == mediaIndex) {
						continue; // if randomly got current index, do it again
					}
					if (playDone == null || !playDone[nextIndex]) {
						this.mediaIndex = nextIndex; // got one that hasn't been played
						break;
					}
					done[nextIndex] = true;
					// until no one can be chosen for playback, jump out of the loop
					nextIndex = -1;
					for (int i = 0; i < done.length; i++) {
						if (!done[i]) {
							nextIndex = i;
							break;
						}
					}
					if (nextIndex < 0) { // all in the list has been played
						return false;
					}
				} while (true);
			} else {
				// In order, ALL stops after the last item and returns false so the caller
				// finishes, while CYCLE wraps to 0. E.g. with 3 items at index 2, ALL returns
				// false and CYCLE plays index 0.
				int nextIndex = mediaIndex + 1;
				if (nextIndex >= mediaList.length) {
					if (playMode == PlayMode.ALL) {
						return false;
					}
					nextIndex = 0;
				}
				this.mediaIndex = nextIndex;
			}
		}
		return startPlayback();
	}
	
	/**
	 * Display/hide loading progress bar. 
	 * @param show true to display, otherwise hide.
	 */
	private void showProgress(boolean show) {
		if (pb == null) {
			pb = (ProgressBar) this.findViewById(R.id.progressBar);
		}
		if (show) {
			pb.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Initialize or reset appearance of progress bar and labels of duration time
	 * @param present current playback spot in microseconds
	 * @param progress current download spot in microseconds
	 * @param duration total duration in microseconds
	 * @return true for initialization success
	 */
	private boolean initProgress(long present, long progress, long duration) {
		if (mMediaPlayer == null) {
			if (DEBUG) {
				Log.e(TAG, "ERROR: cannot init progress!");
			}
			return false;
		}
		if (duration > 0) {
			totalTime_tv.setText(getTimeString(duration));
			playTime_tv.setText(getTimeString(present));
			// The bar works in whole seconds. With no duration, the labels and bar reset to zero
			// and false is returned.
			seekBar.setMax((int) (duration / 1000000));
			if (present >= 0) {
				seekBar.setProgress((int) (present / 1000000));
			}
			if (progress >= 0) {
				seekBar.setSecondaryProgress((int)(progress / 1000000));
			}
			return true;
		} 
		
		playTime_tv.setText(getTimeString(0));
		totalTime_tv.setText(getTimeString(0));
		seekBar.setMax(0);
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		return false;
	}
	
	/**
	 * Generate legal play path or full url of input remote path.
	 * @param prefixUrl the prefix url to form a full url; ignored for local play.
	 * @param path a path of playback
	 * @return the play path
	 */
	private String convertUrl(String prefixUrl, String path) {
		String url = null;
		if (isOnline) {
			try {
				// The whole path is encoded, separators included, and appended to prefixUrl as is.
				// E.g. "a/b c.mp4" becomes "a%2Fb%20c.mp4" after the replace below.
				url = prefixUrl + URLEncoder.encode(String.valueOf(path), "UTF-8");
				url = url.replace("+", "%20"); // URLEncoder encodes spaces as '+'
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			url = String.valueOf(path);
		}
		return url;
	}

	/**
	 * Set present spot and download progress of playback. 
	 * @param present present spot in microseconds
	 * @param progress download progress in microseconds
	 * @return always true
	 */
	private boolean setProgress(long present, long progress) {
		boolean result = true;
		if (this.mVideoPresent != present) {
			this.mVideoPresent = present;
			playTime_tv.setText(getTimeString(mVideoPresent));
		}
		// The bar moves only while the position stays within the known duration.
		if (mVideoDuration >= mVideoPresent) {
			seekBar.setProgress((int) (mVideoPresent / 1000000));
		}
		if (this.mVideoProgress != progress) {
			this.mVideoProgress = progress;
		}
		if (mVideoDuration >= mVideoProgress) {
			seekBar.setSecondaryProgress((int) (mVideoProgress / 1000000));
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		if (DEBUG) {
			Log.d(TAG, "onResume");
		}
		super.onResume();
		if (mFinishHandler == null) {
			isReleasing = false; // state was saved without destruction; not finishing
		}
		// After rotation, until the posted init has run, mMediaPlayer is not attached yet. That
		// init resumes playback itself because isResumed is set below.
		if (isRotating && !isInited) {
			// wait for view after rotation
		} else {
			if (isRotating) {
				if (DEBUG) {
					Log.d(TAG, "continue resume inited");
				}
				isRotating = false;
				mMediaPlayer.enableDecode(true); // to prevent player stop decoding
				mMediaPlayer.enablePreview(true);
			}
			// playVideo fails when nothing is playing. In that case the controls are built and, if
			// the layout-based init has already run, playback starts. On first creation isInited
			// is still false here, so the posted init in onCreate starts it instead.
			if (!playVideo(true)) {
				initButtons();
				if (isInited) {
					startPlayback();
				}
			}
		}
		isResumed = true;
	}

	@Override
	protected void onPause() {
		if (DEBUG) {
			Log.d(TAG, "onPause");
		}
		isResumed = false;
		super.onPause();
		if (!isReleasing) {
			playVideo(false);
		}
	}

	@Override
	public void onStop() {
		if (DEBUG) {
			Log.d(TAG, "onStop");
		}
		super.onStop();
		// Only a configuration change sets isRotating, which makes release() keep the player
		// instance instead of releasing it.
		if (isChangingConfigurations()) {
			isRotating = true;
		}
		cleanEvents();
	}

	@Override
	public void onBackPressed() {
		if (DEBUG) {
			Log.d(TAG, "onBackPressed");
		}
		finishlater();
	}

	@Override
	protected void onDestroy() {
		if (DEBUG) {
			Log.d(TAG, "onDestroy");
		}
		isReleasing = true;
		super.onDestroy();
		release();
	}

	/**
	 * Release all resources of video player. NOT releasing the player
	 * for rotation change; it is paused and detached instead.
	 */
	private void release() {
		isPlaying = false;
		if (mMediaPlayer != null) {
			if (!isRotating) {
				if (DEBUG) {
					Log.d(TAG, "release media player now...");
				}
				SenaoMediaPlayer.releaseInstance(mMediaPlayer);
				if (DEBUG) {
					Log.d(TAG, "release media player done");
				}
			} else {
				if (DEBUG) {
					Log.d(TAG, "release: pause for rotation.");
				}
				// The player stays alive for the recreated activity, which attaches to it in
				// restoreInstanceState. Here it is paused, its output is switched off and this
				// activity's listener is removed, so events stop reaching a destroyed instance.
				mMediaPlayer.pause(true);
				mMediaPlayer.enablePreview(false);
				mMediaPlayer.enableDecode(false);
				mMediaPlayer.addSenaoMediaPlayEventListener(null);
			}
		}
		// The temp file is kept when DEBUG is on.
		if (temppath != null && !DEBUG) {
			File temp = new File(temppath);
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	/**
	 * Adjust display ratio for display window size as needed.
	 */
	private void updateVideoSize() {
		modifyScreenAspectRatio(stretchable);
	}

	/**
	 * Initialize the view and display for video content.
	 */
	private void updateScreenSize() {
		if (mMediaPlayer == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// get real video resolution
				mVideoWidth = mMediaPlayer.getVideoWidth();
				mVideoHeight = mMediaPlayer.getVideoHeight();
				if (DEBUG) {
					Log.d(TAG, "set window " + mVideoWidth + "x" + mVideoHeight);
				}

				updateVideoSize();
				if (mMediaPlayer != null) {
					mMediaPlayer.enableDecode(true); // to prevent player stop decoding
					mMediaPlayer.enablePreview(true);
				}
			}
		});
	}

	/**
	 * Start playback of the current item in the media list.
	 */
	private boolean startPlayback() {
		if (isPlaying) {
			if (DEBUG) {
				Log.d(TAG, "already playing video playback.");
			}
			return true;
		}
		if (DEBUG) {
			Log.v(TAG, "startPlayback");
		}
		if (mMediaPlayer == null) {
			mMediaPlayer = SenaoMediaPlayer.getInstance(this, ivZoom, 6);
		} else if (mVideoProgress <= 0) {
			// get live playing progress of time in microseconds
			mVideoProgress = mMediaPlayer.getPlaybackProgress();
		}
		if (mMediaPlayer == null) {
			Log.e(TAG, "cannot playback without media player.");
			return false;
		}
		if (!prepareMediaPlayer(true)) {
			Log.e(TAG, "init player failed!");
			return false;
		}
		
		// reset progress records for new video
		mVideoPresent = 0;
		mVideoProgress = 0;
		mVideoDuration = 0;
		// Marks the item now starting as played. Random play-all in playNext uses this to know
		// when every item has been heard.
		if (playDone != null) {
			playDone[mediaIndex] = true;
		}
		// Drags stay off until the new source's first resize event.
		stretchable = false;

		initProgress(mVideoPresent, mVideoProgress, mVideoDuration);
		showProgress(true);
		if (DEBUG) {
			Log.d(TAG, "prepare video playback size=" + (mediaList == null? 0:mediaList.length));
		}
		isPlaying = true;
		isPaused = false;
		if (isResumed) {
			playVideo(true);
		}
		return true;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// From here on updateHandler drops every queued update, since the views are about to go.
		isReleasing = true;
		Log.d(TAG, "save instance state.");
		super.onSaveInstanceState(outState);
		outState.putLong("duration", mVideoDuration);
		outState.putLong("progress", mVideoProgress);
		outState.putLong("present", mVideoPresent);
		outState.putInt("mediaIndex", mediaIndex);
		outState.putBoolean("isPlaying", isPlaying);
	}

	/**
	 * Restore play state from bundle. Reserve instance player and get player
	 * generated by previous activity.
	 * @param bundle bundle for saved instance
	 */
	private void restoreInstanceState(Bundle bundle) {
		Log.d(TAG, "restore instance state");
		mVideoPresent = bundle.getLong("present");
		mVideoProgress = bundle.getLong("progress");
		mVideoDuration = bundle.getLong("duration");
		mediaIndex = bundle.getInt("mediaIndex"); // keep playing media change while rotation
		isPlaying = bundle.getBoolean("isPlaying");

		if (DEBUG) {
			Log.d(TAG, "restore instance state: present=" + mVideoPresent + ", duration=" + mVideoDuration);
		}
		// attach to existed instance (do NOT create new one)
		mMediaPlayer = SenaoMediaPlayer.getInstance(this, ivZoom, 6, false);
		// Rotation mode is entered only when an earlier instance left a player behind and it was
		// playing. Otherwise the posted init in onCreate starts playback from scratch.
		isRotating = (mMediaPlayer != null && isPlaying);
		isPlaying = isRotating;
	}
	
	/**
	 * Initialize video player to get video resolution and apply playback settings.
	 * @param isStart true for start, so clean events and start the player;
	 * false for rotation, to reattach to the running player.
	 * @return false for error
	 */
	private boolean prepareMediaPlayer(boolean isStart) {
		if (isStart) { // initiate
			cleanEvents();
		} else { // for rotation
			int videoWidth = mMediaPlayer.getVideoWidth();
			if (videoWidth > 0) {
				mVideoWidth = videoWidth;
			}
			int videoHeight = mMediaPlayer.getVideoHeight();
			if (videoHeight != 0) {
				mVideoHeight = videoHeight;
			}
			mMediaPlayer.addSenaoMediaPlayEventListener(this);
		}
		if (DEBUG) {
			Log.d(TAG, "video init size (" + mVideoWidth + "x" + mVideoHeight + ")");
		}

		// check for illegal path
		if (mediaIndex < 0 || mediaList[mediaIndex] == null) {
			// mediaIndex is -1 for an empty list, so an empty list never reaches the player.
			Log.e(TAG, "ERROR illegal path for playback!");
			return false;
		}
		if (isStart) {
			// debug flag
			SenaoMediaPlayer.setDebug(DEBUG);

			// get resources for processing playback
			playUrl = convertUrl(downloadIp, mediaList[mediaIndex]);
			if (playUrl == null) {
				Log.e(TAG, "ERROR illegal format of path for playback!");
				return false;
			}
			Log.e(TAG, "playback for [" + mediaIndex + "]" + playUrl);
			nParentWidth = player_layout.getMeasuredWidth();
			nParentHeight = player_layout.getMeasuredHeight();
			if (nParentWidth <= 0 || nParentHeight <= 0) {
				// The layout may not be measured yet. After 800 ms the size is checked again. If
				// it is still zero, a surface-error event goes through the normal listener path,
				// which re-measures and resizes.
				ivZoom.postDelayed(new Runnable() { 
					@Override 
					public void run() {
						if (mMediaPlayer == null) {
							return;
						}
						int width = player_layout.getMeasuredWidth();
						int height = player_layout.getMeasuredHeight();
						if (width <= 0 || height <= 0) {
							Log.e(TAG, "resize Surface failed, retry it now... (" + width + "x" + height + ")");
							String message = width + "x" + height;
							onPlayerEventReceived(20, message, mMediaPlayer); // MSG_SURFACE_ERROR
						}
					} 
				}, 800); 
			}

			mMediaPlayer.prepare();
			mMediaPlayer.setEnablePlayback();
			mMediaPlayer.addSenaoMediaPlayEventListener(this);

			mMediaPlayer.setMaxStretch(nParentWidth, nParentHeight);
			mMediaPlayer.setDataSource(playUrl);
			mMediaPlayer.setEnableAudio(true);
			mMediaPlayer.enableCheckConnect(true);
			mMediaPlayer.start();
			// Started paused so playback does not begin before the activity is in the foreground.
			// It is unpaused right away only when already resumed.
			mMediaPlayer.pause(true); // wait for onResume/buttons
			if (isResumed) { 
				mMediaPlayer.pause(false);
			}
		}

		return true;
	}

	/**
	 * Show and hide control panel (on bottom) in immersive mode. In landscape 
	 * mode, only short display of panel when activity start.<br>Called by
	 * long press triggered by gesture flow.
	 */
	private void showHideControlPanel() {
		showHideControlPanel(player_bottombar.getVisibility() != View.VISIBLE);
	}

	/**
	 * Show or hide control panel in immersive mode. In landscape mode. Called
	 * by gesture flow to handle touch event by user.
	 * Only for landscape mode.
	 * @param show true to show, otherwise hide.
	 */
	private void showHideControlPanel(boolean show) {
		if (show) {
			player_bottombar.setVisibility(View.VISIBLE);
			player_topbar.setVisibility(View.VISIBLE);
		} else {
			player_bottombar.setVisibility(View.GONE);
			player_topbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Modify size of display window to fit the aspect ratio of the video.<br>
	 * Call this function after playing and before display view layout change to adapt video frames.<br>
	 */
	private void modifyScreenAspectRatio(boolean stretchable) {
		// if not set layout, do nothing
		if (DEBUG) {
			Log.d(TAG, "modifyScreenAspectRatio: " + mVideoWidth + "x" + mVideoHeight +
					" parent " + nParentWidth + "x" + nParentHeight);
		}
		// Nothing is sized until the parent has been measured.
		if (nParentWidth <= 0 || nParentHeight <= 0) {
			return;
		}
		// Cross-multiplying compares the aspect ratios without dividing. E.g. parent 2000x720 with
		// video 1280x720 gives r1=1,440,000 > r2=921,600, so width becomes 921,600/720 = 1280 and
		// height stays 720. Parent 1080x1000 gives r1=777,600 < r2=1,280,000, so height becomes
		// 777,600/1280 = 607.
		float r1 = (float) nParentWidth * (float) mVideoHeight;
		float r2 = (float) nParentHeight * (float) mVideoWidth;
		int videoRealWidth = nParentWidth;
		int videoRealHeight = nParentHeight;
		if (r1 > r2) {
			// parent is wider than the video: keep height, shrink width
			videoRealWidth = (int) (r2 / mVideoHeight);
		} else {
			// parent is taller than the video: keep width, shrink height
			videoRealHeight = (int) (r1 / mVideoWidth);
		}
		ivZoom.resize(videoRealWidth, videoRealHeight, stretchable);

		// size unchanged: let the player adjust the screen itself
		if (displayWidth == videoRealWidth && displayHeight == videoRealHeight) {
			Log.d(TAG, "screen size unchanged: " + videoRealWidth + "x" + videoRealHeight);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMediaPlayer != null) {
						mMediaPlayer.adjustScreen(false);
					}
				}
			});
		}
		displayWidth = videoRealWidth;
		displayHeight = videoRealHeight;

		player_layout.invalidate();

		if (isLandscape) {
			hideNavigationBar();
		}

		getWindow().getDecorView().invalidate();
	}
	
	/**
	 * Get playing time in (HH:MM:SS)String format
	 * @param time in microseconds
	 * @return (HH:MM:SS)String format
	 */
	private String getTimeString(long time) {
		// Input is microseconds, truncated to whole seconds. E.g. 3,725,000,000 gives "01:02:05"
		// and 125,000,000 gives "02:05". Hours appear only from 3600 s up.
		int second = (int)(time / 1000000);
		
		int hours = second / HOUR;
		int minutes = (second % HOUR) / MINUTE;
		int seconds = second % MINUTE;
		
		if (hours > 0) {
			return String.format(String.format("%02d:%02d:%02d", hours, minutes, seconds));
		} else {
			return String.format(String.format("%02d:%02d", minutes, seconds));
		}
	}

	@Override
	public void onPlayerEventReceived(int what, String message, SenaoMediaPlayer nmp) {
		// Events from any player but the current one are ignored. The message goes through
		// updateHandler so it is handled on the UI thread.
		if (nmp != mMediaPlayer) {
			return;
		}
		if (DEBUG) {
			Log.d(TAG, "received player event " + what + ": " + message);
		}
		Message msg = new Message();
		msg.what = MESSAGE_PLAY_EVENT;
		msg.arg1 = what;
		msg.obj = message;
		updateHandler.sendMessage(msg);
	}
	
	@Override
	public void onPlayerSnapshotFinished(String path) {
	}

	@Override
	public void onPlayerRecordingFinished(String path) {
	}

	@Override
	public void onPlayerProgressUpdate(long progress, long total, boolean buffering, boolean seekable, SenaoMediaPlayer nmp) {
		if (nmp != mMediaPlayer) {
			return;
		}
		long[] p = new long[4];
		p[0] = progress;
		p[1] = total;
		p[2] = buffering? 1 : 0;
		p[3] = seekable? 1 : 0;
		Message msg = new Message();
		msg.what = MESSAGE_UPDATE_PROGRESS;
		msg.obj = p;
		updateHandler.sendMessage(msg);
	}

	/**
	 * Deferred finish activity after resumed and switched. Allow user to 
	 * change playback states immediately. 
	 */
	private void finishlater() {
		// Only the first call acts, so repeated failures or back presses do not stack finish
		// requests.
		if (mFinishHandler != null) { // initialized and activated
			return;
		}
		// Set before stopPlayback so the player is stopped in release mode and the handler ignores
		// further messages.
		isReleasing = true;
		stopPlayback();
		mFinishHandler = new Handler();
		mFinishHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (DEBUG) {
					Log.d(TAG, "going finish...");
				}
				finish();
			}
		}, 1200);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch cancels the automatic hiding of the landscape controls scheduled in onCreate.
		if (autoHide) {
			autoHide = false;
		}
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Stop playback for {@link #playUrl} and turn back to {@link #startPlayback}.
	 */
	private void stopPlayback() {
		if (!isPlaying ) {
			return;
		}
		isPlaying = false;
		if (mMediaPlayer != null) {
			if (DEBUG) {
				Log.d(TAG, "stop playback now..." + (isReleasing? "(release)":""));
			}
			mMediaPlayer.stop(isReleasing);
			
			// help quick recycling
			mMediaPlayer.cleanScreen();
			// Blocks the UI thread, polling every 100 ms, until the player reports stopped. An
			// interrupt or any other exception ends the wait early. playLast and playNext call
			// startPlayback right after this, so they depend on the old source being down when it
			// returns.
			while (!mMediaPlayer.isStopped()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			playUrl = null;
			mVideoWidth = VIDEO_DEFAULT_WIDTH;
			mVideoHeight = VIDEO_DEFAULT_HEIGHT;
			if (DEBUG) {
				Log.d(TAG, "stop playback done");
			}
		}
	}

	/**
	 * Get random number within range
	 * @param max the top boundary
	 * @return an integer between 0 to max-1
	 */
	private int getRandom(int max) {
		// A bound of zero or less yields 0, avoiding the exception Random.nextInt throws for it.
		if (max <= 0) {
			return 0;
		}
		if (rand == null) {
			rand = new Random();
		}
		return rand.nextInt(max);
	}

}
