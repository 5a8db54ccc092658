/*
 * Declares one method that returns an opened android.hardware.Camera instance for callers.
 */
package com.lorsara.share.zxing.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {
	Camera open();

}
