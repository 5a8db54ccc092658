/*
 * Copies or moves the clipboard's paths into a target directory in the background, behind a
 * progress dialog that cannot be cancelled. ClipBoard is locked for the whole run and then
 * unlocked and cleared in finish, on both completion and cancellation. Copies never overwrite an
 * existing file: a name clash gets a timestamp inserted before the extension. After the loop,
 * every entry in the target directory is added to the media store. The listener then receives a
 * map from each copy's path to its source path, and moves add no entries.
 */
package com.lorsara.afile.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.utils.ClipBoard;
import com.lorsara.afile.utils.MediaStoreUtils;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class PasteTask extends AsyncTask<String, Void, HashMap<String, String>> {

    private MaterialDialog dialog;
    private final PasteTask.TaskFinishListener taskListener;
    private final WeakReference<Activity> activity;
    private final File location;
    /**
     * Set true once any path has been handled. It is read only for debug logging in finish.
     */
    private boolean success = false;

    public PasteTask(Activity activity, File location, PasteTask.TaskFinishListener listener) {
        this.activity = new WeakReference<Activity>(activity);
        this.taskListener = listener;
        this.location = location;
    }

    @Override
    protected void onPreExecute() {
        Activity _activity = activity.get();
        if (_activity != null) {
            dialog = new MaterialDialog.Builder(_activity)
                    .content(_activity.getString(R.string.processings))
                    .progress(true, 0)
                    .cancelable(false)
                    .build();

            if (!_activity.isFinishing())
                dialog.show();
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(String... paths) {
        HashMap<String, String> filePair = new HashMap<>();

        Activity _activity = activity.get();

        // Released only in finish.
        ClipBoard.lock();

        String copyPath; // 新的位置
        for (String path : paths) {

            // Keeps the leading slash, so for example "/sdcard/a/b.txt" gives "/b.txt", which new
            // File(location, copyPath) resolves as a child of location.
            copyPath = path.substring(path.lastIndexOf("/"), path.length());

            if (ClipBoard.isMove()) {
                // Moves are neither renamed on a clash nor recorded in filePair.
                SimpleUtils.moveToDirectory(new File(path), new File(location, copyPath), _activity);

                success = true;
            } else {
                final File fileDir = new File(location, copyPath);

                // 若複製檔案與來源文件同檔案名稱，重新命名之.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
                String filePath = fileDir.getPath();
                StringBuilder builder = new StringBuilder(filePath);
                // Searches the whole path; a dot before the last separator is not an extension.
                int index = builder.lastIndexOf(".");
                // 無副檔名時，時間戳記加在檔名最後
                if (index <= builder.lastIndexOf("/"))
                    index = builder.length();
                File targetFile = fileDir;
                // For example, if "/dl/b.txt" exists it becomes "/dl/b_<stamp>.txt", and
                // "/dl/notes" becomes "/dl/notes_<stamp>". If that name exists too, another stamp
                // is inserted at the same index, ahead of the earlier one.
                while (targetFile.exists()) {
                    if (index > 0) {
                        builder.insert(index, "_" + formatter.format(new Date()));
                        targetFile = new File(builder.toString());
                    }
                }
                SimpleUtils.copyFile(new File(path), targetFile, _activity);

                //建立目標與來源位置關聯
                filePair.put(targetFile.getPath(), path);
                success = true;
            }

        }

        // Registers every entry in the directory, not only the pasted ones.
        if (location.canRead()) {
            File[] fileList = location.listFiles();
            for (File file : fileList) {
                MediaStoreUtils.addFileToMediaStore(file.getPath(), _activity);
            }
        }

        return filePair;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> filePair) {
        finish(filePair);
    }

    @Override
    protected void onCancelled(HashMap<String, String> filePair) {
        finish(filePair);
    }

    private void finish(HashMap<String, String> filePair) {

        Activity _activity = activity.get();
        if (dialog != null && _activity != null && !_activity.isDestroyed())
            dialog.dismiss();

        // ClipBoard is still unlocked and cleared here, so it does not stay locked after the
        // activity goes away.
        if (_activity == null || _activity.isFinishing()) {
            ClipBoard.unlock();
            ClipBoard.clear();
            return;
        }

        // The outcome is only logged when Config.DEBUG is set. The listener is called the same way
        // either way.
        if (ClipBoard.isMove()) {
            if (success) {
                if (Config.DEBUG)
                    Log.d("EnShare", "File move success");
            } else if (Config.DEBUG)
                    Log.d("EnShare", "File move failed");
        } else {
            if (success) {
                if (Config.DEBUG)
                    Log.d("EnShare", "File copy success");
            } else if (Config.DEBUG)
                    Log.d("EnShare", "File copy failed");
        }

        ClipBoard.unlock();
        ClipBoard.clear();

        if (taskListener != null)
            taskListener.onTaskFinished(filePair);
    }

    public interface TaskFinishListener {
        void onTaskFinished(HashMap<String, String> filePair);
    }
}
