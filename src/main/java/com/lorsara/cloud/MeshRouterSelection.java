/*
 * Lists the nodes of a mesh network and logs the app into whichever node the user taps, over a
 * direct address or a relay tunnel. Loading the list and each login run as EventBus events. Node
 * info is fetched on an async thread and shown on the main thread. The blocking login chain runs
 * on a background thread and reports back through a main-thread Handler whose numeric codes choose
 * a dialog, a retry or a return to the previous screen. The steps share their state through static
 * fields of Config, TransferAgent, TunnelUtil, LoginActivity and RouterActivity, so the order in
 * which the endpoints, port and login result are set matters.
 */
package com.lorsara.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.cloud.model.MeshNode;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.customui.MeshRouterAdapter;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MeshRouterSelection extends Fragment {

    private static final String TAG = "MeshRouterSelection";
    private MeshRouterAdapter adapter;
    private ListView list;
    private MaterialDialog progressDialog;
    private MaterialDialog errorDialog;
    /**
     * Opened during a UID login with the "uidCache" preferences file; for each tunnel uid it holds
     * a string set of network identifiers (Wi-Fi BSSIDs or "3G").
     */
    private static SharedPreferences uidCache;
    /**
     * String set read from uidCache for the current uid; its contents decide whether a UID login
     * tries the DDNS host first.
     */
    private HashSet<String> cacheInfos;
    /**
     * Nodes shown in the list, rebuilt on each successful fetch from TransferAgent.mMeshNodes.
     */
    private ArrayList<MeshNode> meshNodes;
    /**
     * LAN IP of the node the app is logged into; the adapter uses it to mark the current row, and
     * taps on a row with this IP are ignored.
     */
    private String currentLanIP;
    /**
     * Thread that runs callLogin while UID opens the second tunnel; UID joins it before returning.
     */
    private Thread thread_tunnel_2;
    private SwipeRefreshLayout refreshLayout;

    private int reloginCurrentFailCount = 1;     //登入失敗,重試次數

    public static MeshRouterSelection newInstance() {
        MeshRouterSelection fragment = new MeshRouterSelection();
        return fragment;
    }

    public MeshRouterSelection() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the @Subscribe methods receive events
        // for the whole fragment lifetime and not only while the view exists.
        EventBus.getDefault().register(this);


        // Starts from the IP of the router already logged in; an empty value leaves currentLanIP
        // null, so no row counts as current.
        if (!TextUtils.isEmpty(TransferAgent.mLIP)) {
            currentLanIP = TransferAgent.mLIP;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_mesh_router_selection, container, false);
        list = (ListView) v.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MeshNode item = adapter.getItem(position);

                // Tapping the node already in use does nothing; comparing against currentLanIP
                // rather than the position keeps this working after the list is re-sorted.
                if (item.getLANIPAddress().equals(currentLanIP)) {
                    return;
                }
                // Clears the mesh name kept by RouterMainActivity before switching nodes.
                RouterMainActivity.setmeshname("");
                showProgress(true);
                // Login blocks on network calls, so it is posted and picked up by onLoginEvent on
                // a background thread instead of running on the UI thread.
                EventBus.getDefault().post(new LoginProgressEvent(item));
            }
        });

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.routerMainColorPrimary);
        // The spinner stays on until onMessageEvent ends the first fetch started in onViewCreated.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                //清空資料
                list.setAdapter(new MeshRouterAdapter(getActivity(), null));
                // A pull to refresh first swaps in an adapter with no items, then re-fetches. If
                // the fetch fails, the list stays empty.
                EventBus.getDefault().post(new GetMeshNodeSimplifyInfoEvent());
            }
        });


        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Starts the first fetch of node info once the view exists, so refreshLayout and list are
        // set before the reply reaches onMessageEvent.
        EventBus.getDefault().post(new GetMeshNodeSimplifyInfoEvent());
    }


    @Override
    public void onResume() {
        super.onResume();
        // back gates handler code 1, so a login that finishes while the fragment is paused doesn't
        // call onBackPressed.
        back = true;
    }

    @Override
    public void onPause() {
        back = false;
        // Dismisses the progress dialog so it is not left attached to a window that is going away.
        showProgress(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Runs on a background thread: it stores the chosen node for the login chain, then runs that
     * chain synchronously.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoginEvent(LoginProgressEvent event) {
        mLoginMeshInfo = event.meshNode;
        login();
    }

    /**
     * Carries the node to log into; posted by a tap, by reloginCurrentDevice, and by handler code
     * 3 for a retry over port 9090.
     */
    private static class LoginProgressEvent {
        private MeshNode meshNode;

        public LoginProgressEvent(MeshNode meshNode) {
            this.meshNode = meshNode;
        }
    }


    /**
     * ASYNC mode runs the blocking fetch on a pool thread; only its boolean outcome is posted back
     * as a MessageEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckDeviceEvent(GetMeshNodeSimplifyInfoEvent event) {
        boolean result = APIHelper.GetMeshNodeSimplifyInfo();
        EventBus.getDefault().post(new MessageEvent(result));

    }

    private static class GetMeshNodeSimplifyInfoEvent {
    }

    /**
     * Runs on the main thread, so it may touch views. On success it rebuilds the list; on failure
     * it shows a one-button dialog and keeps the old list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        if (event.result) {
            showMeshNodes();
        } else {

            new MaterialDialog.Builder(getActivity())
                    .content(R.string.edit_operate_fail)
                    .negativeText(R.string.btn_ok)
                    .show();
        }

        // Ends the refresh spinner in both cases, including the first load.
        refreshLayout.setRefreshing(false);

    }

    private static class MessageEvent {
        private boolean result;

        public MessageEvent(boolean result) {
            this.result = result;
        }
    }

    /**
     * Builds the list from the shared TransferAgent.mMeshNodes; when that list is empty, the
     * adapter is left as it was.
     */
    public void showMeshNodes() {
        if (!TransferAgent.mMeshNodes.isEmpty()) {

            meshNodes = new ArrayList<>();

            for (int i = 0; i < TransferAgent.mMeshNodes.size(); i++) {
                // Nodes with device type 4 are left out of the list.
                if (TransferAgent.mMeshNodes.get(i).getDeviceType() != 4) {
                    meshNodes.add(TransferAgent.mMeshNodes.get(i));
                }
            }


            Collections.sort(meshNodes, new Comparator<MeshNode>() {
                @Override
                public int compare(MeshNode o1, MeshNode o2) {
                    return ((o1.getMeshRole().equals("server") == true) ? -1 : 1);
                }
            });

            adapter = new MeshRouterAdapter(getActivity(), meshNodes);
            // Hands the adapter the current LAN IP so it can tell which row is the node in use;
            // reloginCurrentDevice later asks it for that row.
            adapter.setCurrentLanIP(currentLanIP);
            list.setAdapter(adapter);
        }
    }

    /**
     * One non-cancelable indeterminate dialog is built lazily and reused; hiding it when it was
     * never built or is not showing does nothing.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new MaterialDialog.Builder(getActivity())
                        .content(R.string.reboot_wait)
                        .progress(true, 0)
                        .cancelable(false).build();
            }
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Called when the user closes an error dialog. It retries the node currently in use, or closes
     * the activity once retries run out or the list is empty.
     */
    private void reloginCurrentDevice() {

        // Post-decrement with the starting value 1: the first call tests 1 == 0, leaves 0 and
        // retries. The second tests 0 == 0 and finishes the activity. So there is exactly one
        // retry.
        if (reloginCurrentFailCount-- == 0) {
            getActivity().finish();
            return;
        }

        if (Config.DEBUG) {
            Log.wtf(TAG, "Login retry... (" + (reloginCurrentFailCount + 1) + ")");
        }
        // Callers run inside dialog callbacks, but the UI thread is used so that showProgress and
        // adapter access happen on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (adapter.getCount() != 0) {
                    showProgress(true);

                    // Retries the row the adapter marks as current, not the node that just failed,
                    // so the app returns to the router it was on.
                    int currentDevicePosition = adapter.getCurrentDevicePosition();
                    MeshNode item = adapter.getItem(currentDevicePosition);

                    EventBus.getDefault().post(new LoginProgressEvent(item));

                } else {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Safe to call from the background login thread because all work is posted to the UI thread.
     * Any previous error dialog is dismissed first, so only one is shown at a time.
     */
    protected void showErrorDialog(final String msg, final boolean showHelp) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showProgress(false);

                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }

                if (showHelp) {
                    // With showHelp, autoDismiss(false) keeps the dialog open after the help
                    // button opens InformationActivity; only cancel dismisses it and triggers the
                    // relogin.
                    errorDialog = new MaterialDialog.Builder(getActivity())
                            .title(R.string.oops)
                            .content(msg)
                            .cancelable(false)
                            .positiveText(R.string.dialog_help)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent intent = new Intent(getActivity(), InformationActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .negativeText(android.R.string.cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    reloginCurrentDevice();
                                }
                            })
                            .build();
                } else {
                    errorDialog = new MaterialDialog.Builder(getActivity())
                            .title(R.string.oops)
                            .content(msg)
                            .cancelable(false)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The plain variant dismisses itself on OK, as autoDismiss is
                                    // not turned off, then retries the current device.
                                    reloginCurrentDevice();
                                }
                            })
                            .build();
                }

                errorDialog.show();
            }
        });

    }


    /**
     * Node picked for the running login; set by onLoginEvent and read by remoteLogin,
     * checkAllInput and handler codes 1 and 3.
     */
    private MeshNode mLoginMeshInfo;

    private int http_mode = 1;

    /**
     * With the "remote_login" preference on, the node is reached by its UID; otherwise by its LAN
     * IP. The default is LAN IP.
     */
    private String getIPorUID(MeshNode node) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp.getBoolean("remote_login", false)) {
            return node.getUID();
        } else {
            return node.getLANIPAddress();
        }
    }




    /**
     * Login chain, run on the EventBus background thread: set up the tunnel library, pick the
     * connection mode, then log in. Results arrive as handler messages.
     */
    private void login() {

        // Without tunnel setup the chain stops here; initTunnel has already posted code 4, which
        // shows the connection-failure dialog.
        boolean isTunnelInfoOK = initTunnel();

        //not set server IP
        if (!isTunnelInfoOK) {
            return;
        }

        // Must run before remoteLogin, which branches on the LoginActivity.Mode it sets.
        checkUidOrDDNS();


        remoteLogin();


    }


    //Tunnel Init Setting
    private boolean isInited = false;

    /**
     * Sets up the tunnel library once per fragment. After the first success it returns true
     * without calling TunnelUtil again. Failure of either step posts code 4 and returns false, so
     * the next tap tries again.
     */
    private boolean initTunnel() {

        if (!isInited) {
            if (!TunnelUtil.init_tunnel(handler)) {
                handler.sendEmptyMessage(4);
            } else {
                boolean result = TunnelUtil.setTunnelConfig("signal1.tunnelhost.example", 443);

                if (result) {
                    isInited = true;

                    // Called only after init and config both succeed.
                    TunnelUtil.setLocalTunnelIgnore();
                } else {
                    handler.sendEmptyMessage(4);

                }
            }
        }

        return isInited;

    }

    private String inttoIP(int value) {
        String str_value;
        str_value = ((value & 0xFF)) + "." + // 192
                ((value >> 8) & 0xFF) + "." + // 168
                ((value >> 16) & 0xFF) + "." + // 1
                ((value >> 24) & 0xFF) + ""; // 10

        return str_value;
    }

    /**
     * Config.login_mode "remote" selects the tunnel "uid" path; every other value, including
     * "local", selects the direct "ddns" path.
     */
    private void checkUidOrDDNS() {


        if (Config.login_mode.equals("remote")) {
            LoginActivity.Mode = "uid";
        } else {
            LoginActivity.Mode = "ddns";
        }

        if (Config.DEBUG) Log.i(TAG, "Connect Mode: " + LoginActivity.Mode);
    }

    public boolean isValidDDNS(String ddns_url) {
        Pattern ip_pattern = Pattern.compile("http://[0-9a-zA-Z]+\\.tunnelhost\\.example(:[0-9]+)?/?");
        Matcher m = ip_pattern.matcher(ddns_url);
        return m.matches();
    }

    /**
     * Reads and clears the last result stored by showResult2. OK, GUEST and ERROR all count as
     * "the server answered", so only no answer or an SSL error return false.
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
     * Start time for the timing logs in UID; overwritten at each stage.
     */
    long time = 0;

    private void remoteLogin() {

        // Mode 1 makes DDNS take its second branch when it builds the endpoints.
        Config.mode = 1;

        // Passes when any network interface reports CONNECTED. Otherwise the user sees the error
        // and the port is reset.
        if (!checkConnection()) {
            showErrorDialog(getString(R.string.internet_connection_fail), false);
            btn_open();
            return;
        }

        // Fails on an empty user name or an empty node UID, and shows the matching error dialog.
        if (checkAllInput()) {


            // Either the node's UID or its LAN IP, depending on the remote_login preference; both
            // branches below use this value as the host.
            String ld = getIPorUID(mLoginMeshInfo);

            if (LoginActivity.Mode.equals("ddns")) {
                Config.connectmode = "IP/DDNS";
                TunnelUtil.loginMode = TunnelUtil.LOGIN_NORMAL;
                LoginActivity.remoteip = ld;

                // Only tunnel-domain hosts have a stored HTTP/HTTPS capability, so only they set
                // the port from it. Others keep the current port.
                if (LoginActivity.remoteip.endsWith(".tunnelhost.example")) {
                    checkAgentCapability(LoginActivity.remoteip);
                }

                FileUtil.writeLogToFile("User pressed the Remote Login-DDNS");
                Config.uploadIP = "http://" + ld + ":2000";
                Config.apiIP = Config.ssl + ld + ":" + Config.login_port + "/";
                Config.downloadIP = "http://" + ld + ":9000/";
                if (Config.DEBUG) Log.e("apiIP", Config.apiIP);
                if (Config.DEBUG) Log.e("downloadIP", Config.downloadIP);

                // Both calls block this background thread; showResult posts the outcome to the
                // handler.
                callLogin();
                showResult();
            } else {

                FileUtil.writeLogToFile("User pressed the Remote Login-UID");
                // The tunnel path switches the shared tunnel identity to the picked node. Pending
                // transfers are cancelled first so none finish against the old node.
                TunnelUtil.loginMode = TunnelUtil.LOGIN_UID;
                TunnelUtil.isTunnelIgnored = false;
                TransferAgent.cancelRequests();


                //get UID
                if (TunnelUtil.uidMaster.isEmpty())   //第一次進入非Mesh節點模式
                    TunnelUtil.uidMaster = TunnelUtil.uid;

                if (Config.DEBUG)
                    Log.e(TAG, "switch UID " + TunnelUtil.uid + " to " + ld + " (" + TunnelUtil.uidMaster + ")");
                // uidMaster keeps the uid in use before the first switch, so a later switch back
                // can be recognised.
                TunnelUtil.uid = ld;

                // Stops the tunnels for the uid that was just set, so the node is opened fresh by
                // UID.
                TunnelUtil.stopAllTunnel(TunnelUtil.uid);

                // Returning to the master node clears its saved API address.
                if (ld.equals(TunnelUtil.uidMaster)) {
                    Config.apiIP_master = "";
                }
                // Cleared so no request goes to the previous node's address before DDNS or
                // callLogin sets a new one.
                Config.apiIP = "";

                // Sets port 9091/https or 9090/http from the capability stored for this uid;
                // unknown uids get 9091.
                checkAgentCapability(TunnelUtil.uid);

                // On failure, code 4 shows the connection error and no login is attempted.
                boolean result = TunnelUtil.setTunnelConfig("signal1.tunnelhost.example", 443);
                if (!result) {
                    handler.sendEmptyMessage(4);
                    return;
                }

                Message msg = new Message();


                String bssid = "";
                ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                // Type 0 is ConnectivityManager.TYPE_MOBILE. A phone on mobile data records "3G"
                // as its network key, and one with neither Wi-Fi nor mobile info keeps an empty
                // key.
                NetworkInfo gprs = conMan.getNetworkInfo(0);
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The active network's type name decides between Wi-Fi and mobile; the Wi-Fi BSSID
                // identifies the network the phone is on.
                if (netInfo != null && netInfo.getTypeName().equals("WIFI")) {
                    bssid = wifiInfo.getBSSID();
                    if (Config.DEBUG) Log.e("Wifi BSSID", bssid);
                } else if (gprs != null) {
                    bssid = "3G";
                }

                MeshRouterSelection.this.uidCache = getActivity().getSharedPreferences("uidCache", 0);
                // getStringSet returns the default LinkedHashSet when this uid has no entry, so a
                // first-time uid gives an empty set and leads to the DDNS-first path.
                cacheInfos = (HashSet<String>) uidCache.getStringSet(TunnelUtil.uid, new LinkedHashSet<String>());
                for (String info : cacheInfos) {
                    if (Config.DEBUG) Log.e("cacheInfos", info);
                }
                // Unless Config.pure_uid is set, the cache picks the order in which DDNS and UID
                // are tried; pure UID mode never uses DDNS.
                if (!Config.pure_uid) {

                    // On mobile the check passes here and is decided by the "3G" test below. On
                    // Wi-Fi it requires this exact BSSID in the cache.
                    boolean bssid_check = true;
                    if (!bssid.equals("3G")) {
                        bssid_check = cacheInfos.contains(bssid);
                    }

                    // DDNS goes first when the uid has no cache, when on mobile with no "3G"
                    // entry, or when the Wi-Fi BSSID is not cached. For example, an empty set
                    // always takes this branch.
                    if (cacheInfos.size() == 0 || (bssid.equals("3G") && !cacheInfos.contains("3G"))
                            || !bssid_check) {
                        if (Config.DEBUG) Log.e("State", "DDNS");
                        DDNS();
                        callLogin();

                        // showResult2(false, false) posts no SSL, ERROR or retry messages, so a
                        // failed DDNS try falls through quietly to the UID fallback.
                        if (!showResult2(false, false)) {

                            // Port 9091 falls back to UID(false, true): no tunnel-failure
                            // messages, and a failed system-info step posts code 3. Any other port
                            // falls back to UID(true, false), which reports tunnel failures and
                            // posts SSL or ERROR outcomes.
                            if (Config.login_port == 9091) {
                                UID(false, true);
                            } else {
                                UID(true, false);
                            }
                        }

                    } else {
                        // A known network tries UID quietly first; UID joins its login thread, so
                        // loginResult and isInLoginPage are set before the check below.
                        if (Config.DEBUG) Log.e("State", "UID");
                        UID(false, false);

                        // DDNS is tried only if the UID attempt got no OK, GUEST or ERROR reply
                        // and the login did not succeed.
                        if (!checkLogingPortOK()) {

                            if (isInLoginPage) {
                                DDNS();
                                callLogin();
                                showResult();
                            }
                        }

                    }
                } else {
                    // Pure UID mode: both calls set again=true so a failed system-info step posts
                    // code 3; only the second also reports tunnel failures.
                    if (Config.login_port == 9090) {

                        UID(false, true);
                    } else {
                        UID(true, true);
                    }
                }
            }
        }
    }

    /**
     * Reads the capability saveAgentCapability stored under this uid or DDNS host. Missing, empty
     * or "HTTPS" gives port 9091 with https; any other stored value gives 9090 with http.
     */
    private void checkAgentCapability(String uid_ddns) {
        SharedPreferences linkaddress;
        linkaddress = getActivity().getSharedPreferences("LinkAddress", 0);
        String connectMethod = linkaddress.getString(uid_ddns, null);
        if (connectMethod == null) {
            setport(9091);
            if (Config.DEBUG) Log.e("connectMethod", "null");
        } else if (connectMethod.equals("") || connectMethod.equals("HTTPS")) {
            setport(9091);
            if (Config.DEBUG) Log.e("connectMethod", " \"\" or HTTPS");
        } else {
            setport(9090);
            if (Config.DEBUG) Log.e("connectMethod", "HTTP");
        }
    }

    /**
     * Set by UID's quiet path to true when the login did not succeed; remoteLogin then tries the
     * DDNS fallback.
     */
    private boolean isInLoginPage = false;

    /**
     * Points every endpoint at the DDNS host named after the current tunnel uid; login_port and
     * Config.ssl must already be set, as they go into apiIP.
     */
    private void DDNS() {
        //set ddns capability
        FileUtil.writeLogToFile("DDNS Remote Login");

        LoginActivity.uidType = LoginActivity.UIDType.DDNS_UID;
        Config.connectmode = "UID.EnGeniusDDNS";
        // For example, a uid "abc" gives host "abc" followed by the tunnel domain, and apiIP
        // becomes Config.ssl + that host + ":" + login_port + "/".
        String ip = TunnelUtil.uid + ".tunnelhost.example";

        FileUtil.writeLogToFile("DDNS Remote Login");
        Config.uploadIP = "http://" + ip + ":2000";
        if (Config.mode == 0) {
            Config.apiIP = Config.ssl + ip + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ip + ":9000/";

            if (Config.DEBUG) Log.e("apiIP", Config.apiIP);
            if (Config.DEBUG) Log.e("downloadIP", Config.downloadIP);
        } else {
            Config.apiIP = Config.ssl + ip + ":" + Config.login_port + "/";
            Config.downloadIP = "http://" + ip + ":9000/";
            if (Config.DEBUG) Log.e("apiIP", Config.apiIP);
            if (Config.DEBUG) Log.e("downloadIP", Config.downloadIP);
        }
    }

    /**
     * Logs in through relay tunnels. showMsg decides whether tunnel failures and the SSL or ERROR
     * outcomes are posted to the handler; again decides whether a missing system-info reply posts
     * code 3.
     */
    private void UID(final boolean showMsg, final boolean again) {
        LoginActivity.uidType = LoginActivity.UIDType.NORMAL_UID;
        Config.connectmode = "UID";
        time = System.currentTimeMillis();

        // The API tunnel must open first, since callLogin's requests use it; if it fails, neither
        // the login nor the 9000 tunnel is attempted.
        if (!TunnelUtil.open9091TunnelWihtOutKeepAlive()) {
            // Error codes 7 and 8 are passed to the handler unchanged; the handler shows the same
            // connection-failure dialog for them as for code 4.
            if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                if (showMsg)
                    handler.sendEmptyMessage(TunnelUtil.errorcode);
            } else {
                if (showMsg) handler.sendEmptyMessage(4);
            }
        } else {
            long progressbar = System.currentTimeMillis() - time;
            if (Config.DEBUG) Log.e("Time9091", progressbar + "");
            time = System.currentTimeMillis();
            if (showMsg) {

                handler.sendEmptyMessage(5);
            }

            // Login runs on its own thread so the download tunnel can open at the same time on the
            // calling thread.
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
                        // Only the quiet path records isInLoginPage; a failed login sets it true.
                        isInLoginPage = !checkLogingOK();
                    }


                    long progressbar2 = System.currentTimeMillis() - time;
                    if (Config.DEBUG) Log.e("TimeLogin", progressbar2 + "");
                    time = System.currentTimeMillis();
                }
            });
            thread_tunnel_2.start();

            // A failure here is reported (only with showMsg) but does not stop the login already
            // running.
            if (!TunnelUtil.open9000Tunnel()) {
                if (TunnelUtil.errorcode == 7 || TunnelUtil.errorcode == 8) {
                    if (showMsg)
                        handler.sendEmptyMessage(TunnelUtil.errorcode);
                } else {
                    if (showMsg) handler.sendEmptyMessage(4);
                }

            }

            // Waiting here means callers such as remoteLogin read loginResult and isInLoginPage
            // only after the login thread has written them.
            try {
                thread_tunnel_2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * True only when there is no SSL error and the reply was OK or GUEST; every other result is
     * false.
     */
    private boolean checkLogingOK() {

        if (TransferAgent.mSSLError) {
            return false;
        }


        if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {
            return true;

        } else if (TransferAgent.mLoginResult.equals("ERROR")) {

            return false;
        } else {
            if (TransferAgent.getResponse && !TransferAgent.getResponse_refused) {


            } else {
            }
        }

        return false;
    }

    /**
     * Checks the shared user name and the node's UID. Each failure shows the message for what is
     * missing, hides progress and resets the port.
     */
    private boolean checkAllInput() {
        if (LoginActivity.userName.isEmpty() && mLoginMeshInfo.getUID().isEmpty()) {
            showErrorDialog(getString(R.string.all_input_empty), false);
            btn_open();
            return false;
        } else if (LoginActivity.userName.isEmpty()) {
            showErrorDialog(getString(R.string.name_input_empty), false);
            btn_open();
            return false;
        } else if (mLoginMeshInfo.getUID().isEmpty()) {
            showErrorDialog(getString(R.string.ip_input_empty), false);
            btn_open();
            return false;
        }

        return true;
    }

    /**
     * Ends an attempt: hides progress and resets to port 9091 with https, so the next attempt
     * starts from the secure port again.
     */
    public void btn_open() {

        showProgress(false);
        setport(9091);
    }

    /**
     * Checks every interface, not just the active one; a missing ConnectivityManager or a null
     * array counts as offline.
     */
    private boolean checkConnection() {
        ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan == null) {
            return false;
        }

        NetworkInfo[] net = conMan.getAllNetworkInfo();
        if (net != null) {
            for (NetworkInfo info : net) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setport(int port) {

        if (port == 9091) {
            Config.ssl = "https://";
        } else {
            Config.ssl = "http://";
        }
        Config.login_port = port;
        if (Config.DEBUG) Log.e("setport", "" + Config.login_port);
    }


    private boolean checkUserNamePW() {
        if (LoginActivity.userName.isEmpty()) {
            showErrorDialog(getString(R.string.name_input_empty), false);
            btn_open();
            return false;
        }
        return true;
    }

    /**
     * Blocking; it must run off the main thread. The reply ends up in the shared TransferAgent
     * fields that showResult and showResult2 read.
     */
    private void callLogin() {
        String name = LoginActivity.userName;
        String password = LoginActivity.password;

        if (Config.debug && Config.DEBUG) Log.e("Login ip", Config.apiIP);
        // JSONObject.quote escapes and wraps each value, so quotes or backslashes in a name or
        // password keep the body valid JSON.
        TransferAgent.sendRequest(Config.apiIP, "Login", "{\n" +
                "  \"AdminUsername\" : " + JSONObject.quote(name) + ",\n" +
                " \"AdminPassword\" : " + JSONObject.quote(password) + " \n" +
                "}");

        // Blocks until the response arrives, so the result fields are set when the next line reads
        // them.
        TransferAgent.waitToResponse_Login();
        // A redirect reply makes the client contact the download (9000) and upload (2000)
        // addresses, each waiting for a reply, and then send Login again.
        if (TransferAgent.redirect != null) {

            FileUtil.writeLogToFile("Router in Double Nat, Redirect " + Config.login_port + " Port to: " + Config.apiIP);
            TransferAgent.sendRequest(Config.downloadIP);
            TransferAgent.waitToResponse_Login();

            FileUtil.writeLogToFile("Router in Double Nat, Redirect 9000 Port: " + Config.downloadIP);
            TransferAgent.sendRequest(Config.uploadIP);
            TransferAgent.waitToResponse_Login();

            FileUtil.writeLogToFile("Router in Double Nat, Redirect 2000 Port: " + Config.uploadIP);
            TransferAgent.sendRequest(Config.apiIP, "Login", "{\n" +
                    "  \"AdminUsername\" : " + JSONObject.quote(name) + ",\n" +
                    " \"AdminPassword\" : " + JSONObject.quote(password) + " \n" +
                    "}");
            TransferAgent.waitToResponse_Login();
        }
        if (Config.DEBUG) Log.d("return message", "" + TransferAgent.mLoginResult);
    }

    /**
     * Handles the outcome of a direct (DDNS-mode) login and reports through handler codes. After a
     * successful login it fetches system info and device settings before code 1 closes the screen.
     */
    private void showResult() {

        // Code 0 shows the system-time error and resets mSSLError.
        if (TransferAgent.mSSLError) {
            handler.sendEmptyMessage(0);
            TransferAgent.mLoginResult = null;
        } else if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

            // Admin is set first and overwritten for GUEST, so the two reply values map to "admin"
            // and "guest".
            Config.user_mode = "admin";
            Config.fw_version_login = TransferAgent.mFWVersion_Login;
            if (TransferAgent.mLoginResult.equals("GUEST")) {
                Config.user_mode = "guest";
                FileUtil.writeLogToFile("User use the [Guest Account] to login.");
            } else {
                FileUtil.writeLogToFile("User use the [Admin Account] to login.");
            }
            // Clears the addresses, SSIDs, keys and radio data cached for the previous router, so
            // screens read after this login load them fresh from the new node.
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


            // The HTTP/HTTPS capability is stored only in remote mode here; showResult2 stores it
            // every time.
            if (Config.login_mode.equals("remote")) {
                saveAgentCapability();
            }


            // A node that supports http while https is in use gets code 3, which in local mode
            // moves to port 9090 and logs in again.
            if (Config.ssl.equals("https://") && isAgentSupportHttp()) {
                handler.sendEmptyMessage(3);
            } else {
                // Blocking call; no reply posts code 3, which retries on 9090 or reports a
                // connection failure.
                TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);
                TransferAgent.waitToResponse_Login();
                if (!TransferAgent.getResponse) {
                    handler.sendEmptyMessage(3);
                } else {
                    Config.fw_version = TransferAgent.mFWVersion;

                    if (!TransferAgent.getResponse) {
                        handler.sendEmptyMessage(3);
                    } else {


                        TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null); //Get Model Name
                        TransferAgent.waitToResponse_Login();

                        Config.patition = "default";
                        Config.warnning = false;

                        // devicecheck runs on its own thread and code 1 is posted only after it
                        // ends, so Config.warnning is final before the screen closes.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (devicecheck()) {
                                    Config.warnning = true;
                                }
                                handler.sendEmptyMessage(1);
                            }
                        });
                        thread.start();


                    }
                }

            }

        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            // Code 2 shows the login-failed dialog.
            handler.sendEmptyMessage(2);
        } else {
            // Code 4 is posted only when no reply came or the connection was refused; an
            // unrecognised reply posts nothing.
            if (!TransferAgent.getResponse || TransferAgent.getResponse_refused) {
                handler.sendEmptyMessage(4);
            }
        }

    }


    /**
     * Outcome of the last showResult2 call; consumed and cleared by checkLogingPortOK.
     */
    private String loginResult = "";

    /**
     * Returns true only when login and the system-info request both succeed. Double gates the SSL
     * and ERROR dialogs; again gates code 3 on a failed follow-up step.
     */
    private boolean showResult2(boolean Double, boolean again) {

        if (TransferAgent.mSSLError) {
            if (Double)
                handler.sendEmptyMessage(0);
            TransferAgent.mLoginResult = null;
            return false;
        } else if (TransferAgent.mLoginResult.equals("OK") || TransferAgent.mLoginResult.equals("GUEST")) {

            // Recorded so remoteLogin can tell that the server answered.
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

            // Stores the capability on every successful login, so the next checkAgentCapability
            // for this uid or host picks the port.
            saveAgentCapability();

            if (Config.ssl.equals("https://") && isAgentSupportHttp()) {
                handler.sendEmptyMessage(3);
                return false;
            } else {
                TransferAgent.sendRequest(Config.apiIP, "GetSystemInformation", null);
                TransferAgent.waitToResponse_Login();
                if (!TransferAgent.getResponse) {
                    // For example, the quiet call in remoteLogin passes again=false, so a missing
                    // reply here returns false with no dialog and leaves room for the UID
                    // fallback.
                    if (again) handler.sendEmptyMessage(3);
                    return false;
                } else {
                    Config.fw_version = TransferAgent.mFWVersion;

                    if (!TransferAgent.getResponse) {
                        if (again) handler.sendEmptyMessage(3);
                        return false;
                    } else {
                        TransferAgent.sendRequest(Config.apiIP, "GetDeviceSettings", null); //Get Model Name
                        TransferAgent.waitToResponse_Login();


                        Config.patition = "default";
                        Config.warnning = false;

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (devicecheck()) {
                                    Config.warnning = true;
                                }
                                handler.sendEmptyMessage(1);
                            }
                        });
                        thread.start();

                    }


                }
            }


        } else if (TransferAgent.mLoginResult.equals("ERROR")) {
            // ERROR counts as an answer: checkLogingPortOK then returns true, so wrong credentials
            // do not trigger a DDNS retry.
            loginResult = TransferAgent.mLoginResult;
            if (Double)
                handler.sendEmptyMessage(2);
            return false;
        } else {
            // Some reply that was not refused: return false quietly.
            if (TransferAgent.getResponse && !TransferAgent.getResponse_refused) {
                return false;
            }
            if (again) handler.sendEmptyMessage(3);
            return false;
        }


        // Reached only from the success branch, after the device-check thread has started.
        return true;
    }

    /**
     * Stores the capability under the DDNS host in ddns mode and under the tunnel uid otherwise.
     * "" or "0" stores "HTTPS", "1" stores "HTTP", and any other value leaves the entry unchanged.
     */
    private void saveAgentCapability() {

        SharedPreferences linkaddress;
        linkaddress = getActivity().getSharedPreferences("LinkAddress", 0);

        SharedPreferences.Editor linkAddressEditor = linkaddress.edit();
        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals("0")) {


            if (LoginActivity.Mode.equals("ddns")) {
                linkAddressEditor.putString(LoginActivity.remoteip, "HTTPS");
                if (Config.DEBUG)
                    Log.e("saveAgentCapability", LoginActivity.remoteip + ":HTTPS");
            } else {
                linkAddressEditor.putString(TunnelUtil.uid, "HTTPS");
                if (Config.DEBUG) Log.e("saveAgentCapability", TunnelUtil.uid + ":HTTPS");
            }


        } else if (TransferAgent.mCapability.equals("1")) {


            if (LoginActivity.Mode.equals("ddns")) {
                linkAddressEditor.putString(LoginActivity.remoteip, "HTTP");
                if (Config.DEBUG)
                    Log.e("saveAgentCapability", LoginActivity.remoteip + ":HTTP");
            } else {
                linkAddressEditor.putString(TunnelUtil.uid, "HTTP");
                if (Config.DEBUG) Log.e("saveAgentCapability", TunnelUtil.uid + ":HTTP");
            }


        }
        // commit writes synchronously, so the value is on disk before the next lookup; this is
        // fine here because the method is called off the main thread.
        linkAddressEditor.commit();

    }

    /**
     * True only when mCapability equals "1"; empty, missing or other values give false.
     */
    private boolean isAgentSupportHttp() {

        if (Config.DEBUG)
            Log.e("Trans AgentC", TunnelUtil.uid + ":" + TransferAgent.mCapability);
        if (TransferAgent.mCapability.equals("") || TransferAgent.mCapability.equals(0)) {
            return false;
        } else if (TransferAgent.mCapability.equals("1")) {
            return true;
        }

        return false;
    }


    /**
     * True while resumed; only handler code 1 reads it.
     */
    private Boolean back = true;


    /**
     * Created as a field with no Looper argument, so it uses the looper of the thread that builds
     * the fragment; background code posts codes here to reach the UI.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Any exception inside is caught and printed, such as one from getActivity() returning
            // null after the fragment detaches.
            try {
                switch (msg.what) {

                    case 0:
                        showErrorDialog(getString(R.string.systemtime_error), false);
                        TransferAgent.mSSLError = false;
                        btn_open();
                        break;
                    case 1:
                        // If the fragment is paused the success is dropped: the screen stays and
                        // currentLanIP is not updated.
                        if (back) {
                            showProgress(false);
                            getActivity().onBackPressed();

                            Config.usbselect = 0;
                            // Records the new node as current in this fragment and in
                            // TransferAgent, so a later tap on it is ignored and onCreate starts
                            // from it.
                            currentLanIP = mLoginMeshInfo.getLANIPAddress();
                            TransferAgent.mLIP = currentLanIP;
                        }
                        break;
                    case 2:
                        showErrorDialog(getString(R.string.login_failed), false);
                        btn_open();
                        break;
                    case 3: {
                        // A failure on 9090 is final. From 9091, local mode moves to 9090 with
                        // http and posts a new login for the same node; remote mode reports the
                        // failure.
                        if (Config.login_port == 9090) {
                            showErrorDialog(getString(R.string.connection_fail), false);
                            btn_open();
                        } else {
                            setport(9090);
                            if (Config.login_mode.equals("local")) {
                                EventBus.getDefault().post(new LoginProgressEvent(mLoginMeshInfo));
                            } else if (Config.login_mode.equals("remote")) {
                                showErrorDialog(getString(R.string.connection_fail), false);
                                btn_open();
                            }

                        }
                        break;
                    }
                    // Codes 4, 7 and 8 all show the connection-failure dialog and reset the port.
                    case 4:
                        showErrorDialog(getString(R.string.connection_fail), false);
                        btn_open();
                        break;
                    case 7:
                        showErrorDialog(getString(R.string.connection_fail), false);
                        btn_open();
                        break;
                    case 8:
                        showErrorDialog(getString(R.string.connection_fail), false);
                        btn_open();
                        break;
                    case 9:
                        showErrorDialog(getString(R.string.fm_check), false);
                        btn_open();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Runs on a worker thread before code 1. Returns true when firmware detection leaves a
     * non-empty Config.lastFirmwareVersion, and callers then set Config.warnning.
     */
    public boolean devicecheck() {
        boolean result = false;

        // Model type "1" skips the check.
        if (TransferAgent.mModelType.equals("1")) {
            return result;
        }

        // The detection flag is cleared before detecting, so one set of the flag allows one check.
        if (!Config.isFirmwareDetected)
            return result;

        Config.isFirmwareDetected = false;

        Utilities.firmware_detect(getActivity(), TransferAgent.mModelName, Config.fw_version_login);

        // Uses the value firmware_detect leaves in Config.lastFirmwareVersion; empty means nothing
        // to report.
        if (!Config.lastFirmwareVersion.equals("")) {
            result = true;
        }

        return result;
    }
}
