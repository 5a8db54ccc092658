/*
 * Deletes the given paths in the background behind a progress dialog that cannot be cancelled. For
 * each path it removes the file, drops its bookmark, and looks up the path's key in TinyDB to take
 * that entry out of a copy of the stored sync list. The trimmed list goes to the listener after a
 * success toast, whether the run completes or is cancelled. This task does not write the list back
 * to TinyDB.
 */
package com.lorsara.afile.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class DeleteTask extends AsyncTask<String, Void, List<String>> {

    private static final String TAG = "DeleteTask";

    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;
    private BookmarksHelper db;
    private TinyDB tinyDB;
    private MaterialDialog dialog;

    public DeleteTask(Activity activity, TaskFinishListener listener) {
        this.activity = new WeakReference<Activity>(activity);
        this.taskListener = listener;
        this.db = new BookmarksHelper(activity);
        this.tinyDB = new TinyDB(activity);
    }

    @Override
    protected void onPreExecute() {
        Activity _activity = activity.get();
        if (_activity != null) {
            dialog = new MaterialDialog.Builder(_activity)
                    .content(_activity.getString(R.string.edit_deleteing))
                    .progress(true, 0)
                    .cancelable(false)
                    .build();

            if (!_activity.isFinishing())
                dialog.show();
        }
    }

    @Override
    protected List<String> doInBackground(String... filePaths) {
        Activity _activity = activity.get();

        List<String> fileList = new ArrayList<>();
        // A copy, so removals here change only the returned list and not the stored preference.
        ArrayList<String> filelistDB = new ArrayList<String>(tinyDB.getListString("PREF_USER_SYNC_DATA"));

        for (String filePath : filePaths) {

            // 刪除該檔案
            SimpleUtils.deleteTarget(filePath);

            // 從Bookmarks刪除該檔案名稱
            db.removeBookmark("bookmarks", filePath);

            // 刪除DB Sync Data裡面的資料
            String index = tinyDB.getString(filePath);
            // A path with no stored entry yields an empty string and is skipped. remove(Object)
            // drops only the first matching element, so duplicates beyond the first remain.
            if (!TextUtils.isEmpty(index))
                filelistDB.remove(index);
        }

        return filelistDB;
    }

    @Override
    protected void onPostExecute(List<String> list) {
        super.onPostExecute(list);
        finish(list);
    }

    @Override
    protected void onCancelled(List<String> list) {
        super.onCancelled(list);
        // Cancellation runs the same finish path, so the dialog is dismissed and the toast and
        // listener still run with the list received.
        finish(list);
    }

    private void finish(List<String> list) {

        Activity _activity = activity.get();
        if (dialog != null && _activity != null && !_activity.isDestroyed())
            dialog.dismiss();

        // No toast or callback once the activity is gone or finishing.
        if(_activity == null || _activity.isFinishing())
            return;


        Toast.makeText(_activity, _activity.getString(R.string.dialog_delete_success), Toast.LENGTH_SHORT).show();

        if (taskListener != null)
            taskListener.onTaskFinished(list);
    }

    public interface TaskFinishListener {
        void onTaskFinished(List<String> list);
    }
}
