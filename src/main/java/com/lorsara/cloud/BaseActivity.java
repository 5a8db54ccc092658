/*
 * Gives every activity that extends this class two shared behaviours: a receiver for the
 * "killactivity" broadcast that sends the user back to the login screen, and pause/resume hooks
 * that drive the background timer in EnShareApplication. onPause starts that timer and onResume
 * stops it. If no activity resumes before the timer fires, the app is marked as having been in the
 * background, and EnShareApplication reacts to that flag.
 */
package com.lorsara.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorsara.settings.Config;

public class BaseActivity extends AppCompatActivity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private IntentFilter intentFilter;
	private KillReceiver mKillReceiver;

	/**
	 * Optional extra receiver that a subclass may register; onDestroy unregisters it only when it
	 * is non-null.
	 */
	BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered for as long as the activity exists (it is unregistered in onDestroy), so one
		// "killactivity" broadcast reaches every live activity and each one redirects to login.
		mKillReceiver = new KillReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("killactivity");
		registerReceiver(mKillReceiver, intentFilter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		EnShareApplication application = (EnShareApplication) getApplication();
		boolean isWasInBackground = application.wasInBackground;
		// super.onResume() runs first, so lifecycle callbacks dispatched from it read
		// wasInBackground before this call clears it.
		application.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		EnShareApplication application = (EnShareApplication) getApplication();
		application.startActivityTransitionTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mKillReceiver);
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * After 500 ms it starts LoginActivity with NEW_TASK|CLEAR_TASK, which removes the task's
	 * existing activities, and then finishes this one.
	 */
	protected void redirectToLoginPage(final Context context) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(context, LoginActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(it);
				BaseActivity.this.finish();
			}
		}, 500L);
	}

	private final class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Config.DEBUG)
				Log.e("logout", "logout");
			redirectToLoginPage(context);
		}
	}

}
