/*
 * Fetches the list of file paths for one media type from the device on a worker thread, behind an
 * indeterminate progress dialog. initStorage first checks the mode and asks for storage info
 * through deviceAvailable. Only when that answers "OK" does startcheck read the type text from
 * TypeUtil, split it into lines and, for guest users, filter it by partition through guest_list.
 * Otherwise the result is a single STATUS_ entry, or an empty list when the request could not be
 * sent. finish hands any non-empty list to the listener, and for music the favorites also go out
 * through onFavListResult from the worker thread.
 */
package com.lorsara.cloud.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GetFileListTask extends AsyncTask<String, Void, List<String>> {
    private static final String TAG = "GetFileListTask";
    public static final String STATUS_NO_USB = "STATUS_NO_USB";
    public static final String STATUS_NOT_LOGIN = "STATUS_NOT_LOGIN";
    public static final String STATUS_NO_REMOTE = "STATUS_NO_REMOTE";
    public static final String STATUS_OK = "STATUS_OK";

    public static final String GET_TYPE_MUSIC = "Music";
    public static final String GET_TYPE_VIDEO = "Video";
    public static final String GET_TYPE_DOC = "Document";
    public static final String GET_TYPE_ALBUM = "Album";

    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;
    private MaterialDialog dialog;
    /**
     * Used as a switch label in guest_list, together with Favorite_G, to pick which list is
     * filtered.
     */
    private final int FILE_LIST = 1;
    private static final int Favorite_G = 2;

    private List<Map<String, Object>> music_info = new ArrayList<>();
    /**
     * Shared by all instances; startcheck resets or fills it, and guest_list replaces it with the
     * partition-filtered favorites.
     */
    public static String[] Music_favorite_list;
    private String mMusic, mFavorite, mVideo, mPhoto, mDocument;

    public GetFileListTask(final Activity activity, final TaskFinishListener listener) {
        this.activity = new WeakReference<>(activity);
        this.taskListener = listener;
    }

    @Override
    protected void onPreExecute() {
        final Activity activity = this.activity.get();
        if (activity != null) {
            dialog = new MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.processings))
                    .progress(true, 0)
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task; AsyncTask then skips
                            // onPostExecute, so finish and the listener are not reached.
                            GetFileListTask.this.cancel(true);
                        }
                    }).build();

            if (!activity.isFinishing()) dialog.show();
        }
    }

    @Override
    protected List<String> doInBackground(@NonNull String... types) {
        return initStorage(types[0]);
    }

    @Override
    protected void onPostExecute(List<String> response) {
        finish(response);
    }

    private void finish(List<String> response) {
        final Activity activity = this.activity.get();
        // The dialog is dismissed before the finishing check, so it also closes when the activity
        // is finishing but not yet destroyed.
        if (dialog != null && activity != null && !activity.isDestroyed()) dialog.dismiss();
        if (activity == null || activity.isFinishing()) return;

        // A null comes from startcheck when no USB path is known; an empty list comes from
        // initStorage when the storage request could not be sent.
        if (response == null || response.size() == 0) {
            Log.i(TAG, "Task failed or cancelled");
            return;
        }

        // A one-entry list may hold a STATUS_ constant rather than a path, so the listener has to
        // tell them apart.
        if (taskListener != null) taskListener.onTaskFinished(response);
    }

    /*
    * check the storage and return the file list of the given type,
    * or a single status entry when it is not available
    * */
    private List<String> initStorage(String type)
    {
        List<String> tempList = new ArrayList<>();

    // Any mode other than 1 is reported as STATUS_NOT_LOGIN without contacting the device.
    if(Config.mode == 1)
    {
        Message tempMsg = new Message();
        tempMsg.what = FILE_LIST;

        String available = deviceAvailable();

        if(TransferAgent.mTotolSize.isEmpty()) {
            // no storage info yet, wait and ask again
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            available = deviceAvailable();
        }

        Log.d(TAG, "Device Available: " + available);

        // An empty answer (the request was not sent) matches neither branch and returns the empty
        // list.
        if(available.equals("OK")){
            return startcheck(type);
        }
        else if (available.equals("ERROR")) {
            // ddns mode with remote access disabled is the only ERROR case told apart; every other
            // ERROR is reported as no USB.
            if(LoginActivity.Mode.equals("ddns") && TransferAgent.mRemoteAccess.equals("DISABLE")){
                tempList.add(0,STATUS_NO_REMOTE);
            } else {
                tempList.add(0,STATUS_NO_USB);
            }
        }
    }
    else
    {
        Log.e(TAG,"Is offline mode");
        tempList.add(0,STATUS_NOT_LOGIN);
    }

    return tempList;
}

    private String deviceAvailable(){
        String mAvailable = "OK";

        // Sends GetStorageInfo and then calls waitToResponse before reading TransferAgent's
        // fields; a failed send returns "".
        if(!TransferAgent.sendRequest(Config.apiIP, "GetStorageInfo", null)){
            mAvailable = "";
        } else {

            TransferAgent.waitToResponse();

            // Gives "OK" when storage sizes are present and remote access is usable; in ddns mode
            // a DISABLE remote access gives "ERROR" even when sizes came back.
            if(!TransferAgent.mTotolSize.isEmpty() && (!LoginActivity.Mode.equals("ddns") || !TransferAgent.mRemoteAccess.equals("DISABLE"))) {
                // While the partition still holds "default", the first USB path becomes the
                // selected partition with index 0; later calls keep the current choice.
                if (Config.patition.equals("default")) {
                    Config.patition = TransferAgent.mUsbPath.get(0);
                    Config.usbselect = 0;
                }
                mAvailable = "OK";
            } else {
                mAvailable = "ERROR";
            }
        }

        return mAvailable;
    }

    private List<String> startcheck(String type){
        Message msg = new Message();

        // Without any USB path the method returns null, which finish treats like a failure.
        if(!TransferAgent.mUsbPath.isEmpty()) {
            msg.what = FILE_LIST;

            List<String> tempList = new ArrayList<>();
            switch (type){
                case GET_TYPE_MUSIC:
                    music_info.clear();
                    // Reset first so that a non-guest music request leaves it null; only the guest
                    // branch below fills it, filtered by partition.
                    Music_favorite_list = null;

                    mMusic = TypeUtil.getFileTypeText("MUSIC");
                    // A null type text gives an empty list instead of failing on split, and the
                    // list is a mutable copy.
                    tempList = (mMusic != null) ? new ArrayList<>(Arrays.asList(mMusic.split("\n"))) : new ArrayList<String>();
                    mFavorite = TypeUtil.getFileTypeText("FAVORITE");
                    List<String> tempList_favorite = (mFavorite != null) ? new ArrayList<>(Arrays.asList(mFavorite.split("\n"))) : new ArrayList<String>();
                    if(Config.user_mode.equals("guest")){
                        // The favorites must be in the static array before guest_list(Favorite_G)
                        // runs, because that case reads the array and not its list argument.
                        Music_favorite_list = tempList_favorite.toArray(new String[tempList_favorite.size()]);
                        tempList_favorite = guest_list(Favorite_G, null);
                    }
                    if(taskListener != null){
                        // Called here on the worker thread, before onTaskFinished delivers the
                        // music list.
                        taskListener.onFavListResult(tempList_favorite);
                    }
                    if(Config.user_mode.equals("guest")){
                        tempList = guest_list(FILE_LIST, tempList);
                    }
                    break;
                case GET_TYPE_VIDEO:
                    mVideo = TypeUtil.getFileTypeText("VIDEO");
                    tempList = (mVideo != null) ? new ArrayList<>(Arrays.asList(mVideo.split("\n"))) : new ArrayList<String>();
                    if(Config.user_mode.equals("guest")){
                        tempList = guest_list(FILE_LIST, tempList);
                    }
                    break;
                case GET_TYPE_DOC:
                    mDocument = TypeUtil.getFileTypeText("DOCUMENT");
                    tempList = (mDocument != null) ? new ArrayList<>(Arrays.asList(mDocument.split("\n"))) : new ArrayList<String>();
                    if(Config.user_mode.equals("guest")){
                        tempList = guest_list(FILE_LIST, tempList);
                    }
                    break;
                case GET_TYPE_ALBUM:
                    mPhoto = TypeUtil.getFileTypeText("PICTURE");
                    tempList = (mPhoto != null) ? new ArrayList<>(Arrays.asList(mPhoto.split("\n"))) : new ArrayList<String>();
                    if(Config.user_mode.equals("guest")){
                        tempList = guest_list(FILE_LIST, tempList);
                    }
                    break;
                default:
                    // Any other type loads every category. The combined list is music, then video,
                    // picture and document, and favorites go only to the static array, unfiltered
                    // even for guests.
                    mMusic = TypeUtil.getFileTypeText("MUSIC");
                    mFavorite = TypeUtil.getFileTypeText("FAVORITE");
                    mVideo = TypeUtil.getFileTypeText("VIDEO");
                    mPhoto = TypeUtil.getFileTypeText("PICTURE");
                    mDocument = TypeUtil.getFileTypeText("DOCUMENT");

                    tempList = (mMusic != null) ? new ArrayList<>(Arrays.asList(mMusic.split("\n"))) : new ArrayList<String>();
                    // Left null when there is no favorite text.
                    Music_favorite_list =(mFavorite != null) ? mFavorite.split("\n") : null;

                    List<String> tempList0 = (mVideo != null) ? new ArrayList<>(Arrays.asList(mVideo.split("\n"))) : new ArrayList<String>();
                    List<String> tempList1 = (mPhoto != null) ? new ArrayList<>(Arrays.asList(mPhoto.split("\n"))) : new ArrayList<String>();
                    List<String> tempList2 = (mDocument != null) ? new ArrayList<>(Arrays.asList(mDocument.split("\n"))) : new ArrayList<String>();
                    List<String> tempList3 = new ArrayList<>();

                    tempList3.addAll(tempList);
                    tempList3.addAll(tempList0);
                    tempList3.addAll(tempList1);
                    tempList3.addAll(tempList2);

                    tempList = tempList3;

                    if(Config.user_mode.equals("guest")){
                        tempList = guest_list(FILE_LIST, tempList);
                    }
            }

            return tempList;
        }
        return null;
    }

    // keep only the entries on the selected partition
    private List<String> guest_list(Integer type, List<String> list){
        List<String> temp_list = new ArrayList<>();
        switch (type){
            case FILE_LIST:
                for(int i=0; i<list.size(); i++)
                {
                    // Keeps entries that contain the selected partition as a substring, e.g. with
                    // "usb2" selected, "/usb2/a.mp3" is kept and "/usb1/b.mp3" dropped.
                    if (list.get(i).contains(Config.patition)) temp_list.add(list.get(i));
                }
                break;
            case Favorite_G:
                for(int i=0; Music_favorite_list != null && i<Music_favorite_list.length; i++)
                {
                    if(Music_favorite_list[i].contains(Config.patition)) temp_list.add(Music_favorite_list[i]);
                }
                // For favorites the filtered list is both returned and written back to the static
                // array.
                Music_favorite_list = null;
                Music_favorite_list = temp_list.toArray(new String[temp_list.size()]);
                break;
        }
        return temp_list;
    }

    public interface TaskFinishListener {
        void onTaskFinished(List<String> result);
        void onFavListResult(List<String> result);
    }
}
