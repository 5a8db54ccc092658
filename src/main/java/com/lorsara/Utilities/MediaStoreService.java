/*
 * An Android service that makes the media scanner rescan the external storage root and then
 * signals a static Handler. A start command opens a new MediaScannerConnection unless a scan is
 * still running. Once connected, a worker thread submits the scan and waits on the connection
 * until onScanCompleted notifies it. It then disconnects, sets connectFinish and sends empty
 * message 0. The handler is static and set through setHandler, so all instances share it.
 */
package com.lorsara.Utilities;

import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorsara.settings.Config;

import java.io.File;

public class MediaStoreService extends Service {

	MediaScannerConnection mediaScannerConnection;
	Thread thread;
	static Handler handler;
	boolean finishFlag = false;
	/**
	 * volatile because the worker thread writes this flag and onStartCommand reads it on another
	 * thread.
	 */
	volatile boolean connectFinish = false;
	String lastPath = "";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start command builds a new connection only when no scan is still running.
		if (mediaScannerConnection == null || connectFinish)
			refreshMediaStore();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onDestroy() {

		finishFlag = true;
		// The connection is only created in refreshMediaStore, so this call needs an earlier start
		// command or it throws NullPointerException.
		mediaScannerConnection.disconnect();
		super.onDestroy();
	}

	private void refreshMediaStore() {
		connectFinish = false;
		mediaScannerConnection = new MediaScannerConnection(this,
				new MediaScannerConnection.MediaScannerConnectionClient() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						// Notifies the same object that scanfile waits on, which wakes the worker
						// thread.
						synchronized (mediaScannerConnection) {
							mediaScannerConnection.notifyAll();
						}
						if (Config.debug && Config.DEBUG)
							Log.d("tag", "onScanCompleted");
					}

					@Override
					public void onMediaScannerConnected() {

						File file = new File("" + Environment.getExternalStorageDirectory());

						thread = new Thread(new Runnable() {

							@Override
							public void run() {

								if (Config.DEBUG)
									Log.d("tag", "onMediaScannerConnected");

								try {
									// Scan exceptions are swallowed, so the disconnect, the flag
									// and the handler message still happen.
									scanfile(file);
								} catch (Exception e) {
								}

								if (Config.DEBUG)
									Log.d("tag", "ALLScanCompleted");
								mediaScannerConnection.disconnect();
								connectFinish = true;

								if (handler != null)
									handler.sendEmptyMessage(0);
							}
						});
						thread.start();
					}
				});
		mediaScannerConnection.connect();
	}

	// blocks until onScanCompleted signals the connection
	private void scanfile(File f) {

		// scanFile runs while this thread holds the lock. onScanCompleted cannot take the lock
		// until wait releases it, so the notification cannot arrive before the wait begins.
		synchronized (mediaScannerConnection) {
			mediaScannerConnection.scanFile(f.getAbsolutePath(), null);
			try {
				mediaScannerConnection.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

}
