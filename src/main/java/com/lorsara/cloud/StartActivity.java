/*
 * Splash screen. It records the screen size and a tablet flag into Config and applies the saved
 * language. It starts thumbnail generation on background threads and starts MediaStoreService.
 * After two seconds it opens LoginActivity and finishes. getThumbnails builds thumbnails and then
 * loads images through ImageService2. Any message the service sends to the handler reruns the
 * thumbnail update alone. Both paths publish their ThumbnailUtil in a static field and serialize
 * the update on a shared ReentrantLock.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorsara.Utilities.ImageService;
import com.lorsara.Utilities.ImageService2;
import com.lorsara.Utilities.MediaStoreService;
import com.lorsara.Utilities.ThumbnailUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.settings.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StartActivity extends Activity {


    /**
     * Replaced by whichever thumbnail thread started last, so readers may see an instance whose
     * update is still running.
     */
    public static ThumbnailUtil thumbnailUtil;
    public static List<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();
    /**
     * Monitor held only while a worker thread is being started; the work itself runs after the
     * block exits.
     */
    public static Object Lock = new Object();
    /**
     * Serializes doThumbnailInPhotoAutoUpdate, so the startup run and a run triggered by the
     * service never overlap.
     */
    public static Lock thumbnailUtilLock = new ReentrantLock();
    private static final boolean DEBUG = Config.DEBUG;
    private final ImageService imageService = new ImageService(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Config.vWidth = dm.widthPixels;
        Config.vHeight = dm.heightPixels;

        Config.istablet = isTablet(this);

        setContentView(R.layout.startactivity);

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();

        String language = Utilities.getLanguage(this);

        // "AUTO" keeps the system locale; "CN" selects China, "TW" selects traditional Chinese,
        // and any other value selects English.
        if (!language.equals("AUTO")) {
            if (language.equals("CN")) {
                config.locale = Locale.CHINA;
            } else if (language.equals("TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = Locale.ENGLISH;
            }
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        synchronized (Lock) {
            getThumbnails();
            if (DEBUG) Log.e("ImageService", "ImageService1");
        }
        // Each message the service later delivers to this handler starts another thumbnail update.
        MediaStoreService.setHandler(handler);
        startService(new Intent(this, MediaStoreService.class));

        // Runs off the UI thread. An interrupt only shortens the wait; the login screen still
        // opens and this activity still finishes.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }).start();
    }

    /**
     * Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
     */
    static public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Created during construction on the main thread, so messages are handled there. The message
     * content is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (Lock) {
                startImageService();
                if (DEBUG) Log.e("ImageService", "ImageService2");
            }
        }
    };

    /**
     * Looks up the app label and counts launcher favorites whose title equals it; true when at
     * least one row matches. If the label lookup throws, title stays null and the query runs with
     * a null argument. A null cursor yields false.
     */
    static public boolean hasShortcut(Context context) {

        boolean isInstallShortCut = false;

        String title = null;
        try {
            final PackageManager pm = context.getPackageManager();
            title = pm.getApplicationLabel(
                    pm.getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }

        final String uriStr;
        // SDK_INT is an int, so only API level 1 is below 2.0 and gets the first URI.
        if (Build.VERSION.SDK_INT < 2.0) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        final Uri CONTENT_URI = Uri.parse(uriStr);
        final Cursor c = context.getContentResolver().query(CONTENT_URI, null,
                "title=?", new String[]{title}, null);

        if (c != null && c.getCount() > 0) {
            isInstallShortCut = true;
        }
        if (c != null) {
            c.close();
        }

        return isInstallShortCut;

    }

    /**
     * Returns the package versionName, not a code. If the package cannot be found it returns
     * "1.1", built from String.valueOf(1.1).
     */
    public String getCurrentVersionCode() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        String version = null;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = String.valueOf(1.1);
        }
        return version;
    }

    private void getThumbnails() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // A fresh ThumbnailUtil is published before the lock is taken, so the static field
                // points to it while it waits.
                final ThumbnailUtil util = new ThumbnailUtil(StartActivity.this);
                thumbnailUtil = util;
                thumbnailUtilLock.lock();
                try {
                    util.doThumbnailInPhotoAutoUpdate();
                } finally {
                    thumbnailUtilLock.unlock();
                }
                // Image loading runs after the lock is released, using the lists this run
                // produced.
                new ImageService2(StartActivity.this,
                        util.getLists_thum(), util.getLists_id()).getImages();
                if (DEBUG) Log.e("Finish", "ImageService");
            }
        });
        thread.start();
    }

    /**
     * Same update as getThumbnails but without the image loading step.
     */
    private void startImageService() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final ThumbnailUtil util = new ThumbnailUtil(StartActivity.this);
                thumbnailUtil = util;
                thumbnailUtilLock.lock();
                try {
                    util.doThumbnailInPhotoAutoUpdate();
                } finally {
                    thumbnailUtilLock.unlock();
                }
            }
        });
        thread.start();
    }

}
