/*
 * Looks for a mesh device on the local network over UDP and stores its IP address in
 * Config.udp_ip. startlogin must run first, because it stores the context that startUdpDiscover
 * uses to reach WifiManager. The UdpDiscoverer reports back through onUdpDeviceFound, which
 * collects devices that carry a mesh ID. The search stops either at the first such device, when
 * mesh_id is empty, or on an empty report once enough rounds have run. afterScan then picks the
 * address from the collected list.
 */
package com.lorsara.afile;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.lorsara.afile.udpsearch.UdpDeviceScanListener;
import com.lorsara.afile.udpsearch.UdpDiscoverer;
import com.lorsara.afile.udpsearch.UdpSearchDeviceInfo;
import com.lorsara.settings.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

public class LoginProcess extends Activity implements UdpDeviceScanListener {
    private final String TAG = "LoginProcess";
    public Context act_this;
    private JmDNS jmdns = null;
    private ServiceListener listener;
    private final int SCAN_CHECKINT_MS = 2000;
    /**
     * The number of rounds the discoverer must have counted before an empty report may end the
     * search.
     */
    private final int MIN_LOCAL_SEARCH = 2;
    public int firsttime;
    private ArrayList<UdpSearchDeviceInfo> m_listDevices = new ArrayList<UdpSearchDeviceInfo>();
    /**
     * Service type used when stopScan removes the JmDNS listener.
     */
    private String type = "_senao-camera._tcp.local.";
    /**
     * The last chosen IP address. afterScan does not reset it, so it can keep a value from an
     * earlier scan.
     */
    public String result = "";
    public String uid;
    public Boolean logging = false;
    private final boolean DEBUG = Config.DEBUG;
    private Timer m_timerScanDevice = null;
    private TimerTask m_taskScanDevice; // Discover Service Devices
    private UdpDiscoverer m_pDiscoverer = null;

    /**
     * Empty means the first mesh device found is taken. A non-empty value selects the device whose
     * mesh ID equals it.
     */
    public String mesh_id = "";

    /**
     * Stores the context first, because startUdpDiscover dereferences act_this to get the Wi-Fi
     * service.
     */
    public void startlogin(Context act_this) {
        this.act_this = act_this;
        startUdpDiscover();
    }

    // Discover service devices over UDP
    private void startScanTimer() {
        int SCAN_DELAY_TIME = 2000;
        // Starts a new discoverer, then schedules a one-shot task that stops it and evaluates
        // whatever was collected 2000 ms later.
        startUdpDiscover();

        if (m_timerScanDevice == null) {
            // Passing true makes the timer thread a daemon, so it does not keep the process alive.
            // The timer is created once and reused.
            m_timerScanDevice = new Timer(true);
        }

        m_taskScanDevice = new TimerTask() {
            @Override
            public void run() {
                stopScan(); //結束搜尋
                afterScan(); //取得搜到的meshdrive IP
            }
        };
        m_timerScanDevice.schedule(m_taskScanDevice, SCAN_DELAY_TIME);
    }

    private void startUdpDiscover() {
        WifiManager myWifiManager = (WifiManager) this.act_this.getSystemService(Context.WIFI_SERVICE);
        // A new discoverer is built on each call, and it replaces the reference that
        // stopUdpDiscover later stops.
        m_pDiscoverer = new UdpDiscoverer(myWifiManager);
        m_pDiscoverer.setUdpDeviceScanListener(this, false);
        m_pDiscoverer.start();
    }

    private void stopUdpDiscover() {
        // Guards against stopping before any discovery has started.
        if (m_pDiscoverer != null) {
            m_pDiscoverer.stopScan();
        }
    }

    private void stopScan() {
        stopUdpDiscover();

        // The JmDNS teardown runs on a background thread. An IOException from close is ignored,
        // and the field is set to null so that a later stopScan skips this block.
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... params) {
                if (jmdns != null) {
                    jmdns.removeServiceListener(type, listener);
                    jmdns.unregisterAllServices();
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                    }
                    jmdns = null;
                }

                return null;
            }

            protected void onPostExecute(Object data) {
            }
        }.execute();
    }

    private boolean isScanEnough() {
        if (DEBUG) {
            Log.d(TAG, "count " + m_pDiscoverer.getScanTimes() + " " + MIN_LOCAL_SEARCH);
        }

        // True once the discoverer has counted at least MIN_LOCAL_SEARCH (2) rounds.
        return m_pDiscoverer.getScanTimes() >= MIN_LOCAL_SEARCH;
    }

    public void onUdpDeviceFound(UdpSearchDeviceInfo info) {
        // A null report means a round found no device. It ends the search only after at least two
        // rounds; otherwise the method just returns.
        if (info == null) { //沒找到裝置
            Log.e("result", "null " + isScanEnough());
            if (isScanEnough()) {
                stopScan();
                afterScan();
            }
            return;
        }

        //跳過非mesh裝置
        if (info.strMeshID.equals("")) {
            return;
        }

        m_listDevices.add(info);

        // With no target, the first mesh device ends the search at once. With a target, devices
        // keep being collected until an empty report arrives after enough rounds.
        if (mesh_id.equals("")) {
            stopScan();
            afterScan();
        }
    }

    private void afterScan() {
        // An empty list clears Config.udp_ip and leaves result unchanged.
        if (m_listDevices.isEmpty() == true || m_listDevices.size() == 0) {
            Config.udp_ip = "";
        } else {

            if (mesh_id.equals("") == false) { //指定UID，去收一樣UID的drive
                // The loop has no break, so if several devices share mesh_id, the last one's
                // address wins. If none match, result keeps its previous value.
                for (int in = 0; in < m_listDevices.size(); in++) {
                    if (m_listDevices.get(in).strMeshID.equals(mesh_id)) {
                        result = m_listDevices.get(in).strIPaddr;
                    }
                }
            } else {
                // Without a target, the earliest device added to the list is chosen.
                result = m_listDevices.get(0).strIPaddr; //取得IP
            }

            // An empty result clears Config.udp_ip instead of storing it.
            if (result.equals("")) {
                Config.udp_ip = "";
            } else {
                Config.udp_ip = result;
            }
        }

        if (Config.DEBUG) Log.e("UDP result: ", result);
        if (Config.DEBUG) Log.e("UDP result: ", result);
        if (Config.DEBUG) Log.e("UDP result: ", result);
        if (Config.DEBUG) Log.e("UDP result: ", result);
        if (Config.DEBUG) Log.e("UDP result: ", result);

    }
}
