/*
 * Static helpers that write a message to the Android log under the shared tunnel tag at debug,
 * info or error level.
 */
package com.lorsara.cloud.tunnel;

import android.os.Handler;
import android.util.Log;

class LOG {
	public static void DEBUG(Handler handler, String msg1)
	{
		Log.d(CONST.TAG, msg1);
	}
	public static void INFO(Handler handler, String msg1)
	{
		Log.i(CONST.TAG, msg1);
	}
	public static void ERROR(Handler handler, String msg1)
	{
		Log.e(CONST.TAG, msg1);
	}
}
