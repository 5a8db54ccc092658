/*
 * Static control layer over the native udptunnel library for UID login. init_tunnel registers
 * MyCallback. The open methods mark a port as connecting and start all preset ports through
 * start_tunnel, falling back to tunnelRetry. The callback writes the shared connect and connecting
 * flags, brokenPort, errorcode and the Config endpoint URLs, which TunnelThread and other callers
 * read. The stop methods and TunnelTimer tear tunnels down and reset the flags.
 */
package com.lorsara.cloud.tunnel;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.lorsara.cloud.LoginActivity;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;
import com.lorsara.share.pjsip.udptunnel.TunnelCallback;
import com.lorsara.share.pjsip.udptunnel.udptunnel;

public class TunnelUtil{

    /**
     * Passed to setAppAesKey in init_tunnel; init fails if the library rejects it.
     */
    private static final String AESK_KEY = "YOUR_AES_KEY";

    public final static boolean VERBOSE=false;
    public final static int LOGIN_NORMAL = 0;
    public final static int LOGIN_UID = 1;
    /**
     * Per-port retry limit within one open cycle; tunnelRetry compares each of the three counters
     * below against it.
     */
    static private int maxRetryCount = 2;
    /**
     * Port reported by the last onTunnelBroken; tunnelRetry picks the tunnel to reopen from it,
     * and 0 means no break is recorded.
     */
    private static int brokenPort;
    private static int current9091RetryCount;
    private static int current9000RetryCount;
    private static int current2000RetryCount;
    private static boolean is9091TunnelRetry = true;
    private static boolean is9000TunnelRetry = true;
    private static boolean is2000TunnelRetry = true;

    /**
     * Second UID whose tunnels stopAllTunnels also stops when it is non-empty.
     */
    public static String uidMaster="";

    /**
     * UID used for every start, keepalive, mapping lookup and timer-driven stop.
     */
    public static String uid="";
    /**
     * Set by onTunnelConnected once the library reports the tunnels up, and cleared by disconnect,
     * stop and stopAllTunnel.
     */
    public static boolean is9091TunnelConnect = false;
    public static boolean is9000TunnelConnect = false;
    public static boolean is2000TunnelConnect = false;
    /**
     * Mark an open in progress and make a second open for the same port return false; the
     * callbacks clear them, which ends TunnelThread's wait.
     */
    public static boolean is9091TunnelConnecting = false;
    public static boolean is9000TunnelConnecting = false;
    public static boolean is2000TunnelConnecting = false;
	/**
	 * Last error code from onTunnelBroken; tunnelRetry maps it to retry or give up.
	 */
	public static int errorcode=0;

    /**
     * Only LOGIN_UID enables tunnel start, stop, the open methods and most callback handling.
     */
    public static int loginMode;
    /**
     * Holds the msg text from onTunnelIgnored; doDDNS uses it as the host of every endpoint URL.
     */
    private static String ignoredUID = "";
    /**
     * Once set by onTunnelIgnored, start_tunnel returns true without starting anything.
     */
    public static boolean isTunnelIgnored = false;
    /**
     * Mapped local port from the most recent onTunnelConnected, stored whatever the login mode.
     */
    public static int mapport=0;
    private LoginActivity mThis = null;


    /**
     * Built once by init_tunnel and kept across later inits.
     */
    private static MyCallback callback;
    /**
     * True only while tunnelRetry runs a nested open, so prepareTunnel keeps the retry counters
     * instead of zeroing them.
     */
    private static boolean isRetrying = false;

    /**
     * Runs at the start of each open. A fresh open zeroes the counters, but a nested open keeps
     * them. Example: counter 1 after a retry stays 1 inside the reopened call, so maxRetryCount
     * still limits the chain.
     */
    private static void prepareTunnel(){
        if (!isRetrying) {
            current9091RetryCount=0;
            current9000RetryCount=0;
            current2000RetryCount=0;
        }
        brokenPort=0;
    }
    /**
     * Decides from errorcode and brokenPort whether to reopen the broken tunnel. Codes 12, 404,
     * 408 and 11 allow a retry, while 7, 0, 1, 3 and any other code do not. The retry also needs
     * the port's counter below maxRetryCount and a successful reopen. Example: errorcode 408,
     * brokenPort 9000, counter 1: the counter becomes 2, open9000Tunnel runs, and on success all
     * counters and brokenPort reset and true is returned.
     */
    public static boolean tunnelRetry(){
        boolean result=false;
        boolean tunnelretry=false;
        // Code 12 sleeps 2 s on the calling thread before retrying.
        if (errorcode==12){
            tunnelretry=true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else if(errorcode==404 || errorcode==408 || errorcode==11){
            tunnelretry=true;
        }else if(errorcode==7 || errorcode==0 || errorcode==1 || errorcode==3 ){
            tunnelretry=false;
        }
        if(brokenPort==9091){
            // Clearing both flags first lets the nested open pass its not-connecting and
            // not-connected checks.
            is9091TunnelConnect=false;
            is9091TunnelConnecting=false;
            FileUtil.writeLogToFile("tunnel " + brokenPort + " retry.");
            // Once the counter reaches maxRetryCount (2), no more reopens happen for this port
            // until a fresh open resets it.
            if (tunnelretry && current9091RetryCount < maxRetryCount && !is9091TunnelConnecting) {
                current9091RetryCount++;
                // Keeps prepareTunnel in the nested open from zeroing the counter just
                // incremented.
                isRetrying = true;
                if (!open9091Tunnel()) {
                    tunnelretry = false;
                }
                isRetrying = false;
            }else{
                tunnelretry=false;
            }

        }else if (brokenPort==9000){
            is9000TunnelConnect=false;
            is9000TunnelConnecting=false;
            FileUtil.writeLogToFile("tunnel " + brokenPort + " retry.");
            if (tunnelretry && current9000RetryCount < maxRetryCount && !is9000TunnelConnecting) {
                current9000RetryCount++;
                isRetrying = true;
                if (!open9000Tunnel()) {
                    tunnelretry = false;
                }
                isRetrying = false;
            }else{
                tunnelretry=false;
            }

        }else if(brokenPort==2000){
            is2000TunnelConnect=false;
            is2000TunnelConnecting=false;
            FileUtil.writeLogToFile("tunnel " + brokenPort + " retry.");
            if (tunnelretry && current2000RetryCount< maxRetryCount && !is2000TunnelConnecting) {
                current2000RetryCount++;
                isRetrying = true;
                if (!open2000Tunnel()) {
                    tunnelretry = false;
                }
                isRetrying = false;
            }else{
                tunnelretry=false;
            }

        }else{
            // Any other brokenPort, including 0 when no break was recorded, gives no retry.
            tunnelretry=false;
        }
        // After a successful reopen, the next failure starts again with fresh counters.
        if (tunnelretry) {
            current9091RetryCount=0;
            current9000RetryCount=0;
            current2000RetryCount=0;
            brokenPort=0;
            result=true;
        }else{
            result=false;
        }

        return result;
    }
    public boolean is2000TunnelConnect(){
        return is2000TunnelConnect;
    }
    /**
     * Turns the library keepalive for one port of the current uid on or off.
     */
    public static void set_tunnel_check_alive(int port, boolean enable){
        udptunnel.setTunnelKeepalive(uid,port,enable);
    }
    /**
     * Same flow as start_tunnel, except that it passes false instead of true as the fourth
     * argument to startTunnelWithPause.
     */
    public static Boolean start_tunnel_wihtout_keepAlive(int port) {
        if(isTunnelIgnored){
            return true;
        }else{
            if (loginMode == LOGIN_UID) {
                if (GetMapPort(port, uid) > 0){
                    return true;
                }else{
                    int[] ports = getAllPorts(9091);
                    int i = 0;
                    // Port 9091 or one of the six fixed ports passes; any other port scans to the
                    // end and aborts.
                    while (i < ports.length && ports[i] != port)
                        i++;

                    if (i == ports.length)
                    {
                        Log.e("PJTunnelCenter", "start_tunnel: target port (" + port + ") is illegal, op aborted.");
                        return false;
                    }
                    udptunnel.setTunnelDebug(2);
                    if (!udptunnel.startTunnelWithPause(uid, ports, 1000, false, true, 2000)) {
                        FileUtil.writeLogToFile("start tunnel " + port + " fail");
                        // Rechecked because only onTunnelIgnored or another thread can set the
                        // flag while the start ran; doDDNS then repoints Config and always returns
                        // true.
                        if (isTunnelIgnored) {
                            if (doDDNS()) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    } else {
                        FileUtil.writeLogToFile("start tunnel " + port + " success");
                        return true;
                    }
                }
            }else{
                return false;
            }

        }
    }
    /**
     * Returns true without work when tunnels are ignored or the port already has a local mapping.
     * Otherwise, in UID mode, it checks the requested port is among the presets and starts all of
     * them in one startTunnelWithPause call. Any other login mode returns false.
     */
    public static Boolean start_tunnel(int port) {
        if(isTunnelIgnored){
            return true;
        }else{
            if (loginMode == LOGIN_UID) {
                // A positive mapped port means this uid already has a tunnel for the port.
                if (GetMapPort(port, uid) > 0){
                    return true;
                }else{
                    // The list is 9091, 2000, 554, 9000, 9090, 5540 and 6020. Port 8080, for
                    // example, scans to i == 7, equal to the length, and aborts.
                    int[] ports = getAllPorts(9091);
                    int i = 0;
                    while (i < ports.length && ports[i] != port)
                        i++;

                    if (i == ports.length)
                    {
                        Log.e("PJTunnelCenter", "start_tunnel: target port (" + port + ") is illegal, op aborted.");
                        return false;
                    }
                    // Debug level 2 is set again before every start.
                    udptunnel.setTunnelDebug(2);
                    if (!udptunnel.startTunnelWithPause(uid, ports, 1000, true, true, 2000)) {
                        FileUtil.writeLogToFile("start tunnel " + port + " fail");
                        // The flag can only have been set elsewhere, such as by onTunnelIgnored,
                        // while the start ran; doDDNS then makes the failed start count as
                        // success.
                        if (isTunnelIgnored) {
                            if (doDDNS()) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    } else {
                        FileUtil.writeLogToFile("start tunnel " + port + " success");
                        return true;
                    }
                }
            }else{
                return false;
            }

        }
    }

    /**
     * Asks the library for the local port mapped to the given remote port of uid. start_tunnel
     * treats a value > 0 as already open, and onTunnelConnected builds the localhost URLs from it.
     */
    public static int GetMapPort(int port, String uid){
        int ret_port = udptunnel.getTunnelLocalPort(uid, port);
        Log.e("GetMapPort","uid:"+uid+" port:"+port+" mapped:"+ret_port);
        return ret_port;
    }

    /**
     * Return the preset ports which we are going to start tunnel with,
     * beginning with the given port.
     *
     * @param startPort
     *            The start port you want to get all ports
     * @return The ports.
     */
    private static int[] getAllPorts(final int startPort) {
        // Seven ports in fixed order, with startPort first; every caller passes 9091.
        return new int[] {  startPort,
                            2000,
                            554,
                            9000,
                            9090,
                            5540,
                            6020
                          };
    }

    /**
     * Point the API, download and upload addresses directly at the ignored UID host.
     */
    public static boolean doDDNS(){
        {
            Config.apiIP = Config.ssl+ ignoredUID+":"+Config.login_port+"/";
            Config.downloadIP = "http://"+ ignoredUID +":9000/";
            Config.uploadIP = "http://"+ ignoredUID +":2000/";

            Log.e("apiIP", Config.apiIP);
            Log.e("downloadIP", Config.downloadIP);
            Log.e("uploadIP", Config.uploadIP);

            return true;
        }
    }
    /**
     * Stops one port for the given user id, in UID mode only. It returns false on a failed stop or
     * in any other mode, and the stopNNNN callers clear the connect flag only on true.
     */
    public static Boolean stop_tunnel(String user_id, int port) {
        if (loginMode == LOGIN_UID)
        {
            if(!udptunnel.stopTunnel(user_id,port)){
                FileUtil.writeLogToFile("stop tunnel " + port + " fail");
                return false;
            }else{
                FileUtil.writeLogToFile("stop tunnel " + port + " success");
                return true;
            }
        }
        else
            return false;
    }
    /**
     * Must run before any start. The library init and the AES key are set first, and a failure in
     * either returns false before the callback is registered.
     */
    public static boolean init_tunnel(Handler ui_handler){
        Log.i("Tunnel Statue", "Starting module..");
        if(!udptunnel.initTunnel()){
            Log.i("Tunnel Statue", "Failed starting tunnel");
            FileUtil.writeLogToFile("Tunnel Init fail");
            return false;
        }
        if(!udptunnel.setAppAesKey(AESK_KEY)){
            Log.i("Tunnel Statue", "Failed init AES key");
            FileUtil.writeLogToFile("Tunnel Init AES key fail");
            return false;
        }
        Log.i("Tunnel Statue", "Init Success");
        // The callback is built only once, so a later init with another handler keeps the first
        // callback.
        if(callback==null){
            callback=new MyCallback(ui_handler);
        }
        // Clears break state left from an earlier session so tunnelRetry does not act on it.
        brokenPort=0;
        errorcode=0;
        udptunnel.setTunnelCallback(callback);
        udptunnel.setTunnelDebug(2);
        // Write Tunnel Init succeed into log file
        FileUtil.writeLogToFile("Tunnel Init Success");
        return true;
    }
    /**
     * Passes the default host and timeout to the library and returns its result.
     */
    public static boolean setTunnelConfig(String defhost, int deftimeout){
        if(!udptunnel.setTunnelConfig(defhost,deftimeout)){
            return false;
        }else{
            return true;
        }
    }
    public static boolean setRelayConfig(String url, String username, String password){
        return udptunnel.setRelayConfig(url, username, password);
    }

    /**
     * Stops the three ports for uid and for uidMaster, skipping whichever is empty.
     */
    public static void stopAllTunnels(){
        if(!uid.isEmpty())
            stopAllTunnel(uid);
        if(!uidMaster.isEmpty())
            stopAllTunnel(uidMaster);
    }
    /**
     * Also called by TunnelTimer. The flags are cleared afterwards even if a stop failed or the
     * mode is not LOGIN_UID.
     */
    public static void stopAllTunnel(String uid){
        FileUtil.writeLogToFile("Try stop all tunnel");
        stop9091Tunnel(uid);
        stop9000Tunnel(uid);
        stop2000Tunnel(uid);
        is9091TunnelConnect = false;
        is9000TunnelConnect = false;
        is2000TunnelConnect = false;
        is9091TunnelConnecting = false;
        is9000TunnelConnecting = false;
        is2000TunnelConnecting = false;
    }

    /**
     * Same checks and state changes as open9091Tunnel, but it starts through
     * start_tunnel_wihtout_keepAlive.
     */
    public static boolean open9091TunnelWihtOutKeepAlive(){
        if (loginMode == LOGIN_UID && LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID){
            TunnelTimer.restart();
            prepareTunnel();
            if(! is9091TunnelConnecting  && !is9091TunnelConnect){
                is9091TunnelConnecting=true;
                if (start_tunnel_wihtout_keepAlive(9091)||tunnelRetry()){
                    return true;
                }else{
                    return false;
                }
            }else if(is9091TunnelConnect){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Only for UID login with a NORMAL_UID type. It rearms the idle timer and prepares retry
     * state. It then starts port 9091 only if it is neither connecting nor connected, returns true
     * at once if connected, and returns false while an open is in progress.
     */
    public static boolean open9091Tunnel(){
        if (loginMode == LOGIN_UID && LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID){
            TunnelTimer.restart();
            prepareTunnel();
            if(! is9091TunnelConnecting  && !is9091TunnelConnect){
                // Set before the start so that a second open during this one returns false; the
                // callbacks clear it.
                is9091TunnelConnecting=true;
                // tunnelRetry runs only when the start fails, acting on whatever break the
                // callback recorded meanwhile.
                if (start_tunnel(9091)||tunnelRetry()){
                    return true;
                }else{
                    return false;
                }
            }else if(is9091TunnelConnect){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * Same sequence as open9091Tunnel for port 9000; Tunnel9000Thread and tunnelRetry call it.
     */
    public static boolean open9000Tunnel(){
        if (loginMode == LOGIN_UID && LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID){
            TunnelTimer.restart();
            prepareTunnel();
            if(! is9000TunnelConnecting && !is9000TunnelConnect){
                is9000TunnelConnecting=true;
                if (start_tunnel(9000)||tunnelRetry()) {
                    return true;
                }else{
                    return false;
                }
            }else if(is9000TunnelConnect){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Same sequence as open9091Tunnel for port 2000; Tunnel2000Thread and tunnelRetry call it.
     */
    public static boolean open2000Tunnel(){
        if (loginMode == LOGIN_UID && LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID){
            TunnelTimer.restart();
            prepareTunnel();
            if(! is2000TunnelConnecting && !is2000TunnelConnect){
                is2000TunnelConnecting=true;
                if (start_tunnel(2000)||tunnelRetry()) {
                        return true;
                }else{
                    return false;
                }
            }else if(is2000TunnelConnect){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

	
    /**
     * Clears the 9091 connect flag only when the library confirms the stop.
     */
    public static void stop9091Tunnel(String uid){
        if (stop_tunnel(uid, 9091)){
            is9091TunnelConnect = false;
        }
    }

    /**
     * Clears the 9000 connect flag only when the library confirms the stop.
     */
    public static void stop9000Tunnel(String uid){
        if (stop_tunnel(uid, 9000)){
            is9000TunnelConnect = false;
        }
    }

    /**
     * Clears the 2000 connect flag only when the library confirms the stop.
     */
    public static void stop2000Tunnel(String uid){
        if (stop_tunnel(uid, 2000)){
            is2000TunnelConnect = false;
        }
    }

    /**
     * True only for NORMAL_UID; loginMode is not consulted.
     */
    public static boolean isUIDMode(){
        boolean result=false;
        if(LoginActivity.uidType==LoginActivity.UIDType.NORMAL_UID){
            result=true;
        }else{
            result=false;
        }
        return result;
    }

    /**
     * Both delegate to the library and return its string unchanged.
     */
    public static String encrypt(String plain){
        return udptunnel.getEncryptedString(plain);
    }

    public static String decrypt(String encrypted){
        return udptunnel.getDecryptedString(encrypted);
    }

    public static void setLocalTunnelIgnore(){
        udptunnel.setLocalTunnelIgnore(true);
    }

    public static void setDebugLevel(int level){
        udptunnel.setTunnelDebug(level);
    }

    /**
     * Handles library tunnel events by writing the shared static flags, brokenPort, errorcode,
     * mapport and the Config endpoint URLs. The open methods, tunnelRetry and TunnelThread read
     * these.
     */
    private static class MyCallback extends TunnelCallback {

        void set_ui_handler(Handler ui_handler) {
        }
        MyCallback(Handler ui_handler) {
            set_ui_handler(ui_handler);
        }

        @Override
        public void onTunnelBroken(String UID, int port, int errorcode, String msg) {
            // Port and code are recorded for tunnelRetry even when the port was not connecting. A
            // break on another port, such as 554, leaves brokenPort at a value tunnelRetry does
            // not retry. Only the connecting flag of 9091, 9000 or 2000 is cleared.
            if(loginMode == LOGIN_UID)
            {
                brokenPort=port;
                TunnelUtil.errorcode=errorcode;
                if(port == 9091){
                    if(is9091TunnelConnecting){
                        is9091TunnelConnecting = false;
                        Log.e("Tunnel Status","9091 onTunnelBroken");
                        FileUtil.writeLogToFile("tunnel " + brokenPort + " tunnelBroken");
                    }
                }else if (port == 9000){
                    if(is9000TunnelConnecting){
                        Log.e("Tunnel Status","9000 onTunnelBroken");
                        FileUtil.writeLogToFile("tunnel " + brokenPort + " tunnelBroken");
                        is9000TunnelConnecting = false;
                    }
                }else if(port == 2000){
                    if(is2000TunnelConnecting){
                        Log.e("Tunnel Status","2000 onTunnelBroken");
                        FileUtil.writeLogToFile("tunnel " + brokenPort + " tunnelBroken");
                        is2000TunnelConnecting = false;
                    }
                }
                FileUtil.writeLogToFile("TunnelBroken errorcode: "+errorcode+" , error msg: "+msg);
                Log.e("TunnelBroken errorcode",""+errorcode);
            }
        }

        @Override
        public void onTunnelConnected(String UID, int port, int mappedPort, boolean reused) {
            mapport=mappedPort;
            if(loginMode == LOGIN_UID)
            {
                Config.apiIP = Config.ssl + "127.0.0.1"+ ":"+GetMapPort(Config.login_port,UID)+"/";
                is9091TunnelConnect = true;
                is9091TunnelConnecting = false;
                Log.e("Tunnel Status", Config.login_port+" ok");
                Config.downloadIP = "http://127.0.0.1"+ ":"+GetMapPort(9000,UID) +"/";
                is9000TunnelConnect = true;
                is9000TunnelConnecting = false;
                Log.e("Tunnel Status", "9000 ok");
                Config.uploadIP = "http://127.0.0.1"+ ":"+GetMapPort(2000,UID)+"/";
                is2000TunnelConnect = true;
                is2000TunnelConnecting = false;
                Log.e("Tunnel Status", "2000 ok");
                Log.e("apiIP", Config.apiIP);
                Log.e("downloadIP", Config.downloadIP);
                // Write tunnel succeed into log file
                FileUtil.writeLogToFile("tunnel "+port+" connected");
                Log.i("Tunnel Status", "onTunnelConnected");
            }
        }

        @Override
        public void onTunnelDisconnected(String UID, int port) {
            // Any disconnect clears the flags of all three ports, so the next open starts a fresh
            // tunnel.
            if(loginMode == LOGIN_UID)
            {
                is9091TunnelConnect = false;
                is9091TunnelConnecting = false;
                Log.e("Tunnel Status","9091 disconnect");
                FileUtil.writeLogToFile("tunnel "+port+" disconnect");
                is9000TunnelConnect = false;
                is9000TunnelConnecting = false;
                Log.e("Tunnel Status","9000 disconnect");
                FileUtil.writeLogToFile("tunnel "+port+" disconnect");
                is2000TunnelConnect = false;
                is2000TunnelConnecting = false;
                Log.e("Tunnel Status", "2000 disconnect");
                FileUtil.writeLogToFile("tunnel "+port+" disconnect");
                Log.i("Tunnel Status", "onTunnelDisconnected");
            }
        }

        @Override
        public void onTunnelIgnored(String UID, int port, int code, String msg) {
            // Runs whatever the login mode. Clearing the connecting flags ends TunnelThread's
            // wait, and isTunnelIgnored then makes it report success.
            ignoredUID = msg;
            Config.connectmode = "UID(Local)";
            isTunnelIgnored = true;
            is9091TunnelConnecting = false;
            is9000TunnelConnecting = false;
            is2000TunnelConnecting = false;
            FileUtil.writeLogToFile("tunnel isTunnelIgnored");
            Log.e("Tunnel Status","tunnel isTunnelIgnored");
        }

    }
    /**
     * The constructor stores the activity in the outer instance's mThis. Message codes are
     * CONST.MSG_TYPE ordinals.
     */
    class MyHandler extends Handler {
        public MyHandler(LoginActivity activity) {
            mThis = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mThis;
            // With no activity stored, every message is dropped.
            if (theActivity == null)
                return;
            if (msg.what == CONST.MSG_TYPE.TUNNEL_OK.ordinal())
            {
                Log.i(CONST.TAG, "tunnel connection done");
                try
			      {
                    // TUNNEL_OK and TUNNEL_CLOSED expect an Integer port in obj, and FAILED and
                    // CANCELLED expect a String. A cast failure is caught and only printed.
                    int port = (Integer) msg.obj;
                    Log.i("Tunnel Status","Tunnel connected at " + port);
                }catch(Exception ee)
			      {
                    ee.printStackTrace();
                }
            }
            else if (msg.what == CONST.MSG_TYPE.TUNNEL_FAILED.ordinal())
            {
                Log.e(CONST.TAG, "tunnel connection failed");
                try
                {
                    String ip = (String) msg.obj;
                    Log.i("Tunnel Status","Tunnel failed: " + ip);
                }catch(Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            else if (msg.what == CONST.MSG_TYPE.TUNNEL_CANCELLED.ordinal())
            {
                Log.e(CONST.TAG, "tunnel connection cancelled");
                try
			    {
                    String uid = (String) msg.obj;
                    Log.i("Tunnel Status","Tunnel cancelled: " + uid);
                }catch(Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            else if (msg.what == CONST.MSG_TYPE.TUNNEL_CLOSED.ordinal())
            {
                Log.w(CONST.TAG, "tunnel connection closed");
                try
			    {
                    int port = (Integer) msg.obj;
                    Log.i("Tunnel Status","Tunnel closed (" + port + ")");
                }catch(Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            else if (msg.what == CONST.MSG_TYPE.QUIT.ordinal())
            {
                // Finishes the activity, requests garbage collection and kills the app's own
                // process, so nothing runs after this branch.
                theActivity.finish();
                System.gc();
                Process.killProcess(Process.myPid());
            }
        }
    }
}
