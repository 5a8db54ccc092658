/*
 * Copies the upload and download values held statically in TransferAgent into RouterActivity's
 * text views whenever a message arrives, then calls showPb(0).
 */
package com.lorsara.cloud;

import android.os.Handler;
import android.os.Message;

import com.lorsara.http.TransferAgent;

/**
 * Update the throughput display in UI thread
 * @see RouterActivity
 */
class ThroughputUpdateHandler extends Handler {

    final RouterActivity routerActivity;

    ThroughputUpdateHandler(RouterActivity r) {
        routerActivity = r;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        routerActivity.tvUpload.setText(TransferAgent.mUpload);
        routerActivity.tvDownload.setText(TransferAgent.mDownload);
        routerActivity.showPb(0);
    }
}
