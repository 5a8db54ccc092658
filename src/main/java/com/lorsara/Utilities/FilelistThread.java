/*
 * A background thread that loads the file list for one media category and publishes it through
 * static fields of DocumentActivity, then signals a Handler. run maps the layer string to a
 * category through TypeUtil, fetches a newline-separated text, splits it into entries, filters
 * them in guest mode, and stores both the array and the raw text. It then sends an empty message
 * whose what value is the category code. setHandler must be called before start; otherwise run
 * only logs the "handler is null" exception and sends nothing.
 */
package com.lorsara.Utilities;

import android.os.Handler;
import android.util.Log;

import com.lorsara.cloud.DocumentActivity;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.util.ArrayList;

public class FilelistThread extends Thread {
	private final String TAG = "FilelistThread";

	/**
	 * These codes are used both as the switch cases in updateList and as the message what value;
	 * an unknown category becomes -1.
	 */
	public final static int DOCUMENT = 0, VIDEO = 1, MUSIC = 2, PICTURE = 3;
	int currentType;
	String layer;
	Handler handler;

	public FilelistThread(String layer) {
		this.layer = layer;
	}

	public void setHandler(Handler h) {
		this.handler = h;
	}

	@Override
	public void run() {
		super.run();
		getFileList();
		try {
			sendHandler();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void getFileList() {
		String filelistType = TypeUtil.getFileListTypeByLayer(layer);
		currentType = getType(filelistType);
		String fileListText = getFileListText(filelistType);
		updateList(fileListText,
				getStorageTypeListFromFileListText(fileListText), currentType);
	}

	private int getType(String filelistType) {
		// An unmatched type returns -1. updateList then matches no case and stores nothing, but
		// the message is still sent with what -1.
		if (filelistType.equals("DOCUMENT"))
			return DOCUMENT;
		else if (filelistType.equals("VIDEO"))
			return VIDEO;
		else if (filelistType.equals("MUSIC"))
			return MUSIC;
		else if (filelistType.equals("PICTURE"))
			return PICTURE;
		else
			return -1;
	}

	private String getFileListText(String filelistType) {
		return TypeUtil.getFileTypeText(filelistType);
	}

	private String[] getStorageTypeListFromFileListText(String fileListText) {
		// A null text gives a null array. "a\nb\n" splits to ["a", "b"], because split drops
		// trailing empty strings.
		return fileListText == null ? null : fileListText.split("\n");
	}

	private void updateList(String mDocument, String[] tmpArray, int type) {
		switch (type) {
		case DOCUMENT:
			ArrayList<String> arrayListDoc = new ArrayList<String>();
			// In guest mode, only entries containing the first path in TransferAgent.mUsbPath are
			// kept; every other mode keeps all entries. A null array skips the filter and is
			// stored as null.
			if (tmpArray != null && Config.user_mode.equals("guest")) {
				for (int i = 0; i < tmpArray.length; i++) {
					if (tmpArray[i].contains(TransferAgent.mUsbPath.get(0))) {
						arrayListDoc.add(tmpArray[i]);
					}
				}
				tmpArray = (String[]) arrayListDoc
						.toArray(new String[arrayListDoc.size()]);
			}
			DocumentActivity.Doc_list = tmpArray;
			// The raw text is stored unfiltered, even when the array was filtered for guest mode.
			DocumentActivity.mDocument = mDocument;
			break;
		case VIDEO:
			ArrayList<String> arrayListVideo = new ArrayList<String>();
			if (tmpArray != null && Config.user_mode.equals("guest")) {
				for (int i = 0; i < tmpArray.length; i++) {
					if (tmpArray[i].contains(TransferAgent.mUsbPath.get(0))) {
						arrayListVideo.add(tmpArray[i]);
					}
				}
				tmpArray = (String[]) arrayListVideo
						.toArray(new String[arrayListVideo.size()]);
			}
			DocumentActivity.Video_list = tmpArray;
			DocumentActivity.mVideo = mDocument;
			break;
		case MUSIC:
			ArrayList<String> arrayListMusic = new ArrayList<String>();
			if (tmpArray != null && Config.user_mode.equals("guest")) {
				for (int i = 0; i < tmpArray.length; i++) {
					if (tmpArray[i].contains(TransferAgent.mUsbPath.get(0))) {
						arrayListMusic.add(tmpArray[i]);
					}
				}
				tmpArray = (String[]) arrayListMusic
						.toArray(new String[arrayListMusic.size()]);
			}
			DocumentActivity.Music_list = tmpArray;
			DocumentActivity.mMusic = mDocument;
			break;
		case PICTURE:
			ArrayList<String> arrayListPhoto = new ArrayList<String>();
			if (tmpArray != null && Config.user_mode.equals("guest")) {
				for (int i = 0; i < tmpArray.length; i++) {
					if (tmpArray[i].contains(TransferAgent.mUsbPath.get(0))) {
						arrayListPhoto.add(tmpArray[i]);
					}
				}
				tmpArray = (String[]) arrayListPhoto
						.toArray(new String[arrayListPhoto.size()]);
			}
			DocumentActivity.Photo_list = tmpArray;
			DocumentActivity.mPhoto = mDocument;
			break;
		}
	}

	private void sendHandler() throws Exception {
		if (handler != null) {
			// The what value tells the receiver which of the four lists was just updated.
			handler.sendEmptyMessage(currentType);
		} else {
			throw new Exception("handler is null");
		}
	}
}
