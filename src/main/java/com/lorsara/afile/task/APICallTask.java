/*
 * Checks the login status on a background thread while showing an indeterminate progress dialog
 * that the user can cancel. The result is handed to a listener as a string. The activity is held
 * weakly, so the task does not keep it alive. The dialog is built in onPreExecute and dismissed in
 * finish, and the listener is called only if the activity still exists and is not finishing.
 */
package com.lorsara.afile.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.cloud.R;

import java.lang.ref.WeakReference;

public final class APICallTask extends AsyncTask<Integer, Void, String> {

    private static final String TAG = "APICallTask";

    private static final int API_LOGIN = 0;
    private static final int API_CHECK_STORAGE = 1;

    private final WeakReference<Activity> activity;
    private final APICallTask.TaskFinishListener taskListener;

    private MaterialDialog dialog;

    public APICallTask(Activity activity, APICallTask.TaskFinishListener listener) {
        this.activity = new WeakReference<Activity>(activity);
        this.taskListener = listener;
    }

    @Override
    protected void onPreExecute() {
        Activity _activity = activity.get();
        if (_activity != null) {
            dialog = new MaterialDialog.Builder(_activity)
                    .content(_activity.getString(R.string.processings))
                    .progress(true, 0)
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Closing the dialog asks the AsyncTask to cancel and lets it
                            // interrupt the background thread.
                            cancel(true);
                        }
                    }).build();

            if (!_activity.isFinishing())
                dialog.show();
        }
    }

    @Override
    protected String doInBackground(@NonNull Integer... type) {
        Activity _activity = activity.get();

        // The integer arguments and the activity are not read. The check's result is turned into
        // text with String.valueOf before it reaches the listener.
        return String.valueOf(APIHelper.checkIsLogin());
    }

    @Override
    protected void onPostExecute(String status) {
        finish(status);
    }


    private void finish(String status) {

        Activity _activity = activity.get();
        // Dismissing is skipped once the activity is destroyed, because its window is already
        // gone.
        if (dialog != null && _activity != null && !_activity.isDestroyed())
            dialog.dismiss();

        // When the activity is gone or finishing, the listener is not called.
        if (_activity == null || _activity.isFinishing())
            return;

        // An empty status is only logged, and the listener is not told.
        if (TextUtils.isEmpty(status)) {
            Log.i(TAG, "Task failed or cancelled");
        } else {
            if (taskListener != null)
                taskListener.onTaskFinished(status);
        }
    }

    public interface TaskFinishListener {
        void onTaskFinished(String status);
    }
}
