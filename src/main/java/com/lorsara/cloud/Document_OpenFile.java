/*
 * Downloads, streams and opens files stored on the remote drive, and opens local copies of files
 * from the collection. Remote paths are turned into URLs under Config.downloadIP by dropping the
 * leading character and URL-encoding the rest. Downloads go into a visible folder for sharing or
 * into a hidden temp folder for viewing. openDoc and multiShareDownload each run their downloads
 * on a worker thread, then post a Message to a Handler they create on the calling thread. The
 * results are shown there as a toast or by starting a viewer. The shared isShareDownloadCancel
 * flag lets a running share batch stop part-way.
 */
package com.lorsara.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.customui.PopMenu;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.player.Player_music;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Document_OpenFile {
	Handler mHandler_photoshow;
	private Handler mHandler_OpenDoc;
	private Handler mHandler_ShareDownload;
	Bitmap bitmaps;
	/**
	 * Target folder for share downloads; downloadAFile creates it when it is missing.
	 */
	String path = Config.SD_PATH + "/MESSHU_Drive";
	/**
	 * Hidden folder for files downloaded only to be viewed; openDoc looks for the downloaded file
	 * here by its last path segment.
	 */
	String path_open = Config.SD_PATH + "/.MESSHU_Drive-temp";
	static MediaPlayer mMediaPlayer = null;
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	private static final boolean DEBUG = Config.DEBUG;
	public static final String TAG = "Document_OpenFile";
	Context mContext;
	/**
	 * Checked after every 1 KB chunk in downloadAFile; multiShareDownload resets it to false at
	 * the start of each batch.
	 */
	public boolean isShareDownloadCancel = false;

	public Document_OpenFile(Context Context) {
		mContext = Context;
	}

	/**
	 * Returns true only when the whole body was written to the share folder; it returns false on
	 * cancel or on any exception, and in both cases the partial file is deleted.
	 */
	boolean downloadAFile(String strSelectedFile_LongClick, String string) {
		TunnelUtil.open9000Tunnel();
		FileUtil.writeLogToFile("Start Download");
		// The file name is the last "/" segment; for "/Docs/a.txt" the segments are "", "Docs",
		// "a.txt".
		String[] words = String.valueOf(strSelectedFile_LongClick).split("/");

		final File file = new File(path);
		if (!file.exists())
			file.mkdirs();
		final File file_open = new File(path_open);
		if (!file_open.exists())
			file_open.mkdirs();

		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			String filename = words[words.length - 1];
			String SecondUrl;

			// substring(1, length - name length) keeps the folder part without its leading "/".
			// For "/Docs/a.txt" (11 chars) that is substring(1, 6) = "Docs/", and "Docs/a.txt" is
			// then encoded and appended to downloadIP.
			SecondUrl = Config.downloadIP
					+ Utilities.UrlEnCode(strSelectedFile_LongClick.substring(1, strSelectedFile_LongClick.length()
							- filename.length())
							+ filename);

			URL url = new URL(SecondUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			int length = 0;
			fos = new FileOutputStream(new File(path, words[words.length - 1]));
			byte[] buffer = new byte[1024];

			is = conn.getInputStream();

			boolean cancelled = false;
			while ((length = is.read(buffer)) != -1) {
				// Stopping between chunks keeps at most one 1 KB write after a cancel request.
				if (isShareDownloadCancel) {
					cancelled = true;
					break;

				}
				fos.write(buffer, 0, length);

			}
			fos.flush();
			fos.close();
			is.close();
			conn.disconnect();
			// The streams are already closed, so the partial file can be deleted; returning false
			// makes multiShareDownload report the batch as failed.
			if (cancelled) {
				new File(path, words[words.length - 1]).delete();
				return false;
			}
			// The media-scanner broadcast makes the new file visible to other apps that read the
			// media store.
			Uri pathuri = Uri.fromFile(new File(path + "/" + words[words.length - 1]));
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathuri);
			mContext.sendBroadcast(intent);
			if (DEBUG)
				Log.e("download path", path + "/" + words[words.length - 1]);
			return true;
		} catch (Exception e) {
			// fos is non-null only once the output file has been created, so the delete runs only
			// when there may be a partial file.
			if (fos != null) new File(path, words[words.length - 1]).delete();
			return false;
		} finally {
			closeQuietly(fos, is, conn);
		}
	}

	/**
	 * Same URL building as downloadAFile, but it saves into the temp folder and has no cancel
	 * check and no result. A failed download deletes its file, and openDoc then sees it missing
	 * and shows "file can't open".
	 */
	void downloadAFile_open(String strSelectedFile_LongClick, String string) {
		TunnelUtil.open9000Tunnel();
		FileUtil.writeLogToFile("Start Download");
		String[] words = String.valueOf(strSelectedFile_LongClick).split("/");

		final File file_open = new File(path_open);
		if (!file_open.exists())
			file_open.mkdirs();

		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			String filename = words[words.length - 1];
			String SecondUrl;

			SecondUrl = Config.downloadIP
					+ Utilities.UrlEnCode(strSelectedFile_LongClick.substring(1, strSelectedFile_LongClick.length()
							- filename.length())
							+ filename);

			URL url = new URL(SecondUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			int length = 0;
			fos = new FileOutputStream(new File(path_open, words[words.length - 1]));
			byte[] buffer = new byte[1024];

			is = conn.getInputStream();

			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);

			}
			fos.flush();
			fos.close();
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			new File(path_open, words[words.length - 1]).delete();
		} finally {
			closeQuietly(fos, is, conn);
		}
	}

	/**
	 * Hands the remote URL to any installed video app to stream; NEW_TASK is set because mContext
	 * need not be an activity.
	 */
	public void openVideo(String Video_path) {
		TunnelUtil.open9000Tunnel();
		FileUtil.writeLogToFile("Start Video Stream");
		String playfile_name = Utilities.UrlEnCode(Video_path.substring(1, Video_path.length()));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse(Config.downloadIP + playfile_name), "video/*");
		mContext.startActivity(i);

	}

	/**
	 * Passes the whole list and the start index to SenaoVideoPlayer so it can move between items;
	 * "mode" and "downloadIP" are passed through unchanged.
	 */
	public void openVideo(String mode_select, String[] mPlayerList, int position) {
		Intent video_intent = new Intent(mContext, SenaoVideoPlayer.class);
		Bundle video_data = new Bundle();
		video_data.putStringArray("video_list", mPlayerList);
		video_data.putInt("position", position);
		video_data.putString("mode", mode_select);
		video_data.putString("downloadIP", Config.downloadIP);
		video_intent.putExtras(video_data);
		mContext.startActivity(video_intent);
	}

	/**
	 * Plays a local file; the path loses its first character before it is turned into a file Uri.
	 */
	public void collection_openVideo(String Video_path) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(new File(Video_path.substring(1, Video_path.length()))), "video/*");
		mContext.startActivity(i);

	}

	/**
	 * Starts the in-app music player with the full list, the start position and the server base
	 * URL, after writing a log line.
	 */
	public void openMusic(String mode_select, String[] mMusicList, int position) {
		TunnelUtil.open9000Tunnel();
		FileUtil.writeLogToFile("Start Music Stream");
		Intent mMusic_intent = new Intent(mContext, Player_music.class);
		Bundle mMusic_data = new Bundle();
		mMusic_data.putStringArray("music_list", mMusicList);
		mMusic_data.putString("downloadIP", Config.downloadIP);
		mMusic_data.putInt("position", position);
		mMusic_data.putString("mode", mode_select);
		mMusic_intent.putExtras(mMusic_data);
		mContext.startActivity(mMusic_intent);

	}

	public void openMusic(String Music_path) {
		String playfile_name = Utilities.UrlEnCode(Music_path.substring(1, Music_path.length()));
		Intent action = new Intent();
		action.setAction(Intent.ACTION_VIEW);
		action.setDataAndType(Uri.parse(Config.downloadIP + playfile_name), "audio/*");
		mContext.startActivity(action);

	}

	public void collection_openMusic(String Music_path) {
		Intent action = new Intent();
		action.setAction(Intent.ACTION_VIEW);
		action.setDataAndType(Uri.fromFile(new File(Music_path.substring(1, Music_path.length()))), "audio/*");
		mContext.startActivity(action);

	}

	/**
	 * Shows a progress dialog and downloads into the temp folder on a worker thread only when
	 * _down is 0; any other value assumes the file is already there. The handler then picks a MIME
	 * type from the file ending, so "report.xlsx" opens as application/vnd.ms-excel. Endings that
	 * are not listed, and files missing from the temp folder, give a "file can't open" toast.
	 */
	public void openDoc(final String filename, final int _down) {

		final Dialog dialog = new Dialog(mContext, R.style.My_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progress_dialog1);
		TextView tv = (TextView) dialog.findViewById(R.id.message);
		tv.setText(mContext.getString(R.string.doc_loading));
		dialog.show();
		Thread download = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				if (_down == 0) {
					downloadAFile_open(filename, "/.MESSHU_Drive-temp" + filename);
				}
				mHandler_OpenDoc.sendMessage(msg);

			}
		});

		// The Handler binds to the calling thread's Looper, so dismissing the dialog and starting
		// the viewer happen on that thread. It is assigned before download.start(), so the worker
		// always finds it set when it sends.
		mHandler_OpenDoc = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				String path = filename;

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String[] words = String.valueOf(filename).split("/");
				Uri uri = Uri.fromFile(new File(path_open, words[words.length - 1]));
				// The existence check catches both a failed download, whose file was deleted, and
				// _down != 0 with no cached copy.
				if (!new File(path_open, words[words.length - 1]).exists()) {
					Toast.makeText(mContext, "file can't open", Toast.LENGTH_LONG).show();
					return;
				}
				// endsWith matches the bare suffix, not ".txt", so any name ending in those
				// letters matches; "htm" is checked before "html", and a ".html" name falls to the
				// later branch.
				if (path.endsWith("txt")) {
					intent.setDataAndType(uri, "text/*");
					mContext.startActivity(intent);
				} else if (path.endsWith("doc") || path.endsWith("docx")) {
					intent.setDataAndType(uri, "application/msword");
					mContext.startActivity(intent);
				} else if (path.endsWith("xls") || path.endsWith("xlsx")) {
					intent.setDataAndType(uri, "application/vnd.ms-excel");
					mContext.startActivity(intent);
				} else if (path.endsWith("ppt") || path.endsWith("pptx")) {
					intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
					mContext.startActivity(intent);
				} else if (path.endsWith("pdf")) {
					intent.setDataAndType(uri, "application/pdf");
					mContext.startActivity(intent);
				} else if (path.endsWith("htm")) {
					intent.setDataAndType(uri, "text/*");
					mContext.startActivity(intent);
				} else if (path.endsWith("html")) {
					intent.setDataAndType(uri, "text/*");
					mContext.startActivity(intent);
				} else if (path.endsWith("csv")) {
					intent.setDataAndType(uri, "text/csv");
					mContext.startActivity(intent);
				} else if (path.endsWith("rtf")) {
					intent.setDataAndType(uri, "application/rtf");
					mContext.startActivity(intent);
				} else {

					Toast.makeText(mContext, "file can't open", Toast.LENGTH_LONG).show();
				}
			}

		};
		download.start();

	}

	public void collection_openDoc(String filename, int _down) {

		String path = filename;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(filename));

		if (path.endsWith("txt")) {
			intent.setDataAndType(uri, "text/*");
			mContext.startActivity(intent);
		} else if (path.endsWith("doc") || path.endsWith("docx")) {
			intent.setDataAndType(uri, "application/msword");
			mContext.startActivity(intent);
		} else if (path.endsWith("xls") || path.endsWith("xlsx")) {
			intent.setDataAndType(uri, "application/vnd.ms-excel");
			mContext.startActivity(intent);
		} else if (path.endsWith("ppt") || path.endsWith("pptx")) {
			intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
			mContext.startActivity(intent);
		} else if (path.endsWith("pdf")) {
			intent.setDataAndType(uri, "application/pdf");
			mContext.startActivity(intent);
		} else if (path.endsWith("htm")) {
			intent.setDataAndType(uri, "text/*");
			mContext.startActivity(intent);
		} else if (path.endsWith("html")) {
			intent.setDataAndType(uri, "text/*");
			mContext.startActivity(intent);
		} else if (path.endsWith("csv")) {
			intent.setDataAndType(uri, "text/csv");
			mContext.startActivity(intent);
		} else if (path.endsWith("rtf")) {
			intent.setDataAndType(uri, "text/*");
			mContext.startActivity(intent);
		} else {
			Toast.makeText(mContext, "file can't open", Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Opens the photo pager with a one-element URL list at position 0; the path is appended to
	 * downloadIP as given, without encoding.
	 */
	public void openPhoto(String Photo_path) {
		TunnelUtil.open9000Tunnel();
		FileUtil.writeLogToFile("Start Source Photo Cache");
		String[] urls = {Config.downloadIP + Photo_path};
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("URLPath", urls);
		intent.putExtra("Position", 0);
		mContext.startActivity(intent);

	}

	/**
	 * Downloads each picked path in turn on a worker thread and reports the result twice: a toast
	 * on failure through mHandler_ShareDownload, and msg2 to the PopMenu handler chosen by page 1
	 * to 4. Any other page value notifies no menu.
	 */
	public void multiShareDownload(final ArrayList<String> mpick_path, final int page) {

		Thread download = new Thread(new Runnable() {
			@Override
			public void run() {
				isShareDownloadCancel = false;
				Message msg = new Message();
				// Two Message objects are needed because a Message already queued on one Handler
				// cannot be sent again to another.
				Message msg2 = new Message();
				msg.what = 1;
				msg2.what = 1;
				// Polling_service runs only for the length of the download loop and is stopped
				// before any result is posted.
				Intent intent = new Intent(mContext, Polling_service.class);
				mContext.startService(intent);
				for (int i = 0; i < mpick_path.size(); i++) {

					String filter = mpick_path.get(i);
					String[] words2 = String.valueOf(filter).split("/");
					// A name that already exists in the Enshare folder is skipped and counts as a
					// success; a single failed download marks the whole batch failed, while the
					// loop still tries the remaining files.
					File file2 = new File(Config.SD_PATH + "/Enshare/" + words2[words2.length - 1]);
					if (!file2.exists() && !downloadAFile(filter, Config.downloadIP + filter)) {
						// a file not saved: the page shares nothing and the failure is shown
						msg.what = 0;
						msg2.what = 0;
					}
				}
				Intent intent2 = new Intent(mContext, Polling_service.class);
				mContext.stopService(intent2);
				mHandler_ShareDownload.sendMessage(msg);
				// Each PopMenu handler is static and may be null when its screen is absent; in
				// that case that screen is simply not told.
				if (page == 1) {
					if (PopMenu.mHandler_folderview_download != null) {

						PopMenu.mHandler_folderview_download.sendMessage(msg2);
					}
				} else if (page == 2) {
					if (PopMenu.mHandler_download != null) {

						PopMenu.mHandler_download.sendMessage(msg2);
					}
				} else if (page == 3) {
					if (PopMenu.mHandler_grid_download != null) {

						PopMenu.mHandler_grid_download.sendMessage(msg2);
					}
				} else if (page == 4) {
					if (PopMenu.mHandler_gallery_download != null) {

						PopMenu.mHandler_gallery_download.sendMessage(msg2);
					}
				}

			}
		});

		// Created on the calling thread before the worker starts, so the failure toast is shown on
		// that thread.
		mHandler_ShareDownload = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0)
					Toast.makeText(mContext, R.string.edit_operate_fail, Toast.LENGTH_LONG).show();
			}

		};
		download.start();

	}

	/**
	 * Each argument may be null; a null connection is skipped.
	 */
	private static void closeQuietly(OutputStream out, InputStream in, HttpURLConnection conn) {
		SimpleUtils.closeQuietly(out);
		SimpleUtils.closeQuietly(in);
		if (conn != null)
			conn.disconnect();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

}
