package com.lorsara.share.zxing.camera.open;

/**
 * Gives callers outside this package the default OpenCameraInterface.
 */
public final class OpenCameraFactory {
	private OpenCameraFactory() {
	}

	public static OpenCameraInterface build() {
		return new DefaultOpenCameraInterface();
	}

}
