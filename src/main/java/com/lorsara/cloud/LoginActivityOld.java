/*
 * Runs the router login screen: it restores saved credentials and the last address mode, lets the
 * user choose UID or DDNS addressing (optionally from a QR scan), and starts either a local login
 * against the Wi-Fi gateway or a remote login. Each login runs on a worker thread that writes
 * Config's api, download and upload addresses, posts a JSON Login request through TransferAgent,
 * then asks for system information and device settings. Workers report outcomes only as numbered
 * messages to the inner handler, which updates the UI, retries once over HTTP on port 9090 after a
 * failure on 9091, or opens the next screen. For UID logins, a per-UID cache of networks (Wi-Fi
 * BSSIDs or "3G") where the tunnel worked decides whether the tunnel or the derived DDNS host is
 * tried first. State is shared through static fields of this class, Config, TransferAgent,
 * TunnelUtil and RouterActivity.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.debug_log.DebugLog;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.player.Player_music;
import com.lorsara.settings.Config;

import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login screen that implements OnClickListener itself, so the local and remote login buttons both
 * go through the shared onClick; its inner handler is where worker-thread results reach the UI.
 */
@Deprecated
public class LoginActivityOld extends BaseActivity implements OnClickListener {

    /**
     * Compile-time copy of Config.DEBUG; each Log.e or Log.d of addresses and timings below is
     * wrapped in this check.
     */
    private static final boolean DEBUG = Config.DEBUG;

    /**
     * Folder name appended to Config.SD_PATH; onCreate creates that directory when it does not
     * exist.
     */
    public static final String FILE_PATH = "/MESSHU_Drive";
    public static final String FILE_PATH_open = "/.MESSHU_Drive-temp";

    // 宣告網路
    WifiManager wifi;// WIFI 狀態
    DhcpInfo dhcp;// 取得DHCP的資訊
    /**
     * Each login press replaces these with a fresh Thread; only thread_tunnel_2 is joined, inside
     * UID(), so the tunnel login has finished before UID() returns.
     */
    public Thread thread_local;// 區域登入
    public Thread thread_remote;// 遠端登入
    public Thread thread_tunnel;// tunnel連線
    public Thread thread_tunnel_2;// tunnel連線
    Handler mHandler_socket;

    int http_mode = 1;// 設定要使用哪種登入的URL format

    /**
     * Request code passed to startActivityForResult for the QR scanner and matched again in
     * onActivityResult; results for any other code are ignored there.
     */
    private static final int ACTIVITY_QRCODE_SCANNER = 1000;// Qrcode的Scanner

    /**
     * Static record of the route a UID login last took: UID() sets NORMAL_UID, DDNS() sets
     * DDNS_UID, and onCreate resets it to null. The success handler switches on it to decide
     * whether the current network is added to or removed from the UID cache.
     */
    public static UIDType uidType;// 紀錄用哪種UID來Login
    Dialog loginDialog = null;// 各種Dialog
    Dialog dialog = null;

    // 一些User輸入的資訊
    public static String password;
    public static String userName;
    public static String remoteip;
    /**
     * Either "uid" or "ddns"; it decides the hint and the clear/QR buttons of the address box, the
     * preference key callLogin saves the address under, and which branch a remote login takes.
     * onCreate sets "ddns" and switches to "uid" only when the saved "mode" preference says so.
     */
    public static String Mode = "uid"; // 目前的登入模式，判斷進入LoginActivity的UID或DDNS登入
    /**
     * Network keys (Wi-Fi BSSIDs or "3G") where a tunnel login to TunnelUtil.uid worked before,
     * loaded from the "uidCache" preferences into a LinkedHashSet; iteration follows insertion
     * order, oldest first, which the success handler relies on to evict the oldest key once 10 are
     * stored.
     */
    HashSet<String> cacheInfos;
    /**
     * Key of the current network checked against cacheInfos: the BSSID when the active network's
     * type name is "WIFI", "3G" when only a mobile network exists, otherwise the empty string set
     * at the start of the tunnel thread.
     */
    String modeCurrent;// 目前使用的Wifi BSSID
    /**
     * Value last read from the "LinkAddress" preferences by checkAgentCapability: null, "",
     * "HTTPS" or "HTTP".
     */
    String connectMethod;// 登入方法
    public static SharedPreferences uidCache;// 處理UID登入
    public static SharedPreferences album;

    // EditText物件
    public static EditText uname;
    public static EditText pw;
    public static EditText ip;

    // 刪除鍵物件
    public static ImageButton clean_name;
    public static ImageButton clean_pw;
    public static ImageButton clean_ip;

    public static CheckBox chk;// 存userName和Password的checkbox
    public static ProgressBar local;
    public static ProgressBar remote;

    private final String SD_PATH = Config.SD_PATH;

    // 裝置型號與版本
    String[] mDevice = {"ESR300","ESR350","ESR600","ESR900","ESR1200","ESR1750"};
    String[] limit = {"1.2.0","1.2.0","1.2.0","1.2.0","1.2.0","1.2.0"};

    /**
     * Stays false until the user touches the username or password box, so text restored from
     * preferences in onCreate does not bring up the clear buttons on its own.
     */
    Boolean show_clear = false; // 是否能顯示清除鍵
    Boolean u_bg = false; // 是否能顯示使用者背景
    Boolean p_bg = false; // 是否能顯示密碼背景
    Boolean i_bg = false; // 是否能顯示ip背景

    public static TextView textView;// DDNS和UID的敘述文字
    public static TextView via;
    private static RadioButton uid;// RadioButton Links
    private static RadioButton ddns;

    private RadioGroup radiogroup = null;

    public LinearLayout ip_bg; // 輸入IP方塊的背景
    public ImageButton rbtn;
    public LinearLayout password_bg; // 輸入密碼方塊的背景
    public LinearLayout username_bg; // 輸入使用者方塊的背景
    /**
     * Becomes true once initTunnel has both initialised the tunnel and configured its signal
     * server; while false, every login press retries that setup first.
     */
    private boolean isInited = false;// 是否已初始化Tunnel
    /**
     * True from onCreate; after a quiet tunnel login UID() sets it to the inverse of
     * checkLogingOK(), and the tunnel thread only falls back to DDNS while it is still true.
     */
    public boolean isInLoginPage = false;
    /**
     * Start timestamp in milliseconds for the two durations UID() logs: opening the first tunnel,
     * then the tunnel login itself.
     */
    long time = 0;
    public static ImageButton qrcode;
    public ImageButton about;
    public ImageButton offline;
    public ImageButton btn;
    /**
     * Cleared in onBackPressed; while false no alert dialog is created and the success message
     * does not open the next screen.
     */
    Boolean back = true; // 監控返回
    /**
     * Last UID read from preferences; refreshed whenever UID mode is restored or selected.
     */
    private String priviousUid = "";

    /**
     * Only delegates to the superclass; nothing on the screen is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here: the session is reset first (HTTPS on 9091, polling service, pending
     * requests and tunnels stopped), then the views and listeners are wired, and the saved
     * preferences are applied again after the listeners exist so the text watchers react to the
     * restored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loginactivity);

        Utilities.SetPageTracker(this, "Login Page");

        // A leftover SSL failure flag from an earlier attempt would otherwise make the next
        // showResult report an SSL error straight away.
        TransferAgent.mSSLError = false;
        // Every visit starts on HTTPS at port 9091; handler message 3 later drops to HTTP on 9090
        // for one retry.
        setport(9091);
        isInLoginPage = true;
        uidType = null;
        Mode = "ddns";

        // Stops the polling service, cancels outstanding TransferAgent requests and closes every
        // tunnel, so nothing from an earlier session keeps running while a new login is prepared.
        stopService(new Intent(LoginActivityOld.this, Polling_service.class));
        TransferAgent.cancelRequests();
        TunnelUtil.stopAllTunnels();

        // 現在軟體的版本

        Utilities.getversion(LoginActivityOld.this);
        // 判斷是否記錄debug的資訊
        if(Config.debug_record) {
            // Debug logging is set up only when Config.debug_record is on, and its log file is
            // reset on each creation of this screen.
            DebugLog.getInstance().init(getApplicationContext(), Config.debug_record, Config.debug, "MESSHU_Drive-temp",
                    "MESSHULog", "MESSHU Drive " + Config.version);
            DebugLog.resetLogFile();
        }
        // 重新開機倒數一分鐘
        Bundle bundle = getIntent().getExtras();

        // When launched with the extra "mode" equal to "reboot", a loading dialog with the
        // rebooting text is shown and a single-thread scheduler dismisses it 60 seconds later.
        if(bundle != null){
            if(bundle.getString("mode").equals("reboot")){
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                final Dialog dialog = new Dialog(this, R.style.My_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.login_loading);
                ((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.rebooting));

                dialog.show();
                scheduler.schedule(new Runnable(){
                    public void run(){
                        dialog.dismiss();
                    }
                }, 60, TimeUnit.SECONDS);
                // shutdown() only refuses new tasks; with the executor's default policy the
                // already scheduled dismissal still runs after its delay.
                scheduler.shutdown();
            }
        }
        // 初始化登入頁面狀態
        TransferAgent.init(this);
        // Config.mode 1 is the online state that the offline button changes to 0; warnning is
        // cleared so a firmware warning from an earlier session is not carried over.
        Config.warnning = false;
        Config.mode = 1;
        Config.login_error = true;
        show_clear = false;

        // 在裝置中建立一個MESSHU_Drive的資料夾
        File rootFolder = new File(SD_PATH + FILE_PATH);
        // mkdirs also creates missing parent folders; its result is not checked.
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }

        // 設定各widget object，並設定checkbox，將儲存的userName和Password填回
        username_bg = (LinearLayout) findViewById(R.id.login_username_bg);
        password_bg = (LinearLayout) findViewById(R.id.login_password_bg);
        ip_bg = (LinearLayout) findViewById(R.id.login_ip_bg);
        local = (ProgressBar) findViewById(R.id.local_progressBar);
        remote = (ProgressBar) findViewById(R.id.remote_progressBar);
        clean_name = (ImageButton) findViewById(R.id.clean_username);
        clean_name.setVisibility(View.GONE);
        clean_pw = (ImageButton) findViewById(R.id.clean_password);
        clean_pw.setVisibility(View.GONE);
        clean_ip = (ImageButton) findViewById(R.id.clean_ip);
        clean_ip.setVisibility(View.GONE);
        // The progress bars start invisible rather than gone, and each login button shows its own
        // bar while its worker runs.
        local.setVisibility(View.INVISIBLE);
        remote.setVisibility(View.INVISIBLE);

        uname = (EditText) findViewById(R.id.login_et_username);
        pw = (EditText) findViewById(R.id.login_et_password);
        ip = (EditText) findViewById(R.id.login_et_ipo);

        uname.clearFocus();
        pw.clearFocus();
        ip.clearFocus();

        via = (TextView) findViewById(R.id.textView1);
        textView = (TextView) findViewById(R.id.ip_descript);

        // 關掉音樂播放
        if (Player_music.getInstance() != null) {
            // Cancels the player's notification and pauses playback before a new login begins.
            Player_music.getInstance().cancelNotification();
            Player_music.getInstance().pausePlayer();
        }

        uname.clearFocus();
        pw.clearFocus();
        ip.clearFocus();

        // 將存在Share Preference的資料讀出來
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivityOld.this);

        // 選擇登入方式按鈕
        radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
        uid = (RadioButton) findViewById(R.id.uid);
        ddns = (RadioButton) findViewById(R.id.ddns);

        // 判斷登入方式
        if (sp.getString("mode", "").equals("uid")) {
            // First pass of restoring the login mode; the same choice is applied again further
            // down, after the listeners exist, and that second pass sets the final text of the
            // address box.
            textView.setText(R.string.login_uid_descript);
            Mode = "uid";
            uid.setChecked(true);
            ip.setHint(R.string.login_uid_hint);
            priviousUid = sp.getString("uid", "");
            ip.setText(priviousUid);
        } else {
            ((TextView) findViewById(R.id.ip_descript)).setText(R.string.login_ddns_descript);

            Mode = "ddns";
            ddns.setChecked(true);
            ip.setHint(R.string.login_ddns_hint);
            ip.setText(sp.getString("ipaddress", ""));
        }

        // Qrcode按鈕
        qrcode = (ImageButton) findViewById(R.id.qrcode);
        // Hidden at start even in UID mode; the radio listener and the address-box listeners show
        // it whenever UID mode is active.
        qrcode.setVisibility(View.GONE);

        // 登入方方式的按鈕被按下去的事件
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Switching mode reloads the address box from the value saved for that mode, so a UID
            // and a DDNS host are remembered separately under the "uid" and "ipaddress" keys.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TextView viaText = (TextView) findViewById(R.id.ip_descript);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivityOld.this);

                // switch UID & DDNS radio button text to current radio button
                // when click login UID or DDNS radio button

                switch (checkedId) {
                    case R.id.uid:
                        Mode = "uid";
                        ip.setHint(R.string.login_uid_hint);
                        priviousUid = sp.getString("uid", "");
                        ip.setText(priviousUid);
                        qrcode.setVisibility(View.VISIBLE);
                        clean_ip.setVisibility(View.GONE);
                        viaText.setText(R.string.login_uid_descript);
                        break;
                    case R.id.ddns:
                        Mode = "ddns";
                        ip.setHint(R.string.login_ddns_hint);
                        ip.setText(sp.getString("ipaddress", ""));
                        qrcode.setVisibility(View.GONE);
                        // In DDNS mode the clear button follows whether the restored host is
                        // empty; in UID mode it stays hidden and the QR button is shown.
                        if (ip.getText().toString().trim().length() != 0) {
                            clean_ip.setVisibility(View.VISIBLE);
                        } else {
                            clean_ip.setVisibility(View.GONE);
                        }
                        viaText.setText(R.string.login_ddns_descript);
                        break;
                }
            }
        });

        // Qrcode按下去的事件
        qrcode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // The scan result comes back through onActivityResult with ACTIVITY_QRCODE_SCANNER
                // as the request code.
                intent.setClass(LoginActivityOld.this, QrcodeScanner.class);
                LoginActivityOld.this.startActivityForResult(intent, ACTIVITY_QRCODE_SCANNER);
            }

        });

        // 清除userName的按鈕
        clean_name.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                uname.setText("");
            }

        });

        // 清除password的按鈕
        clean_pw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pw.setText("");
            }

        });

        // 清除ip address的按鈕
        clean_ip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ip.setText("");
            }

        });

        // 關於我們的按鈕
        about = (ImageButton) findViewById(R.id.login_btn_info);
        about.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the information screen and finishes this one.
                Intent i = new Intent(LoginActivityOld.this, InformationActivity.class);
                startActivity(i);
                finish();
            }

        });

        // 離線按鈕
        offline = (ImageButton) findViewById(R.id.offline);
        offline.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Config.mode 0 marks offline use; this activity is not finished, so it stays
                // beneath the tabs screen.
                Config.mode = 0;
                Utilities.SetEventTracker(LoginActivityOld.this, null, "OfflineMode_LoginPage", null);
                Intent intent = new Intent(LoginActivityOld.this, TabsActivity.class);
                intent.putExtra("Position", 0);
                startActivity(intent);
                Config.connectmode = "Offline";

            }

        });

        // 區域登入的按鈕
        btn = (ImageButton) findViewById(R.id.login_btn_login);
        // Both login buttons share onClick, which tells them apart by view id.
        btn.setOnClickListener(this);

        // 遠端登入的按鈕
        rbtn = (ImageButton) findViewById(R.id.login_btn_rlogin);
        rbtn.setOnClickListener(this);

        // Returning false lets the EditText still handle the touch itself (focus, cursor); the
        // listener only arms show_clear, shows this box's clear button when it has text, hides the
        // other clear buttons and highlights this box's background.
        uname.setOnTouchListener(new OnTouchListener() {// 判斷能否顯示取消鍵

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                show_clear = true;

                if (uname.getText().toString().trim().length() != 0) {
                    clean_name.setVisibility(View.VISIBLE);
                }

                clean_pw.setVisibility(View.GONE);
                clean_ip.setVisibility(View.GONE);
                username_bg.setBackgroundResource(R.drawable.textbar_p);
                password_bg.setBackgroundResource(R.drawable.textbar);
                ip_bg.setBackgroundResource(R.drawable.textbar);
                return false;
            }

        });

        // 監督userName的方塊變化
        uname.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                clean_pw.setVisibility(View.GONE);
                clean_ip.setVisibility(View.GONE);

                // The clear button stays hidden after an edit that empties the box, or before
                // show_clear is armed; the other two clear buttons are always hidden while this
                // box changes.
                if (uname.getText().toString().trim().length() == 0 || show_clear == false) {
                    clean_name.setVisibility(View.GONE);
                }

                else {
                    clean_name.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (uname.getText().toString().trim().length() != 0 && show_clear != false) {
                    clean_name.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (uname.getText().toString().trim().length() != 0 && show_clear != false) {
                    clean_name.setVisibility(View.VISIBLE);
                }
            }

        });

        // 監督password的數值變化
        pw.addTextChangedListener(new TextWatcher() {

            // Same rules as the username watcher: editing the password hides the other clear
            // buttons and shows this one only for non-empty text once show_clear is armed.
            @Override
            public void afterTextChanged(Editable s) {

                clean_name.setVisibility(View.GONE);
                clean_ip.setVisibility(View.GONE);

                if (pw.getText().toString().trim().length() == 0 || show_clear == false) {
                    clean_pw.setVisibility(View.GONE);
                }

                else {
                    clean_pw.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (pw.getText().toString().trim().length() != 0 && show_clear != false) {
                    clean_pw.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (uname.getText().toString().trim().length() != 0 && show_clear != false) {
                    clean_pw.setVisibility(View.VISIBLE);
                }

            }

        });


        pw.setOnTouchListener(new OnTouchListener() {// 判斷能否顯示取消鍵

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                show_clear = true;

                if (pw.getText().toString().trim().length() != 0) {
                    clean_pw.setVisibility(View.VISIBLE);
                }
                clean_name.setVisibility(View.GONE);
                clean_ip.setVisibility(View.GONE);
                username_bg.setBackgroundResource(R.drawable.textbar);
                password_bg.setBackgroundResource(R.drawable.textbar_p);
                ip_bg.setBackgroundResource(R.drawable.textbar);
                return false;
            }


        });

        // 監督IP的數值變化
        ip.addTextChangedListener(new TextWatcher() {

            // All three callbacks depend on Mode: in DDNS mode the QR button is hidden (8 is
            // View.GONE) and the clear button follows whether the text is empty; in UID mode the
            // QR button is shown and the clear button hidden.
            @Override
            public void afterTextChanged(Editable s) {

                if (Mode.equals("ddns")) {
                    qrcode.setVisibility(8);
                    if (ip.getText().toString().trim().length() != 0)
                        clean_ip.setVisibility(View.VISIBLE);
                    else
                        clean_ip.setVisibility(View.GONE);
                } else {
                    qrcode.setVisibility(View.VISIBLE);
                    clean_ip.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (Mode.equals("ddns")) {
                    qrcode.setVisibility(8);
                    if (ip.getText().toString().trim().length() != 0)
                        clean_ip.setVisibility(View.VISIBLE);
                } else {
                    qrcode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ip.getText().toString().trim().length() != 0)
                    clean_ip.setVisibility(View.VISIBLE);
            }

        });

        // Same visibility rules as the address watcher, and it also hides the other clear buttons
        // and highlights the address box; unlike the other two boxes it does not set show_clear.
        ip.setOnTouchListener(new OnTouchListener() {// 判斷能否顯示取消鍵

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Mode.equals("ddns")) {
                    qrcode.setVisibility(8);
                    if (ip.getText().toString().trim().length() != 0)
                        clean_ip.setVisibility(View.VISIBLE);
                } else {
                    qrcode.setVisibility(View.VISIBLE);
                }
                clean_name.setVisibility(View.GONE);
                clean_pw.setVisibility(View.GONE);
                username_bg.setBackgroundResource(R.drawable.textbar);
                password_bg.setBackgroundResource(R.drawable.textbar);
                ip_bg.setBackgroundResource(R.drawable.textbar_p);
                return false;
            }

        });

        // Second restore pass, run after all watchers are attached: username and password come
        // back from preferences, the address box briefly gets the saved UID, then the mode check
        // replaces it with the UID or the saved DDNS host.
        String sp_uname = sp.getString("username", "");
        uname.setText(sp_uname);
        String sp_pw = sp.getString("password", "");
        pw.setText(sp_pw);

        String sp_ip = sp.getString("uid", "");
        priviousUid = sp_ip;
        ip.setText(sp_ip);

        if (sp.getString("mode", "").equals("uid")) {
            uid.setChecked(true);
            ip.setHint(R.string.login_uid_hint);
            priviousUid = sp.getString("uid", "");
            ip.setText(priviousUid);
        } else {
            ddns.setChecked(true);
            ip.setHint(R.string.login_ddns_hint);
            ip.setText(sp.getString("ipaddress", ""));
        }

        // "saved" is the remember-me flag written by callLogin; when callLogin ran with it off,
        // the stored username, password, UID and host were also wiped.
        boolean sp_rb = sp.getBoolean("saved", false);
        chk = (CheckBox) findViewById(R.id.login_cb_rember);
        chk.setChecked(sp_rb);

        // Check to ckeckbox
        chk.setOnClickListener(new OnClickListener() {
            // Ticking or unticking the box resets all backgrounds, hides every clear button and
            // hides the keyboard; any window token of this screen serves for
            // hideSoftInputFromWindow.
            public void onClick(View v) {

                username_bg.setBackgroundResource(R.drawable.textbar);
                password_bg.setBackgroundResource(R.drawable.textbar);
                ip_bg.setBackgroundResource(R.drawable.textbar);
                clean_name.setVisibility(View.GONE);
                clean_pw.setVisibility(View.GONE);
                clean_ip.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rbtn.getWindowToken(), 0);
            }

        });

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
        // Giving focus to the root layout moves it away from the edit boxes; returning true
        // consumes the touch.
        layout.setOnTouchListener(new OnTouchListener() {//隱藏鍵盤

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layout.requestFocus();
                return true;
            }

        });

        // Only IME_ACTION_DONE is consumed, by hiding the keyboard; other actions return false so
        // their default handling still runs.
        pw.setOnEditorActionListener(new OnEditorActionListener() {//隱藏鍵盤
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rbtn.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        ip.setOnEditorActionListener(new OnEditorActionListener() {//隱藏鍵盤
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {// hide intput when press done
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rbtn.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Suggestion popup for DDNS hosts: while the user types a bare name, a dropdown under the
        // address box offers that name with ".ddns.example" appended, and tapping it fills the box
        // with the full host.
        TextWatcher tw = new TextWatcher() {

            private LayoutInflater inflater = (LayoutInflater) LoginActivityOld.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            private View popupLayout = inflater.inflate(R.layout.ip_popup, null);
            private TextView popupTextView = (TextView) popupLayout.findViewById(R.id.ip_popup_textView);
            // The popup and its views are created once with this watcher and reused for every
            // edit.
            private PopupWindow popup = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Dismisses the popup on a touch outside it; other touches pass through by returning
            // false.
            private OnTouchListener out = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popup.dismiss();
                        return true;
                    }
                    return false;
                }
            };

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "home" makes the suggestion "home.ddns.example"; the click
                // listener is replaced on each change but always copies the suggestion's current
                // text, hides the keyboard and clears focus.
                popupTextView.setText(s + ".ddns.example");
                popupTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ip.setText(popupTextView.getText());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rbtn.getWindowToken(), 0);
                        ip.clearFocus();
                        clean_ip.setVisibility(View.GONE);
                    }

                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count == 0 means the edit replaces no existing characters, a pure insertion;
                // only then is the popup prepared, and it is shown only in DDNS mode with the box
                // attached to a window, because showAsDropDown needs a window token.
                if (count == 0) {
                    popup.setBackgroundDrawable(new BitmapDrawable());
                    popup.setOutsideTouchable(false);
                    popup.setTouchInterceptor(out);
                    if (ip.getWindowToken() != null && Mode.equals("ddns")) {
                        popup.showAsDropDown(ip, 0, 0);
                    }
                    // Losing focus on the address box closes the popup; this listener is installed
                    // again on each insertion.
                    ip.setOnFocusChangeListener(new OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus == false)
                                popup.dismiss();
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The popup closes when the cursor ends at position 0, for example after the box
                // is cleared, or once the text contains a dot; otherwise its suggestion follows
                // the text, e.g. "my" becomes "my.ddns.example".
                if (ip.getSelectionEnd() == 0) {
                    popup.dismiss();
                } else {
                    if (ip.getText().toString().contains(".")) {
                        popup.dismiss();
                    } else {
                        popupTextView.setText(ip.getText() + ".ddns.example");
                    }
                }
            }
        };
        // Registered last, after the saved address has already been set, so restoring preferences
        // does not open the popup.
        ip.addTextChangedListener(tw);


    }

    /**
     * Coming back to this screen hides any progress bar and re-enables the buttons; btn_open also
     * resets the port to 9091 with HTTPS.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Config.mode = 1;
        local.setVisibility(ProgressBar.INVISIBLE);
        remote.setVisibility(ProgressBar.INVISIBLE);
        btn_open();
    }

    public String inttoIP(int i) {
        int a, b, c, d;
        a = i & 0xff;
        b = (i >> 8) & 0xff;
        c = (i >> 16) & 0xff;
        d = (i >> 24) & 0xff;
        return a + "." + b + "." + c + "." + d;
    }

    /*
     * 送出一些操作，最後開啟一個Thread連接server端
     */
    @Override
    public void onClick(View v) {
        // Tunnel setup is attempted on every press until it succeeds; when it fails initTunnel has
        // already posted message 4, and neither login starts.
        if (!initTunnel()) {
            return;
        }

        switch (v.getId()) {

            // Local login: the addresses come from the gateway that DHCP reported for the current
            // Wi-Fi.
            case R.id.login_btn_login://區網登入

                FileUtil.writeLogToFile("User pressed the Local Login");
                // LOGIN_NORMAL tells the success handler not to touch the UID cache.
                TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;// 區網登入

                Config.mode = 1;
                Config.login_mode = "local";
                Config.connectmode = "Local";

                // Only the username is required; the address box is not read for a local login.
                if (!checkUserNamePW())
                    break;

                // The connection-failure dialog's OK button moves on to the information screen.
                if(checkConnection()==false){
                    showAlertDialog(getString(R.string.internet_connection_fail));
                    btn_open();
                    break;
                }

                local.setVisibility(ProgressBar.VISIBLE);

                // Buttons stay disabled until the handler or onResume calls btn_open again.
                btn_close();

                thread_local = new Thread(new Runnable() { // 區域登入設定IP

                    @Override
                    public void run() {
                        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        dhcp = wifi.getDhcpInfo();
                        if (Integer.valueOf(String.valueOf(dhcp.gateway)) == 0) {
                            if (http_mode == 0) {
                                Config.apiIP = Config.ssl + "192.168.0.1:" + Config.login_port + "/";
                            } else {
                                Config.apiIP = Config.ssl + "192.168.0.1:" + Config.login_port + "/";
                            }
                        } else {
                            if (http_mode == 0) {
                                Config.apiIP = Config.ssl + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway))) + ":"
                                        + Config.login_port + "/";
                                Config.downloadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":9000/";
                                Config.uploadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":2000";
                                if (DEBUG)
                                    Log.e("apiIP", Config.apiIP);
                                if (DEBUG)
                                    Log.e("downloadIP", Config.downloadIP);
                                if (DEBUG)
                                    Log.e("uploadIP", Config.uploadIP);
                            } else {
                                Config.apiIP = Config.ssl + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway))) + ":"
                                        + Config.login_port + "/";
                                Config.downloadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":9000/";
                                Config.uploadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":2000";
                                if (DEBUG)
                                    Log.e("apiIP", Config.apiIP);
                                if (DEBUG)
                                    Log.e("downloadIP", Config.downloadIP);
                                if (DEBUG)
                                    Log.e("uploadIP", Config.uploadIP);
                            }
                        }

                        // callLogin sends the request and ends by waiting on TransferAgent for the
                        // login response; showResult then turns TransferAgent's result fields into
                        // handler messages, so the two must run in this order.
                        callLogin();

                        // check return message -> handler.sendEmptyMessage(0),
                        // handler.sendEmptyMessage(1), handler.sendEmptyMessage(2),
                        // handler.sendEmptyMessage(3), handler.sendEmptyMessage(4)
                        showResult();
                    }

                });
                thread_local.start();
                break;

            // Remote login, either to a typed DDNS/IP host or to a router UID reached through a
            // tunnel or its derived DDNS host.
            case R.id.login_btn_rlogin:// 透過UID或DDNS登入後的連線判斷
                wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                dhcp = wifi.getDhcpInfo();
                Config.mode = 1;
                Config.login_mode = "remote";

                if(checkConnection()==false){
                    showAlertDialog(getString(R.string.internet_connection_fail));
                    btn_open();
                    break;
                }

                // Unlike the local login, both the username and the address box must be filled
                // here.
                if (!checkAllInput())
                    break;
                String ipaddress = ((EditText) findViewById(R.id.login_et_ipo)).getText().toString();
                remote.setVisibility(ProgressBar.VISIBLE);

                btn_close();
                // DDNS mode: the typed text is used directly as the host name.
                if (Mode.equals("ddns")) {// DDNS登入

                    Config.connectmode = "IP/DDNS";

                    TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;

                    remoteip = ipaddress;
                    if (remoteip.endsWith(".ddns.example")) {
                        checkAgentCapability(remoteip);
                    }
                    FileUtil.writeLogToFile("User pressed the Remote Login-DDNS");
                    Config.uploadIP = "http://" + ipaddress + ":2000";

                    Config.apiIP = Config.ssl + ipaddress + ":" + Config.login_port + "/";
                    Config.downloadIP = "http://" + ipaddress + ":9000/";

                    if (DEBUG)
                        Log.e("apiIP", Config.apiIP);
                    if (DEBUG)
                        Log.e("downloadIP", Config.downloadIP);

                    thread_remote = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            callLogin();

                            showResult();
                        }

                    });
                    thread_remote.start();

                } else {// UID登入

                    // UID mode: the box holds a router UID, tried through a tunnel or as
                    // <uid>.ddns.example depending on the network cache.
                    FileUtil.writeLogToFile("User pressed the Remote Login-UID");

                    // Clears pending requests and tunnels from earlier attempts before the typed
                    // text becomes TunnelUtil.uid.
                    TransferAgent.cancelRequests();

                    TunnelUtil.loginMode = TunnelUtil.LOGIN_UID;// UID登入
                    TunnelUtil.isTunnelIgnored = false;
                    TunnelUtil.stopAllTunnels();

                    TunnelUtil.uid = ipaddress;
                    // Applies the stored HTTP/HTTPS choice for this UID, keyed by the bare UID
                    // just as saveAgentCapability writes it in UID mode.
                    checkAgentCapability(TunnelUtil.uid);

                    // On failure message 4 restores the UI and the switch ends without starting
                    // the tunnel thread.
                    if (TunnelUtil.setTunnelConfig("signal1.ddns.example", 443) == false) {
                        handler.sendEmptyMessage(4);
                        break;
                    }

                    thread_tunnel = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            Message msg = new Message();
                            // Rebuilt for every attempt; it stays "" when there is neither an
                            // active Wi-Fi network nor a mobile network.
                            modeCurrent = "";

                            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                            NetworkInfo mobNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
                                    Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifi.getConnectionInfo();

                            // The BSSID identifies the access point, so the cache can remember the
                            // outcome per Wi-Fi network.
                            if (activeNetwork != null && activeNetwork.getTypeName().equals("WIFI")) {
                                modeCurrent = wifiInfo.getBSSID();// 查看目前Wifi的Bssid

                                if (DEBUG)
                                    Log.e("Wifi BSSID", modeCurrent);
                            } else if (mobNetwork != null) {
                                modeCurrent = "3G";
                            }

                            uidCache = getSharedPreferences("uidCache", Context.MODE_PRIVATE);
                            // Works on a copy of the stored set so it can be edited later; a UID
                            // with no entry yields an empty set.
                            cacheInfos = new LinkedHashSet<String>(uidCache
                                    .getStringSet(TunnelUtil.uid, new LinkedHashSet<String>()));
                            for (String mode : cacheInfos) {
                                if (DEBUG)
                                    Log.e("cacheInfos", mode);
                            }

                            // Unless Config.pure_uid is set, the cache picks the order: a known
                            // network tries the tunnel first and falls back to the DDNS host, an
                            // unknown one tries the DDNS host first and falls back to the tunnel.
                            if (!Config.pure_uid) {
                                boolean is_uid = !modeCurrent.equals("3G") ? cacheInfos.contains(modeCurrent) : true;//Bssid是否在cacheInfos內
                                // Tunnel first only when the cache is non-empty and holds the
                                // current key: the BSSID on Wi-Fi, "3G" on mobile. Example: cache
                                // {"3G"} on mobile data goes tunnel first, while the same cache on
                                // a Wi-Fi network goes DDNS first; an empty key matches only if it
                                // was stored before.
                                if (cacheInfos.size() != 0
                                        && ((!modeCurrent.equals("3G") ? true : cacheInfos.contains("3G")) && is_uid)) {

                                    if (DEBUG)
                                        Log.e("State", "UID");

                                    // UID(false, false) posts no error messages; checkLogingPortOK
                                    // then reports whether the router answered at all (OK, GUEST
                                    // or ERROR). Only if it gave none of these and isInLoginPage
                                    // is still true does the DDNS host get one more try, this time
                                    // through showResult, which does post messages.
                                    UID(false, false);
                                    if (!checkLogingPortOK() && isInLoginPage) {
                                        DDNS();
                                        callLogin();
                                        showResult();
                                    }

                                } else {

                                    if (DEBUG)
                                        Log.e("State", "DDNS");

                                    // DDNS first: showResult2(false, false) suppresses its SSL,
                                    // wrong-password and no-response messages and returns true
                                    // only after the full login sequence; any false result moves
                                    // on to the tunnel.
                                    DDNS();
                                    callLogin();


                                    if (!showResult2(false, false)) {
                                        // On port 9091 the tunnel attempt runs without tunnel
                                        // error messages; on any other port it reports tunnel and
                                        // login failures through the handler.
                                        if (Config.login_port == 9091) {
                                            UID(false, true);
                                        } else {
                                            UID(true, false);
                                        }
                                    }

                                }
                            } else {
                                // pure_uid skips the cache and the DDNS host entirely: on 9090
                                // errors stay silent, otherwise they are reported.
                                if (Config.login_port == 9090)
                                    UID(false, true);
                                else
                                    UID(true, true);
                            }
                        }
                    });
                    thread_tunnel.start();

                }

                break;

        }
    }

    /**
     * Consumes the loginResult left by showResult2: true when the router answered OK, GUEST or
     * ERROR, false otherwise, and the field is cleared either way so the next attempt starts
     * empty. A wrong password therefore counts as reached and prevents the DDNS fallback.
     */
    private boolean checkLogingPortOK() {
        if (loginResult.equals("OK") || loginResult.equals("GUEST") || loginResult.equals("ERROR")) {
            loginResult = "";
            return true;
        }

        loginResult = "";

        return false;
    }

    /**
     * True only for an OK or GUEST answer without an SSL error; every other state, including no
     * response, gives false.
     */
    private boolean checkLogingOK() {

        if (TransferAgent.mSSLError) {
            return false;

        }

        if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

            return true;
        }

        if (TransferAgent.mLoginResult.equals("ERROR")) {
            return false;
        }

        if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {

            return false;
        }

        return false;
    }

    /**
     * Written by showResult2 on OK, GUEST or ERROR and consumed by checkLogingPortOK; the tunnel
     * thread reads it after UID() has joined its login thread.
     */
    String loginResult = "";
    private void DDNS() {

        FileUtil.writeLogToFile("DDNS Remote Login");
        // Recorded so that a later success removes this network from the UID cache.
        uidType = UIDType.DDNS_UID;
        Config.connectmode = "UID.EnGeniusDDNS";
        String ipaddress = TunnelUtil.uid + ".ddns.example";
        FileUtil.writeLogToFile("DDNS Remote Login");

        Config.uploadIP = "http://" + ipaddress + ":2000";
        if (Config.mode == 0) {
            Config.apiIP = Config.ssl + ipaddress + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ipaddress + ":9000/";
            if (DEBUG)
                Log.e("apiIP", Config.apiIP);
            if (DEBUG)
                Log.e("downloadIP", Config.downloadIP);
        } else {
            Config.apiIP = Config.ssl + ipaddress + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ipaddress + ":9000/";
            if (DEBUG)
                Log.e("apiIP", Config.apiIP);
            if (DEBUG)
                Log.e("downloadIP", Config.downloadIP);
        }
    }

    /**
     * Tunnel login: opens the first tunnel, runs callLogin on thread_tunnel_2 while the second
     * tunnel is opened on the calling thread, then joins, so the result fields are settled when
     * UID() returns. showMsg controls whether failures post handler messages; again reaches
     * showResult2 only when showMsg is true.
     */
    private void UID(final boolean showMsg, final boolean again) {
        uidType = UIDType.NORMAL_UID;// 紀錄為UID登入
        Config.connectmode = "UID";

        time = System.currentTimeMillis();

        if (!TunnelUtil.open9091TunnelWihtOutKeepAlive()) {
            // Error codes 7 and 8 are forwarded as the message number itself and any other failure
            // as message 4; when the first tunnel fails nothing further runs.
            if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                if (showMsg) {
                    handler.sendEmptyMessage(TunnelUtil.errorcode);
                }
            } else {
                if (showMsg) {
                    handler.sendEmptyMessage(4);
                }
            }
        } else {
            // Logs how long opening the first tunnel took and restarts the timer for the login
            // duration.
            long login_time = System.currentTimeMillis() - time;
            if (DEBUG)
                Log.e("Time9091", login_time + "");

            time = System.currentTimeMillis();

            if (showMsg){
                handler.sendEmptyMessage(5);
            }

            thread_tunnel_2 = new Thread(new Runnable() {

                @Override
                public void run() {

                    callLogin();

                    if (showMsg) {
                        showResult2(true, again);
                    } else {
                        if (Config.login_port == 9091) {
                            showResult2(true, false);
                        } else {
                            showResult2(true, false);
                        }

                        // Without messages the outcome is kept in isInLoginPage: false after a
                        // successful login, which stops the caller's DDNS fallback.
                        isInLoginPage = !checkLogingOK();
                    }

                    long login_time = System.currentTimeMillis() - time;
                    if (DEBUG)
                        Log.e("TimeLogin", login_time + "");
                    time = System.currentTimeMillis();
                }
            });

            thread_tunnel_2.start();

            // Opened while the login request is in flight; its failure is reported like the first
            // tunnel's but does not stop the login thread.
            if (TunnelUtil.open9000Tunnel() == false) {
                if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                    if (showMsg) {
                        handler.sendEmptyMessage(TunnelUtil.errorcode);
                    }
                } else {
                    if (showMsg) {
                        handler.sendEmptyMessage(4);
                    }
                }
            }

            try {
                // Waits for the login thread; an interrupt only prints the stack trace and UID()
                // returns without waiting further.
                thread_tunnel_2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    // 檢查EditText中有沒有使用者或是ip沒有填
    private boolean checkAllInput() {

        // Reads both boxes by id and trims them, so a name or address of only spaces counts as
        // empty; each failing case shows a plain OK dialog, re-enables the buttons and returns
        // false.
        EditText input_name = (EditText) findViewById(R.id.login_et_username);
        EditText input_noip = (EditText) findViewById(R.id.login_et_ipo);
        String str_name = input_name.getText().toString().trim();
        String str_noip = input_noip.getText().toString().trim();

        if (str_name.equals("") && str_noip.equals("")) {// 使用者和ip都沒填
            showAlertDialog_ok(getString(R.string.all_input_empty));
            btn_open();
            return false;
        }

        else if (str_name.equals("")) {// 使用者沒填
            showAlertDialog_ok(getString(R.string.name_input_empty));
            btn_open();
            return false;
        }

        else if (str_noip.equals("")) {// IP沒填
            showAlertDialog_ok(getString(R.string.ip_input_empty));
            btn_open();
            return false;
        }
        return true;
    }

    // 判斷使用者有沒有填
    private boolean checkUserNamePW() {
        // Username-only check for the local login; spaces are ignored for the emptiness test, but
        // callLogin sends the untrimmed text.
        EditText input_name = (EditText) findViewById(R.id.login_et_username);
        String str_name = input_name.getText().toString().trim();
        if (str_name.equals("")) {
            showAlertDialog_ok(getString(R.string.name_input_empty));
            btn_open();
            return false;
        }
        return true;
    }

    // 送出login請求，Login成功會回傳一個OK

    private void callLogin() {
        // Called from the worker threads: it reads the current box text into the static userName
        // and password fields, saves the preferences and sends the Login request to Config.apiIP.
        EditText edittext4userName = (EditText) findViewById(R.id.login_et_username);
        EditText edittext4userPassword = (EditText) findViewById(R.id.login_et_password);
        EditText et_ip = (EditText) findViewById(R.id.login_et_ipo);
        userName = edittext4userName.getText().toString();
        password = edittext4userPassword.getText().toString();

        CheckBox chk = (CheckBox) findViewById(R.id.login_cb_rember);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivityOld.this).edit();


        // With remember-me off, the saved username, password, UID and host are cleared, but the
        // block below still writes the mode and the address just used.
        if (chk.isChecked()) {// 判斷記住密碼有打勾之後存取Username跟Password
            editor.putString("username", edittext4userName.getText().toString());
            editor.putString("password", edittext4userPassword.getText().toString());
            editor.putBoolean("saved", true);
        }

        else {
            // 將UID和DDNS清空
            editor.putString("username", "");
            editor.putString("password", "");
            editor.putBoolean("saved", false);

            editor.putString("uid", "");
            editor.putString("ipaddress", "");
        }

        if (Mode.equals("uid")) {
            editor.putString("mode", "uid");
            editor.putString("uid", et_ip.getText().toString());
        } else {
            editor.putString("mode", "ddns");
            editor.putString("ipaddress", et_ip.getText().toString());
        }

        // commit writes synchronously, so the preferences are stored before the request is sent.
        editor.commit();

        if (Config.debug) {// 測試用
            if (DEBUG)
                Log.e("Login ip", Config.apiIP);
        }

        // JSONObject.quote wraps and escapes each value, so a name like a"b is sent as "a\"b" and
        // the body stays valid JSON.
        TransferAgent.sendRequest(Config.apiIP, "Login", "{\n  \"AdminUsername\" : "
                + JSONObject.quote(edittext4userName.getText().toString())
                + ",\n"
                + " \"AdminPassword\" : " + JSONObject.quote(edittext4userPassword.getText().toString()) + " \n}");


        // The login outcome is read afterwards from TransferAgent's static fields: mLoginResult,
        // mSSLError, getResponse, getResponse_refused and redirect.
        TransferAgent.waitToResponse_Login();

        // Double Nat Send Again
        if (TransferAgent.redirect != null) {

            // When TransferAgent reports a redirect, requests go to the download and upload
            // addresses in turn and then the Login is sent once more, waiting after each; the log
            // calls this the double NAT case.
            FileUtil.writeLogToFile("Router in Double Nat, Redirect " + Config.login_port + " Port to: "
                    + Config.apiIP);

            TransferAgent.sendRequest(Config.downloadIP);

            TransferAgent.waitToResponse_Login();

            FileUtil.writeLogToFile("Router in Double Nat, Redirect 9000 Port: " + Config.downloadIP);

            TransferAgent.sendRequest(Config.uploadIP);

            TransferAgent.waitToResponse_Login();

            FileUtil.writeLogToFile("Router in Double Nat, Redirect 2000 Port: " + Config.uploadIP);

            TransferAgent.sendRequest(Config.apiIP, "Login", "{\n  \"AdminUsername\" : "
                    + JSONObject.quote(edittext4userName.getText().toString())
                    + ",\n"
                    + " \"AdminPassword\" : "
                    + JSONObject.quote(edittext4userPassword.getText().toString())
                    + " \n}");

            TransferAgent.waitToResponse_Login();

        }
        if (DEBUG)
            Log.d("return message", "" + TransferAgent.mLoginResult);

    }

    // 接收Login的回傳值之後做Handler動作
    private void showResult() {

        // An SSL failure posts message 0 and sets mLoginResult to null.
        if (TransferAgent.mSSLError) {
            handler.sendEmptyMessage(0);
            TransferAgent.mLoginResult = null;
        } else if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {// 檢查身分
            // Successful login: user_mode starts as "admin" and becomes "guest" for a GUEST
            // answer, and the firmware version from the login answer is kept.
            Config.user_mode = "admin";
            Config.fw_version_login = TransferAgent.mFWVersion_Login;

            if (TransferAgent.mLoginResult.equals("GUEST")) {
                Config.user_mode = "guest";
                FileUtil.writeLogToFile("User use the [Guest Account] to login.");
            } else {
                FileUtil.writeLogToFile("User use the [Admin Account] to login.");
            }
            //--因為都要登入才會達到這裏，這邊是在初始化宣告
            TransferAgent.mPIP = "";
            // Clears the router details held in TransferAgent and RouterActivity so values from a
            // previous session are not reused.
            TransferAgent.mLIP = "";
            TransferAgent.mSSID = "";
            TransferAgent.mEncryption = "";
            RouterActivity.mSSID[0] = "";
            RouterActivity.mSSID[1] = "";
            RouterActivity.mEncryption[0] = "";
            RouterActivity.mEncryption[1] = "";
            RouterActivity.mKey[0] = "";
            RouterActivity.mKey[1] = "";
            RouterActivity.lIP = "";
            RouterActivity.pIP = "";
            TransferAgent.mRadioId[1] = "";
            TransferAgent.mRadioId[0] = "";
            RouterActivity.mSetEanbled[0] = false;
            RouterActivity.mSetEanbled[1] = false;
            TransferAgent.mEnable_24GHz = "";
            TransferAgent.mEnable_5GHz = "";

            // Only remote logins record whether the host uses HTTP or HTTPS; local logins store
            // nothing.
            if (Config.login_mode.equals("remote")) {
                saveAgentCapability();
            }

            // On HTTPS with an agent reporting capability "1", message 3 switches to HTTP on 9090
            // and repeats the login by clicking the same button again.
            if (Config.ssl.equals("https://") && isAgentSupportHttp()) {
                handler.sendEmptyMessage(3);
            } else {
                TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);
                // wait for HTTP response

                TransferAgent.waitToResponse_Login();

                // No answer to GetSystemInformation also gives message 3: one HTTP retry when on
                // 9091, or the failure dialog when already on 9090.
                if (!TransferAgent.getResponse) {
                    handler.sendEmptyMessage(3);
                } else {
                    Config.fw_version = TransferAgent.mFWVersion;

                    if (!TransferAgent.getResponse) {
                        handler.sendEmptyMessage(3);
                    } else {
                        TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null);
                        // wait for HTTP response

                        TransferAgent.waitToResponse_Login();

                        // After GetDeviceSettings, devicecheck runs on a separate thread and
                        // message 1 is posted once it returns; Config.warnning becomes true when
                        // devicecheck returns true.
                        Config.patition = "default";
                        Config.warnning = false;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                if (devicecheck())
                                    Config.warnning = true;
                                handler.sendEmptyMessage(1);
                            }

                        }).start();
                    }

                }

            }

        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            // ERROR from the router is reported as message 2, the failed-login dialog.
            handler.sendEmptyMessage(2);
        } else {
            // Any other result posts message 4 only when there was no response or it was refused;
            // otherwise no message is sent.
            if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {
                handler.sendEmptyMessage(4);
            }
        }

    }

    /**
     * Quiet form of showResult for the tunnel and DDNS sequence: same success steps, but it
     * returns whether the whole chain (login, GetSystemInformation, GetDeviceSettings) completed,
     * sets loginResult for checkLogingPortOK, and posts error messages only as showMsg (SSL,
     * ERROR) or again (no response) allow.
     */
    private boolean showResult2(boolean showMsg, boolean again) {
        // receive value from Login(), than show message on screen

        if (TransferAgent.mSSLError) {
            if (showMsg) {
                handler.sendEmptyMessage(0);
            }
            TransferAgent.mLoginResult = null;

            return false;

        } else if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

            // Kept so that checkLogingPortOK can see the router answered.
            loginResult = TransferAgent.mLoginResult;

            Config.fw_version_login = TransferAgent.mFWVersion_Login;
            Config.user_mode = "admin";

            if (TransferAgent.mLoginResult.equals("GUEST")) {
                Config.user_mode = "guest";
                FileUtil.writeLogToFile("User use the [Guest Account] to login.");
            } else {
                FileUtil.writeLogToFile("User use the [Admin Account] to login.");
            }

            TransferAgent.mPIP = "";
            TransferAgent.mLIP = "";
            TransferAgent.mSSID = "";
            TransferAgent.mEncryption = "";
            RouterActivity.mSSID[0] = "";
            RouterActivity.mSSID[1] = "";
            RouterActivity.mEncryption[0] = "";
            RouterActivity.mEncryption[1] = "";
            RouterActivity.mKey[0] = "";
            RouterActivity.mKey[1] = "";
            RouterActivity.lIP = "";
            RouterActivity.pIP = "";
            TransferAgent.mRadioId[1] = "";
            TransferAgent.mRadioId[0] = "";
            RouterActivity.mSetEanbled[0] = false;
            RouterActivity.mSetEanbled[1] = false;
            TransferAgent.mEnable_24GHz = "";
            TransferAgent.mEnable_5GHz = "";

            // Unlike showResult, the capability is saved here without checking Config.login_mode.
            saveAgentCapability();

            // This branch posts message 3 whatever showMsg and again are, and returns false, so a
            // DDNS-first caller also goes on to the tunnel.
            if (Config.ssl.equals("https://") && isAgentSupportHttp()) {
                handler.sendEmptyMessage(3);
                return false;
            } else {
                TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);
                // wait for HTTP response

                TransferAgent.waitToResponse_Login();

                if (!TransferAgent.getResponse) {
                    if (again) {
                        handler.sendEmptyMessage(3);
                    }

                    return false;
                } else {
                    Config.fw_version = TransferAgent.mFWVersion;
                    if (!TransferAgent.getResponse) {
                        if (again) {
                            handler.sendEmptyMessage(3);
                        }
                        return false;
                    } else {
                        TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null);
                        // wait for HTTP response

                        TransferAgent.waitToResponse_Login();

                        Config.patition = "default";
                        Config.warnning = false;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                if (devicecheck())
                                    Config.warnning = true;
                                handler.sendEmptyMessage(1);
                            }

                        }).start();

                        return true;
                    }
                }

            }

        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            loginResult = TransferAgent.mLoginResult;
            if (showMsg) {
                handler.sendEmptyMessage(2);
            }

            return false;
        } else {
            // A received, non-refused answer with an unknown result returns false silently; only
            // no response or a refused one can post message 3, and only when again is true.
            if (TransferAgent.getResponse && !TransferAgent.getResponse_refused) {
                return false;

            }

            if (again) {
                handler.sendEmptyMessage(3);
            }

            return false;
        }

    }

    /*
     * Checks to see if there is any connect
     */
    private boolean checkConnection() {
        // True as soon as any network reports CONNECTED; a missing ConnectivityManager or no
        // network info gives false.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }

        NetworkInfo[] info = conMgr.getAllNetworkInfo();
        if (info != null) {
            // Iterate through the information, if any are connected, return
            // true, if not, return false
            for (NetworkInfo anInfo : info) {
                if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    // Handler用到的一些Dialog顯示
    private void showAlertDialog(String msg) {
        // Nothing is shown after the user pressed back. This dialog's OK button moves to the
        // information screen and finishes this activity, so connection and login failures end on
        // that screen.
        if (back) {
            dialog = new Dialog(this, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog_help);

            ((TextView) dialog.findViewById(R.id.message)).setText(getString(R.string.oops));

            ((TextView) dialog.findViewById(R.id.dialog_tv_msg)).setText(msg);
            ((Button) dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null)
                        dialog.dismiss();
                    Intent i = new Intent(LoginActivityOld.this, InformationActivity.class);
                    startActivity(i);
                    finish();
                }
            });
            dialog.show();
        }
    }

    // Handler用到的一些Dialog顯示
    private void showAlertDialog_ok(String msg) {
        // Same back guard; this variant only dismisses itself and leaves the user on the login
        // form.
        if (back) {
            dialog = new Dialog(this, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog1);
            ((TextView) dialog.findViewById(R.id.message)).setText(getString(R.string.oops));

            ((TextView) dialog.findViewById(R.id.dialog_tv_msg)).setText(msg);
            ((Button) dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the main thread and
     * may touch views, while workers post bare numbers with sendEmptyMessage. Codes: 0 SSL error,
     * 1 success, 2 wrong password, 3 HTTP retry or failure, 4, 7 and 8 connection failure, 9 the
     * fm_check notice.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {// 因為在不同thread做不同的事，所以在這裡作一個middleware來連接。
            try {
                switch (msg.what) {

                // Dismisses loginDialog if one exists, shows the system-time message and clears
                // mSSLError so the next attempt does not see it.
                case 0:// SSL error

                    if (loginDialog != null)
                        loginDialog.dismiss();

                    showAlertDialog(getString(R.string.systemtime_error));
                    TransferAgent.mSSLError = false;
                    local.setVisibility(ProgressBar.INVISIBLE);
                    remote.setVisibility(ProgressBar.INVISIBLE);
                    btn_open();
                    break;

                case 1:// login successful
                    // Only when back was not pressed: the "first" flag in the "album" preferences
                    // picks the tabs screen, finishing this one, or the Promotion screen.
                    if (back) {
                        album = getSharedPreferences("album", MODE_PRIVATE);//開啟頁面宣告
                        boolean first = album.getBoolean("first", false);

                        if (first) {
                            if (DEBUG)
                                Log.d("Status", Utilities.getCurrentTime() + " ok");
                            Intent intent = new Intent(LoginActivityOld.this, TabsActivity.class);
                            intent.putExtra("Position", 0);
                            startActivity(intent);
                            FileUtil.writeLogToFile("Get the Router Device is " + TransferAgent.mModelName);
                            LoginActivityOld.this.finish();
                        } else {
                            Intent intent = new Intent(LoginActivityOld.this, Promotion.class);
                            startActivity(intent);
                        }

                        // After a remote login the UID cache for TunnelUtil.uid is updated; for a
                        // local login (LOGIN_NORMAL) the commit below writes an empty edit.
                        SharedPreferences.Editor editor = getSharedPreferences("uidCache", Context.MODE_PRIVATE).edit();//開啟Share Preference儲存EWiFi的BSSID

                        if (TunnelUtil.loginMode != TunnelUtil.LOGIN_NORMAL) {

                            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                            NetworkInfo mobNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                            if (activeNetwork != null) {
                                // A successful tunnel login adds the current network key; a
                                // successful DDNS login removes it, so the next attempt on that
                                // network starts with DDNS.
                                switch (uidType) {
                                    case NORMAL_UID:

                                        // Keeps at most 10 keys: a known key is removed and added
                                        // again, moving it to the newest end, and an unknown key
                                        // first evicts the oldest entry other than "3G". Example:
                                        // 10 BSSIDs and a new one, so the first-inserted BSSID
                                        // goes and the new one is appended.
                                        if (cacheInfos.size() >= 10) {
                                            if (cacheInfos.contains(modeCurrent)) {
                                                cacheInfos.remove(modeCurrent);
                                                cacheInfos.add(modeCurrent);
                                            } else {
                                                // Breaking right after remove ends the loop before
                                                // the iterator moves on over the changed set.
                                                for (String mode : cacheInfos) {
                                                    if (!mode.equals("3G")) {
                                                        cacheInfos.remove(mode);
                                                        break;
                                                    }
                                                }

                                                cacheInfos.add(modeCurrent);
                                            }
                                        } else {
                                            cacheInfos.add(modeCurrent);
                                        }

                                        break;
                                    case DDNS_UID:
                                        cacheInfos.remove(modeCurrent);
                                        break;
                                }
                            } else {
                                // With no active network but a mobile one, the same cap applies,
                                // but eviction takes the first entry whatever it is, and a key
                                // already present keeps its position.
                                if (mobNetwork != null) {
                                    switch (uidType) {
                                        case NORMAL_UID:
                                            if (cacheInfos.size() >= 10) {
                                                if (!cacheInfos.contains(modeCurrent)) {
                                                    for (String mode : cacheInfos) {
                                                        cacheInfos.remove(mode);
                                                        break;
                                                    }

                                                    cacheInfos.add(modeCurrent);
                                                }
                                            } else {
                                                cacheInfos.add(modeCurrent);
                                            }

                                            break;
                                        case DDNS_UID:
                                            cacheInfos.remove(modeCurrent);
                                            break;
                                    }
                                }
                            }

                            // Saves the edited set under the UID; the commit below runs for local
                            // logins as well.
                            editor.putStringSet(TunnelUtil.uid, cacheInfos);
                        }

                        editor.commit();
                        LoginActivityOld.this.finish();
                    }
                    break;

                case 2:// wrong password
                    showAlertDialog(getString(R.string.login_failed));
                    local.setVisibility(ProgressBar.INVISIBLE);
                    remote.setVisibility(ProgressBar.INVISIBLE);
                    btn_open();
                    break;

                case 3:
                    // Already on HTTP port 9090 means the one retry is used up, so the failure
                    // dialog is shown. Otherwise setport(9090) selects HTTP and the button
                    // matching Config.login_mode is clicked again, starting the whole attempt
                    // over; btn_open later sets 9091 again.
                    if (Config.login_port == 9090) {
                        showAlertDialog(getString(R.string.connection_fail));
                        local.setVisibility(ProgressBar.INVISIBLE);
                        remote.setVisibility(ProgressBar.INVISIBLE);
                        btn_open();
                    } else {

                        setport(9090);

                        if (Config.login_mode.equals("local")) {
                            btn.performClick();
                        } else if (Config.login_mode.equals("remote")) {
                            rbtn.performClick();
                        }

                    }
                    break;

                // Codes 4, 7 and 8 all show the same connection-failure dialog and restore the
                // buttons.
                case 4:
                    showAlertDialog(getString(R.string.connection_fail));
                    local.setVisibility(ProgressBar.INVISIBLE);
                    remote.setVisibility(ProgressBar.INVISIBLE);
                    btn_open();
                    break;

                case 7:
                    showAlertDialog(getString(R.string.connection_fail));
                    local.setVisibility(ProgressBar.INVISIBLE);
                    remote.setVisibility(ProgressBar.INVISIBLE);
                    btn_open();
                    break;

                case 8:
                    showAlertDialog(getString(R.string.connection_fail));
                    local.setVisibility(ProgressBar.INVISIBLE);
                    remote.setVisibility(ProgressBar.INVISIBLE);
                    btn_open();
                    break;

                case 9:
                    showAlertDialog_ok(getString(R.string.fm_check));
                    local.setVisibility(ProgressBar.INVISIBLE);
                    remote.setVisibility(ProgressBar.INVISIBLE);
                    btn_open();
                }
            } catch (Exception e) {
                // Any exception while handling a message still hides the progress bars, restores
                // the buttons and shows a short toast.
                Log.e("LoginActivity", "handleMessage", e);
                local.setVisibility(ProgressBar.INVISIBLE);
                remote.setVisibility(ProgressBar.INVISIBLE);
                btn_open();
                Toast.makeText(LoginActivityOld.this, getString(R.string.connection_fail), Toast.LENGTH_SHORT).show();
            }
        }

    };

    // 關閉按鈕
    public void btn_close() {
        // Buttons are made unclickable and dimmed by a zero-length alpha animation kept after it
        // ends (fillAfter), so they stay at 70% opacity until btn_open.
        offline.setClickable(false);
        about.setClickable(false);
        btn.setClickable(false);
        rbtn.setClickable(false);
        clean_name.setVisibility(View.GONE);
        clean_pw.setVisibility(View.GONE);
        clean_ip.setVisibility(View.GONE);
        btn.setBackgroundResource(R.drawable.btn_login_messhu);
        rbtn.setBackgroundResource(R.drawable.btn_remotelogin);
        offline.setBackgroundResource(R.drawable.btn_offline);
        AlphaAnimation fade = new AlphaAnimation(0.7f, 0.7f);
        fade.setFillAfter(true);
        btn.startAnimation(fade);
        rbtn.startAnimation(fade);
        offline.startAnimation(fade);
        about.startAnimation(fade);
    }

    // 開啟按鈕
    public void btn_open() {
        btn.setBackgroundResource(R.drawable.login_btn_login);
        rbtn.setBackgroundResource(R.drawable.login_btn_remote);
        offline.setBackgroundResource(R.drawable.login_btn_offline);
        offline.setClickable(true);
        about.setClickable(true);
        btn.setClickable(true);
        rbtn.setClickable(true);
        AlphaAnimation fadein = new AlphaAnimation(1, 1);
        fadein.setFillAfter(true);
        btn.startAnimation(fadein);
        rbtn.startAnimation(fadein);
        offline.startAnimation(fadein);
        about.startAnimation(fadein);
        // Re-enabling the buttons also returns to HTTPS on 9091, so each new attempt starts on the
        // secure port.
        setport(9091);
    }

    /**
     * Runs firmware detection at most once per raised Config.isFirmwareDetected flag, clearing the
     * flag first; returns true when Utilities.firmware_detect left a non-empty
     * Config.lastFirmwareVersion.
     */
    public boolean devicecheck() {
        if (!Config.isFirmwareDetected)
            return false;
        Config.isFirmwareDetected = false;
        Utilities.firmware_detect(this, TransferAgent.mModelName, Config.fw_version_login);
        if (Config.lastFirmwareVersion.equals(""))
            return false;
        else
            return true;
    }

    @Override
    // 接收QRCODE掃瞄的結果
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the QR request is handled; a cancelled scan changes nothing.
        if (requestCode == ACTIVITY_QRCODE_SCANNER && resultCode == Activity.RESULT_OK) {
            // Handle successful scan
            String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");

            if (isUidValid(contents)) {
                String aryContents[] = contents.split("\\.");// parse
                String aryIp[] = aryContents[0].split("://");
                ip.setText(aryIp[1]);
            } else {
                if (DEBUG)
                    Log.e("qrcode tent", contents);
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public boolean isUidValid(String uid)// 判斷uid是否是正確格式
    {
        Pattern pattern = Pattern.compile("http://[0-9a-zA-Z]+\\.ddns\\.example(:[0-9]+)?/?");
        Matcher matcher = pattern.matcher(uid);
        return matcher.matches();
    }

    @Override
    // 監督返回事件(back true)
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, which finishes the activity, so handler messages arriving
        // later neither open dialogs nor navigate.
        back = false;
    }

    public void setport(int port) {
        if (port == 9091) {
            Config.ssl = "https://";
        } else {
            Config.ssl = "http://";
        }
        Config.login_port = port;
        if (DEBUG)
            Log.e("setport", Config.login_port + "");
    }

    // 確認是否支援http
    private boolean isAgentSupportHttp() {

        // Returns true only for capability "1"; the callers use that to move an HTTPS login to
        // HTTP.
        if (DEBUG)
            Log.e("Trans AgentC", TunnelUtil.uid + ":" + TransferAgent.mCapability);
        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals(0)) {
            return false;
        } else if (TransferAgent.mCapability.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    // 儲存是否支援https資訊
    private void saveAgentCapability() {
        // Stores "HTTPS" for an empty or "0" capability and "HTTP" for "1", under the typed host
        // in DDNS mode or the UID otherwise; any other value leaves the stored entry unchanged.
        SharedPreferences LinkAddress = getSharedPreferences("LinkAddress", MODE_PRIVATE);
        SharedPreferences.Editor editor = getSharedPreferences("LinkAddress", MODE_PRIVATE).edit();

        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals("0")) {
            if (Mode.equals("ddns")) {
                editor.putString(remoteip, "HTTPS");
                if (DEBUG)
                    Log.e("saveAgentCapability", remoteip + ":HTTPS");
            } else {
                editor.putString(TunnelUtil.uid, "HTTPS");
                if (DEBUG)
                    Log.e("saveAgentCapability", TunnelUtil.uid + ":HTTPS");
            }
        } else {
            if (TransferAgent.mCapability.equals("1")) {
                if (Mode.equals("ddns")) {
                    editor.putString(remoteip, "HTTP");
                    if (DEBUG)
                        Log.e("saveAgentCapability", remoteip + ":HTTP");
                } else {
                    editor.putString(TunnelUtil.uid, "HTTP");
                    if (DEBUG)
                        Log.e("saveAgentCapability", TunnelUtil.uid + ":HTTP");
                }
            }
        }

        // These entries are read back by checkAgentCapability before the next login to the same
        // host or UID.
        editor.commit();
    }

    // 確認對應問題使用https或http
    private void checkAgentCapability(String link) {
        // The lookup always runs, but at port 9090 nothing changes, so an HTTP retry is not
        // switched back to HTTPS. Otherwise "HTTP" selects 9090, and a missing, empty or "HTTPS"
        // entry selects 9091.
        SharedPreferences LinkAddress = getSharedPreferences("LinkAddress", MODE_PRIVATE);
        connectMethod = LinkAddress.getString(link, null);
        if (Config.login_port == 9090) {
            return;
        }

        if (connectMethod == null) {
            setport(9091);
            if (DEBUG)
                Log.e("connectMethod", "null");
        } else {
            if (connectMethod.equals("") || connectMethod.equals("HTTPS")) {
                setport(9091);
                if (DEBUG)
                    Log.e("connectMethod", " \"\" or HTTPS");
            } else {
                setport(9090);
                if (DEBUG)
                    Log.e("connectMethod", "HTTP");
            }
        }
    }

    /* possible cases
     * Initialize Tunnel configure
     * true: Tunnel successfully initialized
     * false: Tunnel failed initialize
     */
    private boolean initTunnel() {
        // Setup runs until it succeeds once: TunnelUtil receives this handler, then the signal
        // server is configured and setLocalTunnelIgnore is called. Any failure posts message 4 and
        // leaves isInited false, so the next press tries again.
        if (!isInited) {
            if (TunnelUtil.init_tunnel(handler) == false) {
                handler.sendEmptyMessage(4);
            } else {
                if (TunnelUtil.setTunnelConfig("signal1.ddns.example", 443) == false) {
                    handler.sendEmptyMessage(4);
                } else {
                    isInited = true;
                    TunnelUtil.setLocalTunnelIgnore();
                }
            }
        }

        return isInited;
    }

    /**
     * Route a UID login used: DDNS_UID for the derived DDNS host, NORMAL_UID for the tunnel.
     */
    public enum UIDType {//登入使用的選項
        DDNS_UID, NORMAL_UID
    }
}
