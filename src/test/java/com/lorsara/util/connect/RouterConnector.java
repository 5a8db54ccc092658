package com.lorsara.util.connect;

import android.os.Handler;

import java.util.HashMap;

/**
 * A caller of the connector library (the README's example): a connector for the router, by
 * address or by UID through the tunnel. It sits in the library's package to reach its protected
 * calls.
 */
public class RouterConnector extends HttpConnectorBase {

    /** Called by the library (by reflection) for each new device. */
    public RouterConnector(DeviceProfileBase profile, LoginProfileBase login) {
        super(profile, login);
    }

    /** Once per process; key is the cipher key of the router's http API. */
    public static void register(String key) {
        registerSubclass(RouterConnector.class, null, null, null, key);
    }

    /** The connector of device id: by host ("127.0.0.1:9090") when uid is null, else by UID. */
    public static RouterConnector of(String id, String uid, String host, String user, String password) {
        return (RouterConnector) getInstance(new DeviceProfileBase(uid, host, null, id, id),
                new LoginProfileBase(user, password));
    }

    /** Logs in; what comes back to handler as a Boolean. */
    public boolean login(Handler handler, int what) {
        return login(null, mUserName, mPassword, handler, what);
    }

    @Override
    public boolean checkAlive(DeviceDataBase device, Handler callback, int what) {
        return checkAliveWithExtra(device, callback, what, false);
    }

    @Override
    protected HostUrlsBase createHostUrls(String host) {
        return new Urls();
    }

    @Override
    public DeviceProfileBase getDeviceProfile() {
        return new DeviceProfileBase(mUID, mDDNS, String.valueOf(mHostPort), mID, mName);
    }

    @Override
    public LoginProfileBase getLoginProfile() {
        return new LoginProfileBase(mUserName, mPassword);
    }

    @Override
    protected void onTunnelShutdown(int remainCount) {
    }

    /** The router's ports: its API (9090) and its file server (9000). */
    static class Urls extends HostUrlsBase {
        private final HashMap<Integer, String> urls = new HashMap<>();

        @Override
        public int[] getDefaultPortList() {
            return new int[]{API_OPEN_PORT, 9000};
        }

        @Override
        public HostPortsBase getAllPorts() {
            return null;
        }

        @Override
        protected boolean setOtherUrl(int port, String url, int index) {
            if (port != 9000) {
                return false;
            }
            urls.put(port, url);
            return true;
        }

        @Override
        protected String getOtherUrl(int port) {
            return urls.get(port);
        }

        @Override
        protected String getOtherProtocol(int port) {
            return port == 9000 ? "http" : null;
        }
    }
}
