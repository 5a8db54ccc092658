package com.lorsara.debug_log;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Sets up the debug text log: <external storage>/<tempDirName>/<logName>.txt.
 */
public class DebugLog {

	private static DebugLog instance;
	private static String title = "";

	public static synchronized DebugLog getInstance() {
		if (instance == null) {
			instance = new DebugLog();
		}
		return instance;
	}

	/**
	 * record turns file logging on; debug is not used by the file log. The title heads the log
	 * after resetLogFile.
	 */
	public void init(Context context, boolean record, boolean debug, String tempDirName, String logName,
			String title) {
		File root = new File(Environment.getExternalStorageDirectory(), tempDirName);
		root.mkdirs();
		DebugConfig.ROOT = root.getAbsolutePath();
		DebugConfig.FILE_NAME = logName + ".log";
		DebugConfig.logFile = new File(root, logName + ".txt").getAbsolutePath();
		DebugConfig.TAG = logName;
		DebugConfig.debugModeEnable = record;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		DebugConfig.device_height = dm.heightPixels;
		DebugConfig.device_width = dm.widthPixels;
		DebugLog.title = title;
	}

	/**
	 * Empties the text log and writes the title as its first line.
	 */
	public static void resetLogFile() {
		if (DebugConfig.logFile.equals("")) {
			return;
		}
		try (FileWriter fw = new FileWriter(DebugConfig.logFile, false)) {
			fw.write(title + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
