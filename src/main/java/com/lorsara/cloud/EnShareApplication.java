/*
 * Application object that tracks whether the app left the foreground, sets up the shared image
 * loader, and routes push-notification taps. BaseActivity starts the timer on pause and stops it
 * on resume. If 2000 ms pass with no resume, the timer thread sets wasInBackground, and the next
 * resumed activity starts a new login. onCreate registers that lifecycle check, configures the
 * image loader and starts OneSignal with a handler that opens MessageInfoActivity.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.lorsara.afile.LoginProcess;
import com.lorsara.afile.MessageInfoActivity;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EnShareApplication extends Application {

	private Tracker mTracker;

	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	/**
	 * Longest pause, in ms, still treated as a move between activities rather than leaving the
	 * app.
	 */
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	/**
	 * Public flag written by the Timer thread, cleared by stopActivityTransitionTimer and read in
	 * onActivityResumed.
	 */
	public boolean wasInBackground;
	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 *
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		// Created lazily on first call; the method is synchronized, so concurrent first calls
		// still share one tracker.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			mTracker = analytics.newTracker(R.xml.tracker_config);
		}

		return mTracker;
	}

	/**
	 * Each call makes a new Timer whose task sets wasInBackground after 2000 ms unless
	 * stopActivityTransitionTimer cancels it first.
	 */
	public void startActivityTransitionTimer() {
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				EnShareApplication.this.wasInBackground = true;
			}
		};

		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
				MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	/**
	 * Cancels both task and timer when present, then clears the flag whether or not the task had
	 * already fired.
	 */
	public void stopActivityTransitionTimer() {
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}

		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}

		this.wasInBackground = false;
	}

	/**
	 * Logs the optional "customkey" value and any pressed button id, then opens
	 * MessageInfoActivity with the notification's title and body.
	 */
	private class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
		/**
		 * Callback to implement in your app to handle when a notification is opened from the Android status bar or
		 * a new one comes in while the app is running.
		 *
		 * @param result The message and any available action button data.
		 */
		@Override
		public void notificationOpened(OSNotificationOpenResult result) {
			OSNotificationAction.ActionType actionType = result.action.type;
			JSONObject data = result.notification.payload.additionalData;
			String title = result.notification.payload.title;
			String message = result.notification.payload.body;

			String customKey;

			if (data != null) {
				customKey = data.optString("customkey", null);
				if (customKey != null)
					Log.i("OneSignalExample", "customkey set with value: " + customKey);
			}

			if (actionType == OSNotificationAction.ActionType.ActionTaken) {
				Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
			}

			Intent intent = new Intent(EnShareApplication.this, MessageInfoActivity.class);
			// NEW_TASK is needed to start an activity from the application context;
			// REORDER_TO_FRONT brings an existing MessageInfoActivity forward instead of stacking
			// a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pushmessage", true);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			EnShareApplication.this.startActivity(intent);
		}
	}

	static final boolean DEVELOPER_MODE = false;

	@Override
	  public void onCreate() {
		// respond app's background/foreground event
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity arg0) {
			}

			@Override
			public void onActivityStarted(Activity arg0) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// This runs while the activity's super.onResume() is in progress, before
				// BaseActivity clears the flag, so a true value here means the app was away for
				// more than 2000 ms.
				if (wasInBackground) {
					// log in again when the app returns from the background
					new LoginProcess().startlogin(activity);
				}
			}

			@Override
			public void onActivityPaused(Activity arg0) {
			}

			@Override
			public void onActivityDestroyed(Activity arg0) {
			}

			@Override
			public void onActivityCreated(Activity arg0, Bundle arg1) {
			}
		});

		ViewTarget.setTagId(R.id.glide_tag);

		super.onCreate();

		initImageLoader(getApplicationContext());

		OneSignal.startInit(this)
				.setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
				.autoPromptLocation(true)
				.init();

	}

	/**
	 * Static, so it can be called with any Context; ImageLoader is a singleton, so this configures
	 * the instance that BaseActivity reads.
	 */
	public static void initImageLoader(Context context) {

		ImageLoader imageLoader = ImageLoader.getInstance();
		// RGB_565 uses 2 bytes per pixel instead of 4, and power-of-2 sampling decodes large
		// images at 1/2, 1/4 and so on of their size.
		DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading().showStubImage(R.drawable.photo_l)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		File cacheDir = new File(Config.SD_PATH + "/.MESSHU_Drive-temp");

		// Two loader threads take tasks in FIFO order into a 20 MB LRU memory cache; decoded
		// images are limited to about 300x300, and only one size per image is kept in memory.
		ImageLoaderConfiguration.Builder imageLoaderconfigBuilder = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(2)
				.tasksProcessingOrder(QueueProcessingType.FIFO).memoryCache(new LruMemoryCache(20 * 1024 * 1024))
				.memoryCacheSize(20 * 1024 * 1024).memoryCacheExtraOptions(300, 300)
				.denyCacheImageMultipleSizesInMemory().defaultDisplayImageOptions(options);

		ImageLoaderConfiguration config = imageLoaderconfigBuilder.build();
		imageLoader.init(config);
	}

}
