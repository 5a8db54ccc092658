package com.lorsara.cloud;

import android.os.Message;

import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

/**
 * Running an asynchronous task to acquire throughput statics
 * @see RouterActivity
 */
class ThroughputRequestRunnable implements Runnable {

    final RouterActivity routerActivity;

    ThroughputRequestRunnable(RouterActivity r) {
        routerActivity = r;
    }

    @Override
    public void run(){
        // The handler reads the throughput from TransferAgent, not from this message.
        Message msg = new Message();
        msg.what = 1;
        // send http request
        TransferAgent.sendRequest(Config.apiIP, "GetSystemThroughput", null);
        // Blocks until the response arrives, so this must run off the UI thread.
        TransferAgent.waitToResponse_long(); // block
        // notify completed
        routerActivity.mHandler_speed.sendMessage(msg);
    }
}
