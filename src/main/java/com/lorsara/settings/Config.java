/*
 * Holds app-wide settings as static fields that any class can read and overwrite: server and
 * tunnel addresses, ports, storage paths built from FILE_NAME, UI and mode flags, upload state and
 * firmware-update details. The non-final fields start with defaults and keep whatever was assigned
 * last, so readers depend on the order in which other code sets them. It also compares dotted
 * version strings by padding each segment to a fixed width, so that a plain string comparison
 * orders them.
 */
package com.lorsara.settings;

import android.os.Environment;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Config {
    /**
     * Always false when the class loads, because getBuildType always returns false.
     */
    public static final boolean DEBUG = getBuildType();
    public static String apiIP ;
    public static String downloadIP;
    public static String uploadIP;
    public static final String testIP = "http://192.168.0.1:9090/";
    public static final String FILE_NAME = "MESSHU_Drive";
    public static boolean DEBUGABLE = false;
    public static String apiIP_master = "";
    /**
     * FILE_PATH, List_PATH, FILE_PATH_open and Photo_cache are all built from FILE_NAME, and
     * Photo_cache nests under FILE_PATH_open, so changing FILE_NAME moves every one of these
     * folders.
     */
    public static final String FILE_PATH = "/" + FILE_NAME;
    public static String version = "";
    public static String ssl = "http://";
    public static final String List_PATH = "." + FILE_NAME+"_config/";
    public static final String FILE_PATH_open = "/."+ FILE_NAME +"-temp";
    public static final String Photo_cache = FILE_PATH_open +"/cache";
    public static String fw_version = "";
    public static String upd_id = "454700";
    public static String upd_id_response = "454701";
    public static String login_mode = "local";
    public static int login_port = 9090;
    public static boolean istablet;
    public static int mode = 1;
    public static String fw_version_login = "";
    public static String udp_ip = "";
    // where UdpDiscoverer sends its discovery request
    public static String discovery_ip = "255.255.255.255";
    public static int discovery_port = 10000;
    /**
     * Ends with a colon, so a port number must be appended to form a loopback host:port string.
     */
    public final static String tunnelIP = "127.0.0.1:";
    public static String user_mode = "admin";



    public static final String TAG = "EnShare";
    /**
     * Both port constants begin with a colon, so they can be appended directly to a host string.
     */
    public static final String download_port = ":9000";
    public static final String upload_port = ":2000";
    public static final String Album_Upload_Path = "/Album_Uploads";
    public static final String Storage_file_path = "."+"Fujitsu_config/";
    public static final String Storage_file_path_short = "."+"Fujitsu/";
    /**
     * Resolved once, when the class first loads, from the external storage directory; later
     * changes are not seen unless code reassigns it.
     */
    public static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() ;
    public static String patition = "default";
    public static int usbselect= 0;
    public static String Redown_PATH = ".EnGenius";
    public static int music_select = 0;
    public static int music_check = 0;
    public static int flag = 0;
    public static int phone_text_length = 18;
    public static int tablet_text_length = 37;
    public static ArrayList<Integer> status_position = new ArrayList<Integer>();
    public static boolean isSupportFunc = true;
    public static int vWidth = 0 ;
    public static int vHeight = 0 ;
    public static String debug_ip = null;
    public static Boolean status_init = false;
    public static boolean warnning = false;
    public static boolean versionCompare = false;
    public static boolean debug = true;
    public static boolean catchCrash = false;
    public static boolean music_open = true;
    public static boolean video_open = true;
    public static boolean qrcode_open = false;
    public static boolean album_uploading_mode = true;
    public static boolean login_error = true;
    public static boolean album_uploading = false;
    public static boolean general_uploading = false;
    public static boolean debug_record = false;
    public static boolean pure_uid = true;

    //update firmware update option
    public static String connectmode = "";
    public static boolean isFirmwareDetected = true;
    public static String lastFirmwareVersion = "";
    public static String update_id = "";
    public static String release_date = "";
    public static String change_log = "";
    // where Utilities.firmware_detect asks for the newest firmware of a model ("" asks nobody)
    public static String firmware_url = "";

    public static Boolean getBuildType(){

        return false;
    }

    // true unless version1 is newer than version2
    public static boolean compareVersion(String version1, String version2) {
        String s1 = normalisedVersion(version1);
        String s2 = normalisedVersion(version2);
        // Example: "1.2.10" and "1.2.9" become "   1   2  10" and "   1   2   9"; at the eleventh
        // character '1' sorts after a space, so cmp > 0 and the method returns false.
        int cmp = s1.compareTo(s2);
        String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
        String bigger_version=">";
        if(cmpStr.equals(bigger_version)) {
            // The result is also stored in the shared versionCompare field, so other code can read
            // the outcome of the latest comparison.
            versionCompare = false;
            return versionCompare;
        }else{
            versionCompare = true;
            return versionCompare;
        }
    }
    public static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }
    public static String normalisedVersion(String version, String sep, int maxWidth) {
        // Pattern.LITERAL makes the separator match as plain text; as a regular expression a dot
        // would match any character.
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            // Right-aligns each segment in maxWidth columns, so segments up to that length compare
            // numerically as strings; a longer segment is kept whole without padding.
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    public void debugMsgD(String msg) {

        boolean debugEnabled = DEBUGABLE;

    }

    public void debugMsgE(String msg) {

        boolean debugEnabled = DEBUGABLE;
    }
}
