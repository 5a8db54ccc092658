package com.lorsara.share.zxing;

import android.graphics.Bitmap;

import com.google.zxing.ResultPoint;
import com.lorsara.share.zxing.camera.CameraManager;

/**
 * The view drawn over the camera preview; the decode thread reports candidate points to it.
 */
public interface Viewfinder {
	void setCameraManager(CameraManager cameraManager);

	void addPossibleResultPoint(ResultPoint point);

	void drawViewfinder();

	void drawResultBitmap(Bitmap barcode);

}
