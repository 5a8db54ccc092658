/*
 * Collects the candidate result points the scanner reports and keeps the camera manager it is
 * given, but draws nothing: both draw callbacks are empty. The points live in one list that is
 * locked on itself and trimmed to a bounded size.
 */
package com.lorsara.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.lorsara.settings.Config;
import com.lorsara.share.zxing.Viewfinder;
import com.lorsara.share.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

public final class QrcodeViewfinder implements Viewfinder {
	private static final String TAG = "QrcodeViewfinder";
	private static final boolean DEBUG = Config.DEBUG;
	private static final int MAX_RESULT_POINTS = 20;

	private final ImageView scopeView;

	private List<ResultPoint> possibleResultPoints;
	private CameraManager cameraManager;

	public QrcodeViewfinder(Context context, ImageView scopeView) {
		super();
		this.scopeView = scopeView;

		possibleResultPoints = new ArrayList<ResultPoint>(5);
	}

	@Override
	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void addPossibleResultPoint(ResultPoint point) {
		List<ResultPoint> points = possibleResultPoints;

		// Appending and trimming happen under the list's own lock, so a concurrent caller never
		// sees a half-trimmed list.
		synchronized (points) {
			points.add(point);

			if (DEBUG) {
				Log.d(TAG, "add possible result point (" + point.getX() + "," + point.getY() + ")");
			}

			int size = points.size();

			// Past 20 points, all but the newest 10 are dropped. With 21 points, last = 21 - 10 =
			// 11, so indices 0 to 10 are cleared and 10 remain.
			if (size > MAX_RESULT_POINTS) {
				int last = size - (MAX_RESULT_POINTS / 2);
				points.subList(0, last).clear();

				if (DEBUG) {
					Log.d(TAG, "clear possible result points [" + 0 + "," + last + "]");
				}
			}
		}
	}

	@Override
	public void drawViewfinder() {
	}

	@Override
	public void drawResultBitmap(Bitmap barcode) {
	}
}
