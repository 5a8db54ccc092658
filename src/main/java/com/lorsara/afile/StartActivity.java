/*
 * Splash screen. It stores the screen size and a tablet flag in Config and lays the window out
 * behind the status bar. It then applies the saved language choice to the resource locale, starts
 * a login and schedules a timer that routes the user onward after 2.5 seconds. When the launching
 * intent carries the EventMesh flag, its credential extras are forwarded to LoginActivity;
 * otherwise a TinyDB flag picks MainActivity or IntroActivity. Static helpers report tablet size
 * and look up a launcher shortcut.
 */
package com.lorsara.afile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends AppCompatActivity {

    private ImageView img;
    /**
     * Delay in milliseconds before exitSplash runs.
     */
    private static final long SPLASH_TIMEOUT = 2500;
    /**
     * Cancelled in onDestroy so that exitSplash does not run after the activity is gone.
     */
    private Timer splashTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Shared through static Config fields for use by other classes.
        Config.vWidth = metrics.widthPixels;
        Config.vHeight = metrics.heightPixels;
        Config.istablet = isTablet(this);

        // The layout flags need API 16 or later, and setStatusBarColor needs Lollipop; together
        // they draw content under a transparent status bar.
        if (Build.VERSION.SDK_INT > 15) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        setContentView(R.layout.activity_start);
        setupWelcomeGif();
        Configuration config =getResources().getConfiguration();
        String language = config.locale.getLanguage();
        // The system language read on the line above is overwritten by the stored choice; a value
        // other than TW, EN or AUTO leaves the current locale in place.
        language = Utilities.getLanguage(this);

        if(language.equals("TW")){
            config.locale = Locale.TRADITIONAL_CHINESE;
        }
        else if(language.equals("EN")){
            config.locale = Locale.ENGLISH;
        }
        else if(language.equals("AUTO")){
            config.locale = Resources.getSystem().getConfiguration().locale;
        }
        // This runs after setContentView, so the splash layout, already inflated, keeps the
        // strings of the earlier locale.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // The splash timer below is scheduled whatever this login does.
        LoginProcess login = new LoginProcess();
        login.startlogin(StartActivity.this);

        splashTimer = new Timer();
        // TimerTask runs on the Timer's own background thread, so exitSplash starts activities
        // from that thread.
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                exitSplash();
            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        super.onDestroy();
    }

    private void exitSplash() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EventMesh", false)) {
            String etNameStr = intent.getStringExtra("etName");
            String strIP = intent.getStringExtra("strIP");
            String strUser = intent.getStringExtra("strUser");
            String strPassword = intent.getStringExtra("strPassword");
            String strUID = intent.getStringExtra("strUID");
            boolean isLocal = intent.getBooleanExtra("isLocal", false);

            // Keys are renamed for LoginActivity: strPassword becomes strPass, strIP becomes
            // strIp, strUID becomes strUid and isLocal becomes islocal.
            Intent it = new Intent();
            it.setClass(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("strUser", strUser);
            bundle.putString("strPass", strPassword);
            bundle.putString("strIp", strIP);
            bundle.putString("strUid", strUID);
            bundle.putBoolean("islocal", isLocal);
            bundle.putBoolean("isFromEnMesh", true);
            it.putExtras(bundle);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            StartActivity.this.startActivity(it);

            // Removing the extras means that if getIntent is read again, it no longer carries the
            // credentials or the EventMesh flag.
            intent.removeExtra("etName");
            intent.removeExtra("strIP");
            intent.removeExtra("strUser");
            intent.removeExtra("strPassword");
            intent.removeExtra("strUID");
            intent.removeExtra("EventMesh");
            intent.removeExtra("isLocal");
        } else {
            TinyDB tDB = new TinyDB(StartActivity.this);
            // True goes to MainActivity; otherwise the intro is shown.
            if (tDB.getBoolean("PREF_INTRO_STARTED")) {
                startActivity(new Intent(StartActivity.this, MainActivity.class));
            } else {
                startActivity(new Intent(StartActivity.this, IntroActivity.class));
            }
        }
        // Finishing removes the splash from the back stack for either route.
        finish();
    }

    private void setupWelcomeGif() {
        img = (ImageView) findViewById(R.id.img_welcome);
    }

    /**
     * Compares the screen-size bits of screenLayout, so large and xlarge screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Queries the launcher favorites provider for a row whose title equals this app's label; title
     * stays null if the label lookup throws.
     */
    public static boolean hasShortcut(Context context) {
        String title = null;
        String url;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            title = pm.getApplicationLabel(ai).toString();
        } catch (Exception e) {
        }
        // SDK_INT is compared as a double, so only API level 1 takes the first URI.
        if (Build.VERSION.SDK_INT < 2.0) {
            url = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            url = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(url), null, "title=?",
                new String[]{title}, null);

        // The cursor is null when the provider cannot be resolved; at least one matching row
        // counts as found.
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Returns versionName, not the version code, and falls back to the string "1.1" when the
     * package is not found.
     */
    public String getCurrentVersionCode() {
        PackageManager manager = getPackageManager();
        String packageName = getPackageName();

        PackageInfo info;
        try {
            info = manager.getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return String.valueOf(1.1);
        }
    }

}
