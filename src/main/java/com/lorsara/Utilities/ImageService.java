/*
 * Queries the device's external image media store for JPEG entries, newest modification first, and
 * returns one string map per image. An image is kept only if its file exists on disk and a mini
 * thumbnail can be got for it. Each map holds the id, display name, size in whole kilobytes with a
 * "kb" suffix, file path and modification time.
 */
package com.lorsara.Utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageService {

	private Context context;

	public ImageService(Context context) {
		this.context = context;
	}

	public List<HashMap<String, String>> getImages() {

		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { Images.Media._ID,
				Images.Media.DISPLAY_NAME, Images.Media.DATA,
				Images.Media.SIZE ,Images.ImageColumns.DATE_MODIFIED};

		// The placeholder is bound to "image/jpeg" from args, so other image types are left out of
		// the query.
		String select = Media.MIME_TYPE + "=?";
		String args[] = new String[] { "image/jpeg" };

		Cursor currentcursor = cr.query(imageUri, projection, select, args,
				Images.ImageColumns.DATE_MODIFIED+" desc");

		List<HashMap<String, String>> lists_temp = new ArrayList<HashMap<String, String>>();

		// A null cursor skips all work and returns an empty list.
		if (currentcursor != null) {
		try {
		if (currentcursor.getCount() != 0) {

			// The count check guarantees a first row, and the do-while reads that row before
			// moveToNext advances.
			currentcursor.moveToFirst();

			do {

				// keep only images whose file exists and that have a thumbnail
				if (new File(currentcursor.getString(currentcursor
						.getColumnIndex(Images.Media.DATA))).exists()) {
					
					// The id is read as a string and parsed; a non-numeric value throws
					// NumberFormatException, which escapes after the finally block closes the
					// cursor.
					if (Thumbnails.getThumbnail(cr, Integer.valueOf(currentcursor.getString(currentcursor
							.getColumnIndex(Images.Media._ID))).intValue(), Images.Thumbnails.MINI_KIND, null) != null) {
					
					HashMap<String, String> path = new HashMap<String, String>();

					path.put("imageID",
							currentcursor.getString(currentcursor
									.getColumnIndex(Images.Media._ID)));
					path.put("imageName", currentcursor.getString(currentcursor
							.getColumnIndex(Images.Media.DISPLAY_NAME)));
					// Integer division truncates: 2047 bytes gives "1kb", and any size under 1024
					// bytes gives "0kb".
					path.put("imageInfo", (currentcursor.getLong(currentcursor
							.getColumnIndex(Images.Media.SIZE)) / 1024) + "kb");
					path.put("data", currentcursor.getString(currentcursor
							.getColumnIndex(Images.Media.DATA)));
					// The date is stored as the cursor's string form of the column, with no
					// formatting.
					path.put("date", currentcursor.getString(currentcursor
							.getColumnIndex(Images.ImageColumns.DATE_MODIFIED)));

					lists_temp.add(path);
				}}

			} while (currentcursor.moveToNext());

		}
		} finally {
			// The cursor is closed even when an exception leaves the loop.
			currentcursor.close();
		}
			
		}

		return lists_temp;
	}
}
