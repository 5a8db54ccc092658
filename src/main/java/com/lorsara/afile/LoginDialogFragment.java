/*
 * Drives the router sign-in dialog: it fills the form from saved preferences, and on the positive
 * button it logs in either locally through the Wi-Fi gateway or remotely, by an IP or DDNS host,
 * or by a UID reached through DDNS or tunnels. The blocking network work runs on background
 * threads. These threads write shared static state in Config, TransferAgent, TunnelUtil and
 * LoginActivity, wait for each response, and then post an integer code to the handler. The handler
 * runs on the thread that created the fragment. It shows an alert and re-enables the button,
 * retries on HTTP port 9090, or records the network in a per-UID cache and reports success to the
 * hosting activity. That activity must implement LoginDialogListener, and onCreateDialog must have
 * built the views before any login step touches them.
 */
package com.lorsara.afile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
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
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.R;
import com.lorsara.cloud.RouterActivity;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginDialogFragment extends DialogFragment {
    private final static boolean DEBUG = Config.DEBUG;

    public final static String FILE_PATH = "/MESSHU_Drive";
    public final static String FILE_PATH_open = "/.MESSHU_Drive-temp";
	public static final String INTENT_EXTRA_FOR_UPLOAD = "INTENT_EXTRA_FOR_UPLOAD";

	/**
	 * Request code that onActivityResult checks before it reads a scanned QR result.
	 */
	private static final int ACTIVITY_QRCODE_SCANNER = 1000;

    public static SharedPreferences album;

    int http_mode = 1;

    Dialog loginDialog = null;
    /**
     * Network identifiers loaded for the current UID by the remote UID thread: Wi-Fi BSSIDs or the
     * marker "3G". The handler edits this set after a successful login and writes it back under
     * that UID.
     */
    HashSet<String> cacheInfos;
    WifiManager wifi;
    DhcpInfo dhcp;

    /**
     * The four worker threads run login attempts so that the blocking TransferAgent and TunnelUtil
     * calls stay off the handler's thread; only thread_tunnel_2 is joined, by UID().
     */
    public Thread thread_local;
    public Thread thread_tunnel;
    public Thread thread_remote;
    public Thread thread_tunnel_2;

    private ProgressBar local;

    public enum UIDType {
        DDNS_UID,
        NORMAL_UID
    }

    private final String SD_PATH = Config.SD_PATH;
    String[] mDevice = { "ESR300", "ESR350", "ESR600", "ESR900", "ESR1200", "ESR1750" };
    String[] limit = { "1.2.0", "1.2.0", "1.2.0", "1.2.0", "1.2.0", "1.2.0" };
    Boolean show_clear = false;
    Boolean u_bg = false;
    Boolean p_bg = false;
    Boolean i_bg = false;

    /**
     * Becomes true only after initTunnel has configured TunnelUtil completely, so a failed setup
     * is tried again on the next button press.
     */
    private boolean isInited = false;

    /**
     * Preference file keyed by UID, holding the networks where a UID tunnel login worked. It is
     * static, so once the remote UID thread has loaded it, it stays non-null for later instances,
     * and the success handler then takes its cache-writing path.
     */
    public static SharedPreferences uidCache;
    private MaterialDialog rootDialog;
    private View v;
    String modeCurrent;
    /**
     * Set true when the dialog opens. The UID path sets it to whether the last login failed, and
     * the cached-UID branch falls back to DDNS only while it is true.
     */
    public boolean isInLoginPage = false;
    long time = 0;
    /**
     * Cleared by the cancel button. While false, alerts are suppressed and a late success message
     * does not call the listener or dismiss a second time.
     */
    Boolean back = true;
    private EditText uname;
    private EditText pw;
    private EditText ip;
    private CheckBox chk;
    private CheckBox remoteChk;
    private TextView via;
    /**
     * Last value read from the LinkAddress preferences by checkAgentCapability: null, "", "HTTPS"
     * or "HTTP".
     */
    String connectMethod;
    Handler mHandler_socket;
    private String priviousUid = "";

    private boolean isLoginForUpload = true;

    /**
     * Set in onAttach from the hosting context. The code receives 0 on cancel, RESULT_OK on
     * success and RESULT_CANCELED when the handler throws.
     */
    private LoginDialogListener listener;

    // 要呼叫 Activity 實作這個 interface 才可接收到 fragment 回傳資料
    public interface LoginDialogListener {
        /**
         * Called on the handler's thread or the button callback, with 0 for cancel,
         * Activity.RESULT_OK after a finished login, or Activity.RESULT_CANCELED when handling a
         * result failed.
         */
        public abstract void onFinishLoginDialog(int mode);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog cannot be cancelled and does not close itself on a button press, so it goes
        // away only through dismiss() in the cancel callback or in the handler.
        rootDialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .autoDismiss(false)
                .customView(R.layout.dialog_router_login, false)
                .positiveText(R.string.router_login_btn)
                .positiveColorRes(R.color.routerColorPrimary)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        login();
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .negativeColorRes(R.color.black)
                .onNegative(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel reports 0, which equals Activity.RESULT_CANCELED, and blocks
                        // later alerts and the success path through back.
                        listener.onFinishLoginDialog(0);
                        back = false;
                        dismiss();
                    }
                })
                .build();
        v = rootDialog.getCustomView();

        // Each time the dialog opens it clears global login state. It clears the SSL error flag,
        // starts on HTTPS port 9091, clears the UID type, assumes DDNS mode and stops the polling
        // service, so nothing from an earlier session leaks into this attempt.
        TransferAgent.mSSLError = false;
        setport(9091);
        isInLoginPage = true;
        LoginActivity.uidType = null;
        LoginActivity.Mode = "ddns";
        Intent mIntent = new Intent(getActivity(), Polling_service.class);
        getActivity().stopService(mIntent);

        Utilities.getversion(getActivity());

        // When debug recording is on, the debug log is set up with the app context and its file is
        // started fresh.
        if (Config.debug_record) {
            DebugLog.getInstance().init(getActivity().getApplicationContext(), Config.debug_record,
                    Config.debug, "MESSHU-temp", "MESSHULog",
                    "MESSHU Drive " + Config.version);
            DebugLog.resetLogFile();
        }

        TransferAgent.init(getActivity());
        Config.warnning = false;
        Config.mode = 1;
        Config.login_error = true;
        show_clear = false;

        // Creates the app's storage folder under Config.SD_PATH if it is missing; mkdirs returns
        // false on failure and the result is not checked.
        File folder = new File(SD_PATH + "/MESSHU_Drive");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        local = (ProgressBar) v.findViewById(R.id.local_progressBar);

        // Tints the spinner by hand only before Lollipop; later versions keep the theme's
        // drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            local.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(
                    getActivity(), R.color.routerColorPrimary), PorterDuff.Mode.SRC_IN);
        }

        local.setVisibility(View.INVISIBLE);

        uname = (EditText) v.findViewById(R.id.login_et_username);
        pw = (EditText) v.findViewById(R.id.login_et_password);
        ip = (EditText) v.findViewById(R.id.login_et_ipo);

        uname.clearFocus();
        pw.clearFocus();
        ip.clearFocus();

        via = (TextView) v.findViewById(R.id.textView1);

        // Stops music playback and removes its notification while the user signs in.
        if (Player_music.getInstance() != null) {
            Player_music.getInstance().cancelNotification();
            Player_music.getInstance().pausePlayer();
        }

        uname.clearFocus();
        pw.clearFocus();
        ip.clearFocus();

        // Fills the form from the default preferences written by callLogin. In "uid" mode the
        // address field shows the saved UID, and in any other mode the saved DDNS or IP address,
        // which replaces the UID set just above.
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String mode = s.getString("mode", "");
        String name = s.getString("username", "");
        uname.setText(name);
        String pwd = s.getString("password", "");
        pw.setText(pwd);
        String uid_ip = s.getString("uid", "");
        priviousUid = uid_ip;
        ip.setText(uid_ip);

        if (mode.equals("uid")) {
            LoginActivity.Mode = "uid";
            priviousUid = s.getString("uid", "");
            ip.setText(priviousUid);
        } else {
            LoginActivity.Mode = "ddns";
            String ddns_ip = s.getString("ipaddress", "");
            ip.setText(ddns_ip);
        }

        // Restores both check boxes. The remote box chooses the branch in login(), and the
        // remember box decides whether callLogin keeps the credentials.
        boolean remember = s.getBoolean("remote_login", false);
        remoteChk = (CheckBox) v.findViewById(R.id.login_cb_remote);
        remoteChk.setChecked(remember);

        boolean rememberpswdcheck = s.getBoolean("saved", false);
        chk = (CheckBox) v.findViewById(R.id.login_cb_rember);
        chk.setChecked(rememberpswdcheck);

        new TextWatcher() {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ip_popup, null);
            TextView text = (TextView) layout.findViewById(R.id.ip_popup_textView);
            PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            View.OnTouchListener touchListener = new View.OnTouchListener() {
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
                text.setText(s + ".routerddns.example");
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        ip.setText(text.getText());
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootDialog.getActionButton(DialogAction.POSITIVE).
                                getWindowToken(), 0);
                        ip.clearFocus();
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                if (count == 0) {
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setTouchInterceptor(touchListener);

                    if (ip.getWindowToken() != null) {
                        popupWindow.showAsDropDown(ip, 0, 0);
                    }
                    ip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                popupWindow.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ip.getSelectionEnd() == 0)
                    popupWindow.dismiss();
                else if (ip.getText().toString().contains("."))
                    popupWindow.dismiss();
                else
                    text.setText(ip.getText() + ".routerddns.example");
            }

        };

        Config.mode = 1;
        local.setVisibility(View.INVISIBLE);
        // Besides enabling the button, btn_open resets the port to 9091, so the first attempt
        // always tries HTTPS.
        btn_open();

        return rootDialog;
    }

    /**
     * Reads the int low byte first, the order WifiManager's DhcpInfo uses. For example, 0x0100A8C0
     * gives bytes C0, A8, 00, 01, which is 192.168.0.1.
     */
    public String inttoIP(int paramInt) { //將int型別的IP地址轉換為String型別表示的
        return (paramInt & 0xFF) + "." + ((paramInt >> 8) & 0xFF) + "." + ((paramInt >> 16) & 0xFF) + "."
                + (paramInt >> 24 & 0xFF);
    }

    private void checkUidOrDDNS() {
        String ip_or_uid = ip.getText().toString();
        if (isValidDDNS(ip_or_uid)) {
            LoginActivity.Mode = "ddns";
        } else {
            if (ip_or_uid.contains(".")) {
                LoginActivity.Mode = "ddns";
            } else {
                LoginActivity.Mode = "uid";
            }
        }
        if (DEBUG) {
            Log.i("EnShare", "Connect Mode: " + LoginActivity.Mode);
        }
    }

    /**
     * Turns the dialog's positive (login) button on or off; btn_open and btn_close wrap it.
     */
    private void setLoginBtnEnable(boolean isEnable) {
        rootDialog.getActionButton(DialogAction.POSITIVE).setEnabled(isEnable);
    }

    /**
     * Entry point for the login button and for the handler's HTTP retry. It needs the tunnel
     * library ready, then decides between the DDNS and UID modes before it branches to remote or
     * local login.
     */
    private void login() {
        //初始化 TunnelUtil
        if (!initTunnel()) {
            return;
        }

        checkUidOrDDNS();

        // The remote check box routes to remoteLogin, which does its own input checks and port
        // choice.
        if (remoteChk.isChecked() == true) {
            remoteLogin();
            return;
        } else { // local
            FileUtil.writeLogToFile("User pressed the Local Login");
            // Local login uses no tunnels or master address, so earlier requests and tunnels are
            // cancelled and the related global state is cleared first.
            TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;
            TransferAgent.cancelRequests();
            Config.mode = 1;
            Config.login_mode = "local";
            Config.connectmode = "Local";
            Config.apiIP_master = "";
            TunnelUtil.stopAllTunnels();
            TunnelUtil.uidMaster = "";

            // Only the user name is required here, because the address comes from the Wi-Fi
            // gateway and not from the field.
            if (checkUserNamePW()) {

                // With no connected network, the alert is shown and the button re-enabled without
                // starting a thread.
                if (!checkConnection()) {
                    showAlertDialog_ok(getString(R.string.internet_connection_fail));
                    btn_open();
                    return;
                }

                // The spinner shows and the button stays disabled until a handler message calls
                // btn_open.
                local.setVisibility(View.VISIBLE);
                btn_close();

                thread_local = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The gateway of the current Wi-Fi DHCP lease is taken to be the router's
                        // address.
                        wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);

                        dhcp = wifi.getDhcpInfo();

                        if (Integer.valueOf(String.valueOf(dhcp.gateway)) == 0) {

                            if (http_mode == 0) {
                                Config.apiIP = Config.ssl + "192.168.0.1:" + Config.login_port + "/";
                            } else
                                Config.apiIP = Config.ssl + "192.168.0.1:" + Config.login_port + "/";
                        } else {
                            if (http_mode == 0) {
                                Config.apiIP = Config.ssl + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":" + Config.login_port + "/";
                                Config.downloadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":" + "9000" + "/";
                                Config.uploadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":" + "2000";

                                if (DEBUG) Log.e("apiIP", Config.apiIP);
                                if (DEBUG) Log.e("downloadIP", Config.downloadIP);
                                if (DEBUG) Log.e("uploadIP", Config.uploadIP);
                            } else {
                                Config.apiIP = Config.ssl + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":" + Config.login_port + "/";
                                Config.downloadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":" + "9000" + "/";
                                Config.uploadIP = "http://" + inttoIP(Integer.valueOf(String.valueOf(dhcp.gateway)))
                                        + ":" + "2000";

                                if (DEBUG) Log.e("apiIP", Config.apiIP);
                                if (DEBUG) Log.e("downloadIP", Config.downloadIP);
                                if (DEBUG) Log.e("uploadIP", Config.uploadIP);
                            }

                        }

                        // callLogin blocks until the login response arrives, and showResult then
                        // reads TransferAgent's result and posts the outcome code.
                        callLogin();
                        showResult();
                    }
                });

                thread_local.start();

            }
        }
    }

    /**
     * Remote login in one of two forms. A DDNS host or IP goes straight to the router's ports. A
     * UID is first tried through its DDNS name or through tunnels, in an order picked from the
     * per-UID network cache.
     */
    private void remoteLogin() {

        wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        dhcp = wifi.getDhcpInfo();

        Config.mode = 1;
        Config.login_mode = "remote";
        // The network check comes before the input check, so with no connection the user sees the
        // connection alert even if fields are empty.
        if (!checkConnection()) {

            showAlertDialog_ok(getString(R.string.internet_connection_fail));
            btn_open();
            return;

        }

        // Needs both the user name and the address or UID. checkAllInput shows its own alert and
        // re-enables the button when it fails.
        if (checkAllInput()) {

            String remote_uid_or_ip = ((EditText) v.findViewById(R.id.login_et_ipo)).getText().toString();

            local.setVisibility(View.VISIBLE);
            btn_close();

            // Stops earlier requests and all tunnels so the new attempt starts from no connection.
            TransferAgent.cancelRequests();
            Config.apiIP_master = "";
            TunnelUtil.stopAllTunnels();
            TunnelUtil.uidMaster = "";

            // DDNS or IP mode. Only hosts with the DDNS suffix look up a remembered HTTP/HTTPS
            // choice; other hosts keep the port btn_open set, which is 9091.
            if (LoginActivity.Mode.equals("ddns")) { // 取得ip
                Config.connectmode = "IP/DDNS";
                TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;
                LoginActivity.remoteip = remote_uid_or_ip;
                if (LoginActivity.remoteip.endsWith(".routerddns.example")) {
                    checkAgentCapability(LoginActivity.remoteip);
                }
                FileUtil.writeLogToFile("User pressed the Remote Login-DDNS");
                Config.uploadIP = "http://" + remote_uid_or_ip + ":" + "2000";
                Config.apiIP = Config.ssl + remote_uid_or_ip + ":" + Config.login_port + "/"; // :9090
                Config.downloadIP = "http://" + remote_uid_or_ip + ":" + "9000" + "/";

                if (DEBUG) Log.e("apiIP", Config.apiIP);
                if (DEBUG) Log.e("downloadIP", Config.downloadIP);

                startRemoteLogin();

            } else { // 若取得uid
                FileUtil.writeLogToFile("User pressed the Remote Login-UID");
                // UID mode. The remembered capability for this UID picks the starting port, and
                // the tunnel signalling server is set before any tunnel is opened.
                TunnelUtil.loginMode = TunnelUtil.LOGIN_UID;
                TunnelUtil.isTunnelIgnored = false;
                TunnelUtil.uid = remote_uid_or_ip;
                checkAgentCapability(TunnelUtil.uid);
                if (!TunnelUtil.setTunnelConfig("signal1.routerddns.example", 443)) {
                    handler.sendEmptyMessage(4);
                    return;
                }

                // The UID attempts open tunnels and wait on the network, so they run on their own
                // thread; getActivity() is used there without a check, so the fragment must still
                // be attached.
                thread_tunnel = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message m = new Message();
                        modeCurrent = "";
                        ConnectivityManager cm =
                                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        // Identifies the current network for the cache: the Wi-Fi BSSID when Wi-Fi
                        // is active, "3G" when a mobile network exists, and otherwise "".
                        if (activeNetwork != null && activeNetwork.getTypeName().equals("WIFI")) {
                            modeCurrent = wifiInfo.getBSSID();

                            if (DEBUG) Log.e("Wifi BSSID", modeCurrent);
                        } else if (mobileNetwork != null) {
                            modeCurrent = "3G";
                        }

                        uidCache = getActivity().getSharedPreferences("uidCache",
                                android.content.Context.MODE_PRIVATE);

                        // Copies the stored set, because a set returned by
                        // SharedPreferences.getStringSet must not be modified, and the handler
                        // later edits cacheInfos and saves it.
                        cacheInfos = new LinkedHashSet<String>(uidCache.getStringSet(TunnelUtil.uid,
                                new LinkedHashSet<String>()));

                        for (String cacheInfo : cacheInfos) {
                            if (DEBUG) Log.e("cacheInfos", cacheInfo);
                        }

                        // Config.pure_uid skips DDNS entirely and goes straight to the tunnels.
                        if (!Config.pure_uid) {

                            boolean containsInfo = true;

                            // On mobile data containsInfo stays true, so the check below decides
                            // from whether "3G" is in the cache.
                            if (!modeCurrent.equals("3G")) { // WIFI
                                containsInfo = cacheInfos.contains(modeCurrent);
                            }

                            // A network not yet in the cache, or an empty cache, tries the UID's
                            // DDNS name first. For example, a new BSSID or mobile data with no
                            // "3G" entry takes this branch, while a BSSID cached after an earlier
                            // tunnel success goes to UID first.
                            if (cacheInfos.size() == 0 || (modeCurrent.equals("3G") && !cacheInfos.contains("3G"))
                                    || !containsInfo) { // DDNS
                                if (DEBUG) Log.e("State", "DDNS");

                                DDNS();
                                callLogin();
                                // showResult2 with both flags false posts no alerts on failure, so
                                // a quiet DDNS failure is followed by a tunnel attempt. On HTTPS
                                // 9091 that attempt keeps tunnel errors quiet; otherwise it shows
                                // them.
                                if (showResult2(false, false) == false) {  // if login failed, try UID
                                    if (Config.login_port == 9091) {
                                        UID(false, true);
                                    } else {
                                        UID(true, false);
                                    }
                                }

                            } else { // UID
                                if (DEBUG) Log.e("State", "UID");

                                // A cached network tries the tunnel first. loginResult, set by
                                // showResult2 inside UID(), then tells whether any answer came
                                // back; with no answer and the page still open, DDNS is tried with
                                // full alerts.
                                UID(false, false);

                                if (!checkLogingPortOK()) {
                                    if (isInLoginPage) {
                                        DDNS();
                                        callLogin();
                                        showResult();
                                    }
                                }
                            }

                        } else { // Pure UID

                            // Pure UID shows tunnel errors only when the port is not 9090.
                            if (Config.login_port == 9090) {
                                UID(false, true);
                            } else {
                                UID(true, true);
                            }
                        }
                    }
                });
                thread_tunnel.start();
            }
        }
    }

    /**
     * True when showResult2 recorded an answer from the router, even ERROR, meaning the route
     * worked. It clears loginResult each time, so a second call without a new attempt returns
     * false.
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
     * True only when there was no SSL error and the login result is OK or GUEST; every other
     * state, including no response, counts as failure.
     */
    private boolean checkLogingOK() {

        if (TransferAgent.mSSLError) {
            return false;
        } else if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {
            return true;
        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            return false;
        } else if (TransferAgent.getResponse && !TransferAgent.getResponse_refused) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Sends the next login through the UID's DDNS name instead of a tunnel. It marks uidType as
     * DDNS_UID, which makes the success handler remove the current network from the UID cache.
     * Both branches build the same API and download addresses on the current login port.
     */
    private void DDNS() {

        FileUtil.writeLogToFile("DDNS Remote Login");

        LoginActivity.uidType = LoginActivity.UIDType.DDNS_UID;
        Config.connectmode = "UID.EnGeniusDDNS";
        String ddnsHost = TunnelUtil.uid + ".routerddns.example";
        FileUtil.writeLogToFile("DDNS Remote Login");

        Config.uploadIP = "http://" + ddnsHost + ":" + "2000";

        if (Config.mode == 0) {
            Config.apiIP = Config.ssl + ddnsHost + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ddnsHost + ":" + "9000" + "/";

            if (DEBUG) Log.e("apiIP", Config.apiIP);
            if (DEBUG) Log.e("downloadIP", Config.downloadIP);
        } else {

            Config.apiIP = Config.ssl + ddnsHost + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ddnsHost + ":" + "9000" + "/";

            if (DEBUG) Log.e("apiIP", Config.apiIP);
            if (DEBUG) Log.e("downloadIP", Config.downloadIP);
        }
    }

    /**
     * Logs in through tunnels. The tunnel for port 9091 is opened first and the login runs on
     * thread_tunnel_2, while this thread opens the 9000 tunnel alongside it; the join makes the
     * caller wait for the login result. isShowDialog controls the tunnel-error alerts, and
     * isShowDialogAgain is passed on only when isShowDialog is true.
     */
    private void UID(final boolean isShowDialog, final boolean isShowDialogAgain) {

        LoginActivity.uidType = LoginActivity.UIDType.NORMAL_UID;
        Config.connectmode = "UID";

        time = System.currentTimeMillis();
        // Opening the 9091 tunnel blocks. The measured time is only logged in debug builds.
        if (TunnelUtil.open9091TunnelWihtOutKeepAlive()) {
            long estimatedTime = System.currentTimeMillis() - time;
            if (DEBUG) Log.e("Time9091", estimatedTime + "");
            time = System.currentTimeMillis();

            // Message 5 matches no case in the handler and reaches its default branch.
            if (isShowDialog) {
                handler.sendEmptyMessage(5);
            }

            thread_tunnel_2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    callLogin();
                    if (isShowDialog) {
                        showResult2(true, isShowDialogAgain);
                    } else {
                        if (Config.login_port == 9091) {
                            showResult2(true, false);
                        } else {
                            showResult2(true, false);
                        }
                        // When tunnel errors are not shown, whether the login succeeded decides
                        // whether the cached-UID branch may still fall back to DDNS.
                        isInLoginPage = !checkLogingOK();
                    }
                    long estimatedTime2 = System.currentTimeMillis() - time;
                    if (DEBUG) Log.e("TimeLogin", estimatedTime2 + "");
                    time = System.currentTimeMillis();
                }
            });
            thread_tunnel_2.start();

            // The tunnel for port 9000 is opened while the login runs. Error codes 7 and 8 are
            // posted as themselves and any other failure as 4; all three show the
            // connection-failed alert.
            if (!TunnelUtil.open9000Tunnel()) {
                if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                    if (isShowDialog) {
                        handler.sendEmptyMessage(TunnelUtil.errorcode);
                    }
                } else {
                    if (isShowDialog) {
                        handler.sendEmptyMessage(4);
                    }
                }
            }

            // Waits for the login thread, so the caller sees loginResult and isInLoginPage after
            // that login has finished.
            try {
                thread_tunnel_2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                if (isShowDialog) {
                    handler.sendEmptyMessage(TunnelUtil.errorcode);
                }
            } else {
                if (isShowDialog) {
                    handler.sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Checks user name and address after trimming, and names the first missing field, or both, in
     * its alert.
     */
    private boolean checkAllInput() {
        EditText uname = (EditText) v.findViewById(R.id.login_et_username);
        EditText ip = (EditText) v.findViewById(R.id.login_et_ipo);

        if (uname.getText().toString().trim().equals("") && ip.getText().toString().trim().equals("")) {
            showAlertDialog_ok(getString(R.string.all_input_empty));
            btn_open();
            return false;
        } else if (uname.getText().toString().trim().equals("")) {
            showAlertDialog_ok(getString(R.string.name_input_empty));
            btn_open();
            return false;
        } else if (ip.getText().toString().trim().equals("")) {
            showAlertDialog_ok(getString(R.string.ip_input_empty));
            btn_open();
            return false;
        } else
            return true;
    }

    /**
     * Only the user name is checked, after trimming; the password may be empty.
     */
    private boolean checkUserNamePW() {
        EditText uname = (EditText) v.findViewById(R.id.login_et_username);

        if (uname.getText().toString().trim().equals("")) {
            showAlertDialog_ok(getString(R.string.name_input_empty));
            btn_open();
            return false;
        } else
            return true;
    }

    /** Logs in to the remote router on a thread of its own, with Config.apiIP as it is set. */
    private void startRemoteLogin() {
        thread_remote = new Thread(new Runnable() {
            @Override
            public void run() {
                callLogin();
                showResult();
            }
        });
        thread_remote.start();
    }

    /**
     * Saves the form to the default preferences, then sends the Login request and blocks until
     * TransferAgent has the answer. It reads views from the background thread and needs
     * Config.apiIP set beforehand.
     */
    private void callLogin() {

        EditText uname = (EditText) v.findViewById(R.id.login_et_username);
        EditText pw = (EditText) v.findViewById(R.id.login_et_password);
        EditText ip = (EditText) v.findViewById(R.id.login_et_ipo);

        LoginActivity.userName = uname.getText().toString();
        LoginActivity.password = pw.getText().toString();

        CheckBox chk = (CheckBox) v.findViewById(R.id.login_cb_rember);
        SharedPreferences.Editor s = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // The remote check box is saved whether or not credentials are remembered.
        s.putBoolean("remote_login", remoteChk.isChecked());

        // Without "remember", the name, password, UID and address are cleared. The mode branch
        // below still writes back the address or UID that was just used, so only the other one
        // stays empty.
        if (chk.isChecked() == true) {
            s.putString("username", uname.getText().toString());
            s.putString("password", pw.getText().toString());
            s.putBoolean("saved", true);
        } else {
            s.putString("username", "");
            s.putString("password", "");
            s.putBoolean("saved", false);
            s.putString("uid", "");
            s.putString("ipaddress", "");
        }

        if (LoginActivity.Mode.equals("uid")) {
            s.putString("mode", "uid");
            s.putString("uid", ip.getText().toString());
        } else {
            s.putString("mode", "ddns");
            s.putString("ipaddress", ip.getText().toString());
        }

        s.commit();

        if (Config.debug) {
            if (DEBUG) {
                Log.e("Login ip", Config.apiIP);
            }
        }

        // credentials are JSON-quoted so that quotes or backslashes cannot break the request body
        TransferAgent.sendRequest(Config.apiIP, "Login", "{\n"
                + "  \"AdminUsername\" : "
                + JSONObject.quote(uname.getText().toString()) + ",\n"
                + " \"AdminPassword\" : "
                + JSONObject.quote(pw.getText().toString()) + " \n" + "}");

        // The login response is parsed by TransferAgent into its static result fields, which
        // showResult and showResult2 read afterwards.
        TransferAgent.waitToResponse_Login();
        // When the response carries a redirect, the download and upload addresses are each
        // requested once and the login is sent again. The log names this case a double-NAT
        // redirect.
        if (TransferAgent.redirect != null) {

            FileUtil.writeLogToFile("Router in Double Nat, Redirect " + Config.login_port + " Port to: " + Config.apiIP);
            TransferAgent.sendRequest(Config.downloadIP);
            TransferAgent.waitToResponse_Login();
            FileUtil.writeLogToFile("Router in Double Nat, Redirect " + "9000" + " Port: " + Config.downloadIP);

            TransferAgent.sendRequest(Config.uploadIP);
            TransferAgent.waitToResponse_Login();
            FileUtil.writeLogToFile("Router in Double Nat, Redirect " + "2000" + " Port: " + Config.uploadIP);

            TransferAgent.sendRequest(Config.apiIP, "Login", "{\n"
                    + "  \"AdminUsername\" : "
                    + JSONObject.quote(uname.getText().toString()) + ",\n"
                    + " \"AdminPassword\" : "
                    + JSONObject.quote(pw.getText().toString()) + " \n" + "}");

            TransferAgent.waitToResponse_Login();
        }
        if (DEBUG) {
            Log.d("return message", "" + TransferAgent.mLoginResult);
        }
    }

    /**
     * Turns the login result into one handler message. An SSL error gives 0, OK or GUEST goes on
     * to fetch system and device details and then 1, ERROR gives 2, and no or refused response
     * gives 4. Message 3 means switch to HTTP and retry.
     */
    private void showResult() {
        // mLoginResult is set to null after an SSL error, and the dialog open resets the SSL flag,
        // so the next attempt does not read a stale result.
        if (TransferAgent.mSSLError) {
            handler.sendEmptyMessage(0);
            TransferAgent.mLoginResult = null;
        } else {
            // Any other non-empty result with a response that was not refused posts no message, so
            // the button stays disabled.
            if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

                Config.user_mode = "admin";
                Config.fw_version_login = TransferAgent.mFWVersion_Login;
                if (TransferAgent.mLoginResult.equals("GUEST")) {
                    Config.user_mode = "guest";
                    FileUtil.writeLogToFile("User use the [Guest Account] to login.");
                } else {
                    FileUtil.writeLogToFile("User use the [Admin Account] to login.");
                }

                // Clears the router details cached from an earlier session, so the router screens
                // load fresh values.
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

                // Only remote logins record whether the agent supports HTTP, keyed by host or UID,
                // so checkAgentCapability can pick the port next time.
                if (Config.login_mode.equals("remote")) {
                    saveAgentCapability();
                }

                // A login that worked over HTTPS to an agent that reports HTTP support posts 3.
                // The handler then switches to port 9090 and logs in again over HTTP.
                if (Config.ssl.equals("https://")) {

                    if (isAgentSupportHttp()) {

                        handler.sendEmptyMessage(3);
                        return;
                    }
                }

                // System information gives the firmware version, and with no response the attempt
                // is treated like a failed port, through message 3.
                TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);

                TransferAgent.waitToResponse_Login();
                if (!TransferAgent.getResponse) {
                    handler.sendEmptyMessage(3);
                    return;
                } else { // get fw_version
                    Config.fw_version = TransferAgent.mFWVersion;
                }

                if (!TransferAgent.getResponse) {
                    handler.sendEmptyMessage(3);
                } else {
                    TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null);
                    TransferAgent.waitToResponse_Login();
                    Config.patition = "default";
                    Config.warnning = false;
                    // The firmware check may call into Utilities, so it runs on a new thread and
                    // posts 1 afterwards whatever it finds.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (devicecheck())
                                Config.warnning = true;
                            handler.sendEmptyMessage(1);
                        }
                    }).start();
                }
            } else if (TransferAgent.mLoginResult.equals("ERROR")) {
                // ERROR means the router answered and turned down the credentials.
                handler.sendEmptyMessage(2);
            } else {
                if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {
                    handler.sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Like showResult, but it returns whether login fully succeeded and can hold back its alerts,
     * which lets the UID flow try other routes. isShowDialog controls the SSL and wrong-password
     * alerts; isShowDialogAgain controls the connection-failure alerts.
     */
    private boolean showResult2(boolean isShowDialog, boolean isShowDialogAgain) {

        if (TransferAgent.mSSLError) {
            if (isShowDialog) {
                handler.sendEmptyMessage(0);
            }
            TransferAgent.mLoginResult = null;
            return false;
        } else {
            if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {
                // Records that the router answered, for checkLogingPortOK.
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

                // Unlike showResult, the capability is saved here in every case, keyed by the UID
                // in uid mode.
                saveAgentCapability();

                if (Config.ssl.equals("https://")) {

                    if (isAgentSupportHttp()) {

                        handler.sendEmptyMessage(3);
                        return false;
                    }
                }

                TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);

                TransferAgent.waitToResponse_Login();
                if (!TransferAgent.getResponse) {
                    // Missing system information returns false, so the UID branch may still try
                    // another route.
                    if (isShowDialogAgain) {
                        handler.sendEmptyMessage(3);
                    }

                    return false;
                } else { // get fw_version
                    Config.fw_version = TransferAgent.mFWVersion;
                }

                if (!TransferAgent.getResponse) {
                    if (isShowDialogAgain) {
                        handler.sendEmptyMessage(3);
                    }
                    return false;
                } else {
                    TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null);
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
                    // true only after the device settings were requested and the firmware check
                    // thread was started.
                    return true;
                }
            } else if (TransferAgent.mLoginResult.equals("ERROR")) {
                // ERROR also counts as an answer for checkLogingPortOK, so the cached-UID branch
                // does not try DDNS after a wrong password.
                loginResult = TransferAgent.mLoginResult;
                if (isShowDialog) {
                    handler.sendEmptyMessage(2);
                }
                return false;
            } else {
                if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {
                    if (isShowDialogAgain) {
                        handler.sendEmptyMessage(3);
                    }
                }
                return false;
            }
        }
    }

    /**
     * true as soon as any network in getAllNetworkInfo is CONNECTED; with no ConnectivityManager
     * or no networks it is false.
     */
    private boolean checkConnection() {
        NetworkInfo actNetInfo;
        NetworkInfo[] netInfo;

        ConnectivityManager con = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con == null) {
            return false;
        } else {
            netInfo = con.getAllNetworkInfo();
        }

        if (netInfo != null) {
            for (NetworkInfo anInfo : netInfo) {
                if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created with the no-argument Handler, it runs messages on the thread that built the
     * fragment, so the worker threads can touch views through it. The codes are 0 for SSL error, 1
     * for success, 2 for bad credentials, 3 for HTTPS failure (retry on HTTP), 4, 7 and 8 for
     * connection failure and 9 for the firmware check.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.what) {

                    // Shows the system-time error and clears the SSL flag for the next attempt.
                    case 0: {
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        showAlertDialog_ok(getString(R.string.systemtime_error));
                        TransferAgent.mSSLError = false;
                        local.setVisibility(View.INVISIBLE);
                        btn_open();
                    }
                    break;

                    case 1:
                        // The user already cancelled, so the late success is dropped.
                        if (!back) {
                            return;
                        }

                        // No UID cache was ever loaded, so there is nothing to record and the
                        // login finishes at once.
                        if (null == uidCache) {
                            APIHelper.setIsFirstLogin(false);
                            listener.onFinishLoginDialog(Activity.RESULT_OK);
                            dismiss();
                            return;
                        }

                        SharedPreferences.Editor uidCache_edit = uidCache.edit();

                        // The network cache is updated only for UID logins. Normal logins just
                        // apply an unchanged editor.
                        if (TunnelUtil.loginMode != TunnelUtil.LOGIN_NORMAL) {

                            ConnectivityManager connectManager =
                                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo mWiFiNetworkInfo = connectManager.getActiveNetworkInfo();
                            NetworkInfo mMobileNetworkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                            // getActiveNetworkInfo is treated as Wi-Fi whenever it is not null.
                            // modeCurrent holds the value the login thread recorded, a BSSID or
                            // "3G".
                            if (mWiFiNetworkInfo != null) {
                                switch (LoginActivity.uidType) {
                                    case DDNS_UID: {
                                        // A success through the DDNS name removes this network, so
                                        // next time the tunnel is not tried first here.
                                        cacheInfos.remove(modeCurrent);
                                    }
                                    break;
                                    case NORMAL_UID: {
                                        // Keeps at most 10 networks in insertion order, the oldest
                                        // first. A known network is moved to the end; otherwise
                                        // the oldest non-"3G" entry is dropped to make room. For
                                        // example, a full cache and a new BSSID lose the first
                                        // BSSID entry and still keep "3G".
                                        if (cacheInfos.size() >= 10) {

                                            if (cacheInfos.contains(modeCurrent)) {
                                                cacheInfos.remove(modeCurrent);
                                                cacheInfos.add(modeCurrent);
                                            } else {
                                                // The break right after remove ends the loop, so
                                                // iteration does not continue over the changed set.
                                                for (String cacheInfo : cacheInfos) {
                                                    if (!cacheInfo.equals("3G")) {
                                                        cacheInfos.remove(cacheInfo);
                                                        break;
                                                    }
                                                }
                                                cacheInfos.add(modeCurrent);
                                            }
                                        } else {
                                            cacheInfos.add(modeCurrent);
                                        }
                                    }
                                    break;
                                }
                            } else if (mMobileNetworkInfo != null) {
                                switch (LoginActivity.uidType) {
                                    case DDNS_UID: {
                                        cacheInfos.remove(modeCurrent);
                                    }
                                    break;
                                    case NORMAL_UID: {
                                        // On mobile, a full cache already holding the entry stays
                                        // as it is, and a new entry replaces the oldest entry of
                                        // any kind.
                                        if (cacheInfos.size() >= 10) {
                                            if (cacheInfos.contains(modeCurrent)) {
                                                //do nothing

                                            } else {
                                                for (String cacheInfo : cacheInfos) {
                                                    cacheInfos.remove(cacheInfo);
                                                    break;
                                                }
                                                cacheInfos.add(modeCurrent);
                                            }
                                        } else {
                                            cacheInfos.add(modeCurrent);
                                        }
                                    }
                                    break;
                                }
                            }

                            // Saves the edited copy under the current UID; apply writes in the
                            // background.
                            uidCache_edit.putStringSet(TunnelUtil.uid, cacheInfos);
                        }

                        uidCache_edit.apply();

                        APIHelper.setIsFirstLogin(false);

                        listener.onFinishLoginDialog(Activity.RESULT_OK);
                        dismiss();
                        break;

                    case 2:
                        showAlertDialog_ok(getString(R.string.login_failed));
                        local.setVisibility(View.INVISIBLE);
                        btn_open();
                        break;

                    // On 9090 this is a final failure. Otherwise the port switches to HTTP 9090
                    // and a local login, or a remote IP/DDNS login, is redone with the same input.
                    // UID tunnel logins are not retried and show the failure.
                    case 3:

                        if (Config.login_port == 9090) {
                            showAlertDialog_ok(getString(R.string.connection_fail));
                            local.setVisibility(View.INVISIBLE);
                            btn_open();
                        } else {
                            setport(9090);

                            if (Config.login_mode.equals("local")) {
                                login();
                            } else if (TunnelUtil.loginMode == TunnelUtil.LOGIN_NORMAL) {
                                // Only the API address changes to the new scheme and port; the
                                // upload and download addresses stay as they were.
                                Config.apiIP = Config.ssl + LoginActivity.remoteip + ":" + Config.login_port + "/";
                                startRemoteLogin();
                            } else {
                                showAlertDialog_ok(getString(R.string.connection_fail));
                                local.setVisibility(View.INVISIBLE);
                                btn_open();
                            }
                        }

                        break;

                    // Codes 4, 7 and 8 show the same connection-failed alert and re-enable the
                    // button.
                    case 4:
                        showAlertDialog_ok(getString(R.string.connection_fail));
                        local.setVisibility(View.INVISIBLE);
                        btn_open();
                        break;

                    case 7:
                        showAlertDialog_ok(getString(R.string.connection_fail));
                        local.setVisibility(View.INVISIBLE);
                        btn_open();
                        break;

                    case 8:
                        showAlertDialog_ok(getString(R.string.connection_fail));
                        local.setVisibility(View.INVISIBLE);
                        btn_open();
                        break;

                    // Shows the firmware-check alert and re-enables the button.
                    case 9:
                        showAlertDialog_ok(getString(R.string.fm_check));
                        local.setVisibility(View.INVISIBLE);
                        btn_open();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                listener.onFinishLoginDialog(Activity.RESULT_CANCELED);
                dismiss();
                return;
            }
        }
    };

    // AlertDialog
    Dialog dialog = null;
    /**
     * Set by showResult2 to OK, GUEST or ERROR, and read and cleared by checkLogingPortOK.
     */
    String loginResult = "";


    /**
     * Shows an alert with the "oops" title on the help layout, but only while the dialog was not
     * cancelled. Each call replaces the dialog field, and the OK button dismisses whichever alert
     * is stored there at that moment.
     */
    private void showAlertDialog(String msg) {
        if (back) {
            this.dialog = new Dialog(getActivity(), R.style.My_Dialog);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.alert_dialog_help);

            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setText(getString(R.string.oops));

            TextView username = (TextView) this.dialog.findViewById(R.id.dialog_tv_msg);
            username.setText(msg);

            Button btn_ok = (Button) this.dialog.findViewById(R.id.dialog_btn_ok);
            btn_ok.setText(R.string.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            this.dialog.show();
        }
    }

    // AlertDialog
    private void showAlertDialog_ok(String msg) {
        // Same as showAlertDialog with the other alert layout; every failure path in the handler
        // uses this one.
        if (back) {
            this.dialog = new Dialog(getActivity(), R.style.My_Dialog);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.alert_dialog1);

            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setText(getString(R.string.oops));

            TextView tv_msg = (TextView) this.dialog.findViewById(R.id.dialog_tv_msg);
            tv_msg.setText(msg);

            Button btn_ok = (Button) this.dialog.findViewById(R.id.dialog_btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            this.dialog.show();
        }
    }

    /**
     * Returns false for model type "1", or when no firmware check is pending. Otherwise it uses up
     * the pending flag so the check runs once, runs Utilities.firmware_detect with the model and
     * login firmware, and returns true when lastFirmwareVersion ends up non-empty, which sets
     * Config.warnning.
     */
    public boolean devicecheck() {

        if (TransferAgent.mModelType.equals("1")) {
            return false;
        } else {
            if (!Config.isFirmwareDetected) {
                return false;
            }
            Config.isFirmwareDetected = false;
            Utilities.firmware_detect(getActivity(), TransferAgent.mModelName,
                    Config.fw_version_login);
            if (!Config.lastFirmwareVersion.equals("")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Disables the login button while an attempt runs. The alpha animation is built but not
     * applied to any view.
     */
    public void btn_close() {
        setLoginBtnEnable(false);
        AlphaAnimation a = new AlphaAnimation((float) 0.7, (float) 0.7);
        a.setFillAfter(true);
    }

    /**
     * Re-enables the button and puts the port back to HTTPS 9091, so every new attempt starts on
     * HTTPS.
     */
    public void btn_open() {
        setLoginBtnEnable(true);

        AlphaAnimation a = new AlphaAnimation((float) 1, (float) 1);
        a.setFillAfter(true);

        setport(9091);
    }

    /**
     * Handles a QR scan started with ACTIVITY_QRCODE_SCANNER; any other request code or a
     * cancelled scan is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_QRCODE_SCANNER && resultCode == Activity.RESULT_OK) {

            String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");

            if (isValidDDNS(contents)) {
                String[] hostParts = contents.split("\\.");
                String[] schemeParts = hostParts[0].split("://");
                ip.setText(schemeParts[1]);
            } else {
                if (DEBUG) Log.e("qrcode tent", contents);
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isValidDDNS(String input) {
        Pattern pattern = Pattern.compile("http://[0-9a-zA-Z]+\\.routerddns\\.example(:[0-9]+)?/?");
        Matcher matcher = pattern.matcher(input);

        return matcher.matches();
    }

    public void setport(int port) {

        Config.ssl = (port == 9090) ? "http://" : "https://";
        Config.login_port = port;
        if (DEBUG) {
            Log.e("setport", Config.login_port + "");
        }
    }

    /**
     * true only when the agent's capability is the string "1".
     */
    private boolean isAgentSupportHttp() {

        if (DEBUG) {
            Log.e("Trans AgentC", TunnelUtil.uid + ":" + TransferAgent.mCapability);
        }
        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals(0)) { // old
            // agent
            // does
            // not
            // support
            // capability
            // API.
            return false;
        } else if (TransferAgent.mCapability.equals("1")) { // support http
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the agent's capability under the DDNS host in ddns mode, or under the UID otherwise.
     * "" or "0" is stored as HTTPS and "1" as HTTP; any other value leaves the entry unchanged.
     */
    private void saveAgentCapability() {

        SharedPreferences preferences = getActivity().getSharedPreferences("LinkAddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("LinkAddress", Context.MODE_PRIVATE).edit();

        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals("0")) { // old
            // agent
            // does
            // not
            // support
            // capability
            // API.

            if (LoginActivity.Mode.equals("ddns")) {
                editor.putString(LoginActivity.remoteip, "HTTPS");
                if (DEBUG) {
                    Log.e("saveAgentCapability", LoginActivity.remoteip + ":HTTPS");
                }
            } else {
                editor.putString(TunnelUtil.uid, "HTTPS");
                if (DEBUG) {
                    Log.e("saveAgentCapability", TunnelUtil.uid + ":HTTPS");
                }
            }

        } else if (TransferAgent.mCapability.equals("1")) { // support http

            if (LoginActivity.Mode.equals("ddns")) {
                editor.putString(LoginActivity.remoteip, "HTTP");
                if (DEBUG) {
                    Log.e("saveAgentCapability", LoginActivity.remoteip + ":HTTP");
                }
            } else {
                editor.putString(TunnelUtil.uid, "HTTP");
                if (DEBUG) {
                    Log.e("saveAgentCapability", TunnelUtil.uid + ":HTTP");
                }
            }
        }

        editor.commit();
    }

    /**
     * Picks the starting port from the capability saved for this host or UID: a saved "HTTP"
     * selects 9090, and a missing, empty or "HTTPS" entry selects 9091.
     */
    private void checkAgentCapability(String agentWord) {

        SharedPreferences preferences = getActivity().getSharedPreferences("LinkAddress", Context.MODE_PRIVATE);

        connectMethod = preferences.getString(agentWord, null);

        if (connectMethod == null) {
            setport(9091);
            if (DEBUG) Log.e("connectMethod", "null");
        } else if (connectMethod.equals("") || connectMethod.equals("HTTPS")) {
            setport(9091);
            if (DEBUG) Log.e("connectMethod", " \"\" or HTTPS");
        } else {
            setport(9090);
            if (DEBUG) Log.e("connectMethod", "HTTP");
        }
    }

    //初始化tunnelUtil
    private boolean initTunnel() {
        // Tunnel setup runs once per fragment. Each failure posts message 4 and returns false with
        // isInited still false, so the next button press tries setup again.
        if (!isInited) {

            // The handler is given to TunnelUtil here, so the tunnel library can post to it as
            // well.
            if (!TunnelUtil.init_tunnel(handler)) {
                handler.sendEmptyMessage(4);
            } else {
                if (!TunnelUtil.setTunnelConfig("signal1.routerddns.example", 443)) {
                    handler.sendEmptyMessage(4);
                    return isInited;
                }

                // Sets the relay server and its login after the signalling server; all settings
                // must succeed before isInited becomes true.
                if (!TunnelUtil.setRelayConfig("203.0.113.10", "admin", "admin")) {
                    handler.sendEmptyMessage(4);
                    return isInited;
                }

                // Debug level and local-tunnel ignore are set only after a full setup.
                isInited = true;
                TunnelUtil.setDebugLevel(2);
                TunnelUtil.setLocalTunnelIgnore();
            }
        }

        return isInited;
    }

    /**
     * Turns the hosting context into the listener, and throws a ClassCastException naming the
     * context if it does not implement LoginDialogListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (LoginDialogListener) context;
        } catch (ClassCastException e) {
            // 呼叫 Activity 並未實作 LoginDialogListener
            throw new ClassCastException(context.toString() + " must implement LoginDialogListener");
        }
    }
}
