/*
 * Sends named JSON API commands to a device over HTTP or HTTPS and parses each reply into public
 * static fields that other screens read. init must run first: it stores the application context
 * and builds mMethodMap, which maps each command name to a lambda that copies values out of
 * mHttpResponse. sendRequest records the command, encrypts the body unless the scheme is https,
 * and posts it on a new thread through an HttpHandler whose listener decrypts the reply, follows
 * 301/302 redirects, runs the LOGIN parser and then the command's own parser, and finally sets
 * getResponse. Callers then block in one of the waitToResponse variants, which poll getResponse,
 * resend the remembered command on timeout and broadcast "killactivity" when retries run out. All
 * state is static and shared, so a new request overwrites the response, command and retry counter
 * of the one before it.
 */
package com.lorsara.http;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.model.MeshNode;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.debug_log.DebugConfig;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferAgent {

    /**
     * Copied from Config.DEBUG once, when the class loads, and used to gate most logging below.
     */
    private static final boolean DEBUG = Config.DEBUG;
    static String TAG = "TrasferAgent";

    // send str
    public static final String LOGIN = "Login";
    /**
     * Command names are used twice: sendRequest appends them to the URL as "json/<name>", and the
     * listener uses the remembered name as the key into mMethodMap to pick the parser for the
     * reply.
     */
    public static final String CHECKALIVE = "CheckAlive";
    public static final String REBOOT = "Reboot";
    public static final String GETDEVICESETTINGS = "GetDeviceSettings";
    public static final String GETSYSTEMTHROUGHPUT = "GetSystemThroughput";
    public static final String GETSYSTEMINFO = "GetSystemInformation";
    public static final String DOWNLOADDEVICECONFIGFILE = "DownloadDeviceConfigFile";
    public static final String GETWLANRADIOS = "GetWLanRadios";
    public static final String GETWLANRADIOSSETTING = "GetWLanRadioSettings";
    public static final String SETWLANRADIOSSETTING = "SetWLanRadioSettings";
    public static final String GETWLANRADIOSSECURITY = "GetWLanRadioSecurity";
    public static final String SETWLANRADIOSSECURITY = "SetWLanRadioSecurity";
    public static final String GETLANSETTINGS = "GetLanSettings";
    public static final String SETLANSETTINGS = "SetLanSettings";
    public static final String GETCLIENTSTATUS = "GetClientStatus";
    public static final String GETBLOCKEDCLIENTLIST = "GetBlockedClientList";
    public static final String EDITBLOCKEDCLIENTLIST = "EditBlockedClientList";
    public static final String DELETEBLOCKEDCLIENTLIST = "DeleteBlockedClientList";
    public static final String GETWANSTATUS = "GetWanStatus";
    public static final String GETWANSETTINGS = "GetWanSettings";
    public static final String SETWANSETTINGS = "SetWanSettings";
    public static final String GETSTORAGEINFO = "GetStorageInfo";
    public static final String GENERATEFILELISTYBYTYPE = "GenerateFileListByType";
    public static final String CHECKGENERATEPROCESSBYTYPE = "CheckGenerateProcessByType";
    public static final String GETFOLDERPATHBYFILENAME = "GetFolderPathByFileName";
    public static final String GETFILELISTBYTYPE = "GetFileListByType";
    public static final String ADDFILEINTOFILELIST = "AddFileIntoFileList";
    public static final String RENAMEFILEINFILELIST = "RenameFileInFileList";
    public static final String DELETEFILEFROMFILELIST = "DeleteFileFromFileList";
    public static final String GETFILELISTUNDERFOLDER = "GetFileListUnderFolder";
    public static final String GETFILELISTUNDERFOLDERINFILE = "GetFileListUnderFolderInFile";
    public static final String DELETEFILEBYNAME = "DeleteFileByName";
    public static final String DELETEFILEBYFILENAME = "DeleteFileByFileName";
    public static final String EDITFILENAMEBYNAME = "EditFilenameByName";
    public static final String ADDFILEINTOFAVORITELIST = "AddFileIntoFavoriteList";
    public static final String DELETEFILEFROMFAVORITELIST = "DeleteFileFromFavoriteList";
    public static final String RELOADDOWNSIZEPICTURE = "ReloadDownsizedPicture";
    public static final String GETMESICINFORMATION = "GetMusicInformation";
    public static final String SEARCHFILEBYNAME = "SearchFileByName";
    public static final String GETCAMERALIST = "GetCameraList";
    public static final String GETDEVICESTATUS = "GetDeviceStatus";
    public static final String CREATEFOLDER = "CreateFolder";
    public static final String DOAUTOFIRMWAREUPDATE = "DoAutoFirmwareUpdate";
    public static final String GETMESHNODESIMPLIFYINFO = "GetMeshNodeSimplifyInfo";

    //sharing
    public static final String ADDFILEINTOPUBLICLIST = "AddFileIntoPublicList";


    // retrun str
    public static final String ADDFILEINTOPUBLICLISTRESULT = "AddFileIntoPublicListResult";

    /**
     * Key of the link value that the ADDFILEINTOPUBLICLIST parser reads next to its result code.
     */
    public static final String PUBLICLINK = "PublicLink";


    /**
     * Keys of the reply fields read through simpleStringParsing; each parser reads only the keys
     * it names, so a key the device omits comes back as an empty string.
     */
    private static final String LOGINRESULT = "LoginResult";
    private static final String FIRMWAREVERSION = "FirmwareVersion";
    private static final String CAPABILITY = "AgentCapability";
    private static final String MODELTYPE = "ModelType";
    private static final String RELOADDOWNSIZEDPICRESULT = "ReloadDownsizedPictureResult";

    private static final String CHECKALIVERESULT = "CheckAliveResult";
    private static final String REBOOTRESULT = "RebootResult";
    private static final String GETDEVICESETTINGSRESULT = "GetDeviceSettingResult";
    private static final String GETSYSTEMTHROUGHPUTRESULT = "GetSystemThroughputResult";
    private static final String UPLOADRATE = "UploadRate";
    private static final String DOWNLOADRATE = "DownloadRate";
    private static final String GETSYSTEMINFORMATIONRESULT = "GetSystemInformationResult";
    private static final String DOWNLOADDEVICECONFIGFILERESULT = "DownloadDeviceConfigFileResult";
    private static final String CONFIGFILEPATH = "ConfigFilePath";
    private static final String GETWLANRADIOSRESULT = "GetWLanRadiosResult";
    private static final String GETWLANRADIOSETTINGSRESULT = "GetWLanRadioSettingsResult";
    private static final String SETWLANREDIOSETTINGSRESULT = "SetWLanRadioSettingsResult";
    private static final String GETWLANRADIOSECURITYRESULT = "GetWLanRadioSecurityResult";
    private static final String SETWLANRADIOSECURITYRESULT = "SetWLanRadioSecurityResult";
    private static final String GETLANSETTINGSRESULT = "GetLanSettingsResult";
    private static final String SETLANSETTINGSRESULT = "SetLanSettingsResult";
    private static final String GETCLIENTSTATUSRESULT = "GetClinetStatusResult";
    private static final String GETBLOCKEDCLIENTLISTRESULT = "GetBlockedClientListResult";
    private static final String EDITBLOCKEDCLRESULT = "EditBlockedClientListResult";
    private static final String DELETEBLOCKEDCLIENTLISTRESULT = "DeleteBlockedClientListResult";
    private static final String GETWANSTATUSRESULT = "GetWanStatusResult";
    private static final String GETWANSETTINGSRESULT = "GetWanSettingsResult";
    private static final String SETWANSETTINGSRESULT = "SetWanSettingsResult";
    private static final String GETSTORAGEINFORESULT = "GetStorageInfoResult";
    private static final String GENERATEFILELISTBYTYPERESULT = "GenerateFileListByTypeResult";
    private static final String CHECKGENERATEPROCESSBYTYPERESULT = "CheckGenerateProcessByTypeResult";
    private static final String GETFOLDERPATHBYFILENAMERESULT = "GetFolderPathByFileNameResult";
    private static final String GETFILELISTBYTYPERESULT = "GetFileListByTypeResult";
    private static final String ADDFILEINTOFILELISTRESULT = "AddFileIntoFileListResult";
    private static final String RENAMEFILEINFILELISTRESULT = "RenameFileInFileListResult";
    private static final String DELETEFILEFROMFILELISTRESULT = "DeleteFileFromFileListResult";
    /**
     * The result keys for the two folder-listing commands hold the same strings as the command
     * names themselves, so those parsers look up a reply field named exactly like the command.
     */
    private static final String GETFILELISTUNDERFOLDERRESULT = "GetFileListUnderFolder";
    private static final String GETFILELISTUNDERFOLDERINFILERESULT = "GetFileListUnderFolderInFile";
    private static final String DELETEFILEBYNAMERESULT = "DeleteFileByNameResult";
    private static final String DELETEFILEBYFILENAMERESULT = "DeleteFileByFileNameResult";
    private static final String EDITFILENAMEBYNAMERESULT = "EditFilenameByNameResult";
    private static final String ADDFILEINTOFAVORITELISTRESULT = "AddFileIntoFavoriteListResult";
    private static final String DELETEFILEFROMFAVORITELISTRESULT = "DeleteFileFromFavoriteListResult";
    private static final String GETMUSICINFORMATIONRESULT = "GetMusicInformationResult";
    private static final String SEARCHFILEBYNAMERESULT = "SearchFileByNameResult";
    private static final String GETCAMERALISTRESULT = "GetCameraListResult";
    private static final String GETDEVICESTATUSRESULT = "GetDeviceStatusResult";
    public static final String CREATEFOLDERRESULT = "CreateFolderResult";
    private static final String DOAUTOFIRMWAREUPDATERESULT = "DoAutoFirmwareUpdateResult";
    public static final String GETMESHNODESIMPLIFYINFORESULT = "GetMeshNodeSimplifyInfoResult";

    /********
     * API parameters
     ********/
    // api parameters
    private static final String MACADDRESS = "MacAddress";
    private static final String IPADDRESS = "IPAddress";
    private static final String HOSTNAME = "Hostname";
    private static final String EXPIRATIONTIME = "ExpirationTime";
    private static final String DEVICENAME = "DeviceName";
    private static final String TYPE = "Type";
    private static final String SSIDBROADCAST = "SSIDBroadcast";
    private static final String USEDPRECENTAGE = "UsedPrecentage";
    private static final String LEFT_SIZE = "LeftSize";
    private static final String TOTAL_SIZE = "TotalSize";
    private static final String STORAGEINFORMATION = "StorageInformation";
    private static final String FOLDERLIST = "FolderList";
    private static final String FILELIST = "FileList";
    private static final String BROKENFILELIST = "BrokenFileList";
    private static final String FOLDERPATH = "FolderPath";
    private static final String FILELISTPATH = "FileListPath";
    private static final String FILENAME = "FileName";
    private static final String FILESIZE = "FileSize";
    private static final String FILENAMES = "FileNames";
    private static final String RADIOINFOS = "RadioInfos";
    private static final String RADIOINFO = "RadioInfo";
    private static final String MODELNAME = "ModelName";
    /**
     * Holds the same string as FIRMWAREVERSION, so the LOGIN parser reads one key twice, into
     * mFirmwareVersion and mFWVersion_Login, while the GETSYSTEMINFO parser reads it into
     * mFWVersion.
     */
    private static final String FIRMWARE_VERSION = "FirmwareVersion";
    private static final String SSID = "SSID";
    private static final String ENABLED = "Enabled";
    private static final String MODE = "Mode";
    private static final String CHANNELWIDTH = "ChannelWidth";
    private static final String CHANNEL = "Channel";
    private static final String SUPPORTHTTPS = "SupportHttps";
    private static final String SUPPORTHTTP = "SupportHttp";
    private static final String ENCRYPTION = "Encryption";
    private static final String KEY = "Key";
    private static final String LANIPADDRESS = "LanIPAddress";
    private static final String WANIPADDRESS = "WanIPAddress";
    private static final String REMOTEACCESS = "RemoteAccess";
    private static final String CLIENTSTATUSES = "ClientStatuses";
    private static final String BLOCKEDCLIENTLIST = "BlockedClientList";
    private static final String WANMACADDRESS = "WanMacAddress";
    /**
     * The device-status keys contain dots and band prefixes but are plain top-level JSON keys;
     * org.json does no path lookup on them.
     */
    private static final String ENABLE_24GHZ = "2.4GHzEnable802.1x";
    private static final String ENABLE_5GHZ = "5GHzEnable802.1x";
    private static final String Key_24GHZ = "2.4GHzKey";
    private static final String Key_5GHZ = "5GHzKey";
    private static final String SSID_24GHZ = "2.4GHzSSID";
    private static final String SSID_5GHZ = "5GHzSSID";
    private static final String SECURITY_24GHZ = "2.4GHzSecurity";
    private static final String SECURITY_5GHZ = "5GHzSecurity";
    private static final String USB_NAME = "UsbName";
    private static final String USB_PATH = "UsbPath";
    private static final String USB_PATH_GUEST = "UsbGuestPath";

    /**
     * Read from each element of RadioInfos.RadioInfo by the GETWLANRADIOS parser.
     */
    private static final String RADIOID = "RadioID";

    // return api parameters
    public static String mLoginResult = "";
    /**
     * Result fields are overwritten by the parser of the matching command. simpleStringParsing
     * leaves "" when the key is missing or the reply is not JSON, and "Disable" when the key
     * exists with an empty value, so callers compare against those strings.
     */
    public static String mModelType = "";
    public static String mFirmwareVersion = "";
    public static String mCapability = "";
    public static String mCheckAliveResult = "";
    public static String mRebootResult = "";
    public static String mGetDeviceSettingResult = "";
    public static String mGetSystemThroughputResult = "";
    public static String mGetSystemInformationResult = "";
    public static String mDownloadDeviceConfigFileResult = "";
    public static String mGetWLanRadiosResult = "";
    public static String mGetWLanRadioSettingsResult = "";
    public static String mSetWLanRadioSettingsResult = "";
    public static String mGetWLanRadioSecurityResult = "";
    public static String mSetWLanRadioSecurityResult = "";
    public static String mGetLanSettingsResult = "";
    public static String mSetLanSettingsResult = "";
    public static String mGetClientStatusResult = "";
    public static String mGetBlockedClientListResult = "";
    /**
     * Boxed Boolean set from the "Enabled" key of the blocked-client reply; false when the key is
     * missing or its value is not "true".
     */
    public static Boolean mGetBlockedClientListEnable = false;
    public static String mEditBlockedClientListResult = "";
    public static String mDeleteBlockedClientListResult = "";
    public static String mGetWanStatusResult = "";
    public static String mGetWanSettingsResult = "";
    public static String mSetWanSettingsResult = "";
    public static String mGetStorageInfoResult = "";
    public static String mGenerateFileListByTypeResult = "";
    public static String mCheckGenerateProcessByTypeResult = "";
    public static String mGetFolderPathByFileNameResult = "";
    public static String mGetFileListByTypeResult = "";
    public static String mAddFileIntoFileListResult = "";
    public static String mRenameFileInFileListResult = "";
    public static String mDeleteFileFromFileListResult = "";
    public static String mGetFileListUnderFolderResult = "";
    public static String mGetFileListUnderFolderInFileResult = "";
    public static String mDeleteFileByNameResult = "";


    public static String mDeleteFileByFileNameResult = "";
    public static String mEditFilenameByNameResult = "";
    public static String mAddFileIntoFavoriteListResult = "";
    public static String mDeleteFileFromFavoriteListResult = "";
    public static String mReloadDownsizedPictureResult = "";
    public static String mGetMusicInformationResult = "";
    public static String mSearchFileByNameResult = "";
    public static String mGetCameraListResult = "";
    public static String mGetDeviceStatusResult = "";
    public static String mFolderPath = "";
    public static String mCreateFolderResult = "";
    public static String mGetMeshNodeSimplifyInfoResult = "";

    // parsing parameter
    public static String mModelName = "";
    public static String mMac = "";
    public static String mFWVersion = "";
    public static String mFWVersion_Login = "";
    public static String mSSID = "";
    public static String mEncryption = "";
    public static String mKey = "";
    public static String mSecEanbled = "";
    public static String mMode = "";
    public static String mSSIDBroadcast = "";
    public static String mChannelwidth = "";
    public static String mChannel = "";
    public static String mType = "";
    public static String mPIP = "";
    public static String mLIP = "";
    public static String mUpload = "";
    public static String mDownload = "";
    public static String mConfigFilePath = "";
    public static String mfilelistPath = "";

    public static String mSSID_24GHz = "";
    public static String mSSID_5GHz = "";
    public static String mSecurity_24GHz = "";
    public static String mSecurity_5GHz = "";

    public static String mEnable_24GHz = "";
    public static String mEnable_5GHz = "";

    public static String mKey_24GHz = "";
    public static String mKey_5GHz = "";


    /**
     * Exactly two slots. The GETWLANRADIOS parser fills them in order and stops at two, so a reply
     * with three radios drops the third, and a reply with one radio leaves the second slot holding
     * its previous value.
     */
    public static String[] mRadioId = {"", ""};

    /**
     * Set by the radio-settings parser as a boolean, while mSecEanbled above keeps the same
     * "Enabled" key as a string from the security reply.
     */
    public static boolean mSetEanbled = false;
    public static String mRemoteAccess = "";

    public static String mFirmware_result = "";
    public static String mAddFileIntoPublicListResult = "";
    public static String mPublicLinkResult = "";


    /**
     * Parallel lists: index i of host, IP, MAC and expiration lists describes the same client,
     * because the parser appends to all four inside one loop pass.
     */
    public static ArrayList<String> mCLHost = new ArrayList<>();
    public static ArrayList<String> mCLIP = new ArrayList<>();
    public static ArrayList<String> mCLMac = new ArrayList<>();
    public static ArrayList<String> mCLExpiration = new ArrayList<>();
    /**
     * Parallel lists from the blocked-client reply, MAC and device name at the same index.
     */
    public static ArrayList<String> mBlockMAC = new ArrayList<>();
    public static ArrayList<String> mBlockDevice = new ArrayList<>();

    /**
     * Folder names, file names and file sizes from the last folder listing; file names and sizes
     * are parallel, folders are kept separately.
     */
    public static ArrayList<String> mFolderList = new ArrayList<>();
    public static ArrayList<String> mFileNameList = new ArrayList<>();
    public static ArrayList<String> mFileSizeList = new ArrayList<>();
    /**
     * Holds the same listing as one list, all folders first (size "0") followed by all files, in
     * reply order.
     */
    public static ArrayList<FolderInfo> folderinfolist = new ArrayList<>();
    /**
     * Stays null until a GETFILELISTUNDERFOLDERINFILE reply arrives; then holds its
     * "FolderFileListPath" value.
     */
    public static String folderDownloadFile = null;

    public static ArrayList<String> mMusicID = new ArrayList<>();
    public static ArrayList<String> mMusicAlbumName = new ArrayList<>();
    public static ArrayList<String> mMusicArtistName = new ArrayList<>();
    public static ArrayList<String> mMusicTitle = new ArrayList<>();
    public static ArrayList<String> mMusicLength = new ArrayList<>();
    public static ArrayList<String> mFavorite = new ArrayList<>();

    /**
     * Parallel storage lists, one entry per element of StorageInformation; mUsbPath entries have
     * their first character removed by the parser.
     */
    public static ArrayList<String> mTotolSize = new ArrayList<>();
    public static ArrayList<String> mLeftSize = new ArrayList<>();
    public static ArrayList<String> mUsbName = new ArrayList<>();
    public static ArrayList<String> mUsedPrecent = new ArrayList<>();
    public static ArrayList<String> mUsbPath = new ArrayList<>();

    /**
     * Names from the FileNames array of the last search reply.
     */
    public static ArrayList<String> mSearchedFiles = new ArrayList<>();

    /**
     * Names from the BrokenFileList array of the last delete reply, shared by both delete
     * commands.
     */
    public static ArrayList<String> mBrokenFileList = new ArrayList<>();
    /**
     * Replaced with a new list built by Gson on each mesh-node reply, so a reference kept from an
     * earlier call still points at the old list.
     */
    public static ArrayList<MeshNode> mMeshNodes = new ArrayList<>();

    public static JSONArray music_json = null;

    // response
    public static String mHttpResponse = null;
    /**
     * Command name of the last request; the listener picks the parser with it and the wait methods
     * resend it. The redirect variant of sendRequest sets it to "".
     */
    public static String mRequestType = null;
    /**
     * Plaintext body of the last request, kept unencrypted so a retry can resend it; "" for a
     * redirect request.
     */
    public static String mCmdType = null;
    public static String mPrePort = null;
    /**
     * Set by a worker thread whenever HttpHandler.sendRequest throws, whatever the exception;
     * waitToResponse and waitToResponse_Login treat it as a failed attempt even if getResponse is
     * true.
     */
    public static boolean mSSLError = false;

    /**
     * Set by the listener after a 301 or 302: "9000" after an API redirect, "2000" after a
     * download redirect, null otherwise.
     */
    public static String redirect = null;

    /**
     * Volatile because it is written by the listener on the worker thread and polled by the wait
     * methods on the caller's thread; sendRequest clears it before each request.
     */
    public static volatile boolean getResponse = false;
    /**
     * True when the last reply was empty or carried the handler's no-response text; reset to false
     * at the start of each listener call.
     */
    public static boolean getResponse_refused = false;
    /**
     * Copy-on-write so cancelRequests can iterate while worker threads add and remove handlers at
     * the same time.
     */
    public static List<HttpHandler> handlers = new CopyOnWriteArrayList<>();

    /**
     * Last File built by checkFileExist, overwritten by every call.
     */
    private static File _myDirectory;
    private static Context ctx;
    /**
     * Command name to parser, built by init; the listener calls get on it, so sendRequest before
     * init would fail on a null map.
     */
    private static Map<String, ParsingMethod> mMethodMap;

    /**
     * Set by cancelRequests or a failed connectivity check. While true, the listener ignores
     * replies and the wait methods return at once; each API sendRequest clears it, the redirect
     * variant does not.
     */
    private static boolean isDisconnected = false;

    /**
     * Retry counter shared by all three wait methods; it is reset to 0 on success and when retries
     * run out.
     */
    public static int count = 0;

    /**
     * Must be called before any request. It may be called again; each call builds a new map, so
     * parsers are never duplicated.
     */
    public static void init(Context ctx2) {

        // The application context outlives any single screen, so keeping it in a static field does
        // not hold on to the caller's activity.
        ctx = ctx2.getApplicationContext();

        mMethodMap = new HashMap<>();

        mMethodMap.put(ADDFILEINTOPUBLICLIST, () -> {
            mAddFileIntoPublicListResult = simpleStringParsing(ADDFILEINTOPUBLICLISTRESULT);
            mPublicLinkResult = simpleStringParsing(PUBLICLINK);
        });

        // The listener runs this parser for every reply, not only login replies. When LoginResult
        // is absent, mLoginResult becomes "" and the early return keeps the firmware, capability
        // and model fields from the last real login.
        mMethodMap.put(LOGIN, () -> {
            mLoginResult = simpleStringParsing(LOGINRESULT);
            if (TextUtils.isEmpty(mLoginResult)) {
                return;
            }
            mFirmwareVersion = simpleStringParsing(FIRMWAREVERSION);
            mCapability = simpleStringParsing(CAPABILITY);
            mModelType = simpleStringParsing(MODELTYPE);
            if (DEBUG) Log.e("Get LOGINRESULT", mLoginResult);
            if (DEBUG) Log.e("Get ModelType", mModelType);
            if (DEBUG) Log.e("Get FirmwareVersion", mFirmwareVersion);
            if (DEBUG) Log.e("Get CAPABILITY", mCapability);
            mFWVersion_Login = simpleStringParsing(FIRMWARE_VERSION);
            if (DEBUG) Log.e("Firmware_login api", mFWVersion_Login);
        });

        mMethodMap.put(CHECKALIVE, () -> {
            mCheckAliveResult = simpleStringParsing(CHECKALIVERESULT);
        });

        mMethodMap.put(REBOOT, () -> {
            mRebootResult = simpleStringParsing(REBOOTRESULT);

        });

        mMethodMap.put(GETDEVICESETTINGS, () -> {
            mModelName = simpleStringParsing(MODELNAME);
            mGetDeviceSettingResult = simpleStringParsing(GETDEVICESETTINGSRESULT);
            mMac = simpleStringParsing(WANMACADDRESS);
        });

        // Any result other than "OK", including "" for an unparsable reply, reports both rates as
        // "0" instead of leaving the previous values.
        mMethodMap.put(GETSYSTEMTHROUGHPUT, () -> {
            mGetSystemThroughputResult = simpleStringParsing(GETSYSTEMTHROUGHPUTRESULT);

            if (mGetSystemThroughputResult.equals("OK")) {
                mUpload = simpleStringParsing(UPLOADRATE);
                mDownload = simpleStringParsing(DOWNLOADRATE);
            } else {
                mUpload = "0";
                mDownload = "0";
            }


        });

        mMethodMap.put(GETSYSTEMINFO, () -> {
            mFWVersion = simpleStringParsing(FIRMWARE_VERSION); // firmware version from this API's response
            if (DEBUG) Log.e("Firmware api", mFWVersion);
            mGetSystemInformationResult = simpleStringParsing(GETSYSTEMINFORMATIONRESULT);
        });

        mMethodMap.put(DOWNLOADDEVICECONFIGFILE, () -> {
            mConfigFilePath = simpleStringParsing(CONFIGFILEPATH);
            mDownloadDeviceConfigFileResult = simpleStringParsing(DOWNLOADDEVICECONFIGFILERESULT);


        });

        // Lists are cleared before parsing, so a reply without ClientStatuses leaves them empty
        // rather than stale.
        mMethodMap.put(GETCLIENTSTATUS, () -> {
            mCLHost.clear();
            mCLIP.clear();
            mCLMac.clear();
            mCLExpiration.clear();


            mGetClientStatusResult = simpleStringParsing(GETCLIENTSTATUSRESULT);


            // A missing field in any element throws JSONException and ends the loop, so the lists
            // keep only the clients before it, still equal in length.
            try {
                JSONObject jObject = new JSONObject(mHttpResponse);
                JSONArray mJArray = jObject.getJSONArray(CLIENTSTATUSES);
                for (int i = 0; i < mJArray.length(); i++) {
                    JSONObject object = mJArray.getJSONObject(i);
                    mCLHost.add(object.getString(HOSTNAME));
                    mCLIP.add(object.getString(IPADDRESS));
                    mCLMac.add(object.getString(MACADDRESS));
                    mCLExpiration.add(object.getString(EXPIRATIONTIME));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        });

        mMethodMap.put(GETWLANRADIOS, () -> {
            mGetWLanRadiosResult = simpleStringParsing(GETWLANRADIOSRESULT);

            try {
                JSONObject object = new JSONObject(mHttpResponse);
                JSONObject mJInfo = object.getJSONObject(RADIOINFOS);
                JSONArray mJArray = mJInfo.getJSONArray(RADIOINFO);

                // The second bound keeps i inside the two-slot mRadioId array whatever length the
                // reply's array has.
                for (int i = 0; i < mJArray.length() && i < mRadioId.length; i++) {
                    JSONObject obj = mJArray.getJSONObject(i);
                    mRadioId[i] = obj.getString(RADIOID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        });

        // Each field is read independently, so a missing key yields "" (or false for Enabled) for
        // that field alone.
        mMethodMap.put(GETWLANRADIOSSETTING, () -> {
            mSSID = simpleStringParsing(SSID);
            mSetEanbled = simpleBooleanParsing(ENABLED);
            mMode = simpleStringParsing(MODE);
            mSSIDBroadcast = simpleStringParsing(SSIDBROADCAST);
            mChannelwidth = simpleStringParsing(CHANNELWIDTH);
            mChannel = simpleStringParsing(CHANNEL);
            mGetWLanRadioSettingsResult = simpleStringParsing(GETWLANRADIOSETTINGSRESULT);

        });

        mMethodMap.put(SETWLANRADIOSSETTING, () -> {
            mSetWLanRadioSettingsResult = simpleStringParsing(SETWLANREDIOSETTINGSRESULT);
        });
        // Enabled is kept here as the raw string, so callers compare text such as "true" rather
        // than a boolean.
        mMethodMap.put(GETWLANRADIOSSECURITY, () -> {
            mKey = simpleStringParsing(KEY);
            mEncryption = simpleStringParsing(ENCRYPTION);
            mSecEanbled = simpleStringParsing(ENABLED);
            mType = simpleStringParsing(TYPE);
            mGetWLanRadioSecurityResult = simpleStringParsing(GETWLANRADIOSECURITYRESULT);
        });
        mMethodMap.put(SETWLANRADIOSSECURITY, () -> {
            mSetWLanRadioSecurityResult = simpleStringParsing(SETWLANRADIOSECURITYRESULT);
        });


        mMethodMap.put(GETLANSETTINGS, () -> {
            mLIP = simpleStringParsing(IPADDRESS);
            mGetLanSettingsResult = simpleStringParsing(GETLANSETTINGSRESULT);
        });
        mMethodMap.put(SETLANSETTINGS, () -> {
            mSetLanSettingsResult = simpleStringParsing(SETLANSETTINGSRESULT);
        });
        // Both lists are cleared first, so a reply without BlockedClientList leaves them empty.
        mMethodMap.put(GETBLOCKEDCLIENTLIST, () -> {
            mBlockMAC.clear();
            mBlockDevice.clear();
            mGetBlockedClientListResult = simpleStringParsing(GETBLOCKEDCLIENTLISTRESULT);
            // Same key string as ENABLED, written as a literal.
            mGetBlockedClientListEnable = simpleBooleanParsing("Enabled");

            try {
                JSONObject jObject = new JSONObject(mHttpResponse);

                JSONArray mJArray = jObject.getJSONArray(BLOCKEDCLIENTLIST);
                for (int i = 0; i < mJArray.length(); i++) {
                    JSONObject object = mJArray.getJSONObject(i);
                    mBlockMAC.add(object.getString(MACADDRESS));
                    mBlockDevice.add(object.getString(DEVICENAME));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        });

        mMethodMap.put(EDITBLOCKEDCLIENTLIST, () -> {
            mEditBlockedClientListResult = simpleStringParsing(EDITBLOCKEDCLRESULT);
        });
        mMethodMap.put(DELETEBLOCKEDCLIENTLIST, () -> {
            mDeleteBlockedClientListResult = simpleStringParsing(DELETEBLOCKEDCLIENTLISTRESULT);
        });


        mMethodMap.put(GETWANSTATUS, () -> {
            mGetWanStatusResult = simpleStringParsing(GETWANSTATUSRESULT);
        });
        mMethodMap.put(GETWANSETTINGS, () -> {
            mPIP = simpleStringParsing(IPADDRESS);
            mGetWanSettingsResult = simpleStringParsing(GETWANSETTINGSRESULT);
        });
        mMethodMap.put(SETWANSETTINGS, () -> {
            mSetWanSettingsResult = simpleStringParsing(SETWANSETTINGSRESULT);
        });
        // All five storage lists are cleared together and filled in one loop, so they stay
        // parallel up to the first element that fails to parse.
        mMethodMap.put(GETSTORAGEINFO, () -> {
            mTotolSize.clear();
            mLeftSize.clear();
            mUsedPrecent.clear();
            mUsbName.clear();
            mUsbPath.clear();
            mGetStorageInfoResult = simpleStringParsing(GETSTORAGEINFORESULT);
            mRemoteAccess = simpleStringParsing(REMOTEACCESS);

            try {
                JSONObject jObject = new JSONObject(mHttpResponse);
                JSONArray mJArray = jObject.getJSONArray(STORAGEINFORMATION);
                for (int i = 0; i < mJArray.length(); i++) {
                    JSONObject object = mJArray.getJSONObject(i);
                    mTotolSize.add(object.getString(TOTAL_SIZE));
                    mLeftSize.add(object.getString(LEFT_SIZE));
                    mUsedPrecent.add(object.getString(USEDPRECENTAGE));
                    mUsbName.add(object.getString(USB_NAME));

                    // Guest users get the guest path key and all other modes the normal one.
                    // substring(1) drops the first character, for example "/usb1" becomes "usb1";
                    // an empty path throws StringIndexOutOfBoundsException, which the listener's
                    // RuntimeException catch absorbs, leaving the lists partly filled.
                    if (Config.user_mode.equals("guest")) {
                        mUsbPath.add(object.getString(USB_PATH_GUEST).substring(1));
                    } else {
                        mUsbPath.add(object.getString(USB_PATH).substring(1));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
        mMethodMap.put(GENERATEFILELISTYBYTYPE, () -> {
            mGenerateFileListByTypeResult = simpleStringParsing(GENERATEFILELISTBYTYPERESULT);
        });
        mMethodMap.put(CHECKGENERATEPROCESSBYTYPE, () -> {
            mCheckGenerateProcessByTypeResult = simpleStringParsing(CHECKGENERATEPROCESSBYTYPERESULT);
        });
        mMethodMap.put(GETFOLDERPATHBYFILENAME, () -> {
            mGetFolderPathByFileNameResult = simpleStringParsing(GETFOLDERPATHBYFILENAMERESULT);
            mFolderPath = simpleStringParsing(FOLDERPATH);
        });
        mMethodMap.put(GETFILELISTBYTYPE, () -> {
            mGetFileListByTypeResult = simpleStringParsing(GETFILELISTBYTYPERESULT);
            mfilelistPath = simpleStringParsing(FILELISTPATH);
        });
        mMethodMap.put(ADDFILEINTOFILELIST, () -> {
            mAddFileIntoFileListResult = simpleStringParsing(ADDFILEINTOFILELISTRESULT);
        });
        mMethodMap.put(RENAMEFILEINFILELIST, () -> {
            mRenameFileInFileListResult = simpleStringParsing(RENAMEFILEINFILELISTRESULT);
        });
        mMethodMap.put(DELETEFILEFROMFILELIST, () -> {
            mDeleteFileFromFileListResult = simpleStringParsing(DELETEFILEFROMFILELISTRESULT);
        });
        // The lists are cleared only after FolderList is found, so a reply without it keeps the
        // previous listing. If FileList alone is missing, the folders are refreshed and the file
        // lists stay empty.
        mMethodMap.put(GETFILELISTUNDERFOLDER, () -> {
            try {
                mGetFileListUnderFolderResult = simpleStringParsing(GETFILELISTUNDERFOLDERRESULT);
                JSONObject ob = new JSONObject(mHttpResponse);
                JSONArray obFolder = ob.getJSONArray(FOLDERLIST);
                folderinfolist.clear();
                mFolderList.clear();
                mFileNameList.clear();
                mFileSizeList.clear();
                for (int i = 0; i < obFolder.length(); i++) {
                    String folderName = obFolder.getString(i);
                    // Type true marks a folder; folders get size "0" because the reply lists them
                    // only by name.
                    folderinfolist.add(new FolderInfo(folderName, true, "0"));
                    mFolderList.add(folderName);
                }
                JSONArray obFile = ob.getJSONArray(FILELIST);
                for (int i = 0; i < obFile.length(); i++) {
                    JSONObject obj = obFile.getJSONObject(i);
                    String fileName = obj.getString(FILENAME);
                    String size = obj.getString(FILESIZE);
                    folderinfolist.add(new FolderInfo(fileName, false, size));
                    mFileNameList.add(fileName);
                    mFileSizeList.add(size);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mMethodMap.put(GETFILELISTUNDERFOLDERINFILE, () -> {
            mGetFileListUnderFolderInFileResult = simpleStringParsing(GETFILELISTUNDERFOLDERINFILERESULT);
            folderDownloadFile = simpleStringParsing("FolderFileListPath");
        });
        // mBrokenFileList is cleared only after the BrokenFileList array is found, so a reply
        // without it keeps the previous list.
        mMethodMap.put(DELETEFILEBYNAME, () -> {
            try {
                mDeleteFileByNameResult = simpleStringParsing(DELETEFILEBYNAMERESULT);
                JSONObject ob = new JSONObject(mHttpResponse);
                JSONArray brokenFile = ob.getJSONArray(BROKENFILELIST);
                mBrokenFileList.clear();
                for (int i = 0; i < brokenFile.length(); i++) {
                    String fileName = brokenFile.getString(i);
                    mBrokenFileList.add(fileName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // Same steps as DELETEFILEBYNAME with its own result key, writing into the same shared
        // broken-file list.
        mMethodMap.put(DELETEFILEBYFILENAME, () -> {
            try {
                mDeleteFileByFileNameResult = simpleStringParsing(DELETEFILEBYFILENAMERESULT);
                JSONObject ob = new JSONObject(mHttpResponse);
                JSONArray brokenFile = ob.getJSONArray(BROKENFILELIST);
                mBrokenFileList.clear();
                for (int i = 0; i < brokenFile.length(); i++) {
                    String fileName = brokenFile.getString(i);
                    mBrokenFileList.add(fileName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mMethodMap.put(EDITFILENAMEBYNAME, () -> {
            mEditFilenameByNameResult = simpleStringParsing(EDITFILENAMEBYNAMERESULT);
        });
        mMethodMap.put(ADDFILEINTOFAVORITELIST, () -> {
            mAddFileIntoFavoriteListResult = simpleStringParsing(ADDFILEINTOFAVORITELISTRESULT);
        });
        mMethodMap.put(DELETEFILEFROMFAVORITELIST, () -> {
            mDeleteFileFromFavoriteListResult = simpleStringParsing(DELETEFILEFROMFAVORITELISTRESULT);
        });
        mMethodMap.put(RELOADDOWNSIZEPICTURE, () -> {
            mReloadDownsizedPictureResult = simpleStringParsing(RELOADDOWNSIZEDPICRESULT);
        });

        // Cleared before parsing, so a failed or empty search reply leaves no results from the
        // previous search.
        mMethodMap.put(SEARCHFILEBYNAME, () -> {
            mSearchedFiles.clear();
            mSearchFileByNameResult = simpleStringParsing(SEARCHFILEBYNAMERESULT);
            try {
                JSONObject obj = new JSONObject(mHttpResponse);
                JSONArray searchedFile = obj.getJSONArray(FILENAMES);
                for (int i = 0; i < searchedFile.length(); i++) {
                    mSearchedFiles.add(searchedFile.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mMethodMap.put(GETCAMERALIST, () -> {
            mGetCameraListResult = simpleStringParsing(GETCAMERALISTRESULT);
        });
        // mPIP and mLIP are also written by the WAN and LAN settings parsers; whichever reply
        // arrived last decides their value.
        mMethodMap.put(GETDEVICESTATUS, () -> {
            mGetDeviceStatusResult = simpleStringParsing(GETDEVICESTATUSRESULT);
            mPIP = simpleStringParsing(WANIPADDRESS);
            mLIP = simpleStringParsing(LANIPADDRESS);
            mEnable_5GHz = simpleStringParsing(ENABLE_5GHZ);
            mEnable_24GHz = simpleStringParsing(ENABLE_24GHZ);
            mSSID_24GHz = simpleStringParsing(SSID_24GHZ);
            mSSID_5GHz = simpleStringParsing(SSID_5GHZ);
            mSecurity_24GHz = simpleStringParsing(SECURITY_24GHZ);
            mSecurity_5GHz = simpleStringParsing(SECURITY_5GHZ);
            mKey_24GHz = simpleStringParsing(Key_24GHZ);
            mKey_5GHz = simpleStringParsing(Key_5GHZ);
        });
        mMethodMap.put(CREATEFOLDER, () -> {
            mCreateFolderResult = simpleStringParsing(CREATEFOLDERRESULT);

        });

        // get firmware checking result
        mMethodMap.put(DOAUTOFIRMWAREUPDATE, () -> {
            mFirmware_result = simpleStringParsing(DOAUTOFIRMWAREUPDATERESULT);
        });
        // The list is cleared first and then replaced by Gson's result, so on a JSONException the
        // old reference is left empty. An empty MeshNodesList gives an empty list, and the array
        // text is logged with Log.wtf whether or not DEBUG is set.
        mMethodMap.put(GETMESHNODESIMPLIFYINFO, () -> {
            mGetMeshNodeSimplifyInfoResult = simpleStringParsing(GETMESHNODESIMPLIFYINFORESULT);

            mMeshNodes.clear();
            try {
                JSONObject jObject = new JSONObject(mHttpResponse);
                JSONArray MeshNodesList = jObject.getJSONArray("MeshNodesList");

                Type type = new TypeToken<List<MeshNode>>() {
                }.getType();
                Gson gson = new GsonBuilder().create();
                String s = MeshNodesList.toString();
                Log.wtf(TAG, s);
                mMeshNodes = gson.fromJson(s,type);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Returns true as soon as the worker thread starts, not when a reply arrives; callers must
     * follow with a wait method. The command and body are stored before the ip check, so even a
     * call that returns false changes what a later retry resends.
     */
    public static boolean sendRequest(final String ip, final String type, final String buf) {

        // Clearing the flag first lets the listener accept this request's reply after an earlier
        // cancel.
        isDisconnected = false;
        TunnelUtil.open9091Tunnel();
        // Cleared before sending so a wait method cannot see the flag left over from the previous
        // reply.
        getResponse = false;
        mCmdType = buf;
        mRequestType = type;

        if (DebugConfig.debugModeEnable) {
            FileUtil.writeLogToFile("Sent API: " + type);
        }


        if (ip == null || ip.equals("")) {
            return false;
        }
        String[] split = ip.split(":");
        mPrePort = split[split.length - 1];
        if (DEBUG) Log.e(TAG, "Send mPrePort : " + split[split.length - 1]);

        if (DEBUG) {
            Log.e(TAG, "Send URL : " + ip + "json/" + type);
            Log.e(TAG, "Send message : " + buf);
        }

        // With no connected network the request is not sent; the flag makes any following wait
        // method return immediately, and the broadcast asks listening screens to close.
        if (!checkConnection()) {
            //No network
            isDisconnected = true;
            Intent intent = new Intent();
            intent.setAction("killactivity");
            ctx.sendBroadcast(intent);
            if (DEBUG) {
                Log.i("Router message", "connect error");
            }
            if (DEBUG) {
                Log.i("kill", "no connection");
            }
            return false;
        }

        Thread post_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpHandler handler = new HttpHandler(ip + "json/" + type, encryptData(buf), null, 123);
                handler.addHttpLisner(TransferListner);
                // Registered before sending so cancelRequests can reach it while it is in flight,
                // and removed once sendRequest returns or throws.
                handlers.add(handler);
                try {
                    handler.sendRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.toString().startsWith("javax.net.ssl.SSLHandshakeException")) {
                    }
                    // Any exception, not only an SSL handshake failure, marks the attempt as
                    // failed for the wait methods.
                    mSSLError = true;
                }
                handlers.remove(handler);
            }
        });
        post_thread.start();
        return true;

    }

    // for download / upload redirect
    public static void sendRequest(final String ip) {

        // Variant for following a redirect: it sends no body, skips the connectivity check and
        // does not clear isDisconnected. The empty command and body tell the wait methods to retry
        // through this variant.
        TunnelUtil.open9091Tunnel();
        getResponse = false;
        // No null or empty check here: a null ip throws before the thread starts, and the port is
        // taken the same way as in the API variant.
        String[] split = ip.split(":");
        mCmdType = "";
        mRequestType = "";
        mPrePort = split[split.length - 1];

        if (DEBUG) Log.e(TAG, "Send URL : " + ip);

        if (DEBUG) {
            FileUtil.writeLogToFile("Sent Redirect IP");
        }

        Thread post_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpHandler handler = new HttpHandler(ip, null, null, 123);
                handler.addHttpLisner(TransferListner);
                handlers.add(handler);
                try {
                    handler.sendRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.toString().startsWith("javax.net.ssl.SSLHandshakeException")) {
                    }
                    mSSLError = true;
                }
                handlers.remove(handler);
            }
        });
        post_thread.start();

    }

    /**
     * Returns true when any network reports CONNECTED, and false when the ConnectivityManager or
     * its network list is unavailable.
     */
    private static boolean checkConnection() {
        boolean connected = false;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec == null) {
            return connected;
        }
        NetworkInfo[] infolist = connec.getAllNetworkInfo();
        if (infolist != null) {
            for (NetworkInfo ni : infolist) {
                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                    break;
                }
            }
        }

        return connected;

    }

    /**
     * Setting the flag first makes the listener drop replies from handlers that finish after being
     * cancelled, and makes waiting callers return.
     */
    public static void cancelRequests() {
        isDisconnected = true;

        // Safe to iterate while worker threads add or remove handlers, because the list is
        // copy-on-write.
        for (HttpHandler handler : handlers) {
            handler.cancelRequest();
        }

    }

    /**
     * Polls getResponse every 200 ms up to 100 times, about 20 seconds. An attempt succeeds only
     * if a reply arrived and no exception set mSSLError. After a failure, one resend is made and
     * waited on; a second failure gives up.
     */
    public static void waitToResponse() {
        if (isDisconnected)
            return;
        int i = 0;
        // Returns without touching count when cancelled, so the counter keeps its value for the
        // next wait.
        while (!getResponse && (i < 100)) {
            i++;
            try {
                Thread.sleep(200);
                if (isDisconnected)
                    return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // check exit function
        if (getResponse && !mSSLError) {
            count = 0;
            mSSLError = false;
        } else {
            // Trace: first timeout with count 0 resends the stored request, sets count to 1 and
            // waits again; a second timeout finds count 1 and takes the give-up branch, which
            // resets count to 0.
            if (count == 0) {
                // msg format ipaddress command msg
                if (mRequestType.equals("") && mCmdType.equals("")) {
                    sendRequest(Config.apiIP);
                } else {
                    sendRequest(Config.apiIP, mRequestType, mCmdType);
                }

                mSSLError = false;
                count++;
                waitToResponse();
            } else {
                try {
                    count = 0;

                    // The close broadcast and the album-upload shutdown happen only when the
                    // login's uid type is not NORMAL_UID; otherwise giving up is silent.
                    if (LoginActivity.UIDType.NORMAL_UID != LoginActivity.uidType) {
                        Intent intent = new Intent();
                        intent.setAction("killactivity");
                        ctx.sendBroadcast(intent);
                        Config.login_error = false;
                        EditModeUtility.forceCloseAlbumUpload();
                        if (DEBUG) {
                            Log.i("kill", "simpleStringParsing");
                        }

                    }
                } catch (NullPointerException e) {
                    count = 0;
                    mSSLError = false;
                }
            }
        }
    }


    /**
     * Same polling as waitToResponse, but it retries while count is not 2: starting from 0, count
     * goes 0, 1, 2, giving up to three attempts, and giving up sends no broadcast.
     */
    public static void waitToResponse_Login() {
        if (isDisconnected)
            return;
        int i = 0;
        while (!getResponse && (i < 100)) {
            i++;
            try {
                Thread.sleep(200);
                if (isDisconnected)
                    return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // check exit function
        if (getResponse && !mSSLError) {
            count = 0;
            mSSLError = false;
        } else {
            if (count != 2) {
                // msg format ipaddress command msg
                if (mRequestType.equals("") && mCmdType.equals("")) {
                    sendRequest(Config.apiIP);
                } else {
                    sendRequest(Config.apiIP, mRequestType, mCmdType);
                }
                count++;
                mSSLError = false;
                waitToResponse_Login();
            } else {
                count = 0;
                mSSLError = false;
            }
        }
    }


    /**
     * Allows 200 polls of 200 ms, about 40 seconds, per attempt. Only a missing reply counts as
     * failure here; mSSLError is cleared but not checked. After one resend, a second timeout
     * broadcasts "killactivity" whatever the uid type.
     */
    public static void waitToResponse_long() {
        if (isDisconnected)
            return;
        int i = 0;
        while (!getResponse && (i < 200)) {
            i++;
            try {
                Thread.sleep(200);
                if (isDisconnected)
                    return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // check exit function
        if (!getResponse) {
            if (count == 0) {
                // msg format ipaddress command msg
                if (mRequestType.equals("") && mCmdType.equals("")) {
                    sendRequest(Config.apiIP);
                } else {
                    sendRequest(Config.apiIP, mRequestType, mCmdType);
                }
                count++;
                mSSLError = false;
                waitToResponse_long();
            } else {
                count = 0;

                Intent intent = new Intent();
                intent.setAction("killactivity");
                ctx.sendBroadcast(intent);
                Config.login_error = false;
                if (DEBUG) {
                    Log.i("kill", "no response");
                }
            }
        } else {
            count = 0;
            mSSLError = false;
        }
    }


    /**
     * Parses mHttpResponse again on each call. A missing key or non-JSON reply returns "", an
     * empty value returns "Disable", and any other value is returned as text; getString turns
     * numbers and booleans into their text form.
     */
    public static String simpleStringParsing(String STR) {
        String mString = "";
        try {
            JSONObject obj = new JSONObject(mHttpResponse);
            if (obj.getString(STR).equals("")) {
                mString = "Disable";
            } else {
                mString = obj.getString(STR);
            }
        } catch (JSONException e) {
            mString = "";
        }
        return mString;
    }

    /**
     * True only when the value's text is "true", which covers a JSON boolean true and the string
     * "true"; a missing key or non-JSON reply gives false.
     */
    public static boolean simpleBooleanParsing(String STR) {
        boolean bool = false;
        try {
            JSONObject obj = new JSONObject(mHttpResponse);
            bool = obj.getString(STR).equals("true");
        } catch (JSONException e) {
            bool = false;
        }
        return bool;
    }

    /**
     * Creates the download directory under Config.SD_PATH when it is missing, then reports whether
     * fileName exists there. Any exception, for example from storage access, gives false.
     */
    public static Boolean checkFileExist(String fileName) {

        Boolean exists = false;

        try {

            final File dir = new File(Config.SD_PATH + "/MESSHU_Drive");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Kept in the static field, so the last checked path stays available after the call.
            _myDirectory = new File(dir, fileName);

            if (_myDirectory.exists()) {
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Streams Config.downloadIP plus the text of str into file through a 1024-byte buffer. On
     * failure the partial file is deleted, but only if it had been opened; the finally block
     * closes everything again, and a second close is harmless.
     */
    public static void downloadAFile(Object str, File file) {

        URL imageUrl = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[1024];
        int size = 0;

        try {

            imageUrl = new URL(Config.downloadIP + str);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // The output file is created before the response stream is opened, so an HTTP error
            // status, which makes getInputStream throw, leaves an empty file for the catch block
            // to delete.
            fos = new FileOutputStream(file);
            is = conn.getInputStream();
            while ((size = is.read(buf)) != -1) {
                fos.write(buf, 0, size);
            }
            fos.flush();
            fos.close();
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            if (DEBUG) Log.e(TAG, "Error: " + e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
                file.delete();
            }
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
            if (conn != null) conn.disconnect();
        }

    }


    /**
     * One entry of a folder listing: Type is true for a folder and false for a file; folders
     * always carry size "0".
     */
    public static class FolderInfo {
        public final String FileName;
        public final boolean Type;
        public final String FileSize;

        public FolderInfo(String FileName, boolean Type, String FileSize) {
            this.FileName = FileName;
            this.Type = Type;
            this.FileSize = FileSize;
        }
    }

    /**
     * A single listener instance is attached to every handler; all its state lives in the static
     * fields.
     */
    protected static final HttpListner TransferListner = new TransferListner();

    public static class TransferListner implements HttpListner {
        @Override
        public void notifyHTTPRespons(HttpHandler request) {
            // Replies that arrive after a cancel or a failed connectivity check are dropped
            // without setting getResponse.
            if (isDisconnected)
                return;
            try {
                getResponse_refused = false;
                // The body is decrypted before any check, so the later text comparisons see
                // plaintext for both http and https.
                mHttpResponse = request.getResponse();
                mHttpResponse = decryptData(mHttpResponse);

                HttpResponse response = request.getHTTP();
                redirect = null;

                String redirectUrl = null;
                if (null != response) {
                    if (request.getHTTP().getStatusLine().getStatusCode()
                            == HttpStatus.SC_MOVED_PERMANENTLY || request.getHTTP().getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                        redirectUrl = request.getHTTP().getHeaders("Location")[0].toString();
                        if (DEBUG) Log.w(TAG, "The redirect location is " + redirectUrl);
                        String[] split = redirectUrl.split("/");

                        // Ports 9091 and 9090 redirect the API base, keeping the current scheme
                        // from Config.ssl; port 9000 redirects the download base; any other port
                        // redirects the upload base over http.
                        if (mPrePort.equals("9091/") || mPrePort.equals("9090/")) {
                            Config.apiIP = Config.ssl + split[2] + "/";
                            redirect = "9000";
                        } else if (mPrePort.equals("9000/")) {
                            Config.downloadIP = "http://" + split[2] + "/";
                            redirect = "2000";
                        } else {
                            Config.uploadIP = "http://" + split[2] + "/";
                            redirect = null;
                        }

                        if (DEBUG) Log.e("response", String.valueOf("notifyHTTPRespons"));
                        // A redirect reply counts as answered and returns before the parsers, so
                        // no result fields change.
                        getResponse = true;
                        return;
                    }
                }

                // No response from the handler, possibly an https certificate issue
                if (mHttpResponse.contains("No Response Please check Url or it may be https certificate issue.")) {
                    getResponse = true;
                    if (DEBUG) Log.e("response", String.valueOf("no response"));
                    getResponse_refused = true;
                    return;
                }

                // An empty body, for example a device that answered with nothing, is also flagged
                // as refused and not parsed.
                if(mHttpResponse.equals("")){//If there is no response from the device
                    getResponse = true;
                    getResponse_refused = true;
                    if (DEBUG) Log.e("response", String.valueOf("no response"));
                    return;
                }

                // Runs on every reply so an expired login shows up on any command: mLoginResult
                // becomes "ERROR" only when the reply itself says so.
                mMethodMap.get(LOGIN).method();

                // A login error on any other command asks screens to close, but parsing still
                // continues for the current command.
                if (mLoginResult.equals("ERROR") && !mRequestType.equals(LOGIN)) {
                    Intent intent = new Intent();
                    intent.setAction("killactivity");
                    ctx.sendBroadcast(intent);
                    Config.login_error = false;
                    if (DEBUG) Log.i("ctx", String.valueOf(ctx));
                    if (DEBUG) Log.i("mRequestType", String.valueOf(mRequestType));
                    if (DEBUG) Log.i("mLoginResult", String.valueOf(mLoginResult));
                }

                // No parser exists for the empty type of a redirect request or for unmapped names.
                // A RuntimeException from a parser is caught so getResponse is still set.
                ParsingMethod parser = mMethodMap.get(mRequestType);
                if (parser != null) {
                    try {
                        parser.method();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                if (DEBUG) Log.e("response", String.valueOf(mHttpResponse));
                // Set last so that a waiter reading the volatile flag also sees every field the
                // parsers wrote before it.
                getResponse = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * With https the transport already encrypts, so the body goes out unchanged; otherwise
     * TunnelUtil.encrypt produces the body the device expects.
     */
    public static String encryptData(String msg) {
        if (Config.ssl.equals("https://")) {
            return msg;
        } else {
            String encrypt = TunnelUtil.encrypt(msg);
            if (DEBUG) Log.e("encrypt", "encrypt:" + encrypt);
            return encrypt;
        }

    }

    /**
     * Mirror of encryptData for replies: the body is passed through unchanged under https and
     * given to TunnelUtil.decrypt otherwise.
     */
    public static String decryptData(String msg) {
        if (Config.ssl.equals("https://")) {
            return msg;
        } else {
            String decrypt = TunnelUtil.decrypt(msg);
            if (DEBUG) Log.e("decrypt", "decrypt:" + decrypt);
            return decrypt;
        }
    }

    /**
     * AES in CBC mode with PKCS5 padding over the UTF-8 bytes, returned as Base64; Base64.DEFAULT
     * adds line breaks to long output. Any of the listed failures returns "".
     */
    public static String encrypt(String message) {
        try {
            SecretKeySpec key = new SecretKeySpec("EnViewerSOHOKeys".getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] vector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(vector));
            byte[] enc = cipher.doFinal(message.getBytes("UTF-8"));
            return Base64.encodeToString(enc, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reverse of encrypt: Base64-decodes and then AES-decrypts. The decode runs outside the try,
     * so malformed Base64 throws IllegalArgumentException to the caller, while crypto failures
     * return "". The bytes are turned into a String with the platform default charset.
     */
    public static String decrypt(String message) {
        String decrypted = "";
        byte[] enc = Base64.decode(message, Base64.DEFAULT);
        try {
            SecretKeySpec key = new SecretKeySpec("EnViewerSOHOKeys".getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] vector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(vector));
            byte[] dec = cipher.doFinal(enc);
            decrypted = new String(dec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decrypted;
    }
}
