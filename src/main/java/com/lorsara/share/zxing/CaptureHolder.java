package com.lorsara.share.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.lorsara.share.zxing.camera.CameraManager;

/**
 * The screen a CaptureEventHandler works for: it owns the camera and the viewfinder and takes
 * the decoded result.
 */
public interface CaptureHolder {
	Viewfinder getViewfinder();

	Handler getHandler();

	CameraManager getCameraManager();

	void handleDecode(Result result, Bitmap barcode, float scaleFactor);

	void setScanResult(int resultCode, Intent intent);

	void drawViewfinder();

	void launchProductQuery(String url);

}
