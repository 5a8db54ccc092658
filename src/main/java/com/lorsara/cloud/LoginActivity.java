/*
 * Signs a user in to a router, either directly through the Wi-Fi gateway or remotely by a host
 * name or by an ID reached through tunnels. onCreate fills the form from saved preferences or from
 * launch extras, and with those extras it clicks login at once. onClick picks the local or remote
 * path, builds the static endpoint URLs in Config from the port that setport chose, and runs
 * callLogin and then showResult or showResult2 on a background thread. Those threads report back
 * only by posting codes to handler. On the main thread, handler turns each code into a dialog, a
 * retry on the plain-HTTP port, or a move to the tabs screen together with an update of the per-ID
 * network cache.
 */
package com.lorsara.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.MainActivity;
import com.lorsara.afile.RouterInfoActivity;
import com.lorsara.afile.service.WifiBroadcastReceiver;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.debug_log.DebugLog;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.player.Player_music;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements OnClickListener {

    /**
     * Mirrors Config.DEBUG and gates every log call in this class, as well as the "b" suffix on
     * the version label.
     */
    private static final boolean DEBUG = Config.DEBUG;
    /**
     * Request code that onActivityResult matches before it reads a scan result.
     */
    private static final int ACTIVITY_QRCODE_SCANNER = 1000;
    /**
     * Set true in onResume and false in onPause, so redirectToLoginPage only forwards to the base
     * class while this page is not in front.
     */
    private boolean isVisibleFromUser = false;
    /**
     * Runs the local login; onClick creates a new one on each press.
     */
    public Thread thread_local;
    public Thread thread_remote;
    /**
     * Runs the UID login path, which can fall back to DDNS or the reverse, built in remoteLogin.
     */
    public Thread thread_tunnel;
    /**
     * Runs callLogin inside UID while the 9000 tunnel is being opened; UID joins it before
     * returning.
     */
    public Thread thread_tunnel_2;
    private ImageButton btn;
    private EditText uname, pw, ip;
    private TextView via;
    private CheckBox chk;
    private CheckBox remoteChk;
    private ImageButton about;
    WifiManager wifi;
    /**
     * Appended to SD_PATH in onCreate, which creates that folder if it is missing.
     */
    public static final String FILE_PATH = "/MESSHU_Drive";
    public static final String FILE_PATH_open = "/.MESSHU_Drive-temp";
    RelativeLayout rl_uid;
    DhcpInfo dhcp;
    /**
     * Overwritten by callLogin from the form fields on every attempt.
     */
    public static String userName, password;
    TextView text_verison;

    /**
     * Host typed in DDNS mode; handler case 3 uses it again to rebuild Config.apiIP when it
     * retries on the other port.
     */
    public static String remoteip;
    /**
     * Either "uid" or "ddns". checkUidOrDDNS sets it before each login, callLogin uses it to pick
     * which preference key to save, and saveAgentCapability uses it to pick which key to store the
     * capability under.
     */
    public static String Mode = "uid";
    public static SharedPreferences album;
    /**
     * Preference file whose keys are router IDs and whose values are ordered sets of network
     * identifiers from which a plain UID login worked.
     */
    public static SharedPreferences uidCache;
    /**
     * Records which remote method ran last: DDNS() sets DDNS_UID and UID() sets NORMAL_UID.
     * Handler case 1 reads it to decide whether to drop the current network from the cache or add
     * it.
     */
    public enum UIDType {
        DDNS_UID, NORMAL_UID,
    }

    public static UIDType uidType;
    /**
     * Both branches in the local login thread that test this build the same three URLs.
     */
    int http_mode = 1;

    /**
     * Dismissed by handler case 0 when it is set.
     */
    Dialog loginDialog = null;
    /**
     * Holds the alert shown most recently; each call to showAlertDialog or showAlertDialog_ok
     * replaces it.
     */
    Dialog dialog = null;

    private final String SD_PATH = Config.SD_PATH;
    private ProgressBar local;

    /**
     * Six model names, paired by index with the six version strings in limit.
     */
    String[] mDevice = new String[]{
            "ESR300",
            "ESR350",
            "ESR600",
            "ESR900",
            "ESR1200",
            "ESR1750"};

    String[] limit = new String[]{
            "1.2.0", "1.2.0","1.2.0", "1.2.0",
            "1.2.0", "1.2.0"
    };

    Boolean show_clear = false;
    Boolean u_bg = false;
    Boolean p_bg = false;
    Boolean i_bg = false;
    /**
     * True when the launch extras carry isFromEnMesh. It triggers the automatic login, makes the
     * local path take its address from "strIp", and makes onResume skip re-enabling the button
     * once.
     */
    private Boolean isFromEnMesh = false;

    /**
     * Set by btn_close and cleared by btn_open; onResume uses it to re-enable the button if the
     * page comes back while a login was in progress.
     */
    private boolean isloading = false;
    /**
     * Becomes true only after all three steps in initTunnel succeed, so later calls skip the
     * setup.
     */
    private boolean isInited = false;

    /**
     * After a silent UID attempt this is false when that login succeeded, which stops the DDNS
     * fallback in the tunnel thread.
     */
    public boolean isInLoginPage = false;
    /**
     * Insertion-ordered network identifiers for the current ID. The tunnel thread loads it,
     * handler case 1 changes it, and then writes it back under TunnelUtil.uid.
     */
    HashSet<String> cacheInfos;
    String connectMethod;
    /**
     * BSSID of the active Wi-Fi, "3G" when only a mobile network is known, or empty otherwise; it
     * is the key stored in cacheInfos.
     */
    String modeCurrent;

    /**
     * Stopwatch in milliseconds used only for the timing logs in UID.
     */
    long time = 0;
    /**
     * Cleared by onBackPressed; while false, alerts are skipped and handler case 1 neither
     * navigates nor updates the cache.
     */
    Boolean back = true;

    private String priviousUid = "";

    /**
     * Launch extras, kept because the local login thread reads "strIp" from them later.
     */
    Bundle temp;


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the layout draw behind the status bar; from Lollipop on, the bar is also made
        // transparent.
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_router_login);
        Utilities.SetPageTracker(this, "Login Page");

        //register receiver
        broadcastReceiver = new WifiBroadcastReceiver();
        // Registers the Wi-Fi receiver for supplicant state-change broadcasts only.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        registerReceiver(broadcastReceiver, intentFilter);
        // Clears the SSL flag left by an earlier attempt. setport(9091) makes every new session
        // start over HTTPS, and Mode starts as "ddns" until the saved preferences say otherwise.
        TransferAgent.mSSLError = false;
        setport(9091);
        isInLoginPage = true;
        uidType = null;
        Mode = "ddns";

        // The polling service is stopped here and again in onResume; only handler case 1 starts
        // it, after a successful login.
        stopService(new Intent(LoginActivity.this, Polling_service.class)); // "Service mode"
        Utilities.getversion(LoginActivity.this);

        // When debug recording is on, the log file is set up and then emptied at each start of
        // this page.
        if (Config.debug_record == true) {
            //define logcat path in here <1.> path ; <2.> filename ; <3.> Title
            DebugLog.getInstance().init(getApplicationContext(), Config.debug_record, Config.debug, "Enshare-temp", "EnShareLog", "EnGenius EnShare " + Config.version);
            DebugLog.resetLogFile();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString("mode");
            if(value != null) {
                // A "reboot" extra shows a loading dialog that a single-thread scheduler dismisses
                // 60 seconds later. Calling shutdown right after schedule still lets that delayed
                // task run, because the executor's default policy keeps delayed tasks after
                // shutdown.
                if(value.equals("reboot")) {
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    Dialog dialog = new Dialog(LoginActivity.this, R.style.My_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.login_loading);
                    ((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.rebooting));
                    dialog.show();
                    scheduler.schedule(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 60, TimeUnit.SECONDS);
                    scheduler.shutdown();
                }
            }
        }

        //region ********** init data **********
        TransferAgent.init(this);

        // Resets the shared flags that later screens read: no firmware warning, mode 1, and the
        // login-error flag.
        Config.warnning = false;
        Config.mode = 1;
        Config.login_error = true;
        show_clear = false;
        File f = new File(SD_PATH + FILE_PATH);
        if (!f.exists())
            f.mkdirs();

        local = (ProgressBar) findViewById(R.id.local_progressBar);
        local.setVisibility(View.INVISIBLE);

        uname = (EditText) findViewById(R.id.login_et_username);
        pw = (EditText) findViewById(R.id.login_et_password);
        ip = (EditText) findViewById(R.id.login_et_ipo);

        uname.clearFocus();
        pw.clearFocus();
        ip.clearFocus();

        via = (TextView) findViewById(R.id.textView1);

        // Any music playback and its notification are stopped on reaching the login page.
        if (Player_music.getInstance() != null) {
            Player_music.getInstance().cancelNotification();
            Player_music.getInstance().pausePlayer();
        }

        uname.clearFocus();
        pw.clearFocus();
        ip.clearFocus();

        text_verison = (TextView) findViewById(R.id.textView_version);
        // Debug builds get a trailing "b" on the version label.
        String mVersionCode = "v1.3." + "1810241";
        if(Config.DEBUG) {
            mVersionCode = mVersionCode+"b";
        }
        text_verison.setText(mVersionCode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved "mode" decides whether the address field shows the saved ID or the saved
        // address; the non-EnMesh branch below does this again.
        if (prefs.getString("mode", "").equals("uid")) {
            Mode = "uid";
            priviousUid = prefs.getString("uid", "");
            ip.setText(priviousUid);
        } else {
            Mode = "ddns";
            ip.setText(prefs.getString("ipaddress", ""));
        }

        about = (ImageButton) findViewById(R.id.login_btn_info);
        about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RouterInfoActivity.class);
                startActivity(intent);
            }
        });

        btn = (ImageButton) findViewById(R.id.login_btn_login);
        btn.setOnClickListener(this);

        remoteChk = (CheckBox) findViewById(R.id.login_cb_remote);
        rl_uid = (RelativeLayout) findViewById(R.id.rl_uid);

        // Fades the ID row out or in over 500 ms when remote login is toggled; setFillAfter keeps
        // the final alpha, so the row stays hidden or shown.
        remoteChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ip.clearFocus();
                ip.setFocusableInTouchMode(true);
                ip.setFocusable(true);
                AlphaAnimation alphaAnimation_dis = new AlphaAnimation(1, 0);
                AlphaAnimation alphaAnimation_apr = new AlphaAnimation(0, 1);
                if (!remoteChk.isChecked()) {
                    remoteChk.setChecked(false);
                    alphaAnimation_dis.setDuration(500);
                    alphaAnimation_dis.setFillAfter(true);
                    rl_uid.startAnimation(alphaAnimation_dis);
                } else if (remoteChk.isChecked()) {
                    remoteChk.setChecked(true);
                    alphaAnimation_apr.setDuration(500);
                    alphaAnimation_apr.setFillAfter(true);
                    rl_uid.startAnimation(alphaAnimation_apr);

                }
            }
        });

        boolean saved = prefs.getBoolean("saved", false);

        chk = (CheckBox) findViewById(R.id.login_cb_rember);
        chk.setChecked(saved);

        // Shows a dropdown under the address field that suggests the typed text plus the fixed
        // DDNS suffix; tapping it copies that text into the field. For example, typing "abc"
        // offers "abc" with the suffix, while typing "a.b" closes the popup.
        TextWatcher tr = new TextWatcher() {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            View popUpView = layoutInflater.inflate(R.layout.ip_popup, null);
            TextView popUp = (TextView) popUpView.findViewById(R.id.ip_popup_textView);
            final PopupWindow popupWindow = new PopupWindow(
                    popUpView,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Touches outside the popup arrive as ACTION_OUTSIDE and close it; other touches are
            // passed on.
            OnTouchListener cancel_pop = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            };

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The suggestion is rebuilt on every change, and the click handler copies it in,
                // hides the keyboard, and drops focus, which closes the popup through the focus
                // listener.
                popUp.setText(s + ".routerdns.example");
                popUp.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ip.setText(popUp.getText());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(LoginActivity.this.btn.getWindowToken(), 0);
                        ip.clearFocus();
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count is 0 when nothing is being replaced, as when typing into an empty field or
                // adding characters, so the popup opens only on insertion.
                if (count == 0) {
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setOutsideTouchable(false);

                    popupWindow.setTouchInterceptor(cancel_pop);
                    // showAsDropDown needs the field attached to a window, so the popup is skipped
                    // while the field has no window token.
                    if (ip.getWindowToken() != null) {
                        popupWindow.showAsDropDown(ip, 0, 0);
                    }
                    ip.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus)
                                popupWindow.dismiss();
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A selection end of 0 means the field is empty or the cursor is at its start; in
                // either case the suggestion is hidden.
                if (ip.getSelectionEnd() == 0) {
                    popupWindow.dismiss();
                    return;
                }
                // Text that already contains a dot is taken as a full host, so no suffix is
                // offered.
                if (ip.getText().toString().contains(".")) {
                    popupWindow.dismiss();
                    return;
                }
                popUp.setText(ip.getText() + ".routerdns.example");
            }
        };

        // Goes back to MainActivity, clearing the activities above it, and closes this page.
        findViewById(R.id.text_back_to_storage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();
            }
        });

        temp = this.getIntent().getExtras();
        if (temp != null) {
            isFromEnMesh = temp.getBoolean("isFromEnMesh", false);
        } else {
            isFromEnMesh = false;
        }

        // Launch from the other screen: the spinner is shown first, the fields and checkbox are
        // filled from the extras, and performClick runs onClick right away to start the login.
        if (isFromEnMesh) {
            btn_close();
            String strUser = temp.getString("strUser", "");
            String strPass = temp.getString("strPass", "");
            String strUid = temp.getString("strUid", "");

            Boolean islocal = temp.getBoolean("islocal", false);
            uname.setText(strUser);
            pw.setText(strPass);
            ip.setText(strUid);
            remoteChk.setChecked(!islocal);

            if(islocal) {
                rl_uid.setVisibility(View.INVISIBLE);
            }

            btn.performClick();
        } else {
            // Normal launch: the form is restored from the default preferences. The address field
            // is set to the saved ID and then replaced by the saved address when the mode is not
            // "uid".
            String USER = prefs.getString("username", "");
            uname.setText(USER);

            String PW = prefs.getString("password", "");
            pw.setText(PW);

            priviousUid = prefs.getString("uid", "");
            ip.setText(priviousUid);

            if (prefs.getString("mode", "").equals("uid")) {
                priviousUid = prefs.getString("uid", "");
                ip.setText(priviousUid);
            } else {
                ip.setText(prefs.getString("ipaddress", ""));
            }

            // The ID row starts hidden unless remote login was checked last time.
            boolean remote_login = prefs.getBoolean("remote_login", false);
            remoteChk.setChecked(remote_login);
            if(!remote_login) {
                rl_uid.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        isVisibleFromUser = false;
        super.onPause();
    }

    @Override
    protected void redirectToLoginPage(Context context) {
        if (!isVisibleFromUser){
            if(DEBUG){Log.d("EnShare" ,"Redirect to Login");}
            super.redirectToLoginPage(context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisibleFromUser = true;
        // After a language change the activity restarts itself so the new strings load; nothing
        // else runs on that pass.
        if (RouterActivity.languageChanged) {
            RouterActivity.languageChanged = false;
            finish();
            startActivity(getIntent());
            return;
        }
        Config.mode = 1;
        // Returning mid-load re-enables the button, except on the first return after an EnMesh
        // launch, which only clears the flag.
        if (isloading) {
            if (isFromEnMesh == false) {
                btn_open(14);
            }
            if (isFromEnMesh == true) {
                isFromEnMesh = false;
            }
        }
        stopService(new Intent(LoginActivity.this, Polling_service.class)); // "Service Mode"

    }


    public String inttoIP(int gateway) {
        String gatewayStr = "";
        gatewayStr = (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
        return gatewayStr;
    }

    /**
     * Anything with a dot, including a full DDNS URL, counts as a host: "host.example.net" gives
     * "ddns", while "abc123" gives "uid".
     */
    private void checkUidOrDDNS() {
        String ipString = ip.getText().toString();
        if (isValidDDNS(ipString)) {
            Mode = "ddns";
        } else if (ipString.contains(".")) {
            Mode = "ddns";
        } else {
            Mode = "uid";
        }

        if (DEBUG) Log.i("EnShare", "Connect Mode: " + Mode);
    }

    /**
     * Dims the button to 65% alpha when it is disabled.
     */
    private void setLoginBtnEnable(boolean enabled) {
        btn.setEnabled(enabled);
        btn.setAlpha(enabled ? 1f : 0.65f);
    }

    @Override
    public void onClick(View v) {

        // If tunnel setup fails, message 4 is already posted and the click does nothing else.
        if (!initTunnel())
            return;

        if (v.getId() == R.id.login_btn_login) {
            checkUidOrDDNS();

            // The remote path leaves the tunnels to remoteLogin. The local path stops all tunnels,
            // clears the master address and ID, cancels pending requests, and forces normal login
            // mode before it checks anything.
            if (remoteChk.isChecked()) {
                remoteLogin();
            } else {
                FileUtil.writeLogToFile("User pressed the Local Login");
                TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;
                TransferAgent.cancelRequests();
                Config.mode = 1;
                Config.login_mode = "local";
                Config.connectmode = "Local";
                Config.apiIP_master = "";
                TunnelUtil.stopAllTunnels();
                TunnelUtil.uidMaster = "";

                // Each failed check has already shown its dialog and re-enabled the button, so
                // returning is enough.
                if (checkUserNamePW() == false)
                    return;

                if (!checkConnection()) {
                    showAlertDialog_ok(LoginActivity.this.getString(R.string.internet_connection_fail));
                    btn_open(1);
                    return;
                }
                btn_close();
                //region ********** Create thread to login local router **********
                thread_local = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Runs off the main thread because callLogin blocks on network responses.
                        wifi = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
                        dhcp = wifi.getDhcpInfo();

                        // Config.udp_ip is used first, or the EnMesh extra "strIp" when launched
                        // that way. An empty value falls back to a fixed default when DHCP has no
                        // gateway, or otherwise to the decoded gateway.
                        String ip = Config.udp_ip;
                        if(isFromEnMesh){
                            ip = temp.getString("strIp", "");
                        }

                        // A gateway of 0 means DHCP reports none, for example when the device is
                        // not on Wi-Fi.
                        if (Integer.valueOf(String.valueOf(dhcp.gateway)) == 0) {
                            if (ip.equals(""))
                                ip = "192.168.0.1";
                            Config.apiIP = Config.ssl + ip + ":" + Config.login_port + "/";
                        } else {
                            if (ip.equals(""))
                                ip = inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)));

                            if (http_mode == 0) {
                                Config.apiIP = Config.ssl + ip + ":" + Config.login_port + "/";
                                Config.downloadIP = "http://" + ip + ":9000/";
                                Config.uploadIP = "http://" + ip + ":2000";
                                if (DEBUG)
                                    Log.e("apiIP", Config.apiIP);
                                if (DEBUG)
                                    Log.e("downloadIP", Config.downloadIP);
                                if (DEBUG)
                                    Log.e("uploadIP", Config.uploadIP);
                            } else {
                                Config.apiIP = Config.ssl + ip + ":" + Config.login_port + "/";
                                Config.downloadIP = "http://" + ip + ":9000/";
                                Config.uploadIP = "http://" + ip + ":2000";
                                if (DEBUG)
                                    Log.e("apiIP", Config.apiIP);
                                if (DEBUG)
                                    Log.e("downloadIP", Config.downloadIP);
                                if (DEBUG)
                                    Log.e("uploadIP", Config.uploadIP);
                            }
                        }
                        // showResult posts the outcome to handler; no UI is touched on this
                        // thread.
                        callLogin();
                        showResult();
                    }
                });
                //endregion
                thread_local.start();
            }
        }
    }

    private void remoteLogin() {
        // Puts remote mode in place and tears down any earlier tunnels before validating, so a
        // failed check leaves no tunnel behind.
        wifi = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        dhcp = wifi.getDhcpInfo();
        TransferAgent.cancelRequests();
        Config.mode = 1;
        Config.login_mode = "remote";
        Config.apiIP_master = "";
        TunnelUtil.stopAllTunnels();
        TunnelUtil.uidMaster = "";

        if (!checkConnection()) {
            showAlertDialog_ok(LoginActivity.this.getString(R.string.internet_connection_fail));
            btn_open(2);
            return;
        }
        // Requires both username and address; the password may be empty.
        if (checkAllInput()) {
            EditText et_ip;
            et_ip = (EditText) findViewById(R.id.login_et_ipo);
            String ip = et_ip.getText().toString();

            btn_close();
            // UID/DDNS 偵測
            // ********** Choose for DDNS mode server site **********
            if (Mode.equals("ddns")) {
                Config.connectmode = "IP/DDNS";
                TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;
                remoteip = ip;
                // For suffix hosts, the stored capability picks port 9091 or 9090 through setport.
                // This must run before the URLs below are built, because they read Config.ssl and
                // login_port. Other hosts keep the current port.
                if (remoteip.endsWith(".routerdns.example")) {
                    checkAgentCapability(remoteip);
                }
                FileUtil.writeLogToFile("User pressed the Remote Login-DDNS");
                Config.uploadIP = "http://" + ip + ":2000";
                Config.apiIP = Config.ssl + ip + ":" + Config.login_port + "/";
                Config.downloadIP = "http://" + ip + ":9000/";

                if (DEBUG)
                    Log.e("apiIP", Config.apiIP);
                if (DEBUG)
                    Log.e("downloadIP", Config.downloadIP);
                //region ********** Create thread to login remote router(DDNS server) **********
                startRemoteLogin();
                //endregion
            } else {
                // ********** Choose for UID mode server site **********
                FileUtil.writeLogToFile("User pressed the Remote Login-UID");
                // UID mode: the typed text becomes the tunnel ID, and the stored capability for
                // that ID sets the port before the tunnel config is applied.
                TunnelUtil.loginMode = TunnelUtil.LOGIN_UID;
                TunnelUtil.isTunnelIgnored = false;

                TunnelUtil.uid = ip;
                checkAgentCapability(TunnelUtil.uid);
                if (TunnelUtil.setTunnelConfig("signal1.routerdns.example", 443) == false) {
                    handler.sendEmptyMessage(4);
                    return;
                }

                //region ********** Create thread to login remote router(UID server) **********
                thread_tunnel = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Works out which network the phone is on, so the cache of networks where
                        // a UID login worked for this ID can decide which method to try first.
                        Message msg = new Message();
                        modeCurrent = "";
                        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo info = connectManager.getActiveNetworkInfo();
                        NetworkInfo mobilenetworkinfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        // Wifi連線資訊
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
                        // 取得目前連接WiFi
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        if (info != null && info.getTypeName().equals("WIFI")) {// 若連線為WIFI
                            modeCurrent = wifiInfo.getBSSID(); // 取得連接WIFI的MAC位址
                            if (DEBUG)
                                Log.e("Wifi BSSID", modeCurrent);
                        } else if (mobilenetworkinfo != null) {// 連線為3G
                            modeCurrent = "3G";
                        }
                        uidCache = getSharedPreferences("uidCache", 0);

                        // The set is copied into a new LinkedHashSet so it can be changed and
                        // written back; an ID with nothing stored gives an empty set.
                        cacheInfos = new LinkedHashSet<String>(uidCache.getStringSet(TunnelUtil.uid, new LinkedHashSet<String>()));
                        for (String item : cacheInfos) {
                            if (DEBUG)
                                Log.e("cacheInfos", item);
                        }

                        // Unless pure_uid is set, cached networks try UID first and others try
                        // DDNS first; with pure_uid only UID runs, with every error shown.
                        if (Config.pure_uid == false) {
                            boolean condition1 = true;
                            if (!modeCurrent.equals("3G")) { // WIFI
                                condition1 = cacheInfos.contains(modeCurrent); // 判斷MAC位址是否在快取，是(true)否(false)
                            }

                            // It is a hit when the cache is not empty and holds the current
                            // network. For example, on mobile data with "3G" in the cache, UID is
                            // tried first, while a Wi-Fi BSSID that is not stored goes to DDNS
                            // first.
                            if ((cacheInfos.size() != 0)
                                    && (!modeCurrent.equals("3G") || cacheInfos.contains("3G"))
                                    && condition1) {
                                // 有在快取資料裡
                                if (DEBUG)
                                    Log.e("State", "UID");

                                // 先用UID登入嘗試
                                UID(false, false);
                                // The fallback runs only if the silent UID attempt got no OK,
                                // GUEST or ERROR answer and did not leave the login page.
                                if (checkLogingPortOK() == false && isInLoginPage) {
                                    // UID失敗使用DDNS登入
                                    DDNS();
                                    callLogin();
                                    showResult();
                                }
                            } else {
                                // 快取內沒有此WIFI或3G的資料
                                if (DEBUG)
                                    Log.e("State", "DDNS");

                                // 優先使用DDNS乎叫登錄
                                DDNS();
                                callLogin();
                                // If DDNS fails at port 9091, UID is tried without showing tunnel
                                // errors. At 9090, UID shows them, since no further retry on the
                                // other port follows.
                                if (showResult2(false, false) == false) {
                                    // 使用DDNS登入錯誤
                                    if (Config.login_port == 9091)
                                        UID(false, true);
                                    else
                                        UID(true, false); // 顯示錯誤
                                }
                            }
                        } else {
                            UID(true, true);
                        }
                    }
                });
                //endregion
                thread_tunnel.start();
            }
        }
    }

    /**
     * True when the server gave any definite answer (OK, GUEST or ERROR), as recorded by
     * showResult2. It empties loginResult in both branches, so each answer is read only once.
     */
    private boolean checkLogingPortOK() {
        if (loginResult.equals("OK") || loginResult.equals("GUEST") || loginResult.equals("ERROR")) {
            loginResult = "";
            return true;
        } else {
            loginResult = "";
            return false;
        }
    }

    /**
     * True only for OK or GUEST without an SSL error; every other outcome returns false.
     */
    private boolean checkLogingOK() {
        if (TransferAgent.mSSLError) {
            return false;
        }

        if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {
            return true;
        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            return false;
        } else if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {
            return false;
        } else {
            return false;
        }
    }

    //region ********** DDNS **********
    private void DDNS() {
        FileUtil.writeLogToFile("DDNS Remote Login");
        uidType = UIDType.DDNS_UID;
        Config.connectmode = "UID.EnGeniusDDNS";
        String ddnsHost = TunnelUtil.uid + ".routerdns.example";
        FileUtil.writeLogToFile("DDNS Remote Login");
        Config.uploadIP = "http://" + ddnsHost + ":2000";

        // Both branches build the same API and download URLs from the current scheme and login
        // port.
        if (Config.mode == 0) {
            Config.apiIP = Config.ssl + ddnsHost + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ddnsHost + ":9000/";
            if (DEBUG)
                Log.e("apiIP", Config.apiIP);
            if (DEBUG)
                Log.e("downloadIP", Config.downloadIP);
        } else {
            Config.apiIP = Config.ssl + ddnsHost + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ddnsHost + ":9000/";
            if (DEBUG)
                Log.e("apiIP", Config.apiIP);
            if (DEBUG)
                Log.e("downloadIP", Config.downloadIP);
        }
    }

    //endregion
    private void UID(boolean showMsg, boolean again) {
        // initTunnel does nothing here once set up. The 9091 tunnel is opened without keep-alive
        // before any request goes through it.
        initTunnel();
        uidType = UIDType.NORMAL_UID;
        Config.connectmode = "UID";
        time = System.currentTimeMillis();
        if (TunnelUtil.open9091TunnelWihtOutKeepAlive()) {
            time = System.currentTimeMillis() - time;
            if (DEBUG)
                Log.e("Time9091", time + "");
            time = System.currentTimeMillis();
            if (showMsg) {
                handler.sendEmptyMessage(5);
            }

            // The login runs on its own thread so it can overlap with opening the 9000 tunnel
            // below; when silent, it also sets isInLoginPage from whether the login succeeded.
            thread_tunnel_2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    callLogin();
                    if (showMsg)
                        showResult2(true, again);
                    else {
                        if (Config.login_port == 9091)
                            showResult2(true, false);
                        else
                            showResult2(true, false);
                        isInLoginPage = checkLogingOK() ? false : true;
                    }
                    time = System.currentTimeMillis() - time;
                    if (DEBUG)
                        Log.e("TimeLogin", time + "");
                    time = System.currentTimeMillis();

                }
            });
            thread_tunnel_2.start();
            // Tunnel error codes 7 and 8 are posted as handler cases 7 and 8, and any other
            // failure as 4, but only when showMsg is true.
            if (TunnelUtil.open9000Tunnel() == false) {
                if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                    if (showMsg)
                        handler.sendEmptyMessage(TunnelUtil.errorcode);
                } else {
                    if (showMsg)
                        handler.sendEmptyMessage(4);
                }
            }

            try {
                // The join makes UID return only after callLogin and its result check have
                // finished, so the caller can read loginResult and isInLoginPage.
                thread_tunnel_2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // If the 9091 tunnel cannot open, no login is attempted; only the error code is
            // posted, and only when showMsg is true.
            if (TunnelUtil.errorcode == 7
                    || TunnelUtil.errorcode == 8) {

                if (showMsg)
                    handler.sendEmptyMessage(TunnelUtil.errorcode);
            } else {
                if (showMsg)
                    handler.sendEmptyMessage(4);
            }
        }
    }

    private boolean checkAllInput() {
        EditText uName, ipString;
        uName = (EditText) findViewById(R.id.login_et_username);
        ipString = (EditText) findViewById(R.id.login_et_ipo);
        boolean chk = false;

        // Each case shows one dialog and re-enables the button. For example, an empty username and
        // address gives the all-empty message rather than two separate ones.
        if (uName.getText().toString().trim().equals("") && ipString.getText().toString().trim().equals("")) {
            showAlertDialog_ok(LoginActivity.this.getString(R.string.all_input_empty));
            btn_open(3);
            chk = false;
        } else if (uName.getText().toString().trim().equals("")) {
            showAlertDialog_ok(LoginActivity.this.getString(R.string.name_input_empty));
            btn_open(4);
            chk = false;
        } else if (ipString.getText().toString().trim().equals("")) {
            showAlertDialog_ok(LoginActivity.this.getString(R.string.ip_input_empty));
            btn_open(5);
            chk = false;
        } else {
            chk = true;
        }
        return chk;
    }

    private boolean checkUserNamePW() {
        EditText uName;
        uName = (EditText) findViewById(R.id.login_et_username);

        // The local path checks only the username; the address comes from the network instead.
        if (uName.getText().toString().trim().equals("")) {
            showAlertDialog_ok(LoginActivity.this.getString(R.string.name_input_empty));
            btn_open(6);
            return false;
        } else {
            return true;
        }
    }

    // Escape characters that would break the JSON login body
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Logs in to the remote router on a thread of its own, with Config.apiIP as it is set. */
    private void startRemoteLogin() {
        // Reads Config.apiIP when the thread runs, so handler case 3 can change the port and call
        // this again.
        thread_remote = new Thread(new Runnable() {
            @Override
            public void run() {
                callLogin();
                showResult();
            }
        });
        thread_remote.start();
    }

    String loginResult ="";
    private void callLogin() {

        EditText uName, pWord, ipString;

        uName = (EditText) findViewById(R.id.login_et_username);
        pWord = (EditText) findViewById(R.id.login_et_password);
        ipString = (EditText) findViewById(R.id.login_et_ipo);
        // The static copies are refreshed from the fields on every attempt, before anything is
        // sent.
        userName = uName.getText().toString();
        password = pWord.getText().toString();
        CheckBox cb = (CheckBox) findViewById(R.id.login_cb_rember);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Remember whether remote login is checked
        editor.putBoolean("remote_login", remoteChk.isChecked());

        // When remember is off, username, password, ID and address are cleared. The block below
        // then stores the value for the current mode again, so for example a UID login keeps its
        // ID while the address is emptied.
        if (cb.isChecked()) {
            editor.putString("username", uName.getText().toString());
            editor.putString("password", pWord.getText().toString());
            editor.putBoolean("saved", true);
        } else {
            editor.putString("username", "");
            editor.putString("password", "");
            editor.putBoolean("saved", false);
            editor.putString("uid", "");
            editor.putString("ipaddress", "");
        }

        // Save device ip to the SharedPreferences.
        if (Mode.equals("uid")) {
            editor.putString("mode", "uid");
            editor.putString("uid", ipString.getText().toString());
        } else {
            editor.putString("mode", "ddns");
            editor.putString("ipaddress", ipString.getText().toString());
        }

        // commit writes synchronously, so the preferences are on disk before the blocking request
        // starts.
        editor.commit();

        if (Config.debug && DEBUG)
            Log.e("Login ip", Config.apiIP);

        // Sends the credentials as a JSON body to the "Login" action and blocks until
        // TransferAgent records the response.
        TransferAgent.sendRequest(Config.apiIP, "Login", "{\n" + "  \"AdminUsername\" : \"" + escapeJson(uName.getText().toString()) + "\",\n" + " \"AdminPassword\" : \"" + escapeJson(pWord.getText().toString()) + "\" \n" + "}");
        TransferAgent.waitToResponse_Login();

        // When a redirect is reported, one request goes to each of the download and upload URLs
        // before the login is sent again. The log lines record each URL as it stands after its
        // call.
        if (TransferAgent.redirect != null) {
            FileUtil.writeLogToFile("Router in Double Nat, Redirect " + Config.login_port + " Port to: " + Config.apiIP);
            TransferAgent.sendRequest(Config.downloadIP);
            TransferAgent.waitToResponse_Login();
            FileUtil.writeLogToFile("Router in Double Nat, Redirect 9000 Port: " + Config.downloadIP);
            TransferAgent.sendRequest(Config.uploadIP);
            TransferAgent.waitToResponse_Login();
            FileUtil.writeLogToFile("Router in Double Nat, Redirect 2000 Port: " + Config.uploadIP);
            TransferAgent.sendRequest(Config.apiIP, "Login", "{\n" + "  \"AdminUsername\" : \"" + escapeJson(uName.getText().toString()) + "\",\n" + " \"AdminPassword\" : \"" + escapeJson(pWord.getText().toString()) + "\" \n" + "}");
            TransferAgent.waitToResponse_Login();
        }
        if (DEBUG)
            Log.d("return message", "" + TransferAgent.mLoginResult);
    }

    private void showResult() {
        // An SSL failure is reported as a system time error (message 0), and the result is nulled.
        if (TransferAgent.mSSLError == true) {
            handler.sendEmptyMessage(0);
            TransferAgent.mLoginResult = null;
            return;
        }

        // GUEST sets guest user mode; OK keeps admin. Before the new session's queries, the
        // per-router Wi-Fi, IP and radio fields in TransferAgent and RouterActivity are reset to
        // empty or false.
        if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

            Config.user_mode = "admin";
            Config.fw_version_login = TransferAgent.mFWVersion_Login;
            if (TransferAgent.mLoginResult.equals("GUEST")) {
                Config.user_mode = "guest";
                FileUtil.writeLogToFile("User use the [Guest Account] to login.");
            } else
                FileUtil.writeLogToFile("User use the [Admin Account] to login.");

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
            TransferAgent.mRadioId[0+1] = "";
            TransferAgent.mRadioId[0] = "";
            RouterActivity.mSetEanbled[0] = false;
            RouterActivity.mSetEanbled[1] = false;
            TransferAgent.mEnable_24GHz = "";
            TransferAgent.mEnable_5GHz = "";

            if (Config.login_mode.equals("remote")) {
                saveAgentCapability();
            }

            // If the session is on HTTPS but the router says it supports HTTP, message 3 switches
            // to port 9090 and retries.
            if (Config.ssl.equals("https://") && isAgentSupportHttp()) {
                handler.sendEmptyMessage(3);
                return;
            }

            TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);
            TransferAgent.waitToResponse_Login();

            // A missing system-information reply also goes to message 3, so the first HTTPS
            // failure is retried over HTTP.
            if (!TransferAgent.getResponse) {
                handler.sendEmptyMessage(3);
                return;
            }

            Config.fw_version = TransferAgent.mFWVersion;

            if (!TransferAgent.getResponse) {
                handler.sendEmptyMessage(3);
                return;
            } else {
                // check device partition
                TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null);
                TransferAgent.waitToResponse_Login();

                Config.patition = "default";
                Config.warnning = false;
                // MESSHU: check device type and firmware version and show warning
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (devicecheck()) {
                            Config.warnning = true; // show warning
                        }
                        handler.sendEmptyMessage(1);
                    }
                }).start();
            }
        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            handler.sendEmptyMessage(2);
        } else if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Returns true only when the login is OK or GUEST and the system information was answered.
     * showMsg controls the SSL and wrong-password dialogs, and again controls the message 3 retry
     * on missing replies.
     */
    private boolean showResult2(boolean showMsg, boolean again) {
        if (TransferAgent.mSSLError == true) {
            if (showMsg)
                handler.sendEmptyMessage(0);
            TransferAgent.mLoginResult = null;
            return false;
        }
        if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

            // Kept for checkLogingPortOK, which the tunnel thread reads after UID to decide on the
            // DDNS fallback.
            loginResult = TransferAgent.mLoginResult;
            Config.fw_version_login = TransferAgent.mFWVersion_Login;
            Config.user_mode = "admin";
            if (TransferAgent.mLoginResult.equals("GUEST")) {
                Config.user_mode = "guest";
                FileUtil.writeLogToFile("User use the [Guest Account] to login.");
            } else
                FileUtil.writeLogToFile("User use the [Admin Account] to login.");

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
            TransferAgent.mRadioId[0+1] = "";
            TransferAgent.mRadioId[0] = "";
            RouterActivity.mSetEanbled[0] = false;
            RouterActivity.mSetEanbled[1] = false;
            TransferAgent.mEnable_24GHz = "";
            TransferAgent.mEnable_5GHz = "";

            // Saved on both remote paths, so the next login to this ID or host starts on the
            // matching port.
            saveAgentCapability();

            // This retry is posted whatever the flags are, so an HTTPS session to an HTTP-capable
            // router always moves to port 9090.
            if (Config.ssl.equals("https://") && isAgentSupportHttp()) {
                handler.sendEmptyMessage(3);
                return false;
            }

            TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);
            TransferAgent.waitToResponse_Login();
            if (!TransferAgent.getResponse) {
                if (again)
                    handler.sendEmptyMessage(3);
                return false;
            }

            Config.fw_version = TransferAgent.mFWVersion;

            if (!TransferAgent.getResponse) {
                if (again)
                    handler.sendEmptyMessage(3);
                return false;
            } else {
                //region ********** check device partition, type, and firmware version **********
                //GetDeviceSettings
                TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null);
                TransferAgent.waitToResponse_Login();

                Config.patition = "default";
                Config.warnning = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (devicecheck()) {
                            Config.warnning = true; // show warning
                        }
                        handler.sendEmptyMessage(1);
                    }
                }).start();
                //endregion
            }
            return true;
        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            loginResult = TransferAgent.mLoginResult;
            if (showMsg)
                handler.sendEmptyMessage(2);
            return false;
        } else if (TransferAgent.getResponse && !TransferAgent.getResponse_refused) {
            return false;
        } else {
            if (again)
                handler.sendEmptyMessage(3);
            return false;
        }
    }

    /**
     * True as soon as any network reports CONNECTED; no manager, or no network list, gives false.
     */
    private boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo network[] = cm.getAllNetworkInfo();
            if (network != null) {
                for (int i = 0; i < network.length; i++) {
                    if (network[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same alert as showAlertDialog_ok, but its OK button also opens InformationActivity.
     */
    private void showAlertDialog(String msg){
        if (back) {
            dialog = new Dialog(this, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog_help);

            ((TextView) dialog.findViewById(R.id.message)).setText(LoginActivity.this.getString(R.string.oops));
            ((TextView) dialog.findViewById(R.id.dialog_tv_msg)).setText(msg);

            (dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null)
                        dialog.dismiss();
                    Intent firstpage = new Intent(LoginActivity.this, InformationActivity.class);
                    startActivity(firstpage);
                }
            });

            dialog.show();
        }
    }

    /**
     * Shown only while back is true; OK just dismisses the dialog.
     */
    private void showAlertDialog_ok(String msg) {
        if (back) {
            dialog = new Dialog(this, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog1);
            ((TextView) dialog.findViewById(R.id.message)).setText(LoginActivity.this.getString(R.string.oops));
            ((TextView) dialog.findViewById(R.id.dialog_tv_msg)).setText(msg);
            (dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Only for model type "1", and only while Config.isFirmwareDetected is set. That flag is
     * cleared here, so the check runs once until it is set again. It returns true when
     * Config.lastFirmwareVersion is non-empty after firmware_detect.
     */
    public boolean devicecheck() {
        if (!(TransferAgent.mModelType.equals("1"))) { // //1：Router
            return false;
        }
        if (!Config.isFirmwareDetected)
        {
            return false;
        } else {
            Config.isFirmwareDetected = false;
            Utilities.firmware_detect(LoginActivity.this, TransferAgent.mModelName, Config.fw_version_login);
            if (Config.lastFirmwareVersion.equals("")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Shows the spinner and locks the button. The fixed 0.7 alpha animation is kept after it ends
     * by setFillAfter.
     */
    public void btn_close() {

        isloading = true;

        local.setVisibility(View.VISIBLE);
        btn.setEnabled(false);
        btn.setClickable(false);
        btn.setAlpha(0.65f);
        AlphaAnimation alphaAnimation_dis = new AlphaAnimation(0.7f, 0.7f);
        alphaAnimation_dis.setFillAfter(true);
        btn.startAnimation(alphaAnimation_dis);
    }

    /**
     * Undoes btn_close and resets the port to 9091, so the next attempt starts over HTTPS.
     */
    public void btn_open(int from) {

        isloading = false;

        local.setVisibility(View.INVISIBLE);
        btn.setEnabled(true);
        btn.setClickable(true);
        btn.setAlpha(1f);
        AlphaAnimation alphaAnimation_apr = new AlphaAnimation(1.0f, 1.0f);
        alphaAnimation_apr.setFillAfter(true);
        btn.startAnimation(alphaAnimation_apr);
        setport(9091);
    }

    /**
     * Created with the activity on the main thread, so every case runs there; TunnelUtil also
     * receives it in initTunnel. Any exception in a case is swallowed.
     */
    final Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0://Time
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        // Message 0 comes from an SSL failure. The SSL flag is cleared so the next
                        // attempt is not read as failing too.
                        showAlertDialog_ok(LoginActivity.this.getString(R.string.systemtime_error));
                        TransferAgent.mSSLError = false;
                        btn_open(7);
                        break;

                    case 1:
                        if (back) {
                            // Success: polling starts and the tabs screen opens 1000 ms later at
                            // position 0, in a new task that clears the activities above it.
                            Intent intent = new Intent(LoginActivity.this, Polling_service.class);
                            startService(intent); // "Service Mode"

                            album = getSharedPreferences("album", 0);
                            if (DEBUG) Log.d("Status", Utilities.getCurrentTime() + " ok");
                            Intent goToMainPage = new Intent(LoginActivity.this, TabsActivity.class);
                            goToMainPage.putExtra("Position", 0);
                            goToMainPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Handler hand = new Handler();
                            hand.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(goToMainPage);
                                    RouterMainActivity.setmeshname("");
                                }
                            }, 1000);

                            FileUtil.writeLogToFile("Get the Router Device is " + TransferAgent.mModelName);

                            SharedPreferences.Editor  editor = uidCache.edit();
                            // Only UID-mode logins update the cache for TunnelUtil.uid. A DDNS
                            // success removes the current network, so that network tries DDNS
                            // first next time; a UID success adds it.
                            if (TunnelUtil.loginMode != TunnelUtil.LOGIN_NORMAL) {

                                ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo info = connectManager.getActiveNetworkInfo();
                                NetworkInfo mobilenetworkinfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                                if (info != null) {
                                    switch (uidType) {
                                        case DDNS_UID:
                                            cacheInfos.remove(modeCurrent);
                                            break;
                                        case NORMAL_UID:
                                            // The Wi-Fi cache holds at most 10 entries. At the
                                            // limit, a network already present moves to the end,
                                            // and otherwise the oldest entry other than "3G" is
                                            // dropped before adding. For example, 10 entries plus
                                            // a new BSSID stays at 10.
                                            if (cacheInfos.size() >= 10) {
                                                if (cacheInfos.contains(modeCurrent)) {
                                                    cacheInfos.remove(modeCurrent);
                                                    cacheInfos.add(modeCurrent);
                                                    break;
                                                }
                                                for (String item : cacheInfos) {
                                                    if (!item.equals("3G")) {
                                                        cacheInfos.remove(item);
                                                        break;
                                                    }
                                                }
                                                cacheInfos.add(modeCurrent);
                                            } else {
                                                cacheInfos.add(modeCurrent);
                                            }
                                            break;
                                    }

                                } else if (mobilenetworkinfo != null) { // 連線為3G

                                    switch (uidType) {
                                        case DDNS_UID:
                                            cacheInfos.remove(modeCurrent);
                                            break;
                                        case NORMAL_UID:
                                            // On mobile at the limit, an existing entry is left in
                                            // place; otherwise the oldest entry is removed,
                                            // whatever it is, before "3G" is added.
                                            if (cacheInfos.size() >= 10) {
                                                if (cacheInfos.contains(modeCurrent)) {
                                                    break;
                                                }
                                                Iterator<String> iterator = cacheInfos.iterator();
                                                if (iterator.hasNext()) {
                                                    String item = iterator.next();
                                                    cacheInfos.remove(item);
                                                }
                                                cacheInfos.add(modeCurrent);
                                            } else {
                                                cacheInfos.add(modeCurrent);
                                            }
                                            break;
                                    }
                                }
                                editor.putStringSet(TunnelUtil.uid, cacheInfos);
                            }
                            editor.apply();
                        }
                        break;

                    case 2://Login ERROR.
                        showAlertDialog_ok(LoginActivity.this.getString(R.string.login_failed));
                        btn_open(8);
                        break;

                    case 3://Check Port Error -> HTTP or HTTPS
                        // The HTTP port is the last try: a failure there ends with a connection
                        // error.
                        if (Config.login_port == 9090) {
                            showAlertDialog_ok(LoginActivity.this.getString(R.string.connection_fail));
                            btn_open(9);
                            break;
                        }
                        setport(9090);
                        if (Config.login_mode.equals("local"))
                            btn.performClick();
                        else if (Config.login_mode.equals("remote")) {
                            if (TunnelUtil.loginMode == TunnelUtil.LOGIN_NORMAL) {
                                Config.apiIP = Config.ssl + remoteip + ":" + Config.login_port + "/";
                                startRemoteLogin();
                            }
                        }
                        break;

                    case 4://Other ERROR.
                        showAlertDialog_ok(LoginActivity.this.getString(R.string.connection_fail));
                        btn_open(10);
                        break;

                    case 7://Other ERROR.
                        showAlertDialog_ok(LoginActivity.this.getString(R.string.connection_fail));
                        btn_open(11);
                        break;

                    case 8://Other ERROR.
                        showAlertDialog_ok(LoginActivity.this.getString(R.string.connection_fail));
                        btn_open(12);
                        break;

                    case 9:
                        showAlertDialog_ok(LoginActivity.this.getString(R.string.fm_check));
                        btn_open(13);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful scans with this request code are handled; the stored format is not
        // checked.
        if (requestCode == ACTIVITY_QRCODE_SCANNER && resultCode == Activity.RESULT_OK) {
            String scanResult = data.getStringExtra("SCAN_RESULT"); // 取得掃描的字串
            String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT"); // 取得掃描的格式

            boolean isDDNS = isValidDDNS(scanResult);
            if (isDDNS) {
                String s = scanResult.split("\\.")[0];
                String[] temp = s.split("://");
                ip.setText(temp[1]);
            } else {
                if (DEBUG)
                    Log.e("qrcode tent", scanResult);
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isValidDDNS(String ts) {
        // Only http with letters and digits before the fixed suffix matches, with an optional port
        // and trailing slash; https or hyphenated names do not.
        String reg = "http://[0-9a-zA-Z]+\\.routerdns\\.example(:[0-9]+)?/?";
        return Pattern.compile(reg).matcher(ts).matches();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing back stops later handler messages from showing dialogs or navigating after the
        // page is left; tunnels and pending requests are then torn down.
        back = false;
        TransferAgent.cancelRequests();
        Config.apiIP_master = "";
        TunnelUtil.stopAllTunnels();
        TunnelUtil.uidMaster = "";

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void setport(int port) {
        Config.ssl = (port == 9091) ? "https://" : "http://";
        Config.login_port = port;
        if (DEBUG)
            Log.e("setport", Config.login_port + "");
    }

    private boolean isAgentSupportHttp() {
        if (DEBUG)
            Log.e("Trans AgentC", TunnelUtil.uid + ":" + TransferAgent.mCapability);
        // Only capability "1" means the router supports HTTP; anything else returns false.
        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals(0)) {
            return false;
        } else if (TransferAgent.mCapability.equals("1")) {//1:HTTP.
            return true;
        }
        return false;
    }

    private void saveAgentCapability() {
        SharedPreferences prefs = getSharedPreferences("LinkAddress", 0);
        SharedPreferences.Editor editor = getSharedPreferences("LinkAddress", 0).edit();
        // Capability "" or "0" stores "HTTPS" and "1" stores "HTTP", under remoteip in DDNS mode
        // or under the ID otherwise. Any other value writes nothing.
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

        } else if (TransferAgent.mCapability.equals("1")) {//1:HTTP.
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
        editor.commit();
    }

    private void checkAgentCapability(String uid) {
        SharedPreferences prefs = getSharedPreferences("LinkAddress", 0);
        // A missing, empty or "HTTPS" entry gives port 9091; any other stored value, such as
        // "HTTP", gives 9090.
        connectMethod = prefs.getString(uid, null);
        if (connectMethod == null) {
            setport(9091);
            if (DEBUG)
                Log.e("connectMethod", "null");
        } else if (connectMethod.equals("") || connectMethod.equals("HTTPS")) {
            setport(9091);
            if (DEBUG)
                Log.e("connectMethod", " \"\" or HTTPS");
        } else {
            setport(9090);
            if (DEBUG)
                Log.e("connectMethod", "HTTP");
        }
    }

    private boolean initTunnel() {
        // Setup runs until it succeeds. Each failing step posts message 4 and returns false; after
        // success the debug level and local-tunnel ignore are set, and later calls return true at
        // once.
        if (!isInited) {
            if (!TunnelUtil.init_tunnel(handler)) {
                handler.sendEmptyMessage(4);
            } else {
                if (TunnelUtil.setTunnelConfig("signal1.routerdns.example", 443) == false) {
                    handler.sendEmptyMessage(4);
                    return isInited;
                }
                if (TunnelUtil.setRelayConfig("203.0.113.10", "<RELAY_USER>", "<RELAY_PASSWORD>") == false) {
                    handler.sendEmptyMessage(4);
                    return isInited;
                }

                isInited = true;
                TunnelUtil.setDebugLevel(2);
                TunnelUtil.setLocalTunnelIgnore();
            }
        }
        return isInited;
    }

}
