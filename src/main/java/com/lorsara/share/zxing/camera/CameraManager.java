package com.lorsara.share.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.lorsara.share.zxing.camera.open.OpenCameraFactory;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, runs its preview at the camera's default size and hands single preview
 * frames to a handler for decoding.
 */
public final class CameraManager {

	private Camera camera;
	private boolean previewing;
	private boolean autoFocus;
	private int previewWidth;
	private int previewHeight;
	private final FrameCallback frameCallback = new FrameCallback();

	public CameraManager(Context context) {
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/**
	 * Opens the camera if needed and shows its preview on the surface, turned by rotation degrees.
	 */
	public synchronized void openDriver(SurfaceHolder holder, int rotation) throws IOException {
		Camera theCamera = camera;
		if (theCamera == null) {
			theCamera = OpenCameraFactory.build().open();
			if (theCamera == null) throw new IOException("No back-facing camera");
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);
		theCamera.setDisplayOrientation(rotation);
		Camera.Parameters parameters = theCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		autoFocus = false;
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			theCamera.setParameters(parameters);
		} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			theCamera.setParameters(parameters);
			autoFocus = true;
		}
		Camera.Size size = theCamera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
			// Focuses once; continuous focus needs no call.
			if (autoFocus) camera.autoFocus(null);
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			frameCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * Switches the flash to torch or off, where the camera supports that mode.
	 */
	public synchronized void setTorch(boolean on) {
		if (camera == null) return;
		Camera.Parameters parameters = camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		if (flashModes != null && flashModes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	public void setLight(boolean on) {
		setTorch(on);
	}

	/**
	 * The next preview frame goes to handler as message what, with the frame width in arg1, its
	 * height in arg2 and the data in obj.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			frameCallback.setHandler(handler, what);
			camera.setOneShotPreviewCallback(frameCallback);
		}
	}

	/**
	 * The whole frame; its Y plane is the luminance.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}

	private final class FrameCallback implements Camera.PreviewCallback {
		private Handler handler;
		private int what;

		void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera theCamera) {
			Handler target = handler;
			if (target != null) {
				handler = null;
				target.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
			}
		}
	}

}
