/*
 * Gives the app's file screens their sharing and network actions: Android share intents, JSON
 * requests through TransferAgent for deleting, renaming and file-list edits, HTTP downloads into
 * the PATH folder, and multipart uploads to Config.uploadIP plus "/upload.html". Downloads and
 * uploads report progress by writing "totalFileSize" and "currentFileSize" into maps held by
 * StatusActivity.running_status or by the album item list, while a main-looper Runnable polls a
 * shared Message every second to redraw the visible progress bar. Every upload passes through
 * createMultiPartEntity, getHttpPost, getDefaultHttpClient and httpConnect, then the retry loop,
 * which signals success or failure through Handler codes the caller chooses. init must run first,
 * because sharing, download broadcasts and upload dialogs use the stored Context.
 */
package com.lorsara.Utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsara.cloud.CollectionActivity;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.cloud.TabsActivity;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Apart from the file field every member is static, so ctx, flag, the album post and the
 * user-close flag are one process-wide copy shared by every call.
 */
public class EditModeUtility {
    /**
     * Download target folder; downloadFile and downloadFile2 create it when it is missing, and
     * resolveInDownloadFolder keeps every written file beneath it.
     */
    public static String PATH = Config.SD_PATH + "/MESSHU_Drive";

    private static final String TAG = EditModeUtility.class.getSimpleName();
    /**
     * Set only by init. The share methods, the media-scan broadcasts after downloads and the
     * upload failure dialogs all dereference it, so init must have run before any of them.
     */
    private static Context ctx = null;
    public String file;
    public static Object lock = new Object();
    /**
     * Monitor held by the upload progress listeners while they replace the shared Message data,
     * and the object WaitServerThread notifies on when its request ends.
     */
    public static Object waitForUpdatePositionLock = new Object();
    /**
     * Each upload method resets this to false at its start; WaitServerThread sets it to true when
     * its request finishes, whatever the outcome.
     */
    static boolean flag = false;
    static WaitServerThread waitServerThread = new WaitServerThread();
    /**
     * The album upload request in progress, published by uploadAFile3 so forceCloseAlbumUpload can
     * abort it.
     */
    public static HttpPost albumUploadPsot;
    /**
     * Set by forceCloseAlbumUpload before it aborts, so album failure code 4 skips the
     * unstable-network message; uploadAFile3 clears it when a new item starts.
     */
    public static boolean isAlbumUploadCloseByUser = false;

    public static void init(Context ctx) {
        EditModeUtility.ctx = ctx;
    }

    /**
     * Each string is parsed as a Uri as given, with no scheme check. An empty list starts nothing.
     * All files go out as application/octet-stream through a chooser, so the user picks the
     * receiving app.
     */
    public static void shareFiles(ArrayList<String> checkedPhotoList) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < checkedPhotoList.size(); i++) {
            uris.add(Uri.parse(checkedPhotoList.get(i)));
        }
        if(uris.size()!= 0) {
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_SUBJECT, "EnShare");
        intent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.share_file_from));
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.share_file_to)));
        }
    }
    /**
     * Single-file form of shareFiles. It still sends ACTION_SEND_MULTIPLE with a one-element list,
     * so the same receivers are offered as for a multi-file share.
     */
    public static void shareFile(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse(path));
        if(uris.size()!= 0) {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_SUBJECT, "EnShare");
            intent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.share_file_from));
            ctx.getString(R.string.share_file_to);
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.share_file_to)));
        }
    }

    /**
     * Asks the server to delete one named file from a folder; a null or empty argument sends
     * nothing. Both values are spliced into the JSON text as given, so they must already be valid
     * inside a JSON string.
     */
    public static void deleteFile(String filePath, String folder) {
        if (filePath == null || filePath.isEmpty() || folder == null || folder.isEmpty()) return;
        String jsonData = "{\n"
                + "  \"Filename\" : [" + "\"" + filePath + "\"," + "],"
                + "  \"Folder\" : \"" + folder + "\""
                + " \n"
                + "}";
        TransferAgent.sendRequest(Config.apiIP, "DeleteFileByName", jsonData);
        // The reply is not inspected here; callers needing the result must read TransferAgent's
        // fields afterwards.
        TransferAgent.waitToResponse();
    }
    /**
     * Deletes the paths with one DeleteFileByFileName request per batch of 50 and reports through
     * handler: 1 with mBrokenFileList in the data when the server answers ERROR, 2 for
     * ERROR_FILE_NOT_EXISTED or Disable, and 3 when every batch went through. Any of those first
     * answers stops the remaining batches. When updateFileList is true the answers are not
     * examined and the PICTURE list is left alone, so 3 is sent after all batches.
     */
    public static void deleteFilesPhotoGridView(ArrayList<String> filePaths, String folder,boolean updateFileList,Handler handler) {
        if (filePaths == null || folder == null || folder.isEmpty())
            return;
        // times is the index of the last batch: 120 paths give 119 / 50 = 2, so the batches cover
        // 0–50, 50–100 and 100–120. An empty list gives -1 / 50 = 0 under Java's truncation, so
        // one request with an empty array is still sent.
        int times = (filePaths.size() - 1) / 50;
        int index=0;
        boolean error = true;
        for (int i = 0; i < times + 1; i++) {
            int last=0;
            // When i equals times, (times - i) is 0 and last becomes filePaths.size(), which
            // closes the final, possibly short, batch.
            if (i < times)
                last = (i + 1) * 50;
            else
                last = filePaths.size() - (times - i) * 50;
            StringBuilder buf_filePaths = new StringBuilder();
            buf_filePaths.append("[");
            for (int ii = i*50; ii< last; ii++) {
                Log.e("byte",""+filePaths.get(ii).getBytes().length);

                buf_filePaths.append("\""+filePaths.get(ii) + "\",");
            }
            buf_filePaths.append("]");
            String jsonData = "{\n"
                    + "  \"Filename\" : " + buf_filePaths.toString()+ " \n"
                    + "}";

            TransferAgent.sendRequest(Config.apiIP, "DeleteFileByFileName", jsonData);
            TransferAgent.waitToResponse();
            // Server answers are read from TransferAgent's static result fields, which
            // waitToResponse has just been called for.
            if(!updateFileList) {
                // On ERROR the batch's paths the server did not list as broken are still removed
                // from the PICTURE file list; message 1 then carries the broken list to the
                // handler and no further batch is sent.
                if (TransferAgent.mDeleteFileByFileNameResult.equals("ERROR")) {
                    error = false;
                    Message m = new Message();
                    m.what = 1;
                    Bundle filePath_bundle = new Bundle();
                    filePath_bundle.putStringArrayList("mBrokenFileList", TransferAgent.mBrokenFileList);
                    m.setData(filePath_bundle);
                    buf_filePaths = new StringBuilder();
                    buf_filePaths.append("[");
                    for (int ii2 = i*50; ii2< last; ii2++) {
                        String fileFullPath = filePaths.get(ii2);
                        if (!TransferAgent.mBrokenFileList.contains(fileFullPath)) {
                            Log.e("byte",""+fileFullPath.getBytes().length);
                            buf_filePaths.append("\""+filePaths.get(ii2) + "\",");
                        }
                    }
                    buf_filePaths.append("]");
                    if(!updateFileList) {
                        DeleteFileFromList("PICTURE", buf_filePaths.toString());
                    }
                    handler.sendMessage(m);
                    break;
                } else if (TransferAgent.mDeleteFileByFileNameResult.equals("ERROR_FILE_NOT_EXISTED")) {
                    Log.e("ERROR_FILE_NOT_EXISTED", "ERROR_FILE_NOT_EXISTED");
                    error = false;
                    handler.sendEmptyMessage(2);
                    break;
                } else if (TransferAgent.mDeleteFileByFileNameResult.equals("Disable")) {
                    error = false;
                    handler.sendEmptyMessage(2);
                    break;
                }else if(!updateFileList){
                    DeleteFileFromList("PICTURE", buf_filePaths.toString());
                }
            }
        }
        // error stays true unless an ERROR, missing-file or Disable answer ended the loop early.
        if(error)
            handler.sendEmptyMessage(3);
    }

    /**
     * Renames a file on the server. The third argument is sent as the Folder value, and only the
     * new name is trimmed. Any null or empty argument sends nothing.
     */
    public static void renameFile(String mOldFileName, String mNewFileName,String newFileName) {
        if (mOldFileName == null || mOldFileName.isEmpty() || mNewFileName == null || mNewFileName.isEmpty() || newFileName == null || newFileName.isEmpty())
            return;
        String jsonData = "{\n"
                + "  \"OldName\" : \"" + mOldFileName + "\", "
                + "\"NewName\" : \"" + mNewFileName.trim() + "\", "
                + "\"Folder\" : \"" + newFileName + "\" "
                + "\n"
                + "}";

        TransferAgent.sendRequest(Config.apiIP, "EditFilenameByName", jsonData);
        TransferAgent.waitToResponse();
    }

    /**
     * Streams downloadURL into PATH and tracks progress in the last row of
     * StatusActivity.running_status, so the caller must append that row first. totalFileSize comes
     * from the Content-Length header, which HttpURLConnection reports as -1 when the header is
     * absent. Any exception, including a rejected file name, ends the method without notifying the
     * caller.
     */
    public static void downloadFile(String fileName, String downloadURL) {
        if (fileName == null || fileName.isEmpty() || downloadURL == null || downloadURL.isEmpty())
            return;
        File file = new File(PATH);
        if (!file.exists())
            file.mkdirs();

        try {
            // Resolved before connecting, so a name such as "../x" that would leave PATH fails
            // before any network traffic.
            File target = resolveInDownloadFolder(fileName);
            URL url = new URL(downloadURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            FileOutputStream fos = new FileOutputStream(target);
            byte[] buffer = new byte[1024];

            int len1 = 0;
            int total_len = 0;
            InputStream inputstream = c.getInputStream();
            int position = StatusActivity.running_status.size() - 1;
            int totalFileSize = c.getContentLength();
            StatusActivity.running_status.get(position).put("totalFileSize", totalFileSize);
            try {
                // currentFileSize is rewritten after each chunk of at most 1024 bytes; a 3000-byte
                // file needs at least three reads, for example 1024, 1024 and 952.
                while ((len1 = inputstream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    total_len += len1;
                    StatusActivity.running_status.get(position).put("currentFileSize", total_len);
                }
                fos.flush();
            } finally {
                fos.close();
                inputstream.close();
                c.disconnect();
            }
            // Once the file is complete the media scanner is asked to index it, so gallery apps
            // can see it.
            Uri uri = Uri.fromFile(new File(PATH + "/" + fileName));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            ctx.sendBroadcast(intent);
            Log.e("download path", PATH + "/" + fileName);
        } catch (Exception e) {
        }
    }
    /**
     * Adds one entry to the server file list of the given type. Only nulls are rejected; empty
     * strings are sent as they are.
     */
    public static void AddFileIntoList(String FileType,String FileName) {
        if (FileType == null || FileName == null )
            return;

        String jsonData = "{\n"
                + "  \"FileType\" : \"" + FileType + "\","
                + " \"FileName\" : \""+ FileName +"\"}";
        TransferAgent.sendRequest(Config.apiIP, "AddFileIntoFileList", jsonData);
        TransferAgent.waitToResponse();
    }
    /**
     * Renames an entry in the server file list; only nulls are rejected, and the names are spliced
     * in without escaping.
     */
    public static void RenameFileInList(String FileType,String OldName,String NewName ) {
        if (FileType == null || NewName == null || OldName == null)
            return;
        String jsonData = "{\n"
                + "  \"FileType\" : \"" + FileType + "\","
                + " \"OldName\" : \"" + OldName + "\","
                + " \"NewName\" : \"" + NewName + "\"}";
        TransferAgent.sendRequest(Config.apiIP, "RenameFileInFileList", jsonData);
        TransferAgent.waitToResponse();
    }
    /**
     * Removes several names from a file list, writing one quoted entry per line of the JSON array;
     * an empty list sends an empty array.
     */
    public static void DeleteFileFromList(String FileType,ArrayList<String> FileName ) {
        if (FileType == null  || FileName == null)
            return;
        String jsonData = "{\n"
                + "  \"FileType\" : \"" + FileType + "\",\n"+" \"Filename\" : [\n";
        for(int i=0;i<FileName.size();i++) {
            jsonData+="\"" + FileName.get(i) + "\",\n";
        }
        jsonData+=" ]}";
        TransferAgent.sendRequest(Config.apiIP, "DeleteFileFromFileList", jsonData);
        TransferAgent.waitToResponse();
    }
    /**
     * FileName must already be the text of a JSON array, as deleteFilesPhotoGridView builds it; it
     * is inserted without any quoting.
     */
    public static void DeleteFileFromList(String FileType,String FileName) {
        if (FileType == null  || FileName == null)
            return;
        String jsonData = "{\n"
                + "  \"FileType\" : \"" + FileType + "\",\n" + " \"Filename\" : " +  FileName+  "}";
        TransferAgent.sendRequest(Config.apiIP, "DeleteFileFromFileList", jsonData);
        TransferAgent.waitToResponse();
    }


    /**
     * Download driven by a StatusThread: it calls TunnelUtil.open9000Tunnel, writes into PATH, and
     * stops early once statusThread.flag turns false or removeFlag turns true. Progress lives in
     * the shared Message m. The read loop replaces its Bundle on each chunk, a main-looper
     * Runnable copies that value into running_status every second, and mhandler applies the final
     * count after the loop ends. Any exception ends the method silently.
     */
    public static void downloadFile2(final String fileName, String downloadURL, final StatusThread statusThread) {
        TunnelUtil.open9000Tunnel();
        FileUtil.writeLogToFile("Start Download");

        File file = new File(PATH);
        if (!file.exists())
            file.mkdirs();
        try {
            File target = resolveInDownloadFolder(fileName);
            URL url = new URL(downloadURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            FileOutputStream fos = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            InputStream inputstream = c.getInputStream();
            int totalFileSize = c.getContentLength();

            StatusActivity.running_status.get(statusThread.position).put("totalFileSize", totalFileSize);
            // item pins the row Map present at the start; the UI callbacks compare it by identity
            // with the row now at statusThread.position and do nothing once a different row
            // occupies that index.
            final Map item = StatusActivity.running_status.get(statusThread.position);
            final Message m = new Message();
            // Runs once on the main thread after the loop to store and show the last byte count.
            final Handler mhandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    if (StatusActivity.running_status.size() != 0 && item != null && item == StatusActivity.running_status.get(statusThread.position)) {
                        int currentFileSize = m.getData().getInt("currentFileSize");
                        StatusActivity.running_status.get(statusThread.position).put("currentFileSize", currentFileSize);
                        // Only the first visible list row (child 0) is redrawn, and only when that
                        // row is this transfer's position.
                        if (StatusActivity.status_list != null && StatusActivity.status_list.getFirstVisiblePosition() == statusThread.position) {
                            ProgressBar progressBar = (ProgressBar) StatusActivity.status_list.getChildAt(0).findViewById(R.id.progressBar);

                            TextView persent = (TextView) StatusActivity.status_list.getChildAt(0).findViewById(R.id.persent);
                            // result turns bytes into a whole percent; for example 512 of 2048
                            // gives 25.
                            int progress = result(currentFileSize, (Integer) StatusActivity.running_status.get(statusThread.position).get("totalFileSize"));

                            progressBar.setProgress(progress);
                            persent.setText(progress + "%");
                        }
                    }
                }
            };
            final Handler handler = new Handler(Looper.getMainLooper());
            // Polling keeps main-thread work to one update per second instead of one per chunk;
            // the Runnable reschedules itself only while the row check passes.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (StatusActivity.running_status.size() != 0 && item != null && item == StatusActivity.running_status.get(statusThread.position)) {
                        int currentFileSize = m.getData().getInt("currentFileSize");
                        StatusActivity.running_status.get(statusThread.position).put("currentFileSize", currentFileSize);
                        if (StatusActivity.status_list != null && StatusActivity.status_list.getFirstVisiblePosition() == statusThread.position) {
                            ProgressBar progressBar = (ProgressBar) StatusActivity.status_list.getChildAt(0).findViewById(R.id.progressBar);
                            TextView persent = (TextView) StatusActivity.status_list.getChildAt(0).findViewById(R.id.persent);
                            final int progress = result(currentFileSize, (Integer) StatusActivity.running_status.get(statusThread.position).get("totalFileSize"));

                            progressBar.setProgress(progress);
                            persent.setText(progress + "%");
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(runnable, 0);

            int len1 = 0;
            int total_len = 0;
            try {
                // The StatusThread flags are checked before every read, so a cancel takes effect
                // within one 1024-byte chunk.
                while ((len1 = inputstream.read(buffer)) != -1 && statusThread.flag &&! statusThread.removeFlag) {
                    fos.write(buffer, 0, len1);
                    total_len += len1;
                    // A new Bundle on each pass replaces the data the Runnable reads, so the next
                    // tick sees the latest total.
                    Bundle b = new Bundle();
                    b.putInt("currentFileSize", total_len);
                    m.setData(b);
                }
                // The same Message object the Runnable polls is sent here to deliver the final
                // count.
                mhandler.sendMessage(m);
                fos.flush();
            } finally {
                // Polling stops before the streams close; on success the final value is already
                // queued through mhandler.
                handler.removeCallbacks(runnable);
                fos.close();
                inputstream.close();
                c.disconnect();
            }
            // Asks the media scanner to index the finished file, as downloadFile does.
            Uri uri = Uri.fromFile(new File(PATH + "/" + fileName));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            ctx.sendBroadcast(intent);
            Log.e("download path", PATH + "/" + fileName);
        } catch (Exception e) {
        }
    }

    /**
     * Uploads one file for a StatusThread row and drives that row's progress UI. mhandler codes: 1
     * shows progress capped at 99%, 2 marks server processing (row type "2", bar at 99%), 3 flags
     * the row as uploaded, 4 shows a failure dialog, and 5 restores the uploading label after a
     * retry restarts the transfer. uploadPath is either a full path or a bare name under
     * CollectionActivity.upload_path.
     */
    public static void uploadAFile2(String uploadPath, final StatusThread statusThread) {
        TunnelUtil.open2000Tunnel();
        FileUtil.writeLogToFile("Start Upload");
        // Reset so WaitServerThread can set it again for this upload.
        flag = false;

        String[] fileList = uploadPath.split("/");
        File file = null;
        try {
            final Map item = StatusActivity.running_status.get(statusThread.position);
            Looper looper = Looper.getMainLooper();
            final Message m = new Message();
            final Handler mhandler = new Handler(looper) {
                public void handleMessage(Message m) {
                    switch (m.what) {
                        case 1:
                            // Same identity check as the download handlers: a row that has moved
                            // or been removed is left alone.
                            if (StatusActivity.running_status.size() != 0 && item != null && item == StatusActivity.running_status.get(statusThread.position)) {
                                int currentFileSize = m.getData().getInt("currentFileSize");
                                StatusActivity.running_status.get(statusThread.position).put("currentFileSize", currentFileSize);
                                if (StatusActivity.status_list != null && StatusActivity.status_list.getFirstVisiblePosition() == statusThread.position) {
                                    ProgressBar progressBar = (ProgressBar) StatusActivity.status_list.getChildAt(0).findViewById(R.id.progressBar);
                                    TextView persent = (TextView) StatusActivity.status_list.getChildAt(0).findViewById(R.id.persent);
                                    int progress = result(currentFileSize, (Integer) StatusActivity.running_status.get(statusThread.position).get("totalFileSize"));
                                    if (progress > 99)
                                        progress = 99;

                                    progressBar.setProgress(progress);
                                    persent.setText(progress + "%");
                                }
                            }
                            break;
                        case 2:
                            if (StatusActivity.status_Adapter != null){
                                StatusActivity.status_Adapter.running_status_type.set(statusThread.position, "2");
                                if (StatusActivity.status_list.getFirstVisiblePosition() == statusThread.position) {
                                    // Stores and shows 99% of the total; a 1000-byte upload is
                                    // recorded as 990 while the server finishes.
                                    int currentFileSize = (int) ((Integer) StatusActivity.running_status.get(statusThread.position).get("totalFileSize") * 99F / 100F);
                                    StatusActivity.running_status.get(statusThread.position).put("currentFileSize", currentFileSize);
                                    ProgressBar progressBar = (ProgressBar) StatusActivity.status_list.getChildAt(0).findViewById(R.id.progressBar);

                                    TextView persent = (TextView) StatusActivity.status_list.getChildAt(0).findViewById(R.id.persent);

                                    TextView pd_text = (TextView)StatusActivity.status_list.getChildAt(0).findViewById(R.id.pd_text);
                                    progressBar.setProgress(99);
                                    persent.setText("99%");
                                    pd_text.setText(R.string.processing);
                                }
                            }
                            break;
                        case 3:
                            // Marks the row as finished; the progress bar is not changed here.
                            StatusActivity.running_status.get(statusThread.position).put("isUploadSuccess", true);
                            break;
                        case 4:
                            if(Config.debug) Log.e("upload","close");
                            // Failure path: free space is fetched off the main thread, then the
                            // comparison runs back on mhandler's thread. A leftSize at or below
                            // the upload size shows the storage dialog, anything larger shows the
                            // unstable-network dialog. The free size is taken from mLeftSize at
                            // index Config.usbselect.
                            final int totalFileSize = (Integer)StatusActivity.running_status.get(statusThread.position).get("totalFileSize");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TransferAgent.sendRequest(Config.apiIP, "GetStorageInfo", null);
                                    TransferAgent.waitToResponse();
                                    final int leftSize=Integer.parseInt(TransferAgent.mLeftSize.get(Config.usbselect));
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(leftSize<=totalFileSize) {
                                                if(Config.debug) Log.e("upload_storage_size_unenough","leftSize:"+ leftSize +", totalFileSize:"+ totalFileSize);
                                                TabsActivity.storage_size_unenough_dialog(ctx);
                                            }else
                                                TabsActivity.internet_unstable_dialog2(ctx);
                                        }
                                    });
                                }
                            }).start();
                            break;
                        case 5:
                            // Sent by the listener when bytes start again below 99% after the
                            // upload had reached processing; the row is set back to type "1" and
                            // relabelled.
                            if ( StatusActivity.status_Adapter != null && StatusActivity.status_list.getFirstVisiblePosition() == statusThread.position) {
                                StatusActivity.status_Adapter.running_status_type.set(statusThread.position, "1");
                                TextView pd_text = (TextView)StatusActivity.status_list.getChildAt(0).findViewById(R.id.pd_text);
                                pd_text.setText(R.string.uploading);
                            }
                            break;
                    }
                }
            };
            final Handler handler = new Handler(looper);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // While the row still matches, a UID login with the 2000 tunnel disconnected
                    // aborts the current post. The retry loop then sees isAborted and rebuilds the
                    // request on a reopened tunnel.
                    if (StatusActivity.running_status.size() != 0 && item != null && item == StatusActivity.running_status.get(statusThread.position)) {
                        if (TunnelUtil.loginMode == TunnelUtil.LOGIN_UID && !TunnelUtil.is2000TunnelConnect && statusThread != null && statusThread.post != null)
                            statusThread.post.abort();
                        int currentFileSize = m.getData().getInt("currentFileSize");
                        StatusActivity.running_status.get(statusThread.position).put("currentFileSize", currentFileSize);
                        if (StatusActivity.status_list != null && StatusActivity.status_list.getFirstVisiblePosition() == statusThread.position) {

                            ProgressBar progressBar = (ProgressBar) StatusActivity.status_list.getChildAt(0).findViewById(R.id.progressBar);

                            TextView persent = (TextView) StatusActivity.status_list.getChildAt(0).findViewById(R.id.persent);
                            int progress = result(currentFileSize, (Integer) StatusActivity.running_status.get(statusThread.position).get("totalFileSize"));
                            // The bar is held at 99% once the row type is "2" or the listener has
                            // flagged processing, so it does not read 100% before the server
                            // reply.
                            if(!StatusActivity.status_Adapter.running_status_type.get(statusThread.position).equals("2")&& !m.getData().getBoolean("uploadProcessing")) {
                                if(Config.debug) Log.e("upload_thread", "x" + progress);
                                progressBar.setProgress(progress);
                                persent.setText(progress + "%");
                            }else{
                                if(Config.debug) Log.e("process_thread", "x" + progress);
                                progressBar.setProgress(99);
                                persent.setText("99%");
                            }
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(runnable, 0);

            // A path containing a slash is used as is and only its last segment is sent as the
            // name: "/sdcard/a/b.jpg" uploads as "b.jpg". A bare name is looked up under
            // CollectionActivity.upload_path.
            if (fileList.length > 1) {
                file = new File(uploadPath);
                uploadPath = fileList[fileList.length - 1];
            } else {
                file = new File(CollectionActivity.upload_path + "/" + uploadPath);
            }
            // Called with the bytes sent so far. Below 99% it only replaces m's data, which the
            // Runnable polls, and sends 5 if this upload had already passed 99%, as happens when a
            // retry resends from the start. At 99% or more it flags processing and sends 2. For
            // example 980 of 1000 gives 98 and stays on the first branch.
            CustomMultiPartEntity entity = createMultiPartEntity(file, uploadPath, new CustomMultiPartEntity.ProgressListener() {
                int currentFileSize;
                boolean sendRetryInfo = false;
                @Override
                public void transferred(int num) {
                    currentFileSize = num;
                    synchronized (waitForUpdatePositionLock) {
                        int result = (int) ((float) num / (Integer) StatusActivity.running_status.get(statusThread.position).get("totalFileSize") * 100);
                        if (result < 99) {
                            Bundle b = new Bundle();
                            b.putBoolean("uploadProcessing", false);
                            b.putInt("currentFileSize", currentFileSize);
                            m.setData(b);
                            m.what = 1;
                            if (sendRetryInfo)
                                mhandler.sendEmptyMessage(5);
                        } else {
                            if(Config.debug) Log.e("result", result + "x");
                            Bundle b = new Bundle();
                            b.putBoolean("uploadProcessing", true);
                            m.setData(b);
                            mhandler.sendEmptyMessage(2);
                            sendRetryInfo = true;
                        }
                    }
                }
            });

            // Stored before the request starts because the listener divides by this value on every
            // callback. The multipart length includes part headers and boundaries, so it is
            // somewhat larger than the file.
            int totalFileSize = (int) entity.getContentLength();
            StatusActivity.running_status.get(statusThread.position).put("totalFileSize", totalFileSize);

            HttpPost post = getHttpPost();
            DefaultHttpClient httpClient = getDefaultHttpClient();
            // Code 3 is sent on success and 4 after the last retry fails; passing statusThread
            // lets httpConnect and the retries record the live post on it.
            boolean response = handleResponseIfFailTry3TimesReupload(entity, httpClient, post, httpConnect(entity, post, httpClient, statusThread), mhandler, 3, 4, statusThread);
            // After a final failure, with a post still recorded on Status_service.t, general
            // uploading is switched off and the row is filled to its total.
            if(!response && Status_service.t.post != null) {
                closeStatusUpload();
                StatusActivity.running_status.get(statusThread.position).put("currentFileSize", StatusActivity.running_status.get(statusThread.position).get("totalFileSize"));
            }
            // Polling stops once the request and its retries have returned.
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            if(Config.debug) Log.e("StatusThread", "GGG");
        }
    }
    /**
     * Uploads items[index] of an album list into Album_Uploads/uploadFolder and updates
     * DocumentActivity's single upload panel. mhandler codes: 1 shows thumbnail, name and
     * remaining count; 2 holds the bar at 99%; 3 marks success, saves the item's date under the
     * "album" preferences and, for the last item, shows all done and clears the queue; 4 reports
     * failure unless the user closed the upload. Each item needs filePath, filename and date, and
     * may hold thumbnail.
     */
    public static void uploadAFile3(final Context context, final String uploadFolder, int index, final List<Map<String, Object>> items) {
        TunnelUtil.open2000Tunnel();
        FileUtil.writeLogToFile("Start Album Upload");
        flag = false;
        isAlbumUploadCloseByUser = false;
        final String AFile = items.get(index).get("filePath").toString();
        final String filename = items.get(index).get("filename").toString();
        final File file = new File(AFile);
        try {
            final Message m = new Message();
            final Handler mhandler = new Handler((Looper) Looper.getMainLooper()) {
                public void handleMessage(Message m) {
                    switch (m.what) {
                        case 1:
                            // Falls back from the file itself to its thumbnail and then to a stock
                            // image. A decoded bitmap is scaled to a twelfth of the screen size
                            // less 200 pixels; a width of 1080 gives about 73.
                            Bitmap bitmap = BitmapFactory.decodeFile(AFile);
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeFile((String) items.get(index).get("thumbnail"));
                                if (bitmap == null)
                                    DocumentActivity.upload_pic.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.photo));
                            }
                            if(bitmap != null){
                            Bitmap decodedbitmap = Utilities.scaleImage(bitmap, (Config.vWidth - 200) / 12, (Config.vHeight - 200) / 12);
                            DocumentActivity.upload_pic.setImageBitmap(decodedbitmap);
                            }
                            DocumentActivity.upload_pic_filename.setText(filename );
                            // The count includes the current item: with 5 items, index 4 leaves 1
                            // and uses last_one, while index 2 leaves 3 and uses last.
                            if((items.size() - index) == 1){
                                DocumentActivity.upload_pic_persent.setText(String.format(context.getResources().getString(R.string.last_one), items.size() - index));
                            }else {
                                DocumentActivity.upload_pic_persent.setText(String.format(context.getResources().getString(R.string.last), items.size() - index));
                            }
                            if(Config.debug) Log.e("AlbumUploadInfo","size"+items.size()+"firstItemIndex"+index);

                            break;
                        case 2:
                            int currentFileSize = (int) ((Integer) items.get(index).get("totalFileSize") * 99F / 100F);
                            items.get(index).put("currentFileSize", currentFileSize);
                            DocumentActivity.progressBar.setProgress(99);
                            break;
                        case 3:
                            DocumentActivity.progressBar.setProgress(100);
                            SharedPreferences sharedPreferences = context.getSharedPreferences("album",context.MODE_PRIVATE);
                            SharedPreferences.Editor shared_pref_editor = sharedPreferences.edit();
                            // The finished item's date string is parsed as a long and committed
                            // under the key date.
                            shared_pref_editor.putLong("date",Long.parseLong((String)(items.get(index).get("date"))));
                            shared_pref_editor.commit();
                            // Only the last index finishes the queue; there items.size()-1-index
                            // is 0, so the last string is formatted with 0.
                            if(index == items.size()-1) {
                                if (items.size()-1-index == 1) {
                                    DocumentActivity.upload_pic_persent.setText(String.format(context.getResources().getString(R.string.last_one), items.size()-1-index));
                                } else {
                                    DocumentActivity.upload_pic_persent.setText(String.format(context.getResources().getString(R.string.last), items.size()-1-index));
                                }
                                DocumentActivity.upload_pic_filename.setText(context.getResources().getString(R.string.all_done));
                                closeAlbumUpload();
                                Config.album_uploading = false;
                            }
                            break;
                        case 4:
                            // A user-triggered abort can also end in code 4 once retries fail; the
                            // flag keeps that from being shown as a network problem.
                            if(!isAlbumUploadCloseByUser) {
                                DocumentActivity.upload_pic_filename.setText(context.getResources().getString(R.string.album_inernet_unstable));
                                EditModeUtility.closeAlbumUpload();
                            }
                            break;
                    }
                }
            };
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Besides showing progress, each tick reopens the 2000 tunnel; the Runnable
                    // stops rescheduling once items is empty.
                    if (items.size() != 0) {
                        TunnelUtil.open2000Tunnel();
                        int currentFileSize = m.getData().getInt("currentFileSize");
                        boolean uploadProcessing = m.getData().getBoolean("uploadProcessing",false);
                        items.get(index).put("currentFileSize", currentFileSize);
                        if(uploadProcessing){
                            DocumentActivity.progressBar.setProgress(99);
                        }else {
                            int progress = result(currentFileSize, (Integer) items.get(index).get("totalFileSize"));
                            DocumentActivity.progressBar.setProgress(progress);
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(runnable, 0);
            mhandler.sendEmptyMessage(1);
            // Same threshold logic as in uploadAFile2, without the retry notice: below 99% it
            // updates m's data, at 99% or more it flags processing and sends 2.
            CustomMultiPartEntity entity = createMultiPartEntity(file, filename, uploadFolder, new CustomMultiPartEntity.ProgressListener() {
                int currentFileSize;

                @Override
                public void transferred(int num) {
                    currentFileSize = num;
                    synchronized (waitForUpdatePositionLock) {
                        int result = (int) ((float) num / (Integer) items.get(index).get("totalFileSize") * 100);
                        if (result < 99) {
                            Bundle b = new Bundle();
                            b.putBoolean("uploadProcessing", false);
                            b.putInt("currentFileSize", currentFileSize);
                            m.setData(b);

                            m.what = 1;
                        } else {
                                if(Config.debug) Log.e("result", result + "x");
                            Bundle b = new Bundle();
                            b.putBoolean("uploadProcessing", true);
                            m.setData(b);
                            mhandler.sendEmptyMessage(2);
                        }
                    }
                }
            });
            int totalFileSize = (int) entity.getContentLength();
            items.get(index).put("totalFileSize", totalFileSize);

            HttpPost post = getHttpPost();
            // Published so forceCloseAlbumUpload can abort this request.
            albumUploadPsot = post;
            DefaultHttpClient httpClient = getDefaultHttpClient();
            // No StatusThread is passed, so the retries leave the status list alone.
            boolean response = handleResponseIfFailTry3TimesReupload(entity, httpClient, post, httpConnect(entity, post, httpClient), mhandler, 3, 4, null);
            // Failure clears album_uploading here; on success code 3 clears it for the last item.
            if (!response) {
                Config.album_uploading = false;
            }
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            if(Config.debug) Log.e("StatusThread", "GGG");
        }
    }

    /**
     * Empties the album queue and sets the index to -1, which matches no valid item.
     */
    private static void closeAlbumUpload() {
        DocumentActivity.albumUploadItems.clear();
        DocumentActivity.albumUploadIndex = -1;
    }

    /**
     * Marks the close as user-driven before aborting so the failure path stays quiet; when no live
     * post exists it only clears the queue. In both cases album_uploading ends false.
     */
    public static void forceCloseAlbumUpload(){
        if (albumUploadPsot != null && !albumUploadPsot.isAborted()) {
            isAlbumUploadCloseByUser = true;
            closeAlbumUpload();
            albumUploadPsot.abort();
        }else
            closeAlbumUpload();
        Config.album_uploading = false;
    }

    private static void closeStatusUpload() {
        Config.general_uploading = false;
    }

    /**
     * Public entry for a plain upload with no progress display or callbacks.
     */
    public static void uploadAFile4(final String uploadPath) {


        uploadAFile(uploadPath);


    }


    /**
     * Single upload without a progress listener, handler or failure code; the retry loop's result
     * is not used.
     */
    private static void uploadAFile(final String uploadPath) {
        TunnelUtil.open2000Tunnel();
        FileUtil.writeLogToFile("Start Upload");
        flag = false;
        final String[] fileList = uploadPath.split("/");
        File file = new File(uploadPath);
        String name = fileList[fileList.length - 1];

        HttpPost post = getHttpPost();
        DefaultHttpClient httpClient = getDefaultHttpClient();
        CustomMultiPartEntity entity = createMultiPartEntity(file, name);
        handleResponseIfFailTry3TimesReupload(entity, httpClient, post, httpConnect(entity, post, httpClient));
    }

    private static CustomMultiPartEntity createMultiPartEntity(File file, String name) {
        return createMultiPartEntity(file, name, null);
    }
    private static CustomMultiPartEntity createMultiPartEntity(File file, String name, CustomMultiPartEntity.ProgressListener progressListener) {
        return createMultiPartEntity(file, name, null, progressListener);
    }
    /**
     * Builds the form the upload page reads: page=upload, the target path, totalsize and the file
     * under webUpload. Without uploadFolder the path is /www/ + Config.patition + /name; with
     * folder F and name a.jpg it becomes /www/ + Config.patition + /Album_Uploads/F/a.jpg.
     * progressListener may be null, as for plain uploads.
     */
    private static CustomMultiPartEntity createMultiPartEntity(File file, String name,String uploadFolder, CustomMultiPartEntity.ProgressListener progressListener) {
        CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), progressListener);
        FileBody fileBody = new FileBody(file);
        String path = null;
        if(uploadFolder == null)
            {
                path = "/www/" + Config.patition + "/" + name;
            }else {
                path = "/www/" + Config.patition + "/Album_Uploads/" + uploadFolder + "/" + name;
            }
        // The file size is cast to int, so totalsize matches file.length() only for files under 2
        // GiB.
        int totalFileSize = (int) file.length();
        Charset chars = Charset.forName("utf-8");
        try {
            entity.addPart("page", new StringBody("upload", chars));
            entity.addPart("path", new StringBody(path, chars));
            // This part uses the library's default charset, unlike the two above; the value holds
            // digits only.
            entity.addPart("totalsize", new StringBody(String.valueOf(totalFileSize)));
            entity.addPart("webUpload", fileBody);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return entity;
    }

    /**
     * Returns a new post on every call; the retry loop relies on that to replace an aborted one.
     */
    private static HttpPost getHttpPost() {
        String requestURI = Config.uploadIP + "/upload.html";
        return new HttpPost(requestURI);
    }

    private static DefaultHttpClient getDefaultHttpClient() {
        // Each call builds a new client with an 8 s connect timeout and a 3000 * 4 = 12 s read
        // timeout, and carries LoginActivity's name and password for any host and realm.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 8000); // 設置連接超時
        HttpConnectionParams.setSoTimeout(httpParams, 3000 * 4); // 設置等待數據超時
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        UsernamePasswordCredentials creds = null;
        creds = new UsernamePasswordCredentials(LoginActivity.userName, LoginActivity.password);
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
        return httpClient;
    }

    private static String httpConnect(CustomMultiPartEntity entity, HttpPost post, DefaultHttpClient httpClient) {
        return httpConnect(entity, post, httpClient, null);
    }

    /**
     * Records post on the StatusThread before sending, so the polling Runnable can abort it
     * mid-transfer. Returns the reply body, or an empty string when the request failed.
     */
    private static String httpConnect(CustomMultiPartEntity entity, HttpPost post, DefaultHttpClient httpClient, StatusThread statusThread) {
        TunnelUtil.open2000Tunnel();
        if (statusThread != null)
            statusThread.post = post;
        if(Config.debug) Log.e("StatusThread", "11");
        post.setEntity(entity);
        String log = httpClintExecute(httpClient, post);
        if(Config.debug) System.out.println(log);
        return log;
    }

    private static boolean handleResponseIfFailTry3TimesReupload(CustomMultiPartEntity entity, DefaultHttpClient httpClient, HttpPost post, String log) {
        return handleResponseIfFailTry3TimesReupload(entity, httpClient, post, log, null, -1);
    }
    private static boolean handleResponseIfFailTry3TimesReupload(CustomMultiPartEntity entity, DefaultHttpClient httpClient, HttpPost post, String log, Handler handler, int what) {
        return handleResponseIfFailTry3TimesReupload(entity, httpClient, post, log, null, -1, -1, null);
    }
    /**
     * Checks the first reply, then makes up to 3 more attempts, 4 in all, while none has contained
     * success. An aborted post cannot be executed again, so the tunnel is reopened, the loop
     * sleeps 2 s and swaps in a new post, recording it on the StatusThread and setting a row
     * marked "2" back to "1". Each retry uses a new client. handler gets what on success and
     * failWhat after the last failure unless failWhat is -1.
     */
    private static boolean handleResponseIfFailTry3TimesReupload(CustomMultiPartEntity entity, DefaultHttpClient httpClient, HttpPost post, String log, Handler handler, int what, int failWhat, StatusThread statusThread) {

        boolean results = handleResponse(log, handler, what);
        int tryTimes = 3;
        while (tryTimes > 0 && !results) {
            if (post.isAborted()) {
                TunnelUtil.open2000Tunnel();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                HttpPost post2 = getHttpPost();
                if (statusThread != null){
                    statusThread.post = post2;
                    if(StatusActivity.status_Adapter != null && StatusActivity.status_Adapter.running_status_type.get(statusThread.position).equals("2"))
                    {
                        StatusActivity.status_Adapter.running_status_type.set(statusThread.position, "1");
                    }
                }
                post = post2;
            }
            post.setEntity(entity);
            log = httpClintExecute(getDefaultHttpClient(), post);
            if(Config.debug) System.out.println(log);
            results = handleResponse(log, handler, what);
            tryTimes--;
        }
        if(!results && failWhat != -1){
            handler.sendEmptyMessage(failWhat);
        }
        return results;
    }

    /**
     * Any exception, including an abort or a timeout, is logged and becomes an empty string, which
     * handleResponse counts as a failure.
     */
    private static String httpClintExecute(DefaultHttpClient httpClient, HttpPost post) {
        String log = "";
        HttpResponse response;
        try {
            response = httpClient.execute(post);
            if(Config.debug)Log.e("StatusThread", "post2" + post);
            log = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("StatusThread", "GGG");
        }
        return log;
    }

    private static boolean handleResponse(String log) {
        return handleResponse(log, null, 0);
    }
    /**
     * A reply counts as success when its body contains "success" anywhere; handler may be null, in
     * which case nothing is sent.
     */
    private static boolean handleResponse(String log, Handler handler, int what) {
        if (log.contains("success")) {
            if (handler != null)
                handler.sendEmptyMessage(what);
            if(Config.debug) System.out.println("Upload Success");
            return true;
        }
        if(Config.debug) System.out.println("Upload fail");
        return false;
    }


    /**
     * Uploads a local file by path, into an Album_Uploads subfolder when uploadFolder is given.
     * handler gets 1 on success and 2 after every retry fails, and failure also clears
     * general_uploading. Returns the multipart content length, or 0 when an exception is thrown
     * before it is measured.
     */
    public static long uploadFile(final String uploadPath,@Nullable String uploadFolder, final Handler handler) {
        TunnelUtil.open2000Tunnel();
        FileUtil.writeLogToFile("Start Upload");
        flag = false;
        long totalSize = 0;
        try {
            File file = new File(uploadPath);
            String name= file.getName();
            Log.d(TAG, "Uploading file: "+ uploadPath);
            // The listener ignores every callback, so no progress is reported for this upload.
            CustomMultiPartEntity entity = createMultiPartEntity(file, name, uploadFolder, new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(int num) {
                }
            });
            totalSize = entity.getContentLength();
            HttpPost post = getHttpPost();
            DefaultHttpClient httpClient = getDefaultHttpClient();
            boolean response = handleResponseIfFailTry3TimesReupload(entity, httpClient, post, httpConnect(entity, post, httpClient), handler, 1, 2, null);
            if (!response)
                closeStatusUpload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalSize;
    }

    /**
     * Posts the form field srv=0 to Config.uploadIP once per run, then sets flag and wakes all
     * threads waiting on waitForUpdatePositionLock. The final wake-up also runs when the request
     * throws or returns a status other than 200.
     */
    static class WaitServerThread extends Thread {

        @Override
        public void run() {
            HttpPost httpPost = new HttpPost(Config.uploadIP);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("srv", String.valueOf("0")));
            if(Config.debug) Log.e("repost", "a");
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // On status 200 the body is read and waiters are woken here as well as again
                // below.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    if(Config.debug && Config.DEBUG) Log.d("repost", result);
                    flag = true;

                    synchronized (waitForUpdatePositionLock) {
                        waitForUpdatePositionLock.notifyAll();
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            flag = true;
            synchronized (waitForUpdatePositionLock) {
                waitForUpdatePositionLock.notifyAll();
            }
        }
    }

    /**
     * Canonicalizes PATH and PATH/fileName, resolving ".." segments and symbolic links, then
     * requires the result to start with PATH plus a separator. The separator keeps a sibling
     * folder such as MESSHU_Drive2 from passing, and a fileName of "../x" resolves outside the
     * folder and throws IOException.
     */
    private static File resolveInDownloadFolder(String fileName) throws IOException {
        File base = new File(PATH).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!target.getPath().startsWith(basePath))
            throw new IOException("Invalid file name: " + fileName);
        return target;
    }

    /**
     * Whole percent with truncation: 999 of 1000 gives 99, and a total of 0 returns 0 instead of
     * dividing by zero. A current value above total yields more than 100.
     */
    private static int result(int current, int total) {
        if (total == 0)
            return 0;
        int result = (int) ((float) current / total * 100);
        return result;
    }


}
