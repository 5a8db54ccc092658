/*
 * A background service that relays "player_mode" broadcasts to the Player_music activity held in a
 * static context. setContextAndStart must run first, because onReceive and onDestroy cast that
 * context to Player_music. On destroy the receiver is unregistered and the player is reset.
 */
package com.lorsara.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class Player_music_service extends Service {
	boolean finishFlag=false;
	static Context mContext;
	ControlReceiver receiver;

	public static void setContextAndStart(Context appContext) {
		mContext = appContext;
		// Stopping first sends a running instance through onDestroy, which resets the player,
		// before the service is started again.
		mContext.stopService(new Intent(mContext, Player_music_service.class));
		mContext.startService(new Intent(mContext, Player_music_service.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {		
		IntentFilter filter=new IntentFilter("player_mode");
		receiver=new ControlReceiver();
		registerReceiver(receiver, filter);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		finishFlag=true;
		// Throws ClassCastException if the context given to setContextAndStart is not a
		// Player_music.
		Player_music mainActivity=(Player_music) mContext;
		mainActivity.resetPlayer();
		super.onDestroy();
	}

	public class ControlReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Player_music mainActivity=(Player_music) mContext;
			mainActivity.notificationMusicControl(intent);
		}
	}
}
