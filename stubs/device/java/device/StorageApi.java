/*
 * Stand-in for the storage router's services: the mesh nodes and the size of the served storage.
 * The mesh is this router and the routers put in its mesh list (the app knows its current node by
 * the LAN address GetLanSettings gives). With Options.quota each served folder is a partition of
 * that many bytes, full once its files (hidden ones too) use them up; GetStorageInfo and the
 * upload server go by it.
 */
package device;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class StorageApi {

    private StorageApi() {
    }

    /** This router, the mesh's server, then the others of its mesh. */
    static List<Object> meshNodes(Router router) {
        List<Object> nodes = new ArrayList<>();
        nodes.add(node(router, "server"));
        for (Router r : router.mesh) {
            nodes.add(node(r, "client"));
        }
        return nodes;
    }

    private static Map<String, Object> node(Router r, String role) {
        Map<String, String> s = r.settings;
        return Json.obj("DeviceName", s.get("ModelName"), "MeshRole", role, "LANIPAddress", r.options.bind,
                "MacAddress", s.get("WanMacAddress"), "UID", s.get("UID"),
                "FullFwVersion", s.get("FirmwareVersion"), "LocationName", s.get("LocationName"),
                "DeviceType", 1, "MaxRSSI", 0, "WiFiStatus", 1,
                "DevicesConnectedNumber", r.sessions.size(), "LedStatus", 1);
    }

    /** Bytes of a partition. */
    static long total(Router router, Path partition) throws IOException {
        return router.options.quota >= 0 ? router.options.quota
                : Files.getFileStore(partition).getTotalSpace();
    }

    /** Free bytes of a partition. */
    static long free(Router router, Path partition) throws IOException {
        if (router.options.quota < 0) {
            return Files.getFileStore(partition).getUsableSpace();
        }
        long used = 0;
        try (Stream<Path> files = Files.walk(partition)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                used += Files.isRegularFile(f) ? Files.size(f) : 0;
            }
        }
        return Math.max(0, router.options.quota - used);
    }
}
