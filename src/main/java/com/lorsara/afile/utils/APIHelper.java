/*
 * Static helpers that send named requests to the device API through TransferAgent and read the
 * results TransferAgent leaves in its shared static fields. Most calls follow the same order:
 * sendRequest, return false if sending fails, waitToResponse, then inspect a result field. Reading
 * the field before waiting would see data from an earlier request. Some helpers also write back
 * into Config, such as the chosen partition or the mesh master address.
 */
package com.lorsara.afile.utils;

import android.util.Log;

import com.lorsara.cloud.LoginActivity;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.json.JSONObject;

public class APIHelper {

    /**
     * While true, checkIsLogin reports false without sending any request.
     */
    private static boolean isFirstLogin;

    public static void setIsFirstLogin(boolean isFirst) {
        isFirstLogin = isFirst;
    }

    public static boolean checkIsLogin() {
        if (Config.DEBUG) {
            Log.i("EnShare", "First Login flag = "+isFirstLogin);
        }
        // Cheap local checks come first, so no request is sent for a first login or an unset
        // address.
        if (isFirstLogin) {
            return false;
        }
        if (Config.apiIP == null) {
            return false;
        }
        if (!TransferAgent.sendRequest(Config.apiIP, "CheckAlive", null)) {
            return false;
        }
        TransferAgent.waitToResponse();

        if (TransferAgent.mCheckAliveResult.equals("OK")) {
            if (Config.DEBUG) {
                Log.i("EnShare", "CheckAlife is ok");
            }
            return true;
        } else {
            if (Config.DEBUG) {
                Log.i("EnShare", "CheckAlife is error");
            }
            return false;
        }
    }

    public static boolean checkStorageIsFull(long totalFileSize) {
        if (!TransferAgent.sendRequest(Config.apiIP, "GetStorageInfo", null)) {
            return false;
        }
        TransferAgent.waitToResponse();
        try {
            // The reported free size for the selected USB index is multiplied by 1000. For
            // example, "500" becomes 500000, so a totalFileSize of 600000 returns true (full). A
            // parse failure or missing entry returns false, so errors read as "not full".
            long leftSize = Long.parseLong(TransferAgent.mLeftSize.get(Config.usbselect))*1000;
            if (leftSize <= totalFileSize) {
                if (Config.DEBUG) {
                    Log.e("Photo upload", "leftSize:" + leftSize + ", totalFileSize:" + totalFileSize);
                }
                return true;
            } else {
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }
    public static boolean addMusicFavorite(String fileName) {
        // JSONObject.quote escapes the name and wraps it in quotes so the body stays valid JSON.
        if (!TransferAgent.sendRequest(Config.apiIP, 
                                       "AddFileIntoFavoriteList",
                                       "{\n"+
                                       "  \"FileName\" : "+JSONObject.quote(fileName)+"\n"+
                                       "}")) {
            return false;
        }
        TransferAgent.waitToResponse();
        // True only means a response arrived; the server's answer is not checked.
        return true;
    }

    public static boolean removeMusicFavorite(String fileName) {
        if (!TransferAgent.sendRequest(Config.apiIP, 
                                       "DeleteFileFromFavoriteList",
                                       "{\n"+
                                       "  \"FileName\" : "+JSONObject.quote(fileName)+"\n"+
                                       "}")) {
            return false;
        }
        TransferAgent.waitToResponse();
        return true;
    }

    public static boolean deleteFileByFileName(String fileName) {
        if (!TransferAgent.sendRequest(Config.apiIP, 
                                       "DeleteFileByFileName",
                                       "{\n" + 
                                       "  \"Filename\" : "+fileName+" \n"+
                                       "}")) {
            return false;
        }
        TransferAgent.waitToResponse();
        // A file that is already gone counts as deleted, so repeating a delete still returns true.
        switch (TransferAgent.mDeleteFileByFileNameResult) {
        case "OK":
        case "ERROR_FILE_NOT_EXISTED":
            return true;
        case "ERROR":
        default:
            return false;
        }
    }
    public static boolean deviceAvailable() {
        if (!TransferAgent.sendRequest(Config.apiIP,
                "GetStorageInfo",
                null)) {
            return false;
        }
        TransferAgent.waitToResponse();

        // Available means a non-empty total size list, and, in ddns mode, remote access not
        // reported as "DISABLE".
        if(!TransferAgent.mTotolSize.isEmpty() &&( !LoginActivity.Mode.equals("ddns") || !TransferAgent.mRemoteAccess.equals("DISABLE"))) {
            // On the first success, the "default" partition is replaced by the first USB path and
            // index 0, which checkStorageIsFull then reads through usbselect.
            if(Config.patition.equals("default")){
                Config.patition=TransferAgent.mUsbPath.get(0);
                Config.usbselect=0;
            }
            return true;
        }
        return false;
    }

    public static boolean GetMeshNodeSimplifyInfo() {
        // Clearing first keeps nodes from a previous call out of this response's list.
        TransferAgent.mMeshNodes.clear();
        // Falls back to apiIP when no master is set, and stores it so later calls reuse that
        // address.
        Config.apiIP_master = Config.apiIP_master.isEmpty() ? Config.apiIP : Config.apiIP_master;
        if (Config.DEBUG)
            Log.e("nodeinfo",Config.apiIP_master);
        if (!TransferAgent.sendRequest(Config.apiIP_master, "GetMeshNodeSimplifyInfo", null)) {
            return false;
        }
        TransferAgent.waitToResponse();
        return (TransferAgent.mGetMeshNodeSimplifyInfoResult.equals("OK"));

    }


}
