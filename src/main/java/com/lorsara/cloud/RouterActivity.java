package com.lorsara.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/**
 * Router tab (admins). Skeleton: holds the state and members its callers use; the settings page
 * itself is still to be written.
 */
public class RouterActivity extends BaseActivity {

	/** Set when the language changed, so LoginActivity restarts the login. */
	public static boolean languageChanged = false;
	/** Index 0 is the 2.4 GHz radio, index 1 the 5 GHz radio. */
	public static String[] mSSID = { "", "" };
	public static String[] mEncryption = { "", "" };
	public static String[] mKey = { "", "" };
	public static boolean[] mSetEanbled = new boolean[2];
	public static String lIP = "";
	public static String pIP = "";
	/** Size of the local cache in bytes. */
	public static long fileLen = 0L;

	/** Gets a message after each GetSystemThroughput answer (ThroughputRequestRunnable). */
	Handler mHandler_speed;
	TextView tvUpload, tvDownload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called with the number of edits made so far.
	 */
	public void showBtn(int count) {
	}

	void showPb(int visibility) {
	}
}
