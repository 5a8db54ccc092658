package com.lorsara.Utilities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorsara.cloud.EnShareApplication;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Static helpers shared by the screens: names, paths, sizes, times, settings and sharing.
 */
public class Utilities {

	private static final String PREFS = "setting";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_SHOW_ALERT = "show_alert";
	private static final String FORBIDDEN_CHARS = "\\/:*?\"<>|";

	/**
	 * Percent-encodes each path segment as UTF-8 and keeps the "/" between them. Spaces become
	 * "%20", not URLEncoder's "+".
	 */
	public static String UrlEnCode(String path) {
		String[] segments = path.split("/", -1);
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < segments.length; i++) {
				if (i > 0)
					sb.append("/");
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
			return path;
		}
		return sb.toString();
	}

	/**
	 * True when the name breaks the naming rule, i.e. holds one of \ / : * ? " < > |.
	 */
	public static boolean StringRule(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (FORBIDDEN_CHARS.indexOf(name.charAt(i)) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Asks the device to create the album upload folder /<partition>/Album_Uploads/<folderName>/
	 * and waits for its answer.
	 */
	public static void check_folder(String folderName) {
		String jsonData = "{\n"
				+ "  \"Folder\" : \"/" + Config.patition + Config.Album_Upload_Path + "/" + folderName + "/\""
				+ " \n"
				+ "}";
		TransferAgent.sendRequest(Config.apiIP, TransferAgent.CREATEFOLDER, jsonData);
		TransferAgent.waitToResponse();
	}

	/**
	 * Deletes a local file, or a directory with everything under it.
	 */
	public static boolean deleteAll(String path) {
		File target = new File(path);
		File[] children = target.listFiles();
		if (children != null) {
			for (File child : children)
				deleteAll(child.getAbsolutePath());
		}
		return target.delete();
	}

	public static void SetPageTracker(Context ctx, String page) {
		Tracker tracker = ((EnShareApplication) ctx.getApplicationContext()).getDefaultTracker();
		tracker.setScreenName(page);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void SetEventTracker(Context ctx, String category, String action, String label) {
		Tracker tracker = ((EnShareApplication) ctx.getApplicationContext()).getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
				.setLabel(label).build());
	}

	/**
	 * Saved language code: "AUTO" (default), "EN", "TW" or "CN".
	 */
	public static String getLanguage(Context ctx) {
		return ctx.getSharedPreferences(PREFS, 0).getString(KEY_LANGUAGE, "AUTO");
	}

	public static void setLanguage(Context ctx, String language) {
		ctx.getSharedPreferences(PREFS, 0).edit().putString(KEY_LANGUAGE, language).commit();
	}

	/**
	 * Saved "new firmware" alert switch; on by default like Config.isFirmwareDetected.
	 */
	public static boolean getShowAlert(Context ctx) {
		return ctx.getSharedPreferences(PREFS, 0).getBoolean(KEY_SHOW_ALERT, true);
	}

	public static void setShowAlert(Context ctx, boolean show) {
		ctx.getSharedPreferences(PREFS, 0).edit().putBoolean(KEY_SHOW_ALERT, show).commit();
		Config.isFirmwareDetected = show;
	}

	/**
	 * Puts the app's versionName into Config.version.
	 */
	public static void getversion(Context ctx) {
		try {
			Config.version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking. Asks Config.firmware_url for the newest firmware of the model. When it is newer
	 * than fwVersion, Config.lastFirmwareVersion, release_date, change_log and update_id are set;
	 * otherwise, or on any failure, lastFirmwareVersion is "".
	 */
	public static void firmware_detect(Context ctx, String model, String fwVersion) {
		Config.lastFirmwareVersion = "";
		if (Config.firmware_url == null || Config.firmware_url.equals(""))
			return;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(Config.firmware_url + "?model=" + URLEncoder.encode(model, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line);
			reader.close();
			JSONObject obj = new JSONObject(sb.toString());
			String version = obj.getString("version");
			if (!Config.compareVersion(version, fwVersion)) {
				Config.release_date = obj.getString("release_date");
				Config.change_log = obj.getString("change_log");
				Config.update_id = obj.getString("update_id");
				Config.lastFirmwareVersion = version;
			}
		} catch (Exception e) {
			Config.lastFirmwareVersion = "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static boolean isWifi(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Seconds since the epoch (MediaStore DATE_ADDED) as "yyyyMMdd_HHmmss".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String toDate(long seconds) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(seconds * 1000));
	}

	/**
	 * "IMG.jpg" with date "20240105_123000" gives "IMG_20240105_123000.jpg".
	 */
	public static String replaceFileName(String name, String date) {
		int dot = name.lastIndexOf('.');
		if (dot <= 0)
			return name + "_" + date;
		return name.substring(0, dot) + "_" + date + name.substring(dot);
	}

	public static String formatFileSize(long size) {
		if (size <= 0)
			return "0 B";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Milliseconds as "mm:ss" (minutes keep counting past 59).
	 */
	public static String toTime(long ms) {
		long seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A random int in [min, max).
	 */
	public static int getRandom(int min, int max) {
		return min + new Random().nextInt(max - min);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Starts a chooser for ACTION_SEND (single) or ACTION_SEND_MULTIPLE (multi) without this
	 * app's own activities.
	 */
	public static void shareWithoutSelfForFile(Context ctx, String action, Uri single, ArrayList<Uri> multi,
			String mimeType, String subject, String text, int flags) {
		Intent share = new Intent(action);
		share.setType(mimeType);
		if (Intent.ACTION_SEND_MULTIPLE.equals(action))
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, multi);
		else
			share.putExtra(Intent.EXTRA_STREAM, single);
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, text);

		List<Intent> targets = new ArrayList<Intent>();
		for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(share, 0)) {
			if (!info.activityInfo.packageName.equals(ctx.getPackageName())) {
				Intent target = new Intent(share);
				target.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				targets.add(target);
			}
		}
		Intent chooser;
		if (targets.isEmpty()) {
			chooser = Intent.createChooser(share, null);
		} else {
			chooser = Intent.createChooser(targets.remove(0), null);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
		}
		chooser.addFlags(flags);
		ctx.startActivity(chooser);
	}
}
