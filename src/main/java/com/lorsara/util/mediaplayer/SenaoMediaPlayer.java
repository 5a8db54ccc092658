/*
 * Wraps a native streaming media engine in a per-slot Java player. A static registry hands out one
 * instance per slot id, each bound to a SenaoSurfaceView whose surface events it passes on to
 * native code. After setDataSource, start spawns a reader thread that blocks in nativePlay, plus
 * video and audio threads that loop on native render calls until stop clears isRunning. A daemon
 * Timer watches frame arrival to report connection timeouts and failure. Handlers for decoded
 * images, audio buffers, progress and status update shared flags and hand event codes to trigger,
 * which delivers them to the listener or queues them until one is attached. AudioTrack creation,
 * writing and closing all take m_lockAudioDevice through tryLock retry loops.
 */
package com.lorsara.util.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.IntDef;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SenaoMediaPlayer implements SenaoSurfaceView.SenaoSurfaceEventListener {
	private static final String TAG = "SenaoMediaPlayer";
	private static boolean DEBUG = false;
	private static boolean inited = false;

	static {
		// Loads the native library when the class is first used. A load failure is only printed,
		// so the class still initializes but its native methods stay unbound.
		try {
			System.loadLibrary("SenaoMediaPlayer");
		} catch (UnsatisfiedLinkError e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Changes the Java-side flag and immediately pushes matching levels to both native loggers.
	 * DEBUG also gates most of the d() logging in this class.
	 */
	public static void setDebug(boolean debug) {
		SenaoMediaPlayer.DEBUG = debug;
		setNativeDebug();
	}

	private static void setNativeDebug() {
		// One fixed pair of levels is used for debug mode and another for quiet mode. They are
		// applied to the player core and to the live555 layer.
		nativeSetDebugLevel(SenaoMediaPlayer.DEBUG ? 4 : 1);
		nativeSetLive555DebugLevel(SenaoMediaPlayer.DEBUG ? 5 : 2);
	}

	/**
	 * Thin wrapper over android.util.Log. v() prints only when verbose is true, and the
	 * stack-trace helpers ignore the tag and print to standard error.
	 */
	static class LOG {
		private static boolean verbose;

		public static void printStackTrace(String tag, Exception e) {
			e.printStackTrace();
		}

		public static void v(String tag, String msg) {
			if (!verbose)
				return;
			Log.v(tag, msg);
		}

		public static void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		public static void i(String tag, String msg) {
			Log.i(tag, msg);
		}

		public static void w(String tag, Exception e) {
			printStackTrace(tag, e);
		}

		/**
		 * Logs the message first, then the exception trace.
		 */
		public static void w(String tag, String msg, Exception e) {
			w(tag, msg);
			printStackTrace(tag, e);
		}

		public static void w(String tag, String msg) {
			Log.w(tag, msg);
		}

		public static void e(String tag, String msg) {
			Log.e(tag, msg);
		}
	}

	/**
	 * Reads the host app's library_name string resource through getStringResId. Any failure or
	 * missing field yields the fixed fallback name.
	 */
	public static String getLibraryName(Context context) {
		try {
			final int fieldId = getStringResId(context, "library_name");
			if (fieldId > 0)
				return context.getResources().getString(fieldId);
		} catch (Exception e) {
			LOG.printStackTrace(TAG, e);
		}
		return "SenaoMediaPlayer";
	}

	/**
	 * Same lookup as getLibraryName for version_name, with "(null)" as the fallback text.
	 */
	public static String getVersionName(Context context) {
		try {
			final int fieldId = getStringResId(context, "version_name");
			if (fieldId > 0)
				return context.getResources().getString(fieldId);
		} catch (Exception e) {
			LOG.printStackTrace(TAG, e);
		}
		return "(null)";
	}

	/**
	 * Looks up the app's generated R$string class by reflection, so it only works when the package
	 * name matches that class. The field is static, so the argument given to Field.get is ignored,
	 * and the field's value is the resource id. Returns 0 on any exception; callers treat that as
	 * not found because they require a positive id.
	 */
	private static int getStringResId(Context context, String name) {
		try {
			Field field = Class.forName(
					context.getPackageName() + ".R$string").getField(name);

			return Integer.parseInt(field.get(field.getName()).toString());
		} catch (Exception e) {
			LOG.e(TAG, "getIdByReflection error: " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Event codes delivered through trigger to onPlayerEventReceived, or queued while no listener
	 * is attached.
	 */
	public final static int MSG_UPDATE_VIDEO_INFO = 1;
	public final static int MSG_UPDATE_AUDIO_INFO = 2;
	public final static int MSG_CAN_NOT_OPEN_URL = 3;
	public final static int MSG_CAN_NOT_FIND_STREAM = 4;
	public final static int MSG_PLAY_FAIL = 5;
	public final static int MSG_PLAY_END = 6;
	public final static int MSG_PLAY_START = 7;
	public final static int MSG_VIDEO_CHANGE = 8;
	public final static int MSG_CONNECT_FAIL = 9;
	public final static int MSG_CONNECT_TIMEOUT = 10;
	public final static int MSG_RECORD_STOP_STORAGE_FULL = 11;
	public final static int MSG_FORMAT_CHANGE = 12;
	public final static int MSG_OPENGL_ERROR = 13;
	public final static int MSG_PLAY_CONTINUE = 14;
	public final static int MSG_SURFACE_RESIZE = 15;
	public static final int MSG_SURFACE_REMOVE = 16;
	public static final int MSG_SURFACE_STRETCH = 17;
	public static final int MSG_SURFACE_RESIZE_STRETCHED = 18;
	public static final int MSG_OPENGL_NOBINDING = 19;
	public static final int MSG_SURFACE_ERROR = 20;

	/**
	 * Slot ids used as the arrayId key of the instance registry and passed to nativeCreatePlayer.
	 */
	public final static int PLAYER_ID_SINGLEVIEW = 1;
	public final static int PLAYER_ID_MULTIVIEW1 = 2;
	public final static int PLAYER_ID_MULTIVIEW2 = 3;
	public final static int PLAYER_ID_MULTIVIEW3 = 4;
	public final static int PLAYER_ID_MULTIVIEW4 = 5;
	public final static int PLAYER_ID_VIDEOPLAYER = 6;

	/**
	 * Source-retained annotation listing message codes so int parameters can be checked at build
	 * time. It has no effect at run time.
	 */
	@IntDef({ MSG_UPDATE_VIDEO_INFO, MSG_UPDATE_AUDIO_INFO, MSG_CAN_NOT_OPEN_URL,
			MSG_PLAY_FAIL, MSG_PLAY_END,
			MSG_PLAY_START, MSG_VIDEO_CHANGE, MSG_CONNECT_FAIL,
			MSG_CONNECT_TIMEOUT, MSG_RECORD_STOP_STORAGE_FULL,
			MSG_FORMAT_CHANGE, MSG_OPENGL_ERROR, MSG_PLAY_CONTINUE,
			MSG_SURFACE_RESIZE, MSG_SURFACE_REMOVE,
			MSG_SURFACE_STRETCH })
	@Retention(RetentionPolicy.SOURCE)
	public @interface MessageType {
	}

	private static final int SURF_PIX_FMT = 4; // PixelFormat.RGB_565

	/**
	 * Default connect-check period in milliseconds, copied into checkTimeout by the constructor.
	 */
	private static final long CONNECT_TIMEOUT = 10000; // default timeout 10 secs
	private static final int CONNECT_WAITTIME = 8;
	/**
	 * Per-stage limits on frame silence, in seconds, indexed by m_nCheckConnectIndex in
	 * MyTimerTask. Once the index passes the last stage, a timeout reports failure instead.
	 */
	private int[] m_nCheckConnectTime = { 10, 20, 20, 30, 30 };
	private int m_nCheckConnectIndex = 0;
	/**
	 * Recreated by each start that has connect checking on, and cancelled by stop or by the next
	 * start.
	 */
	private Timer connectTimer = null;
	/**
	 * True only inside start, from the pre-checks until all threads are launched; stop waits on
	 * it.
	 */
	private boolean isStarting = false; // starting for double check
	private boolean isRunning = false;
	private boolean m_bIsReadStarted = false;
	private boolean m_bIsVideoStarted = false;
	private boolean m_bIsAudioStarted = false;
	private boolean isEventReceived = false; // use for check connection timer cancel by event
	private boolean m_bIsEnableAudioDecode = false;
	/**
	 * Guards m_AudioTrack across onAudioUpdate, onSetAudioFormat and closeAudioDevice.
	 */
	private Lock m_lockAudioDevice = new ReentrantLock();
	/**
	 * Wall-clock millis of the last frame or audio buffer. Zero means none yet, which the timer
	 * counts as an immediate timeout.
	 */
	private long m_nLastUpdateFrameTime = 0;
	private long m_nLastCheckConnectTime = 0;
	private boolean checkConnectEnabled = true;
	// for record usage
	private boolean m_bIsRecording = false;
	private long m_lBeginRecTime = 0;
	private String m_strVideoPath = null;
	private String m_strSnapshotPath = null;
	MyTimerTask connectChecker = null;
	private boolean m_bNotifyStarted = false;
	private SenaoMediaPlayerEventListener m_pSenaoMediaPlayerEventListener = null;
	/**
	 * Zero means nativeCreatePlayer did not yield a native player, as createPlayer logs.
	 */
	private int mNativeContext = 0;

	private boolean isPlaying; // still playing, default false
	private long checkTimeout; // timeout of event check handler. default CONNECT_TIMEOUT

	private boolean isPlayFailed = false;
	private boolean isStarted = false;
	private boolean isStopping = false;
	/**
	 * True only after a completed start whose session has fully ended: not running, not starting
	 * and not mid-stop.
	 */
	public boolean isStopped() {
		return !isRunning && !isStarting && !isStopping && isStarted;
	}

	public boolean isStopping() {
		return isStopping;
	}

	/**
	 * Counts a start still in progress as started, but not once stop has begun.
	 */
	public boolean isStarted() {
		return (isRunning || isStarting) && !isStopping;
	}

	public boolean isPlaying() {
		return isPlaying && !isStopping;
	}

	public boolean isFailed() {
		return isPlayFailed;
	}

	/**
	 * isStreamingOn is set when frames or audio arrive and cleared on timeouts, so this reports
	 * live data rather than just a running session.
	 */
	public boolean isStreaming() {
		if (!isPlaying())
			return false;
		return isStreamingOn;
	}

	private Thread m_RedrawThread = null;
	private Thread m_ReadFileThread = null;
	private Thread m_RenderVideoThread = null;
	private Thread m_RenderAudioThread = null;
	private AudioTrack m_AudioTrack = null;
	private MediaPlayer m_BuildInPlayer = null;
	private int m_nVideoWidth = 0;
	private int m_nVideoHeight = 0;
	private boolean m_bShowPreview;
	private boolean m_bEnableRedraw;

	private boolean isReleasing = false;
	private boolean isPaused = false;
	private boolean released = false;
	private SenaoSurfaceView mView;
	/**
	 * Pending stretch target stored by stretchSurface, consumed and zeroed by stretchScreen.
	 */
	private int width2 = 0;
	private int height2 = 0;


	/**
	 * Set by setDataSource to the current millis, so each new source gets a distinct tag. It is -1
	 * before any source is set.
	 */
	private long mStreamTag = -1;
	private boolean g_bEnableDecodeVideo = true;
	private boolean g_bTest = true;
	private boolean isStreamingOn = false;
	/**
	 * Minimum AudioTrack buffer size computed in onSetAudioFormat. It also caps the bytes written
	 * per audio update.
	 */
	private int audioBuffSize = 0;

	/**
	 * Event codes raised while no listener was set, replayed in order by cleanQueuedEvents. The
	 * messages are not kept.
	 */
	private ArrayList<Integer> mQueuedEvents = new ArrayList<Integer>();


	private SurfaceHolder holder = null;
	/**
	 * Last pixel format and size reported by the surface callbacks. All are reset to 0 when the
	 * surface goes away.
	 */
	private int format = 0;
	private int width = 0;
	private int height = 0;
	public int getScreenWidth() {
		return width;
	}

	public int getScreenHeight() {
		return height;
	}

	public int getVideoWidth() {
		return nativeGetVideoWidth();
	}

	public int getVideoHeight() {
		return nativeGetVideoHeight();
	}

	public float getScaleX() {
		return nativeGetScaleX();
	}

	public float getScaleY() {
		return nativeGetScaleY();
	}

	public float getScrollX() {
		return nativeGetScrollX();
	}

	public float getScrollY() {
		return nativeGetScrollY();
	}

	/**
	 * Slot id this instance is registered under and passed to native creation. It is fixed for the
	 * instance's lifetime.
	 */
	private final int mArrayId;

	/**
	 * Clears the failure and started flags before native preparation, so isFailed and isStopped
	 * read false until the next failure or start.
	 */
	public int prepare() {
		isPlayFailed = isStarted = false;
		return nativePrepare();
	}

	/**
	 * Builds a Bitmap from the native int pixel array, using the last frame size seen by
	 * onImageUpdate as both width and row stride. Example: a 640x480 frame needs 307200 ints. The
	 * video size must already be known, because createBitmap rejects zero dimensions. Returns null
	 * when native code has no snapshot.
	 */
	public Bitmap getSnapshot() {
		int[] data = nativeGetSnapshot();
		if (data == null)
			return null;

		Bitmap bitmap = Bitmap.createBitmap(m_nVideoWidth, m_nVideoHeight,
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bitmap);
		mCanvas.drawBitmap(data, 0, m_nVideoWidth, 0, 0, m_nVideoWidth,
				m_nVideoHeight, false, null);
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}


	/**
	 * Private, so instances come only from getInstance. The first construction in the process
	 * pushes the debug levels and logs the library name and version. It then binds the view,
	 * resets play state, sets the default connect timeout and creates the native player for this
	 * slot.
	 */
	private SenaoMediaPlayer(Context context, SenaoSurfaceView view, int id) {
		if (!inited) {
			setNativeDebug();
			LOG.i(TAG, "Initializing " + getLibraryName(context)
					+ ", library version " + getVersionName(context));
			inited = true;
		}
		if (DEBUG)
			LOG.d(TAG, "create instance of " + id);
		this.mArrayId = id;
		setupSurfaceView(context, view);
		isPlaying = false;
		m_bShowPreview = false;
		checkTimeout = CONNECT_TIMEOUT;
		createPlayer(id);
	}

	/**
	 * Passes the stretch limits to the bound view; ignored when no view is bound.
	 */
	public void setMaxStretch(int maxWidth, int maxHeight) {
		if (mView != null)
			mView.setMaxStretch(maxWidth, maxHeight);
	}

	public void paintCache() {
		nativePaint();
	}


    /**
     * Whole seconds since the epoch, truncated by integer division.
     */
    private long getCurrentTime() {
        Date d = new Date();
        Long epoch = d.getTime() / 1000;
        return epoch;
    }

    /**
     * Seconds since startRecording, or 0 when not recording. Example: a recording begun at 1000 s,
     * read at 1075 s, gives 75.
     */
    public long getRecordedTime() {
        long cur = getCurrentTime();
        if (m_lBeginRecTime == 0)
            return 0;
        else
            return cur - m_lBeginRecTime;
    }

    /**
     * Replaces any previous listener. A non-null listener first receives all queued events in
     * arrival order. Passing null makes later events queue again.
     */
    public void addSenaoMediaPlayEventListener(SenaoMediaPlayerEventListener l) {
    	this.m_pSenaoMediaPlayerEventListener=l;
    	if(this.m_pSenaoMediaPlayerEventListener!=null){
    		cleanQueuedEvents();
    	}
    }


	/**
	 * The native call writes the file before returning. The listener hears of it only when the
	 * call reports success.
	 */
	public void snapshot(String filePath) {
		m_strSnapshotPath = filePath;
		boolean snapshotDone = nativeSnapshot(filePath);

		if (snapshotDone && this.m_pSenaoMediaPlayerEventListener != null) {
			this.m_pSenaoMediaPlayerEventListener
					.onPlayerSnapshotFinished(m_strSnapshotPath);
		}

	}

	/**
	 * Zeroing the size makes the next onImageUpdate raise MSG_VIDEO_CHANGE even if the frame size
	 * has not changed.
	 */
	public void resetVideoWH() {
		if (DEBUG)
			LOG.d(TAG, "reset video WH [" + mArrayId + "]");
		m_nVideoWidth = 0;
		m_nVideoHeight = 0;
	}

	public static SenaoMediaPlayer getInstance(Context context,
			SenaoSurfaceView view, int arrayId) {
		return getInstance(context, view, arrayId, true);
	}

	/**
	 * Registry of live instances by slot id; every access is synchronized on the array itself.
	 */
	private static SparseArray<SenaoMediaPlayer> mPlayerSparseArray = new SparseArray<>();

	/**
	 * Returns the instance registered for the slot. A new one is created and registered when the
	 * slot is empty or its instance is releasing, unless autoCreate is false, which returns null
	 * instead. Only the autoCreate false path rebinds an existing instance to a different view;
	 * with autoCreate true an existing instance keeps its current view.
	 */
	public static SenaoMediaPlayer getInstance(Context context,
			SenaoSurfaceView view, int arrayId, boolean autoCreate) {
		synchronized (mPlayerSparseArray) {
			if (DEBUG)
				LOG.d(TAG, "get instance (" + arrayId + ") now...");
			SenaoMediaPlayer ins = mPlayerSparseArray.get(arrayId);
			if (ins == null || ins.isReleasing) {
				if (!autoCreate) return null;
				if (DEBUG)
					LOG.d(TAG, "get instance : create new for " + arrayId);
				ins = new SenaoMediaPlayer(context, view, arrayId);
				mPlayerSparseArray.put(arrayId, ins);
			}
			if (DEBUG)
				LOG.d(TAG, "get instance (" + arrayId + ") done.");
			if (!autoCreate && view != ins.mView) {
				ins.setupSurfaceView(context, view);
			}
			return ins;
		}
	}

	/**
	 * Releases the player, then removes the registry entry only if the slot still maps to this
	 * same object. A newer instance created for the slot after release began is kept.
	 */
	public static void releaseInstance(SenaoMediaPlayer smp) {
		synchronized (mPlayerSparseArray) {
			if (DEBUG)
				LOG.d(TAG, "release instance (" + smp.mArrayId + ") now...");
			smp.release();
			if (mPlayerSparseArray.get(smp.mArrayId) == smp)
				mPlayerSparseArray.remove(smp.mArrayId);
			if (DEBUG)
				LOG.d(TAG, "release instance (" + smp.mArrayId + ") done.");
		}
	}

	/**
	 * Any instance not yet releasing is logged as a leak and released, then the whole registry is
	 * emptied.
	 */
	public static void releaseAll() {
		synchronized (mPlayerSparseArray) {
			if (DEBUG)
				LOG.d(TAG, "release all instances.");
			SenaoMediaPlayer ins;
			for (int i = 0; i < mPlayerSparseArray.size(); i++) {
				int arrayId = mPlayerSparseArray.keyAt(i);
				ins = mPlayerSparseArray.get(arrayId);
				if (ins != null && !ins.isReleasing) {
					LOG.e(TAG, "ERROR media player release leak [" + ins.mArrayId + "] found!");
					ins.release();
				}
			}
			mPlayerSparseArray.clear();
		}
	}

	/**
	 * Detaches any current surface from native first: preview off, native surface removed, stored
	 * size and format cleared. Pending surface events are dropped because they belong to the old
	 * view. The new view is then initialized with this player as its surface listener, and null
	 * just unbinds.
	 */
	public void setupSurfaceView(Context context, SenaoSurfaceView view) {
		if (holder != null) {
			LOG.i(TAG, "[" + mArrayId + "] remove stale surface...");
			enablePreview(false);
			nativeRemoveSurface(holder.getSurface());
			holder = null;
			width2 = height2 = 0;
			width = height = format = 0;
		}
		clearSurfaceEvents();
		if (view != null) {
			if (DEBUG)
				LOG.d(TAG, "setup surface view");
			mView = view;
			view.init(mArrayId, this);
		} else {
			mView = null;
		}
	}

	/**
	 * A holder that differs from the view's own only logs a warning; setup still goes ahead.
	 * Returns false when the holder has no surface or native setup rejects it.
	 */
	boolean setupSurface(SurfaceHolder holder) {
		if (mView == null || holder != mView.getHolder()) {
			LOG.w(TAG, "setupSurface: stale event found.");
		}
		Surface surface = holder == null ? null : holder.getSurface();
		if (surface == null || !nativeSetupSurface(surface)) {
			Log.e(TAG, "[" + mArrayId + "] setup surface failed!");
			return false;
		}
		LOG.d(TAG, "[" + mArrayId + "] setup surface done.");
		return true;
	}

	/**
	 * setupScope, updateScope and scroll all do nothing once release has begun, so late gesture
	 * calls never reach a destroyed native player.
	 */
	public void setupScope(float x, float y, float scaleX, float scaleY) {
		if (isReleasing)
			return;
		nativeSetupScope(x, y, scaleX, scaleY);
	}

	public void updateScope(float x, float y, float scaleX, float scaleY) {
		if (isReleasing)
			return;
		nativeUpdateScope(x, y, scaleX, scaleY);
	}

	public void scroll(float finalDeltaX, float finalDeltaY) {
		if (isReleasing)
			return;
		nativeScroll(finalDeltaX, finalDeltaY);
	}

	/**
	 * m_AudioTrack is cleared before native creation, and success is judged afterwards from
	 * mNativeContext.
	 */
	private void createPlayer(int arrayId) {

		m_AudioTrack = null;
		if (DEBUG)
			LOG.d(TAG, "create player... [" + mArrayId + "]");

		nativeCreatePlayer(arrayId);
		if (mNativeContext == 0)
			LOG.d(TAG, "nativeCreatePlayer Fail " + "[" + mArrayId + "]");
		else
			LOG.d(TAG, "nativeCreatePlayer Success " + "[" + mArrayId + "]");
	}


	/**
	 * Returns true only when the state changes, so repeated calls with the same value make no
	 * native call.
	 */
	public boolean enablePreview(boolean enable) {
		if (m_bShowPreview == enable) // no change
			return false;
		m_bShowPreview = enable;
		nativeEnablePreview(enable);
		return true;
	}

	public void enableDecode(boolean enable) {
		nativeEnableDecode(enable);
	}

	/**
	 * Runs once per instance. It waits out any stop already in progress, polling every 100 ms and
	 * giving up on interruption. It then stops with screen cleaning, destroys the native player,
	 * and drops the listener and queued events. Setting isReleasing first makes trigger, the scope
	 * calls and the update handlers ignore work from here on.
	 */
	private void release() {
		if (isReleasing)
			return;

		isReleasing = true;

		LOG.d(TAG, "release [" + mArrayId + "]");

		while (isStopping) {
			LOG.d(TAG, "waiting for stop done...[" + mArrayId + "]");
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				LOG.printStackTrace(TAG, ex);
				break;
			}
		}

		stop(true);

		nativeDestroyPlayer();

		m_pSenaoMediaPlayerEventListener = null;

		mQueuedEvents.clear();

		released = true;
	}

	/**
	 * Collects surface-related codes, then removes them in a second pass, because removing while
	 * iterating the list would throw ConcurrentModificationException. Each collected entry removes
	 * one matching occurrence, so duplicates are all removed. Example: a queue of RESIZE,
	 * PLAY_START, RESIZE becomes just PLAY_START.
	 */
	private void clearSurfaceEvents() {
		synchronized (mQueuedEvents) {
			ArrayList<Integer> removedEvents = new ArrayList<Integer>();
			for (int event : mQueuedEvents) {
				switch (event) {

				case MSG_SURFACE_REMOVE:
					// fall through
				case MSG_SURFACE_RESIZE:
					// fall through
				case MSG_SURFACE_RESIZE_STRETCHED:
					// fall through
				case MSG_SURFACE_STRETCH:
					// fall through
				case MSG_FORMAT_CHANGE:
                // fall through
				case MSG_OPENGL_ERROR:
                // fall through
				case MSG_OPENGL_NOBINDING:
					// Surface-related codes fall through to the add below; every other code skips
					// it through continue.
					break;
				default:
					continue;
				}
				removedEvents.add(event);
			}
			if (DEBUG)
				Log.d(TAG, removedEvents.size() + " stale surface events found.");
			for (Integer event : removedEvents) {
				mQueuedEvents.remove(event);
			}
		}
	}

	public long getPlaybackDuration() {
		return nativeGetPlaybackDuration();
	}

	/**
	 * Returns the same value as getPlaybackTime.
	 */
	public long getPlaybackProgress() {
		return getPlaybackTime();
	}

	public long getPlaybackTime() {
		return nativeGetPlaybackTime();
	}

	/**
	 * While paused, progress and image updates are ignored and the connect timer stops counting
	 * silence.
	 */
	public boolean pause(boolean pause) {
		if (isReleasing) return false;
		isPaused = pause;
		return nativePause(pause);
	}

	public boolean seekTo(long time) {
		return nativeSeekTo(time);
	}

	public void setEnablePlayback() {
		nativeEnablePlayback();
	}

	public void setEnableLive555(boolean enable) {
		nativeEnableLive555(enable);
	}

	public void setEnableOpenSLES(boolean enable) {
		nativeEnableOpenSLES(enable);
	}

	/**
	 * Recording state, start time and path are set only when native code accepts the file.
	 */
	public boolean startRecording(String filePath) {
		if (!nativeStartRecording(filePath))
			return false;
		m_bIsRecording = true;
		m_lBeginRecTime = getCurrentTime();
		m_strVideoPath = filePath;
		return true;
	}

	/**
	 * The listener hears of the finished file only if a recording path was stored. The path is
	 * then cleared, so a second stop sends no second notice.
	 */
	public void stopRecording() {
		nativeStopRecording();
		m_bIsRecording = false;
		m_lBeginRecTime = 0;
		if (m_strVideoPath != null) {
			if (m_pSenaoMediaPlayerEventListener != null)
				m_pSenaoMediaPlayerEventListener.onPlayerRecordingFinished(m_strVideoPath);
			m_strVideoPath = null;
		}
	}

	public boolean isRecording() {
		return m_bIsRecording;
	}

	/**
	 * True when less than 10 MiB is free on external storage. Example: 2000 free blocks of 4096
	 * bytes give 8192000 bytes, which is 7 after dividing by 1048576, so the result is true. The
	 * quotient truncates, so 10.9 MiB counts as 10 and returns false.
	 */
	public boolean isStorageEmpty() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return (blockSize * availableBlocks / (1024 * 1024)) < 10;
	}

	/**
	 * Asks the holder for the required pixel format only when the last reported one differs; the
	 * new format arrives later through onSurfaceChange. Returns false when there is no surface.
	 */
	public boolean resetFormat() {
		if (holder == null)
			return false;
		int expectFormat = getRequiredPixelFormat();

		if (format != expectFormat) {
			if (DEBUG)
				LOG.d(TAG, "set surface pixel format " + expectFormat + " [" + mArrayId + "]");
			holder.setFormat(expectFormat);
		}
		return true;
	}

	/**
	 * Goes to the listener directly rather than through trigger, so progress is never queued and
	 * does not count as an event for the connect timer.
	 */
	private void onProgressUpdate(long progress, long total, boolean rewind, boolean stopped) {
		if (isPaused || isReleasing) return;
		if (DEBUG)
			LOG.d(TAG, "onProgressUpdate: " + progress + " / " + total + " [" + mArrayId + "]");
		if(this.m_pSenaoMediaPlayerEventListener != null)
			m_pSenaoMediaPlayerEventListener.onPlayerProgressUpdate(progress, total, rewind, stopped, this);
	}

	/**
	 * Handles one decoded frame of the given size. It stamps the frame time for the connect timer
	 * and reports size changes as MSG_VIDEO_CHANGE. When preview is on and playing, it reports
	 * MSG_PLAY_START once per session, or MSG_PLAY_CONTINUE after one or more timeouts.
	 */
	private void onImageUpdate(int width, int height) {
		if (isPaused || isReleasing || isStopping) {
			if (DEBUG)
				LOG.d(TAG, "[" + mArrayId + "] image update ignored...");
			return;
		}
		m_nLastUpdateFrameTime = System.currentTimeMillis();
		if (m_nVideoWidth != width || m_nVideoHeight != height) {
			if (DEBUG)
				LOG.d(TAG, "[" + mArrayId + "] video change: " + width + "x" + height);
			m_nVideoHeight = height;
			m_nVideoWidth = width;
			trigger(SenaoMediaPlayer.MSG_VIDEO_CHANGE, "");
		}
		// The early returns here also skip the reset of m_nCheckConnectIndex at the end, though
		// the frame time above is already stamped.
		if (!m_bShowPreview) {
			if (DEBUG)
				LOG.d(TAG, "[" + mArrayId + "] image update " + width + "x"+ height + " clean");
			return;
		}
		if (!isPlaying) {
			return;
		}

			if (!m_bNotifyStarted) {
				m_bNotifyStarted = true;
				isStreamingOn = true;
				trigger(SenaoMediaPlayer.MSG_PLAY_START, "Start receive frames");
			} else if (m_nCheckConnectIndex > 0) {
				isStreamingOn = true;
				trigger(SenaoMediaPlayer.MSG_PLAY_CONTINUE,
                    "Continue receive frames");
			}
		// A frame that reaches here ends the timeout sequence, so the next silence starts again at
		// the first stage.
		m_nCheckConnectIndex = 0;
	}

	private void getSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			LOG.printStackTrace(TAG, e);
		}
	}

	/**
	 * Marks the session failed before stopping, so isFailed stays true afterwards.
	 */
	public void forceStop(boolean preview) {
		isPlayFailed = true;
		stop(preview);
	}
	/**
	 * Stops the running session in a fixed order: stop recording, wait for any start to finish,
	 * cancel the connect timer, stop native playback, then wait for the reader, video and audio
	 * threads in turn before closing the audio device. Each wait polls every 100 ms and ends early
	 * once that thread's own flag shows it has finished. Returns at once if already stopping or if
	 * nothing is running.
	 */
	public void stop(boolean screencleaner) {
		if (isStopping)
			return;

		if (!isRunning && !isStarting) {
			return;
		}

		if (DEBUG)
			LOG.d(TAG, "stopping...[" + mArrayId + "]");

		isStopping = true;

		if (isRecording())
			stopRecording();

		// Waiting here ensures every thread start launches exists before teardown begins, so none
		// is created after the stop.
		while (isStarting)
			getSleep(200); // make sure starting done

		if (screencleaner)
			enablePreview(false);

		// This stays false after stop, so a later start() runs without the connect timer unless
		// enableCheckConnect(true) is called again (start's own forced stop keeps the setting).
		checkConnectEnabled = false;

		m_bNotifyStarted = false;

		LOG.e(TAG, "[stop][stop timer][start]...[" + mArrayId + "]");
		if (connectTimer != null) {
			connectTimer.cancel();
			connectChecker.cancel();
		}
		LOG.e(TAG, "[stop][stop timer][done]...[" + mArrayId + "]");

		LOG.e(TAG, "[stop][nativeStop][start]...[" + mArrayId + "]");

		// Native stop is what lets the reader thread's nativePlay return; the render loops end on
		// isStopping.
		nativeStop(screencleaner);
		LOG.e(TAG, "[stop][nativeStop][end]...[" + mArrayId + "]");

		getSleep(100);

		LOG.e(TAG, "[stop][m_ReadFileThread.isAlive()][start]...[" + mArrayId + "]");
		while (m_ReadFileThread != null && m_ReadFileThread.isAlive()) {
			if (DEBUG)
				LOG.d(TAG, "waiting for m_ReadFileThread dead...[" + mArrayId + "]");
			getSleep(100);
			if (!isPlaying) {
				break;
			}
		}
		LOG.e(TAG, "[stop][m_ReadFileThread.isAlive()][end]...[" + mArrayId + "]");

		LOG.e(TAG, "[stop][m_RenderVideoThread.isAlive()][start]...[" + mArrayId + "]");
		while (m_RenderVideoThread != null && m_RenderVideoThread.isAlive()) {
			if (DEBUG)
				LOG.d(TAG, "waiting for m_RenderVideoThread dead...[" + mArrayId + "]");
			getSleep(100);
			if (!m_bIsVideoStarted) {
				break;
			}
		}
		LOG.e(TAG, "[stop][m_RenderVideoThread.isAlive()][end]...[" + mArrayId + "]");

		LOG.e(TAG, "[stop][m_RenderAudioThread][start]...[" + mArrayId + "]");
		while (m_RenderAudioThread != null && m_RenderAudioThread.isAlive()) {
			if (DEBUG)
				LOG.d(TAG, "waiting for m_RenderAudioThread dead...[" + mArrayId + "]");
			getSleep(100);
			if (!this.m_bIsAudioStarted) {
				break;
			}
		}

		// Audio is closed only after the audio thread has ended or finished, so no write overlaps
		// the release.
		closeAudioDevice();
		LOG.e(TAG, "[stop][m_RenderAudioThread][end]...[" + mArrayId + "]");

		// isStopping is cleared last, so isStarted stays false and a concurrent start keeps
		// waiting until teardown is complete.
		m_ReadFileThread = null;
		m_RenderVideoThread = null;
		m_RenderAudioThread = null;
		isRunning = false;
		isStopping = false;

		if (DEBUG)
			LOG.d(TAG, "stop done [" + mArrayId + "]");
	}

	/**
	 * Uses tryLock with 100 ms retries rather than a blocking lock, and gives up once another path
	 * has already nulled the track. The null check is repeated under the lock because the track
	 * can be closed between the first check and taking the lock.
	 */
	private void closeAudioDevice() {
		if (m_AudioTrack == null)
			return;

		while (true) {
			if (m_lockAudioDevice.tryLock()) {
				try {
					if (m_AudioTrack == null)
						return;
					LOG.e(TAG, "[" + mArrayId + "] [stop][CloseAudioDevice][start]");
					m_AudioTrack.stop();
					m_AudioTrack.release();
					m_AudioTrack = null;
					LOG.e(TAG, "[" + mArrayId + "] [stop][CloseAudioDevice][end]");
				} finally {
					m_lockAudioDevice.unlock();
				}
				return;
			} else {
				LOG.w(TAG, "[" + mArrayId + "] close audio device trylock failed, retry it...");
			}

			getSleep(100);
			if (m_AudioTrack == null) {
				return;
			}
		}
	}

	/**
	 * Needs a non-empty data source from setDataSource. A running session is stopped first,
	 * keeping the caller's connect-check setting across that stop. It then turns preview on,
	 * schedules the connect timer if enabled, and launches the reader, video and audio threads.
	 * isStarting is cleared only after all three have started.
	 */
	public void start() {

		if (m_DataSourcePath == null || m_DataSourcePath.isEmpty()) {
			return;
		}

		if (isStarting) {
			LOG.e(TAG, "[" + mArrayId + "] already started...");
			return;
		}

		// check if it is in stopping mode
		while (isStopping && !isReleasing) {
			LOG.d(TAG, "[" + mArrayId + "] waiting for stopping done...");
			getSleep(200);
		}

		if (isRunning) {
			if (DEBUG)
				LOG.d(TAG, "[" + mArrayId + "] force stop before start...");
			boolean checkConnect = checkConnectEnabled;
			stop(false);
			// the session started here keeps the connect check its caller set
			checkConnectEnabled = checkConnect;
		}

		if (isReleasing)
			return;

		isStarting = true;
		isPlayFailed = false;

		if (DEBUG)
			LOG.d(TAG, "starting now...[" + mArrayId + "]");
		enablePreview(true);
		isPlaying = true;
		isStreamingOn = false;

		// A fresh daemon Timer is made on each start because a cancelled Timer cannot be reused.
		// The first check runs 1 s after start, then every checkTimeout ms. Example: the default
		// 10000 gives checks at 1 s, 11 s, 21 s and so on.
		if (checkConnectEnabled) {
			if (connectTimer != null) {
				connectTimer.cancel();
				connectChecker.cancel();
			}

			connectTimer = new Timer(true);
			connectChecker = new MyTimerTask();
			try {
				connectTimer.scheduleAtFixedRate(connectChecker, 1000, checkTimeout);
			} catch (IllegalStateException e) {
				LOG.printStackTrace(TAG, e);
			}
		}

		// Zero marks that no frame has arrived yet. The reader thread stamps the time as
		// nativePlay begins, so an early check times out only if the reader has not started.
		m_nLastUpdateFrameTime = 0;

		m_bNotifyStarted = false;
		m_bIsReadStarted = false;
		isRunning = true;
		// Blocks in nativePlay for the whole session. When that returns, the playing and streaming
		// flags drop, which also ends stop's wait on this thread.
		m_ReadFileThread = new Thread() {
			@Override
			public void run() {
				if (isReleasing) {
					isPlaying = false;
					return;
				}
				if (DEBUG)
					LOG.d(TAG, "start read file...[" + mArrayId + "]");
				m_nLastUpdateFrameTime = System.currentTimeMillis();
				m_bIsReadStarted = true;
				nativePlay();
				isStreamingOn = false;
				isPlaying = false;
				m_bIsReadStarted = false;
				if (DEBUG)
					LOG.d(TAG, "stop read file [" + mArrayId + "]");
			}
		};

		m_ReadFileThread.start();

		startVideoThread();
		startAudioThread();

		isStarted = true;
		isStarting = false;
		if (DEBUG)
			LOG.d(TAG, "starting done [" + mArrayId + "]");
	}

	/**
	 * The started flag is set before the thread runs, so stop waits for it even if it has not been
	 * scheduled yet. The thread waits for the reader to start, then calls nativePlayVideo
	 * repeatedly until the session ends.
	 */
	private void startVideoThread() {
		// start the rendering threads

		m_bIsVideoStarted = true;
		m_RenderVideoThread = new Thread() {
			@Override
			public void run() {

				// Waits in 200 ms steps for the reader to begin. It leaves early if the reader
				// died, playback ended, or a stop or release began.
				while (m_ReadFileThread != null && m_ReadFileThread.isAlive() && !m_bIsReadStarted && isPlaying) {
					getSleep(200);
					if (isReleasing || isStopping)
						break;
					if (DEBUG)
						LOG.d(TAG, "waiting for read file starting...[" + mArrayId + "]");
				}

				if (isReleasing || isStopping) {
					m_bIsVideoStarted = false;
					return;
				}

				if (DEBUG)
					LOG.d(TAG, "start rendering video...[" + mArrayId + "]");

				getSleep(200);
				while (isRunning && !isStopping) {
					nativePlayVideo();
				}
				m_bIsVideoStarted = false;
				if (DEBUG)
					LOG.d(TAG, "stop renderng video [" + mArrayId + "]");
			}
		};
		m_RenderVideoThread.start();
	}

	/**
	 * Same structure as the video thread, but its loop drives nativePlayAudio at maximum thread
	 * priority.
	 */
	private void startAudioThread() {
		m_bIsAudioStarted = true;
		m_RenderAudioThread = new Thread() {
			@Override
			public void run() {

				while (m_ReadFileThread != null && m_ReadFileThread.isAlive() && !m_bIsReadStarted && isPlaying) {
					getSleep(200);
					if (isReleasing || isStopping)
						break;
				}

				if (isReleasing || isStopping) {
					m_bIsAudioStarted = false;
					return;
				}

				if (DEBUG)
					LOG.d(TAG, "start rendering audio...[" + mArrayId + "]");

				getSleep(200);

				this.setPriority(MAX_PRIORITY);
				while (isRunning && !isStopping) {
					nativePlayAudio();
				}

				m_bIsAudioStarted = false;
				if (DEBUG)
					LOG.d(TAG, "stop rendering audio [" + mArrayId + "]");
			}
		};
		m_RenderAudioThread.start();
	}

	public boolean hasVideo() {
		return nativeHasVideo();
	}

	public boolean hasSurface() {
		return holder != null;
	}

	/**
	 * Applies the last reported surface size and format to the native renderer. It needs a surface
	 * and a positive size, and a native failure raises MSG_OPENGL_ERROR. On success it turns
	 * preview back on, since updateSurface turned it off, and tells the view the resize is done.
	 */
	public boolean adjustScreen(boolean stretched) {
		final Surface surface = holder == null ? null : holder.getSurface();
		if (surface == null || width <= 0 || height <= 0) {
			Log.e(TAG, "[" + mArrayId + "] adjust illegal surface!");
			return false;
		}

		if (mView == null || holder != mView.getHolder()) {
			LOG.w(TAG, "adjustScreen: stale event found.");
		}
		if (!nativeUpdateSurface(surface,
				width, height,
				getBytesPerPixelByFormat(format),
				stretched)) {
			LOG.e(TAG, "[" + mArrayId + "] adjust surface failed!");
			trigger(MSG_OPENGL_ERROR, null);
			return false;
		}
		Log.d(TAG, "[" + mArrayId + "] adjust surface " + (stretched ? "stretched " : "") + "with " + format + " (" + width + " x " + height + ") done.");
		enablePreview(true);
		if (mView != null)
			mView.resizeDone(stretched);
		return true;
	}

	/**
	 * Consumes the size stored by stretchSurface, with the pivot at 0,0, then clears it. A second
	 * call without a new stretch event returns false.
	 */
	public boolean stretchScreen() {
		final Surface surface = holder == null ? null : holder.getSurface();
		if (surface == null || width2 <= 0 || height2 <= 0) {
			Log.e(TAG, "[" + mArrayId + "] adjust illegal surface!");
			return false;
		}
		nativeStretch(width2, height2, 0, 0);
		width2 = 0;
		height2 = 0;
		return true;
	}


	private String m_DataSourcePath;
	/**
	 * Stores the path that start requires and passes it to native. The size reset makes the first
	 * frame of the new source raise MSG_VIDEO_CHANGE. The returned tag identifies this source and
	 * can be compared with getStreamTag.
	 */
	public long setDataSource(String filePath) {
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] set data source: " + filePath);
		m_DataSourcePath = filePath;
		nativeSetDataSource(filePath);
		mStreamTag = System.currentTimeMillis();

		m_nVideoHeight = 0; // reset video
		m_nVideoWidth = 0;

		return mStreamTag;
	}

	/**
	 * Returns the current source tag only while playing and not stopping; otherwise -1.
	 */
	public long getStreamTag() {
		if(isPlaying && !isStopping) {
			return mStreamTag;
		}
		return -1;
	}

	/**
	 * Accepted only while not playing and only for values of at least 1000 ms. The new value takes
	 * effect as the timer period at the next start.
	 */
	public boolean setCheckTimeout(long timeout) {
		if (!isPlaying && timeout >= 1000){
			checkTimeout = timeout;
			return true;
		}
		return false;
	}

	/**
	 * Status entry point. Audio and video info codes are dropped here, MSG_PLAY_FAIL also marks
	 * the session failed, and every other code goes to trigger.
	 */
	public void onStatusChangeNotify(int changeType, String message) {
		switch (changeType) {
		case MSG_PLAY_FAIL:
			isPlayFailed = true;
			break;
		case MSG_UPDATE_AUDIO_INFO:
		case MSG_UPDATE_VIDEO_INFO:
			return;
		}

		trigger(changeType, message);
	}

	/**
	 * Drops events during release. Without a listener only the code is queued, not the message.
	 * Delivering an event sets isEventReceived, which makes the next connect check skip one run.
	 */
	private void trigger(int type, String message) {
		if(isReleasing) {
			return;
		}

		if (m_pSenaoMediaPlayerEventListener == null) {
			synchronized(mQueuedEvents) {
				mQueuedEvents.add(type);
			}
			return;
		}

		isEventReceived = true;
		m_pSenaoMediaPlayerEventListener.onPlayerEventReceived(type, message, this);
	}

	/**
	 * Called only after a non-null listener is set. It empties the queue oldest first, with a
	 * fixed message.
	 */
	private void cleanQueuedEvents() {
		if(mQueuedEvents.isEmpty())
			return;
		synchronized(mQueuedEvents) {
			while (!mQueuedEvents.isEmpty()) {
				isEventReceived = true;
				int type = mQueuedEvents.remove(0);
				m_pSenaoMediaPlayerEventListener.onPlayerEventReceived(type, "Queued event", this);
			}
		}
	}

	/**
	 * Plays one decoded audio buffer. While no video size is known, audio arrival stands in for
	 * frames: it stamps the frame time and reports start or continuation as onImageUpdate does.
	 * Example: with a 4096-byte buffer size, a 6000-byte update writes 4096 bytes.
	 */
	private void onAudioUpdate(byte[] buffer, int size) {

        if (isReleasing) {
            return;
        }

	    if (!isPlaying || isStopping || !m_bIsEnableAudioDecode) {
			return;
		}

        if (m_nVideoWidth==0) {
            m_nLastUpdateFrameTime = System.currentTimeMillis();
            if (!m_bNotifyStarted) {
                m_nCheckConnectIndex = 0;
                isStreamingOn = true;
                trigger(MSG_PLAY_START, "Start receive frames");
                m_bNotifyStarted = true;
            } else if (m_nCheckConnectIndex > 0){
                isStreamingOn = true;
                trigger(MSG_PLAY_CONTINUE, "Continue receive frames");
            }
            m_nCheckConnectIndex = 0;
        }


		if (m_AudioTrack != null) {

			while (true) {
				if (m_lockAudioDevice.tryLock()) {
					try {
						if (m_AudioTrack == null) {
							// the track was closed after the check above
						} else if (size > audioBuffSize) {
							// data beyond the buffer size is dropped
							m_AudioTrack.write(buffer, 0, audioBuffSize);
						} else {
							m_AudioTrack.write(buffer, 0, size);
						}
					} finally {
						m_lockAudioDevice.unlock();
					}
					break;
				} else {
					LOG.w(TAG, "[" + mArrayId + "] audio update trylock failed, retry it...");
					getSleep(100);

					// Abandons the write rather than retrying forever once release starts,
					// playback ends or audio is disabled.
					if (m_lockAudioDevice == null || isReleasing || !isPlaying || !m_bIsEnableAudioDecode) {
						if (DEBUG) {
							LOG.d(TAG, "[" + mArrayId + "] audio update failed (" + isReleasing
									+ "/" + isPlaying + "/" + m_bIsEnableAudioDecode + ")");
						}
						break;
					}
				}
			}
		}
	}

	// called by native thread
	private void onSetAudioFormat(int sampleRate, int format, int numChannels) {
		// Recreates the audio track for a new format. The old one is closed first; bit depth is 8
		// or 16, with 16 used for any other value; two or more channels mean stereo; and the
		// buffer is the platform minimum for these settings.
		if (!isPlaying || isReleasing)
			return;

		closeAudioDevice();
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] onSetAudioFormat...(" + format + ") channels " + numChannels);

		int bitDepth = 0;

		if (format == 8)
			bitDepth = AudioFormat.ENCODING_PCM_8BIT;
		else if (format == 16)
			bitDepth = AudioFormat.ENCODING_PCM_16BIT;

		if (bitDepth == 0) {
			// set 16 bit as default
			LOG.e(TAG, "invalid audio format, force 16 bit.");
			bitDepth = AudioFormat.ENCODING_PCM_16BIT;
		}

		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		if (numChannels >= 2)
			channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

		audioBuffSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration ,bitDepth);

		while (true) {
			if (m_lockAudioDevice.tryLock()) {
				try {
					if (this.m_AudioTrack != null)
						LOG.e(TAG, "[" + mArrayId + "] ERROR cannot duplicate audio track!");

					if (DEBUG)
						LOG.d(TAG, "[" + mArrayId + "] onSetAudioFormat: channel type=" + channelConfiguration + " buffer size=" + audioBuffSize + " sample rate=" + sampleRate);

					m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, bitDepth, audioBuffSize, AudioTrack.MODE_STREAM);

					if (DEBUG)
						LOG.d(TAG, "[" + mArrayId + "] onSetAudioFormat: play audio track now.");
					// The track is in stream mode, so it plays whatever onAudioUpdate writes into
					// it.
					m_AudioTrack.play();
				} finally {
					m_lockAudioDevice.unlock();
				}
				break;
			} else {
				LOG.w(TAG, "[" + mArrayId + "] set audio format trylock failed, retry it...");
				getSleep(100);

				if (!isPlaying || isReleasing) {
					if (DEBUG)
						LOG.d(TAG, "[" + mArrayId + "] set audio format failed (" + isReleasing + "/" + isPlaying + ")");
					return;
				}
			}
		}
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] onSetAudioFormat done.");
	}
	/**
	 * Turning audio off closes the device and makes onAudioUpdate ignore buffers. Turning it on
	 * creates no track here; only onSetAudioFormat creates one.
	 */
	public void setEnableAudio(boolean enableAudio) {
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] enable audio: " + (enableAudio ? "on" : "off"));
		nativeEnableAudio(enableAudio);

		if (!enableAudio)
			closeAudioDevice();
		m_bIsEnableAudioDecode = enableAudio;
	}

	/**
	 * Read at the next start and by each timer run; stop clears it.
	 */
	public void enableCheckConnect(boolean enable) {
		this.checkConnectEnabled = enable;
	}


    // this is timer for connection check

	private class MyTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's daemon thread. An event delivered since the last run skips this
		 * check once; the timeout event below sets that flag too, so the run after a timeout is
		 * skipped. Otherwise it measures silence since the last frame against the current stage
		 * limit. Example: at index 0 the limit is 10000 ms, so 12000 ms of silence raises
		 * MSG_CONNECT_TIMEOUT and moves to index 1 with a 20000 ms limit. After five timeouts the
		 * index equals the array length, and each further timeout marks failure and raises
		 * MSG_CONNECT_FAIL.
		 */
		@Override
		public void run() {
			if (isEventReceived) {
				if (DEBUG) {
					LOG.d(TAG, "[" + mArrayId + "] connect check canceled by event.");
				}
				isEventReceived = false;
				return;
			}

			if (!checkConnectEnabled || isStopping || isReleasing || isPaused) {
				return;
			}

			long last = m_nLastUpdateFrameTime == 0 ? -1
					: System.currentTimeMillis() - m_nLastUpdateFrameTime;
			int limit = m_nCheckConnectIndex < m_nCheckConnectTime.length
					? m_nCheckConnectTime[m_nCheckConnectIndex] * 1000
					: 30000;
			if (last < 0 || last >= limit) {
				// Clearing this makes the next frame report MSG_PLAY_START again rather than
				// MSG_PLAY_CONTINUE.
				m_bNotifyStarted = false;
				isStreamingOn = false;
				if (m_nCheckConnectIndex >= m_nCheckConnectTime.length) {
					isPlayFailed = true;
					trigger(MSG_CONNECT_FAIL, "");
				} else {
					m_nLastCheckConnectTime = System.currentTimeMillis();
					m_nCheckConnectIndex ++;
					trigger(MSG_CONNECT_TIMEOUT, "");
				}
			}
		}
	}

	public void cleanScreen() {
		nativeClearScreen();
	}

	/**
	 * A new surface replaces any one still held, and the old one is removed from native first.
	 */
	@Override
	public void onSurfaceCreate(SurfaceHolder holder) {
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] onSurfaceCreate ");
		if (this.holder != null) {
			// clean up
			removeSurface(this.holder);
		}
		this.holder = holder;
		setupSurface(holder);
	}

	/**
	 * A holder other than the stored one is treated as a fresh surface and set up before the size
	 * update. byPulling is passed on as keepStretch.
	 */
	@Override
	public void onSurfaceChange(SurfaceHolder holder, int format, int width, int height, boolean byPulling) {
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] onSurfaceChange " + (byPulling ? "pulled" : ""));

		if (holder != this.holder) {
			LOG.e(TAG, "[" + mArrayId + "] ERROR change: surface changed!");
			if (this.holder != null) {
				// clean up
				removeSurface(this.holder);
			}
			this.holder = holder;
			setupSurface(holder);
		}
		this.format = format;
		this.width = width;
		this.height = height;
		updateSurface(holder, format, width, height, byPulling);
	}

	/**
	 * For the held surface it only records the stretch target. An unknown holder is instead
	 * installed and given a stretched update with the new size and the last known format.
	 */
	@Override
	public void onSurfaceStretch(SurfaceHolder holder, int width, int height) {
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] onSurfaceStretch ");
		if (holder != this.holder) {
			LOG.e(TAG, "ERROR stretch: illegal surface!");
			if (this.holder != null) {
				// clean up
				removeSurface(this.holder);
			}
			this.holder = holder;
			this.width = width;
			this.height = height;
			setupSurface(holder);
			updateSurface(holder, format, width, height, true);
			return;
		}
		stretchSurface(holder, width, height);
	}

	/**
	 * Events for a holder other than the current one are ignored.
	 */
	@Override
	public void onSurfaceDestroy(SurfaceHolder holder) {
		if (DEBUG)
			LOG.d(TAG, "[" + mArrayId + "] onSurfaceDestroy ");
		if (this.holder != holder) {
			LOG.e(TAG, "ERROR destroy: surface changed!");
			return;
		}
		removeSurface(holder);
		this.holder = null;
		this.width = this.height = this.format = 0;
	}

	/**
	 * Turns preview off before detaching the surface from native, clears any pending stretch
	 * target, then raises MSG_SURFACE_REMOVE. With no surface it returns before any of this.
	 */
	void removeSurface(SurfaceHolder holder) {
		if (mView == null || holder != mView.getHolder()) {
			LOG.w(TAG, "removeSurface: stale event found.");
		}
		final Surface surface = holder == null ? null : holder.getSurface();
		if (surface == null) {
			LOG.e(TAG, "[" + mArrayId + "] remove without surface!");
			return;
		}
		enablePreview(false);
		nativeRemoveSurface(surface);
		width2 = height2 = 0;
		LOG.i(TAG, "[" + mArrayId + "] remove surface done.");
		trigger(MSG_SURFACE_REMOVE, null);
	}

	/**
	 * Sends nothing to the native renderer: it turns preview off and raises an event, and
	 * adjustScreen is what turns preview back on. Stretched updates store the new size and skip
	 * the checks. Otherwise a non-positive size raises MSG_SURFACE_ERROR, and a format other than
	 * the required one raises MSG_FORMAT_CHANGE before MSG_SURFACE_RESIZE.
	 */
	boolean updateSurface(final SurfaceHolder holder, final int format, final int width, final int height, boolean keepStretch) {
		if (mView == null || holder != mView.getHolder()) {
			LOG.w(TAG, "updateSurface: stale event found.");
		}
		enablePreview(false);
		if (keepStretch) {
			LOG.d(TAG, "[" + mArrayId + "] update surface stretched " +
					"with " + format + " (" + width + " x " + height + ") done.");
			this.width = width;
			this.height = height;
			this.format = format;
			trigger(SenaoMediaPlayer.MSG_SURFACE_RESIZE_STRETCHED, width + "x" + height);
			return true;
		} else if (width <= 0 || height <= 0) {
			LOG.e(TAG, "[" + mArrayId + "] update surface: illegal dimension " + width + " x " + height + "!");
			this.width = this.height = this.format = 0;
			trigger(SenaoMediaPlayer.MSG_SURFACE_ERROR, width + "x" + height);
			return false;
		}
		// A negative format skips this check.
		if (format >= 0 && format != SURF_PIX_FMT) {
			LOG.i(TAG, "[" + mArrayId + "] update surface format for " + SURF_PIX_FMT + " (currently " + format + ")");
			trigger(SenaoMediaPlayer.MSG_FORMAT_CHANGE, String.valueOf(SURF_PIX_FMT));
		}

		LOG.d(TAG, "[" + mArrayId + "] update surface with " + format + " (" + width + " x " + height + ") done.");
		trigger(SenaoMediaPlayer.MSG_SURFACE_RESIZE, width + "x" + height);
		return true;
	}


    /**
     * Stores the size for stretchScreen and raises MSG_SURFACE_STRETCH; nothing is sent to native
     * here.
     */
    boolean stretchSurface(SurfaceHolder holder, int width, int height) {
        if (mView == null || holder != mView.getHolder()) {
            LOG.w(TAG, "stretchSurface: stale event found.");
        }
        if (holder == null || width <= 0 || height <= 0)
        {
            LOG.e(TAG, "[" + mArrayId + "] stretch surface: illegal surface " + width + " x " + height + "!");
            return false;
        }
        if (DEBUG)
            LOG.d(TAG, "[" + mArrayId + "] update surface with " + format + " (" + width + " x " + height + ") done.");

        width2 = width;
        height2 = height;
        trigger(SenaoMediaPlayer.MSG_SURFACE_STRETCH, width + "x" + height);
        return true;
    }

	public int getResultCode(){
		return nativeGetResultCode();
	}

	// 1: RGBA_8888, 3: RGB_888, 4: RGB_565
	private int getBytesPerPixelByFormat(int format) {
		// Unknown formats give 0, which adjustScreen passes on to native as is.
		switch (format) {
		case 1:
			return 4;
		case 3:
			return 3;
		case 4:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Returns SURF_PIX_FMT, the only format resetFormat requests.
	 */
	private static int getRequiredPixelFormat() {
		return SURF_PIX_FMT;
	}

	/**
	 * Native entry points resolved from the library loaded in the static block.
	 */
	private native int nativePrepare();
	private native float nativeGetScaleX();
	private native float nativeGetScaleY();


	private native void nativeScroll(float finalDeltaX, float finalDeltaY);


	private native void nativeSetupScope(float x, float y, float scaleX, float scaleY);


	/**
	 * Called in a loop by the video thread until the session ends.
	 */
	private native void nativePlayVideo();
	private native void nativeUpdateScope(float x, float y, float scaleX, float scaleY);

	// release
	private native void nativeDestroyPlayer();
	private native void nativeClearScreen();

	private native boolean nativeHasVideo();
	private native boolean nativePause(boolean pause);
	/**
	 * Called by stop with the same screen-cleaning flag.
	 */
	private native void nativeStop(boolean screencleaner);

	// live555
	private native void nativeEnableLive555(boolean enable);

	// streaming protocol
	private native void nativeSetDataSource(String url);
	private native boolean nativeStartRecording(String path);
	private native void nativeStopRecording();

	// screen operation
	private native boolean nativeSetupSurface(Surface surface);
	private native boolean nativeUpdateSurface(Surface surface,
			int fullWidth, int fullHeight, int bytesPerPixel, final boolean keepRatio);
	private native void nativeRemoveSurface(final Surface surface);
	private native void nativePaint();
	private native boolean nativeSnapshot(String filePath);

	private native void nativeStretch(int viewWidth, int viewHeight, float pivotRatioX, float pivotRatioY);

	// playback
	private native long nativeGetPlaybackTime();
	private native long nativeGetPlaybackDuration();
	private native boolean nativeSeekTo(long time);
	private native void nativeEnableOpenSLES(boolean enable);
	private native void nativePlayAudio();
	/**
	 * Runs on the reader thread and blocks there for the whole session.
	 */
	private native void nativePlay();

	private native int[] nativeGetSnapshot();

	private native int nativeGetVideoWidth();
	private native void nativeEnablePreview(boolean enable);
	private native void nativeEnablePlayback();
	private native void nativeCreatePlayer(int arrayId);
	private native int nativeGetVideoHeight();
	private native int nativeGetResultCode();
	private static native void nativeSetDebugLevel(int level);
	private static native void nativeSetLive555DebugLevel(int level);
	private native void nativeEnableDecode(boolean enable);
	private native void nativeEnableAudio(boolean enable);
	private native float nativeGetScrollX();
	private native float nativeGetScrollY();

}
