package com.lorsara.debug_log;

/**
 * Debug log settings read by FileUtil and TransferAgent; DebugLog.init fills them.
 */
public class DebugConfig {
	public static String TAG = "DebugLog";
	/** Directory of the log files. */
	public static String ROOT = "";
	/** Name of the serialized-object log in ROOT. */
	public static String FILE_NAME = "";
	/** Full path of the text log. */
	public static String logFile = "";
	public static boolean debugModeEnable = false;
	public static boolean tcpEnable = false;
	public static int device_height = 0;
	public static int device_width = 0;
}
