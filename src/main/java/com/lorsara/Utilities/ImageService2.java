/*
 * Rewrites a caller's list of image paths in place, replacing each path with its thumbnail file
 * path when a thumbnail row is found. lists_thum and lists_id are parallel lists: index i pairs a
 * path with its media id. Both are the caller's own list objects, so the caller sees the changes.
 */
package com.lorsara.Utilities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ImageService2 {

	private Context context;
	private List<String> lists_thum;
	private List<String> lists_id;

	public ImageService2(Context context, List<String> lists_thum,
			List<String> lists_id) {
		this.context = context;
		this.lists_thum = lists_thum;
		this.lists_id = lists_id;
	}

	// replaces each existing entry in lists_thum with the path of its thumbnail
	public void getImages() {

		String[] projection = { Images.Thumbnails._ID, Images.Thumbnails.DATA };

		long id;

		// The loop is bounded by lists_id, so lists_thum needs at least as many entries.
		for (int i = 0; i < lists_id.size(); i++) {

			if (new File(lists_thum.get(i)).exists()) {

				id = Long.valueOf(lists_id.get(i));

				try {
					if (Thumbnails.getThumbnail(context.getContentResolver(),
							id, Thumbnails.MINI_KIND, null) == null)
						continue;
				} catch (Exception e) {
					// Any failure in the thumbnail lookup leaves the original path in place.
					continue;
				}

				Cursor c = context.getContentResolver().query(
						Thumbnails.EXTERNAL_CONTENT_URI, projection,
						Thumbnails.IMAGE_ID + " = " + id, null, null);
				if (c != null && c.moveToFirst()) {
					// replaceAll changes every entry equal to this path, not only index i, so
					// duplicate paths all get the thumbnail path.
					Collections.replaceAll(lists_thum, lists_thum.get(i),
							c.getString(c.getColumnIndex(Thumbnails.DATA)));
				}
				if (c != null)
					c.close();
			}
		}
	}
}
