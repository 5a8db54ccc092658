/*
 * Process-wide logger that, once set up with a Context, writes tab-separated, timestamped lines to
 * a file on external storage and otherwise falls back to android.util.Log. The static v/d/i/w/e
 * methods forward to the single instance's synchronized log method, and exceptions go through
 * printException. A counted partial wake lock is held while a line is written. The instance also
 * becomes the default uncaught-exception handler: it appends crash traces to the file and then
 * passes the crash to the previous handler. Any write failure turns file output off for this
 * instance, and deinit closes the file and restores the old handler.
 */
package com.lorsara.util;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.lorsara.util.connect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LOG implements Thread.UncaughtExceptionHandler {
	/**
	 * Created by init and cleared by deinit; while it is null, the static methods go straight to
	 * android.util.Log.
	 */
	private static LOG instance;

	/**
	 * Set on every init call; while it is false, v drops messages.
	 */
	private static boolean verbose;

	/**
	 * Suppresses log and the static logcat fallbacks; stack traces from printStackTrace still
	 * print.
	 */
	private static boolean silent;

	/**
	 * Read from resources in the constructor; the getters turn a null name or version into an
	 * empty string.
	 */
	private static String libname;
	private static String libversion;
	private static int libversioncode;

	@Override
	public void uncaughtException(final Thread thread,
			final Throwable exception) {
		// The crash is written on a separate thread only when the file and the wake lock are
		// usable; otherwise it goes straight to the previous handler.
		if (isFileOk && outputStream != null && mWakeLock != null)
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Skips acquiring when a log write already holds the lock.
					if (!mWakeLock.isHeld())
						mWakeLock.acquire();
					try {
						String stacktrace;
						StringWriter errors = new StringWriter();
						exception.printStackTrace(new PrintWriter(errors));
						stacktrace = errors.toString();

						Calendar cal = Calendar.getInstance();
						String entry = df.format(cal.getTime());

						// Crash entries use the A prefix, unlike the V/D/I/W/E levels written by
						// log.
						outputStream.write("A\t" + entry
								+ "\tEnViewer Crash\tCrash found:\n"
								+ stacktrace + "\n");
						outputStream.flush();
					} catch (Exception e) {
						exception.printStackTrace();
						outputStreamErrorHandler(e);
					}
					// Runs whether or not the write succeeded, so the previous handler always sees
					// the crash.
					showCrashMessageBox(thread, exception);
				}
			}).start();
		else
			showCrashMessageBox(thread, exception);
	}

	/**
	 * Handler installed before this one; crashes are passed on to it, and deinit restores it.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	private void showCrashMessageBox(Thread thread, Throwable e) {
		if (defaultExceptionHandler != null)
			/* call already existed Crash message box */
			defaultExceptionHandler.uncaughtException(thread, e);
	}

	private SimpleDateFormat df;
	private boolean isFileOk = false;
	private OutputStreamWriter outputStream = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Brackets each write: going from 0 to 1 acquires the wake lock, and returning to 0 releases
	 * it.
	 */
	private int powerCount = 0;

	private LOG(Context context, String processName) {
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed even with a null context, so crashes are still forwarded when there is no log
		// file.
		Thread.setDefaultUncaughtExceptionHandler(this);

		if (context != null) {
			try {
				PowerManager powerManager = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				mWakeLock = powerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "ipcameraviewer.LOG");
			} catch (Exception e) {
				e.printStackTrace();
				// Without a wake lock the constructor stops here, leaving outputStream null and
				// isFileOk false.
				return;
			}

			df = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
			SimpleDateFormat fileDateFormat = new SimpleDateFormat(
					"yyMMdd-HHmmss-SSS");
			Calendar cal = Calendar.getInstance();

			File logfile;
			String downloadPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Example: processName app gives <external
			// storage>/.app_temp/app-<yyMMdd-HHmmss-SSS>.log.
			String tempDirPath = "/." + processName + "_temp/";

			File dir;
			try {
				dir = new File(downloadPath + tempDirPath);
				if (!dir.exists())
					dir.mkdirs();
				logfile = new File(downloadPath + tempDirPath + processName
						+ "-" + fileDateFormat.format(cal.getTime()) + ".log");
				if (logfile.exists())
					logfile.delete();

				outputStream = new OutputStreamWriter(new FileOutputStream(
						logfile));
			} catch (Exception e) {
				outputStreamErrorHandler(e);
				return;
			}

			try {
				libname = context.getResources().getString(
						R.string.httpconnector_name);
				libversion = context.getResources().getString(
						R.string.httpconnector_version);
				libversioncode = context.getResources().getInteger(
						R.integer.httpconnector_versioncode);
			} catch (Exception e) {
				// Resource lookup failures take the same shutdown path as stream failures, which
				// closes and drops the file.
				outputStreamErrorHandler(e);
			}
			isFileOk = true;
		}
	}

	/**
	 * Turns file output off: it clears the flag, closes and drops the stream, and releases and
	 * drops the wake lock with powerCount reset, so later calls fall back to android.util.Log.
	 */
	private void outputStreamErrorHandler(Exception e) {
		isFileOk = false;
		Log.e("LOG", "Output stream error found!");
		e.printStackTrace();
		try {
			outputStream.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		outputStream = null;
		if (mWakeLock != null) {
			if (mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = null;
			powerCount = 0;
		}
	}

	/**
	 * Writes an E entry holding the full stack trace; when file output is off, the trace goes to
	 * standard error instead.
	 */
	private synchronized void printException(String tag, Exception e) {
		if (outputStream == null || !isFileOk) {
			e.printStackTrace();
			return;
		}
		if (powerCount == 0)
			mWakeLock.acquire();
		powerCount++;
		Calendar cal = Calendar.getInstance();
		String entry = df.format(cal.getTime());

		String stacktrace;
		try {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			stacktrace = errors.toString();
			outputStream.write("E\t" + entry + "\t" + tag
					+ "\tException found:\n" + stacktrace + "\n");
		} catch (Exception ge) {
			e.printStackTrace();
			outputStreamErrorHandler(ge);
			return;
		}
		powerCount--;
		if (powerCount == 0)
			mWakeLock.release();
	}

	/**
	 * Logs the message at error level, then the trace as a separate entry.
	 */
	public static void printStackTrace(String tag, String message, Exception e) {
		e(tag, message);
		printStackTrace(tag, e);
	}

	public static void printStackTrace(String tag, Exception e) {
		if (instance != null)
			instance.printException(tag, e);
		else
			e.printStackTrace();
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static void setSilent(boolean s) {
		silent = s;
	}

	public static String getLibraryVersion() {
		return libversion == null ? "" : libversion;
	}

	public static String getLibraryName() {
		return libname == null ? "" : libname;
	}

	public static int getLibraryVersionCode() {
		return libversioncode;
	}

	// prio: 0 verbose, 1 debug, 2 info, 3 warn, anything else error
	private synchronized void log(int prio, String tag, String message) {
		if (silent)
			return;
		// Without a file, prio picks the matching android.util.Log call.
		if (outputStream == null || !isFileOk) {
			// fallback to android default function
			switch (prio) {
			case 0:
				Log.v(tag, message);
				break;
			case 1:
				Log.d(tag, message);
				break;
			case 2:
				Log.i(tag, message);
				break;
			case 3:
				Log.w(tag, message);
				break;
			default:
				Log.e(tag, message);
				break;
			}
			return;
		}
		if (powerCount == 0)
			mWakeLock.acquire();
		powerCount++;

		// Example: prio 2, tag Net, message ok is written as I<TAB><MM-dd
		// HH:mm:ss:SSS><TAB>Net<TAB>ok.
		Calendar cal = Calendar.getInstance();
		String entry = df.format(cal.getTime());
		try {
			switch (prio) {
			case 0:
				outputStream.write("V\t" + entry + "\t" + tag + "\t" + message
						+ "\n");
				break;
			case 1:
				outputStream.write("D\t" + entry + "\t" + tag + "\t" + message
						+ "\n");
				break;
			case 2:
				outputStream.write("I\t" + entry + "\t" + tag + "\t" + message
						+ "\n");
				break;
			case 3:
				outputStream.write("W\t" + entry + "\t" + tag + "\t" + message
						+ "\n");
				break;
			default:
				outputStream.write("E\t" + entry + "\t" + tag + "\t" + message
						+ "\n");
				break;
			}
		} catch (Exception e) {
			// Once file output is off, e re-sends the message to logcat, always at error level,
			// whatever its original prio.
			outputStreamErrorHandler(e);
			e(tag, message);
			return;
		}
		powerCount--;
		if (powerCount == 0)
			mWakeLock.release();
	}

	/**
	 * Verbose messages are dropped unless init was last called with verbose true.
	 */
	public static void v(String tag, String msg) {
		if (!verbose)
			return;
		if (instance != null)
			instance.log(0, tag, msg);
		else if (!silent)
			Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (instance != null)
			instance.log(1, tag, msg);
		else if (!silent)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (instance != null)
			instance.log(2, tag, msg);
		else if (!silent)
			Log.i(tag, msg);
	}

	/**
	 * The exception is recorded as an E stack-trace entry, not at warn level.
	 */
	public static void w(String tag, Exception ex) {
		printStackTrace(tag, ex);
	}

	public static void w(String tag, String msg, Exception ex) {
		w(tag, msg);
		printStackTrace(tag, ex);
	}

	public static void w(String tag, String msg) {
		if (instance != null)
			instance.log(3, tag, msg);
		else if (!silent)
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (instance != null)
			instance.log(4, tag, msg);
		else if (!silent)
			Log.e(tag, msg);
	}

	/**
	 * Builds the instance only on the first call; later calls just update verbose. With a context
	 * it returns whether a log file is open, and without one whether none is open.
	 */
	public static boolean init(Context context, String processName,
			boolean verbose) {
		if (instance == null)
			instance = new LOG(context, processName);
		LOG.verbose = verbose;
		if (context != null)
			return instance.outputStream != null;
		return instance.outputStream == null;
	}

	/**
	 * Restores the previous crash handler only if this instance is still the default; the library
	 * name and version fields stay set after the instance is cleared.
	 */
	public static void deinit() {
		if (instance != null) {
			if (instance.outputStream != null)
				try {
					instance.outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (instance.mWakeLock != null && instance.mWakeLock.isHeld())
				instance.mWakeLock.release();
			if (Thread.getDefaultUncaughtExceptionHandler() == instance)
				Thread.setDefaultUncaughtExceptionHandler(instance.defaultExceptionHandler);
			instance = null;
		}
	}
}
