/*
 * Stand-in for the storage router's services: the router-settings commands of its JSON API (the
 * router tab). Wi-Fi radios, device status, LAN and WAN address, the DHCP client table with its
 * block list, and reboot, all on the settings kept in memory (Router.settings): a Set command
 * checks its input, stores it, and the Get commands read it back. Keys: "<radio>.<name>",
 * "Lan.IPAddress", "Wan.IPAddress", "Lease.<mac>" = "hostname ip seconds", "Blocked.<mac>" =
 * device name, "BlockedClients.Enabled".
 */
package device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static device.Api.text;

final class RouterSettingsApi {

    private static final String[] RADIOS = {"2.4GHZ", "5GHZ"};

    private RouterSettingsApi() {
    }

    /** One command's reply, or null for a command not handled here. */
    static Map<String, Object> answer(Router router, String command, Map<String, Object> in) {
        Map<String, String> s = router.settings;
        String radio = Api.radioOf(in);
        switch (command) {
            case "GetWLanRadios": {
                List<Object> radios = new ArrayList<>();
                for (String r : RADIOS) {
                    if (s.containsKey(r + ".SSID")) {
                        radios.add(Json.obj("RadioID", r));
                    }
                }
                return Json.obj("GetWLanRadiosResult", "OK", "RadioInfos", Json.obj("RadioInfo", radios));
            }
            case "SetWLanRadioSettings": {
                String ssid = in.containsKey("SSID") ? text(in, "SSID") : s.get(radio + ".SSID");
                boolean ok = !ssid.trim().isEmpty() && ssid.length() <= 32 && bool(in, "Enabled", s.get(radio + ".Enabled"));
                if (ok) {
                    for (String key : Api.RADIO_KEYS) {
                        if (in.containsKey(key)) {
                            s.put(radio + "." + key, text(in, key));
                        }
                    }
                }
                return Json.obj("SetWLanRadioSettingsResult", ok ? "OK" : "ERROR");
            }
            case "SetWLanRadioSecurity": {
                String on = in.containsKey("Enabled") ? text(in, "Enabled") : s.get(radio + ".Security.Enabled");
                String key = in.containsKey("Key") ? text(in, "Key") : s.get(radio + ".Security.Key");
                // a pre-shared key is 8 to 63 characters
                boolean ok = bool(in, "Enabled", on) && (!on.equals("true") || key.length() >= 8 && key.length() <= 63);
                if (ok) {
                    for (String k : Api.SECURITY_KEYS) {
                        if (in.containsKey(k)) {
                            s.put(radio + ".Security." + k, text(in, k));
                        }
                    }
                }
                return Json.obj("SetWLanRadioSecurityResult", ok ? "OK" : "ERROR");
            }
            case "GetDeviceStatus": {
                Map<String, Object> answer = Json.obj("GetDeviceStatusResult", "OK",
                        "WanIPAddress", s.get("Wan.IPAddress"), "LanIPAddress", s.get("Lan.IPAddress"));
                for (String r : RADIOS) {
                    String band = r.substring(0, r.length() - 3) + "GHz";
                    boolean secured = "true".equals(s.get(r + ".Security.Enabled"));
                    answer.put(band + "SSID", s.get(r + ".SSID"));
                    answer.put(band + "Security", secured ? s.get(r + ".Security.Type") : "None");
                    answer.put(band + "Key", secured ? s.get(r + ".Security.Key") : "");
                    answer.put(band + "Enable802.1x", "false");
                }
                return answer;
            }
            case "GetLanSettings":
                return Json.obj("GetLanSettingsResult", "OK", "IPAddress", s.get("Lan.IPAddress"));
            case "SetLanSettings":
                return Json.obj("SetLanSettingsResult", setAddress(s, "Lan.IPAddress", text(in, "IPAddress")));
            case "GetWanSettings":
                return Json.obj("GetWanSettingsResult", "OK", "IPAddress", s.get("Wan.IPAddress"));
            case "SetWanSettings":
                return Json.obj("SetWanSettingsResult", setAddress(s, "Wan.IPAddress", text(in, "IPAddress")));
            case "GetWanStatus":
                // the WAN is up while it has an address
                return Json.obj("GetWanStatusResult", s.get("Wan.IPAddress").isEmpty() ? "ERROR" : "OK");
            case "GetClientStatus": {
                List<Object> clients = new ArrayList<>();
                for (Map.Entry<String, String> e : new TreeMap<>(s).entrySet()) {
                    String mac = e.getKey().substring(e.getKey().indexOf('.') + 1);
                    if (e.getKey().startsWith("Lease.") && !s.containsKey("Blocked." + mac)) {
                        String[] lease = e.getValue().split(" ");
                        clients.add(Json.obj("Hostname", lease[0], "IPAddress", lease[1], "MacAddress", mac,
                                "ExpirationTime", lease[2]));
                    }
                }
                return Json.obj("GetClinetStatusResult", "OK", "ClientStatuses", clients);
            }
            case "GetBlockedClientList": {
                List<Object> blocked = new ArrayList<>();
                for (Map.Entry<String, String> e : new TreeMap<>(s).entrySet()) {
                    if (e.getKey().startsWith("Blocked.")) {
                        blocked.add(Json.obj("MacAddress", e.getKey().substring(8), "DeviceName", e.getValue()));
                    }
                }
                return Json.obj("GetBlockedClientListResult", "OK", "Enabled", s.get("BlockedClients.Enabled"),
                        "BlockedClientList", blocked);
            }
            case "EditBlockedClientList": {
                // the list sent replaces the one kept
                List<Map<?, ?>> list = clients(in);
                boolean ok = list != null && bool(in, "Enabled", "true");
                for (int k = 0; ok && k < list.size(); k++) {
                    ok = text(list.get(k), "MacAddress").matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
                }
                if (ok) {
                    s.keySet().removeIf(key -> key.startsWith("Blocked."));
                    for (Map<?, ?> c : list) {
                        s.put("Blocked." + text(c, "MacAddress").toUpperCase(), text(c, "DeviceName"));
                    }
                    if (in.containsKey("Enabled")) {
                        s.put("BlockedClients.Enabled", text(in, "Enabled"));
                    }
                }
                return Json.obj("EditBlockedClientListResult", ok ? "OK" : "ERROR");
            }
            case "DeleteBlockedClientList": {
                List<Map<?, ?>> list = clients(in);
                boolean ok = list != null && !list.isEmpty();
                for (int k = 0; ok && k < list.size(); k++) {
                    ok = s.containsKey("Blocked." + text(list.get(k), "MacAddress").toUpperCase());
                }
                if (ok) {
                    for (Map<?, ?> c : list) {
                        s.remove("Blocked." + text(c, "MacAddress").toUpperCase());
                    }
                }
                return Json.obj("DeleteBlockedClientListResult", ok ? "OK" : "ERROR");
            }
            case "Reboot":
                // a restart ends every login
                router.sessions.clear();
                return Json.obj("RebootResult", "OK");
            default:
                return null;
        }
    }

    /**
     * The router's first settings of this part, set as it starts: its LAN on the address it serves
     * on, two leases.
     */
    static void seed(Map<String, String> s, Router.Options o) {
        s.putIfAbsent("Lan.IPAddress", o.bind);
        s.putIfAbsent("Wan.IPAddress", "127.0.0.2");
        s.putIfAbsent("BlockedClients.Enabled", "true");
        s.putIfAbsent("Lease.02:00:00:00:00:11", "phone 127.0.0.11 86400");
        s.putIfAbsent("Lease.02:00:00:00:00:12", "laptop 127.0.0.12 86400");
    }

    private static String setAddress(Map<String, String> s, String key, String address) {
        if (!address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")) {
            return "ERROR";
        }
        s.put(key, address);
        return "OK";
    }

    /** False when the key is there and is neither "true" nor "false". */
    private static boolean bool(Map<String, Object> in, String key, String fallback) {
        String v = in.containsKey(key) ? text(in, key) : fallback;
        return v.equals("true") || v.equals("false");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> clients(Map<String, Object> in) {
        Object v = in.get("BlockedClientList");
        if (!(v instanceof List)) {
            return null;
        }
        for (Object o : (List<?>) v) {
            if (!(o instanceof Map)) {
                return null;
            }
        }
        return (List<Map<?, ?>>) v;
    }
}
