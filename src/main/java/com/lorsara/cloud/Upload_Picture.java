/*
 * Activity that shows the upload_picture grid screen, with helpers that collect image paths from
 * the DCIM folder on external storage. getSD walks each direct subfolder of DCIM and keeps the
 * files whose extension getImageFile accepts.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;

import com.lorsara.customui.Upload_Adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Upload_Picture extends Activity {

	private final String SD_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	public GridView gridView;

	List<String> imageList = null;

	Upload_Adapter uploadAdapter;

	static List<String> photoList = new ArrayList<String>();

	public boolean[] thumbnailsselection;

	public static ArrayList<String> picture_path = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);

		gridView = (GridView) findViewById(R.id.gridView1);
		Button done = (Button) findViewById(R.id.done);
		Button cancel = (Button) findViewById(R.id.cancel);

	}

	/**
	 * Rebuilds imageList on every call. It scans only files one level inside DCIM's subfolders, so
	 * files directly in DCIM are not included. If DCIM cannot be listed, the result is an empty
	 * list.
	 */
	private List<String> getSD() {

		imageList = new ArrayList<String>();

		File[] folder = new File(SD_PATH + "//DCIM").listFiles();
		if (folder == null) {
			return imageList;
		}
		for (int j = 0; j < folder.length; j++) {
			File[] file = folder[j].listFiles();
			// listFiles() returns null for plain files
			if (file == null) {
				continue;
			}

			for (int i = 0; i < file.length; i++) {

				File everyFile = file[i];

				if (getImageFile(everyFile.getPath())) {
					imageList.add(everyFile.getPath());
				}

			}

		}
		return imageList;
	}

	// 验证是否为图张
	private boolean getImageFile(String fName) {
		// The extension is the text after the last dot, lowercased, so "IMG_1.JPG" gives "jpg" and
		// is accepted. A name with no dot gives lastIndexOf -1, so the whole name is compared and
		// does not match.
		boolean re;

		// 取得扩展名
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		// 按扩展名判断是否为图片
		if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			re = true;
		} else {
			re = false;
		}
		return re;
	}
}
