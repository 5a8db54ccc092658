/*
 * Downloads one file from the device into the app's cache directory on a worker thread, while a
 * determinate progress dialog shows the percent done. onPreExecute builds the dialog.
 * doInBackground runs downloadAFile_open and turns its outcome into a string, and onProgressUpdate
 * moves the bar. onPostExecute passes that string to finish, which updates the dialog and calls
 * the listener. The result string is "OK" on success, the requested path on failure and empty when
 * cancelled. The activity is held weakly, so each UI step first checks that it is still there.
 */
package com.lorsara.cloud.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.R;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadOnlineDocTask extends AsyncTask<String, Integer, String>{
    private static final String TAG = "DownloadOnlineDocTask";

    /**
     * Held weakly so the task does not keep a closed screen alive; get() may return null by the
     * time any callback runs.
     */
    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;
    /**
     * Stays null when the activity was already gone in onPreExecute, so onProgressUpdate and
     * finish both check it before use.
     */
    private MaterialDialog dialog;

    public DownloadOnlineDocTask(final Activity activity, final TaskFinishListener listener) {
        this.activity = new WeakReference<>(activity);
        this.taskListener = listener;
    }

    @Override
    protected void onPreExecute() {
        final Activity activity = this.activity.get();
        if (activity != null) {
            dialog = new MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.processings))
                    .progress(false, 100)
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task with interrupt, and the read
                            // loop in downloadAFile_open checks isCancelled between buffers to
                            // stop early.
                            DownloadOnlineDocTask.this.cancel(true);
                        }
                    }).build();

            if (!activity.isFinishing()) dialog.show();
        }
    }

    @Override
    protected String doInBackground(@NonNull String... urls) {
        Activity activity =(Activity)this.activity.get();
        if(!downloadAFile_open(activity, urls[0])){
            if (Config.DEBUG) Log.e(TAG, "download failed from: " + urls[0]);
            // A cancelled task yields an empty string, so finish treats it like no result even
            // when the download also failed.
            return isCancelled() ? "" : urls[0]; // returned path is used for UI hint
        }
        return isCancelled() ? "" : "OK";
    }

    @Override
    protected void onPostExecute(String fail_file) {
        finish(fail_file);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if(dialog != null) dialog.setProgress(values[0]);
    }

    private void finish(String fail_file) {
        // Null or empty means cancelled: the listener is not called and the dialog is left as it
        // is.
        if (fail_file == null || fail_file.isEmpty()) {
            Log.i(TAG, "Task failed or cancelled");
            return;
        }

        final Activity activity = this.activity.get();
        if (activity == null || activity.isFinishing()) return;

        if (dialog != null) {
            // On failure the dialog stays open and shows the last path part, e.g.
            // "/usb1/docs/a.pdf" shows a.pdf; on "OK" it is dismissed.
            if (!fail_file.equals("OK"))
                dialog.setContent(activity.getString(R.string.download_failed)
                    + "\n" + new File(fail_file).getName());
            else
                dialog.dismiss();    // everything is fine
            // Lets the user close the remaining failure dialog by back key or by touching outside
            // it.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }

        // The listener receives either "OK" or the failed path, never the empty cancel value.
        if (taskListener != null) taskListener.onTaskFinished(fail_file);
    }

    /**Download a file into the cache dir
    *  opens the port 9000 tunnel first
    *  @param mURL: path of the file to download
    * */
    private boolean downloadAFile_open(Context context, String mURL) {
        int lenghtOfFile;
        String[] ss;
        File file= null;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        boolean returnValue = false;

        TunnelUtil.open9000Tunnel();

        FileUtil.writeLogToFile("Start Download");
        // String.valueOf turns a null path into the text "null", so split does not throw here; the
        // last split part is the file name, used both in the URL and for the cache file.
        ss = String.valueOf(mURL).split("/");

        try {
            // build the encoded download url from the path
            String fileName = ss[ss.length-1];
            // Drops the leading character and the file name to keep the folder part, e.g.
            // "/usb1/docs/a.pdf" (length 16, name length 5) gives substring(1, 11) = "usb1/docs/",
            // and then "usb1/docs/a.pdf" is encoded.
            mURL = mURL.substring(1, mURL.length() - fileName.length());
            mURL = Config.downloadIP + Utilities.UrlEnCode(mURL + fileName);

            conn = (HttpURLConnection) new URL(mURL).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File cacheDir;
                byte[] buffer = new byte[1024 * 4];
                int len = 0;

                // The external cache is used only while external storage is mounted; otherwise the
                // internal cache dir holds the file.
                if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
                    cacheDir = context.getExternalCacheDir();
                }
                else {
                    cacheDir = context.getCacheDir();
                }
                // Is -1 when the server sends no length, which turns off the progress updates
                // below.
                lenghtOfFile =conn.getContentLength();
                file = new File(cacheDir, ss[ss.length-1]);

                fos = new FileOutputStream(file);
                long total = 0;
                in = conn.getInputStream();

                while((len = in.read(buffer)) != -1) {
                    if(isCancelled()) {
                        in.close();
                        return false;
                    }
                    total += len;
                    // total is a long, so 100 * total cannot overflow; e.g. 2048 of 8192 bytes
                    // publishes 25.
                    if (lenghtOfFile > 0) publishProgress((int) (100 * total / lenghtOfFile)); // update progressDialog
                    fos.write(buffer, 0, len) ;
                }
                fos.flush();
                // Reached only after the whole stream has been written and flushed.
                returnValue = true;
            }
            else { // failed
                if (Config.DEBUG) Log.e(TAG, "Connection error " + conn.getResponseMessage());
                returnValue = false;
            }
        }
        catch (Exception e) {
            if (Config.DEBUG) Log.e(TAG, "downloadAFile_open", e);
            // A partly written file is deleted only when an exception was thrown, and returnValue
            // stays false.
            if(file != null) file.delete();
        }
        finally {
            // Runs on every exit, including the early return on cancel, so the streams are closed
            // and the connection is released.
            try {
                if (fos != null)
                    fos.close();
                if (in != null)
                    in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return returnValue;
    }

    public interface TaskFinishListener {
        void onTaskFinished(String filepath);
    }
}
