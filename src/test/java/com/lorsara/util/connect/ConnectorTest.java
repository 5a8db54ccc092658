package com.lorsara.util.connect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorsara.settings.Config;
import com.lorsara.share.pjsip.udptunnel.udptunnelJNI;
import com.lorsara.util.connect.HttpConnectorBase.AliveStatus;
import com.lorsara.util.connect.HttpConnectorBase.AliveStatusInfo;
import com.lorsara.util.connect.HttpConnectorBase.LinkType;
import com.lorsara.util.connect.HttpConnectorBase.LoginMode;
import com.lorsara.util.connect.HttpConnectorBase.PairedResult;
import com.lorsara.util.connect.HttpConnectorBase.PortInfo;

import device.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The connector library through its calls, against the router's and the tunnel's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Router router;
    private String host;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private Handler handler;

    private static class Device extends DeviceDataBase {
        @Override
        public void updateStatus(AliveStatus status) {
        }
    }

    @Before
    public void startRouter() throws Exception {
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
        Router.Options o = new Router.Options();
        o.root = tmp.newFolder();
        o.httpPort = 0;
        o.filePort = 0;
        o.uploadPort = -1;
        o.udpPort = -1;
        router = Router.start(o);
        host = "127.0.0.1:" + o.httpPort;
        HandlerThread thread = new HandlerThread("results");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.obj == null ? "null" : msg.obj);
            }
        };
        RouterConnector.register(o.key);
    }

    @After
    public void stopRouter() {
        HttpConnectorBase.releaseAll(); // its tunnels would keep calling the one tunnel callback
        router.stop();
        handler.getLooper().quit();
    }

    private Object next() throws InterruptedException {
        Object result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    /** A UID the tunnel reaches: its API and file ports go to the router's. */
    private String online(String uid) {
        udptunnelJNI.setDeviceHost(uid, "127.0.0.1");
        udptunnelJNI.setDevicePort(uid, 9090, router.options.httpPort);
        udptunnelJNI.setDevicePort(uid, 9000, router.options.filePort);
        return uid;
    }

    @Test
    public void probeAndLoginByAddressTakeTheRightPasswordOnly() throws Exception {
        assertEquals("{\"ProbeResult\":\"OK\"}", HttpConnectorBase.probeIpAddress(host));
        RouterConnector c = RouterConnector.of("address-ok", null, host, "admin", "admin");
        assertTrue(c.login(handler, 1));
        assertEquals(true, next());
        assertEquals(LoginMode.ADMIN, c.getLoginMode());
        assertEquals(LinkType.IP_DNS, c.getLinkType());
        assertFalse(c.getToken().isEmpty());

        RouterConnector wrong = RouterConnector.of("address-wrong", null, host, "admin", "nimda");
        assertTrue(wrong.login(handler, 1));
        assertEquals(false, next());
        assertEquals(LoginMode.ERROR, wrong.getLoginMode());
    }

    @Test
    public void checkAliveIsOnlineWhileTheRouterAnswersAndOfflineAfter() throws Exception {
        RouterConnector c = RouterConnector.of("address-alive", null, host, "admin", "admin");
        Device d = new Device();
        assertTrue(c.checkAlive(d, handler, 2));
        PairedResult r = (PairedResult) next();
        assertSame(d, r.key);
        assertEquals(AliveStatus.ONLINE, ((AliveStatusInfo) r.value).status);

        router.stop();
        assertTrue(c.checkAlive(d, handler, 2));
        assertEquals(AliveStatus.OFFLINE, ((AliveStatusInfo) ((PairedResult) next()).value).status);
    }

    @Test
    public void uidLoginGoesThroughTheTunnelAndMapsItsPorts() throws Exception {
        String uid = online("TUN0001");
        RouterConnector c = RouterConnector.of("uid", uid, null, "admin", "admin");
        assertTrue(c.login(handler, 3));
        assertEquals(true, next());
        assertEquals(LinkType.UID, c.getLinkType());
        int api = c.getMappedPort(9090);
        assertEquals(udptunnelJNI.getTunnelLocalPort(uid, 9090), api);
        assertEquals("http://127.0.0.1:" + api + "/", c.getHostUrls().getApiUrl());

        assertTrue(c.mapPort("files", 0, 9000, handler, 4));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100)); // the port comes back delayed
        PortInfo files = (PortInfo) ((PairedResult) next()).value;
        assertEquals("http://127.0.0.1:" + udptunnelJNI.getTunnelLocalPort(uid, 9000) + "/", files.maphost);

        assertTrue(c.checkAlive(new Device(), handler, 5));
        assertEquals(AliveStatus.ONLINE, ((AliveStatusInfo) ((PairedResult) next()).value).status);
    }

    @Test
    public void deviceListShowsTheOnlineDeviceAndTheUnknownOneOffline() throws Exception {
        String[] uids = {online("LST0001"), "LST0002"};
        Device[] devices = {new Device(), new Device()};
        for (String uid : uids) {
            RouterConnector.of("list-" + uid, uid, null, "admin", "admin");
        }
        assertTrue(HttpConnectorBase.checkAliveList(devices, uids, handler, 6));
        PairedResult r = (PairedResult) next();
        assertArrayEquals(devices, (Object[]) r.key);
        assertArrayEquals(new AliveStatus[]{AliveStatus.ONLINE, AliveStatus.OFFLINE}, (AliveStatus[]) r.value);
    }
}
