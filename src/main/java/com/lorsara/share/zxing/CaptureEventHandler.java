/*
 * Drives barcode scanning between the UI thread and a private decode thread that runs its own
 * Looper. Preview frames are requested from CameraManager one at a time, reach the decode thread
 * as DECODE messages, and come back here as DECODE_SUCCEEDED or DECODE_FAILED. A failure requests
 * the next frame; a success hands the result and a thumbnail to the CaptureHolder. The state field
 * keeps a second frame request from starting while one is pending, and quitSynchronously ends the
 * loop.
 */
package com.lorsara.share.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.lorsara.share.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs on the UI thread for a CaptureHolder: starts the preview and a decode thread, feeds it
 * preview frames until one holds a code, and passes the holder's own messages back to it
 * (7 restarts the preview, 8 returns the scan result).
 */
public final class CaptureEventHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;
	private static final int QUIT = 4;
	private static final int RESTART_PREVIEW = 7;
	private static final int RETURN_SCAN_RESULT = 8;
	private static final String BARCODE_BITMAP = "barcode_bitmap";
	private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureHolder holder;
	private final CameraManager cameraManager;
	private final DecodeThread decodeThread;
	private State state;

	public CaptureEventHandler(CaptureHolder holder, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
		super(Looper.getMainLooper());
		this.holder = holder;
		this.cameraManager = cameraManager;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) hints.putAll(baseHints);
		// An empty format set adds no POSSIBLE_FORMATS hint, so the reader then tries any format,
		// the same as for null.
		if (decodeFormats != null && !decodeFormats.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		final Viewfinder viewfinder = holder.getViewfinder();
		if (viewfinder != null) {
			hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
				@Override
				public void foundPossibleResultPoint(ResultPoint point) {
					viewfinder.addPossibleResultPoint(point);
				}
			});
		}
		decodeThread = new DecodeThread(hints);
		decodeThread.start();
		// Starting in SUCCESS lets the restartPreviewAndDecode call below go through and make the
		// first frame request.
		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case RESTART_PREVIEW:
				restartPreviewAndDecode();
				break;
			case DECODE_SUCCEEDED:
				// SUCCESS stops the scan loop: no further frame is requested until RESTART_PREVIEW
				// arrives.
				state = State.SUCCESS;
				Bundle bundle = message.getData();
				holder.handleDecode((Result) message.obj, (Bitmap) bundle.getParcelable(BARCODE_BITMAP),
						bundle.getFloat(BARCODE_SCALED_FACTOR));
				break;
			case DECODE_FAILED:
				// No code in that frame: decode the next one.
				state = State.PREVIEW;
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
				break;
			case RETURN_SCAN_RESULT:
				holder.setScanResult(Activity.RESULT_OK, (Intent) message.obj);
				break;
		}
	}

	/**
	 * Stops the preview and the decode thread and drops decode replies still queued.
	 */
	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		// QUIT makes the decode thread's Looper exit. join waits up to 500 ms for it, and then
		// results it already posted are removed, so handleDecode is not called after quitting.
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// go on
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		// Only from SUCCESS: while in PREVIEW a frame request is already outstanding, so a
		// repeated RESTART_PREVIEW does nothing.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
			holder.drawViewfinder();
		}
	}

	private final class DecodeThread extends Thread {
		private final MultiFormatReader reader = new MultiFormatReader();
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Map<DecodeHintType, Object> hints) {
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				// Blocks until run has created the handler, so a caller on another thread does not
				// get null once the thread has started; after an interrupt it returns whatever
				// handler is set, possibly null.
				handlerReady.await();
			} catch (InterruptedException e) {
				// go on
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message message) {
					if (message.what == DECODE) {
						// arg1 and arg2 are the frame width and height that CameraManager's frame
						// callback puts in the message.
						decode((byte[]) message.obj, message.arg1, message.arg2);
					} else if (message.what == QUIT) {
						Looper.myLooper().quit();
					}
				}
			};
			handlerReady.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
			Result rawResult = null;
			try {
				rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				// reset clears the reader's state for the next frame, whether the decode succeeded
				// or threw.
				reader.reset();
			}
			if (rawResult == null) {
				Message.obtain(CaptureEventHandler.this, DECODE_FAILED).sendToTarget();
				return;
			}
			Message message = Message.obtain(CaptureEventHandler.this, DECODE_SUCCEEDED, rawResult);
			int thumbWidth = source.getThumbnailWidth();
			int thumbHeight = source.getThumbnailHeight();
			Bundle bundle = new Bundle();
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), 0, thumbWidth,
					thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888));
			// Ratio of thumbnail width to frame width; e.g. a 640-pixel thumbnail of a 1280-pixel
			// frame gives 0.5.
			bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbWidth / source.getWidth());
			message.setData(bundle);
			message.sendToTarget();
		}
	}

}
