/*
 * Stand-in for the storage router's services: the UDP discovery answer. A request starts with
 * "EG" 0x00 (the rest is a random session id); the answer, sent back to the asking address and
 * port, is "EG" 0x01, three filler bytes, then
 * " model=M,ver=1.0,fwver=F,ipaddr=<bind address>,macaddr=A,mesh_id="ID"" and CR LF.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Discovery extends Thread {

    private final Router router;
    private final DatagramSocket socket;

    Discovery(Router router, InetSocketAddress address) throws IOException {
        super("discovery");
        this.router = router;
        socket = new DatagramSocket(address);
        setDaemon(true);
    }

    int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(request);
                if (request.getLength() >= 3 && buf[0] == 'E' && buf[1] == 'G' && buf[2] == 0) {
                    byte[] answer = answer();
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private byte[] answer() {
        Map<String, String> s = router.settings;
        String text = " model=" + s.get("ModelName") + ",ver=1.0,fwver=" + s.get("FirmwareVersion")
                + ",ipaddr=" + router.options.bind + ",macaddr=" + s.get("WanMacAddress")
                + ",mesh_id=\"" + s.get("MeshId") + "\"\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'E', 'G', 1, 0, 0, 0}, 0, 6);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    void close() {
        socket.close();
    }
}
