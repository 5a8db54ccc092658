/*
 * Stand-in for the router's answers to the connector library (com.lorsara.util.connect) that the
 * app's own requests don't use: the Probe (GET or POST /Probe, answered in plain JSON on either
 * port, as the library reads it without the cipher) and a Token in the Login reply, which the
 * library then sends back in a "Token" header on its later requests (this router doesn't check it).
 */
package device;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class ConnectorApi {

    private ConnectorApi() {
    }

    /** Answers the library's Probe; false for any other path. */
    static boolean probe(HttpExchange x, String path) throws IOException {
        if (!path.equals("/Probe")) {
            return false;
        }
        Router.reply(x, 200, Json.write(Json.obj("ProbeResult", "OK")).getBytes(StandardCharsets.UTF_8),
                "application/json");
        return true;
    }

    /** Adds a new Token to a login's answer. */
    static void token(Map<String, Object> answer) {
        answer.put("Token", UUID.randomUUID().toString());
    }
}
