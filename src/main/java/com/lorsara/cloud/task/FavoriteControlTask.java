/*
 * Adds or removes one music favorite on a worker thread and reports success to a listener. The
 * path is fixed at construction, and execute takes TYPE_ADD or TYPE_DELETE. doInBackground maps
 * the APIHelper call to "OK" or an empty string. onPostExecute and onCancelled both go through
 * finish, which calls the listener only for a non-empty result.
 */
package com.lorsara.cloud.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lorsara.afile.utils.APIHelper;

import java.lang.ref.WeakReference;

public final class FavoriteControlTask extends AsyncTask<Integer, Void, String> {
    private static final String TAG = "FavoriteControlTask";

    public static final int TYPE_ADD = 0;
    public static final int TYPE_DELETE = 1;

    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;
    private final String mPath;

    public FavoriteControlTask(final Activity activity, String path, final TaskFinishListener listener) {
        this.activity = new WeakReference<>(activity);
        this.taskListener = listener;
        mPath = path;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled(String response) {
        // Passing null makes finish only log, so a cancelled task never reports to the listener.
        finish(null);
    }

    @Override
    protected String doInBackground(@NonNull Integer... type) {
        String result;
        // Any value other than TYPE_ADD, not only TYPE_DELETE, removes the favorite.
        if (type[0] == TYPE_ADD) {
            result = APIHelper.addMusicFavorite(mPath) ? "OK" : "";
        } else {
            result = APIHelper.removeMusicFavorite(mPath) ? "OK" : "";
        }
        return result;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        finish(response);
    }

    private void finish(String result) {
        if (result == null || result.isEmpty()) {
            Log.i(TAG, "Task failed or cancelled");
            return;
        }

        if (taskListener != null) taskListener.onTaskFinished(result);
    }

    public interface TaskFinishListener {
        void onTaskFinished(String result);
    }
}
