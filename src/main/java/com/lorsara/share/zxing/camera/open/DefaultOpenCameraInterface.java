/*
 * Opens the default camera through the legacy android.hardware.Camera API.
 */
package com.lorsara.share.zxing.camera.open;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {

	@Override
	public Camera open() {
		 return Camera.open();
	}

}
