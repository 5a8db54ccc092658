/*
 * Stand-in for the storage router's services: the commands of the app's older storage screens
 * that Api does not answer. CreateFolder makes a folder (and its missing parents) on the served
 * storage, as the album upload asks for its folder "/<partition>/Album_Uploads/<name>/".
 */
package device;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

final class LegacyApi {

    private LegacyApi() {
    }

    /** The reply to one of these commands, or null for a command this router does not know. */
    static Map<String, Object> answer(Router router, String command, Map<String, Object> in) throws IOException {
        switch (command) {
            case "CreateFolder": {
                Object folder = in.get("Folder");
                Path dir = folder == null ? null : router.storage.toPath(folder.toString());
                boolean ok = dir != null && !Files.isRegularFile(dir);
                if (ok) {
                    Files.createDirectories(dir);
                }
                return Json.obj("CreateFolderResult", ok ? "OK" : "ERROR");
            }
            default:
                return null;
        }
    }
}
