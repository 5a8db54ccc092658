/*
 * Listens for Wi-Fi supplicant state broadcasts and, once a connection reaches COMPLETED, checks
 * the access point's BSSID and then starts the login process with the receiving context.
 */
package com.lorsara.afile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorsara.afile.LoginProcess;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    public Context mContext;

    public WifiBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Kept so the BSSID helper can reach the Wi-Fi system service.
        mContext = context;
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {

            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (SupplicantState.isValidState(state)) {
                // Other valid states, such as scanning or associating, do nothing.
                if (state == SupplicantState.COMPLETED) {
                    checkConnectedToDesiredWifi();
                    new LoginProcess().startlogin(mContext);
                }
            }
        }
    }

    /**
     * Gives true only when connection info exists and its BSSID equals the fixed string; with no
     * connection info it gives false.
     */
    private boolean checkConnectedToDesiredWifi() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
            return "router mac address".equals(wifiInfo.getBSSID()) ? true : false;
        else return false;
    }
}
