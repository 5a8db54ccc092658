/*
 * Started service that makes sure a StatusThread is running, sets Config.general_uploading, and
 * starts Polling_service. onBind returns null, so clients cannot bind to it.
 */
package com.lorsara.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorsara.Utilities.StatusThread;
import com.lorsara.settings.Config;

import java.util.ArrayList;

public class Status_service extends Service {

    public static ArrayList<Object> threadIDs = new ArrayList<Object>();
    /**
     * Static, so one status thread is shared; onStart replaces it once it has stopped or its flag
     * is cleared.
     */
    public static StatusThread t = new StatusThread();
    private static final boolean DEBUG = Config.DEBUG;

    private Handler handler = new Handler();

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onStart(Intent intent, int startId) {
        // A null intent skips all work, so no thread, flag or polling is started.
        if(intent == null) {
            super.onStart(intent, startId);
        } else {
            // A new thread is created because a finished Thread cannot be started again.
            if (!t.flag || !t.isAlive()) {
                t = new StatusThread();
                t.start();
            }
            // Set on every non-null start, even when the thread was already running.
            Config.general_uploading = true;
            if (Config.debug) {
                if(DEBUG) Log.i("Status_service","startId = " + String.valueOf(startId));
                if(DEBUG) Log.i("Status_service","General_uploading = " + String.valueOf(Config.general_uploading));
            }
            // Polling starts through the static StatusActivity.Context, which the transfers also use;
            // without the status screen it is this service's application.
            if (StatusActivity.Context == null)
                StatusActivity.Context = getApplicationContext();
            Intent intent1 = new Intent(StatusActivity.Context, Polling_service.class);
            StatusActivity.Context.startService(intent1);
            super.onStart(intent, startId);
        }
    }

    public void onDestroy() {

        super.onDestroy();
    }
}
