/*
 * Deletes a set of files on the remote side through one APIHelper call on a background thread
 * while an indeterminate progress dialog is shown. After a successful delete it removes the same
 * names from the local media lists chosen by the explorer type. The steps follow AsyncTask order:
 * onPreExecute builds the dialog, doInBackground sends the names as one bracketed list and returns
 * "OK" or "ERROR", and onPostExecute dismisses the dialog and passes the result on. The activity
 * is held weakly, so a collected or finishing activity gets no callback.
 */
package com.lorsara.cloud.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class DeleteFileTask extends AsyncTask<String, Void, String>
{
    private static final String TAG = "DeleteFileTask";
    private SimpleUtils.ExplorerType explorerType;

    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;

    private MaterialDialog dialog;

    public interface TaskFinishListener
    {
        void onTaskFinished(String result);
    }

    public DeleteFileTask(Activity activity, SimpleUtils.ExplorerType explorerType, TaskFinishListener listener)
    {
        this.activity = new WeakReference<Activity>(activity);
        this.taskListener = listener;
        this.explorerType = explorerType;
    }

    @Override
    protected void onPreExecute()
    {
        Activity activity = this.activity.get();
        if (activity != null)
        {
            // The spinner is indeterminate because the delete is a single request with no
            // intermediate steps to count.
            dialog = new MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.processings))
                    .progress(true, 0)
                    .cancelable(true).cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // cancel(false) does not interrupt the running request. A cancelled
                            // AsyncTask runs onCancelled instead of onPostExecute, so finish and
                            // the listener are both skipped.
                            DeleteFileTask.this.cancel(false);
                        }
                    })
                    .build();
            // The dialog is still assigned when the activity is already finishing, so finish may
            // later try to dismiss a dialog that was never shown.
            if (!activity.isFinishing())
            {
                dialog.show();
            }
        }
    }

    @Override
    protected String doInBackground(@NonNull String... files)
    {
        String result = "ERROR";
        StringBuilder builder = new StringBuilder();
        boolean bDel;
        int len = files.length;
        int i;

        // For files "a.mp3" and "b.jpg" the string becomes ["a.mp3","b.jpg",], with a comma after
        // every entry including the last one. An empty argument list gives [].
        builder.append("[");

        for (i=0; i<len; i++)
        {
            builder.append("\"" + files[i] + "\",");
        }

        builder.append("]");

        bDel = APIHelper.deleteFileByFileName(builder.toString());
        if (bDel)
        {
            result = "OK";

        }
        // Local lists are pruned only after the remote delete reports success, so a failed call
        // leaves them unchanged.
        if (result.equals("OK"))
        {
            // Arrays.asList gives a fixed-size view of the array, so the names are first copied
            // into a resizable ArrayList.
            ArrayList<String> arrayFiles = new ArrayList<String>(Arrays.asList(files));
            deleteFileFromList(arrayFiles);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        finish(result);
    }

    private void finish(String result)
    {
        Activity activity = this.activity.get();
        // The dialog is dismissed only while its activity still exists and has not been destroyed.
        if (dialog != null && activity != null && !activity.isDestroyed())
        {
            dialog.dismiss();
        }
        // Once the activity is gone or finishing, the listener is not called.
        if (activity == null || activity.isFinishing()) return;
        // doInBackground returns either "OK" or "ERROR", and both reach the listener, which must
        // check the value itself.
        if (result == null || result.isEmpty())
        {
            Log.i(TAG, "Task failed or cancelled");
        }
        else
        {
            if (taskListener != null)
            {
                taskListener.onTaskFinished(result);
            }
        }
    }


    private void deleteFileFromList(ArrayList<String> arrayFiles)
    {
        // Runs on the background thread because doInBackground calls it. ALBUM maps to the
        // "PICTURE" key, and ALL removes the names from all four categories. Any other type leaves
        // the local lists untouched.
        switch (explorerType)
        {
            case MUSIC:
                EditModeUtility.DeleteFileFromList("MUSIC", arrayFiles);
                break;
            case VIDEO:
                EditModeUtility.DeleteFileFromList("VIDEO", arrayFiles);
                break;

            case ALBUM:
                EditModeUtility.DeleteFileFromList("PICTURE", arrayFiles);
                break;

            case DOCUMENT:
                EditModeUtility.DeleteFileFromList("DOCUMENT", arrayFiles);
                break;

            case ALL:
                EditModeUtility.DeleteFileFromList("MUSIC", arrayFiles);
                EditModeUtility.DeleteFileFromList("VIDEO", arrayFiles);
                EditModeUtility.DeleteFileFromList("PICTURE", arrayFiles);
                EditModeUtility.DeleteFileFromList("DOCUMENT", arrayFiles);
                break;

            default:

                break;
        }
    }

}
