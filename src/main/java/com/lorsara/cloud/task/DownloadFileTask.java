/*
 * Downloads each given remote path in turn into targetDir over HTTP while a determinate progress
 * dialog tracks overall completion. doInBackground passes each path to downloadAFile_open and
 * stops at the first failure or cancellation. It returns "OK" when every file succeeds, the
 * failing path on error, or an empty string on cancellation. The progress and totalProgress
 * fields, together with the dialog's current value, share the progress state: doInBackground
 * publishes whole-file steps and downloadAFile_open publishes finer steps within a file. finish
 * then shows a success or failure message in the dialog and reports the result to the listener.
 */
package com.lorsara.cloud.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DownloadFileTask extends AsyncTask<String, Integer, String>
{
    private static final String TAG = "DownloadFileTask";

    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;

    private final String targetDir;

    private MaterialDialog dialog;


    /**
     * Number of files fully downloaded so far. downloadAFile_open uses it to work out the part of
     * the bar the current file covers.
     */
    private int progress = 0;
    /**
     * Number of paths requested, set at the start of doInBackground and used as the divisor for
     * every percentage.
     */
    private int totalProgress;

    public interface TaskFinishListener
    {
        void onTaskFinished(String result);
    }

    public DownloadFileTask(Activity activity, String targetDir, TaskFinishListener listener)
    {
        this.activity = new WeakReference<Activity>(activity);
        this.taskListener = listener;
        this.targetDir = targetDir;
    }

    @Override
    protected void onPreExecute()
    {
        Activity activity = this.activity.get();
        if (activity != null)
        {
            dialog = new MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.downloading))
                    .progress(false, 100)
                    .cancelable(true).cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // cancel(true) also interrupts the background thread. A cancelled task runs
                    // onCancelled instead of onPostExecute, so finish and the listener are not
                    // run.
                    DownloadFileTask.this.cancel(true);
                }
            })
                    .build();
            if (!activity.isFinishing())
            {
                dialog.show();
            }
        }
    }

    @Override
    protected String doInBackground(@NonNull String... urls)
    {
        String result = "OK";
        totalProgress = urls.length;
        // Progress is published only when a dialog exists, because onProgressUpdate has nothing
        // else to update.
        if (dialog != null)
        {
            this.publishProgress(0);
        }

        for (String url : urls)
        {
            boolean succ = downloadAFile_open(url);
            if (!succ)
            {
                if (Config.DEBUG) Log.e(TAG, "download failed from: " + url);
                // The failing path becomes the result so that finish can name the file. If the
                // task was cancelled at the same time, the result is blanked instead.
                result = url;
                if (this.isCancelled())
                {
                    result = "";
                }
                break;
            }
            if (this.isCancelled())
            {
                result = "";
                break;
            }
            progress++;
            if (dialog != null)
            {
                // With 3 paths, completing the second file gives 2 * 100 / 3 = 66 by integer
                // division, and the last file gives exactly 100.
                int p = progress * 100/totalProgress;
                this.publishProgress(p);
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if (dialog != null)
        {
            dialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        finish(result);
    }

    private void finish(String result)
    {
        // An empty result only logs a message. The listener is not called, and the dialog is left
        // as it is.
        if (result == null || result.isEmpty())
        {
            Log.i(TAG, "Task failed or cancelled");
        }
        else
        {
            Activity activity = this.activity.get();
            if (activity == null || activity.isFinishing()) return;

            if (dialog != null)
            {
                if (!result.equals("OK"))
                {
                    // File.getName keeps only the last path segment, so a failing "/music/a.mp3"
                    // is shown as "a.mp3".
                    String errString = activity.getString(R.string.dialog_download_failure) + "\n" + (new File(result).getName());
                    dialog.setContent(errString);
                }
                else
                {
                    dialog.setContent(R.string.dialog_download_success);
                }
                // The dialog stays open showing the outcome, and from here a touch outside it or a
                // back press closes it.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
            }
            if (taskListener != null)
            {
                taskListener.onTaskFinished(result);
            }
        }
    }

    // return false if the connection is not established or failed to write
    private boolean downloadAFile_open(String fileUri)
    {
        boolean bSuccess = true;

        InputStream inputStream = null;
        HttpURLConnection httpConn = null;
        FileOutputStream fileOutputStream = null;
        File targetFile = null;

        TunnelUtil.open9000Tunnel();

        FileUtil.writeLogToFile("Start Download");

        try
        {
            // For "/music/a b.mp3" the split gives ["", "music", "a b.mp3"], so filename is "a
            // b.mp3". UrlPostfix drops the first character and the name, giving "music/". The
            // encoded "music/a b.mp3" is then appended to Config.downloadIP.
            String[] downFile = String.valueOf(fileUri).split("/");
            String filename = downFile[downFile.length - 1];
            String UrlPostfix = fileUri.substring(1, fileUri.length() - filename.length());
            String url = Config.downloadIP + Utilities.UrlEnCode(UrlPostfix + filename);

            URL myFileUrl = new URL(url);
            httpConn = (HttpURLConnection) myFileUrl.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);
            httpConn.connect();

            // The local file takes the last path segment as its name, placed directly in targetDir
            // without any remote subfolders.
            targetFile = new File(targetDir, downFile[downFile.length - 1]);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            StringBuilder nameBuilder = new StringBuilder(targetFile.getPath());
            int index = nameBuilder.lastIndexOf(".");
            // Add a timestamp to the name until it no longer collides with an existing file
            while (targetFile.exists())
            {
                // When a dot follows the last separator, the stamp goes before the extension:
                // "a.mp3" becomes "a_<stamp>.mp3". Otherwise it is appended, as in
                // "README_<stamp>". The index is computed once, so any further collision inserts
                // another stamp at the same spot.
                if (index > nameBuilder.lastIndexOf(File.separator))
                {
                    nameBuilder.insert(index, "_" + simpleDateFormat.format(new Date()));
                    targetFile = new File(nameBuilder.toString());
                }
                else
                {
                    nameBuilder.append("_" + simpleDateFormat.format(new Date()));
                    targetFile = new File(nameBuilder.toString());
                }
            }
            fileOutputStream = new FileOutputStream(targetFile);
            long totalBytesRead = 0;
            byte[] buffer = new byte[4096];
            int bytesReaded = -1;
            inputStream = httpConn.getInputStream();
            int contentLength = httpConn.getContentLength();
            // The dialog's current value at the start of this file is the base that the in-file
            // steps add to.
            int currentProgress = dialog.getCurrentProgress();
            Log.wtf(TAG, "" + currentProgress);
            // The part of the bar this file covers. With 4 files, progress 1 and current 25, this
            // is (2 * 100 / 4) - 25 = 25.
            int nextProgress = ((progress+1) * 100/this.totalProgress) - currentProgress;
            while ((bytesReaded = inputStream.read(buffer)) != -1)
            {
                totalBytesRead += bytesReaded;
                if (contentLength > 0)
                {
                    // With nextProgress 25, contentLength 1000 and 400 bytes read, size is 25 *
                    // 400 / 1000 = 10, so 35 is published. The product is computed as a long
                    // because totalBytesRead is long. An unknown length of -1 skips these updates.
                    int size = (int)((nextProgress * totalBytesRead) / contentLength);
                    if (size > 0)
                    {
                        this.publishProgress(size + currentProgress);
                    }
                }
                fileOutputStream.write(buffer, 0, bytesReaded);
            }
            fileOutputStream.flush();
        }
        catch (Exception e)
        {
            // Any exception, including one caused by interruption after a cancel, marks the
            // download failed and deletes the partly written file.
            bSuccess = false;
            if (Config.DEBUG) Log.e(TAG, "downloadAFile_open", e);
            if (targetFile != null)
            {
                targetFile.delete();
            }
        }
        finally
        {
            // The streams are closed and the connection is released on both paths, and a close
            // error does not change the returned status.
            try
            {
                if (fileOutputStream != null)
                {
                    fileOutputStream.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (httpConn != null)
            {
                httpConn.disconnect();
            }
        }
        return bSuccess;
    }

}
