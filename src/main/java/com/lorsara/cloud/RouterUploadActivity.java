/*
 * Uploads a list of file paths to the sync folder one file at a time, showing percent progress and
 * then a success or failure screen. onCreate reads two string lists from the intent. If the device
 * is available, setupUploadStage fills a pending queue. toUploadStage pops one path and runs
 * EditModeUtility.uploadFile on a single-thread executor, passing it the static handler. Handler
 * messages with SUCCESS_CODE or FAIL_CODE reach uploadResultStage on the main thread. On success
 * the path is recorded and the next file starts; on failure the error screen is shown. Back is
 * ignored, so the activity closes only through its OK buttons.
 */
package com.lorsara.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorsara.Utilities.CircularProgressBar;
import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.settings.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RouterUploadActivity extends AppCompatActivity {
    public static final String INTENT_EXTRA_UPLOAD_FILES = "intent_extra_upload_files";
    public static final String INTENT_EXTRA_ORIGINAL_FILE_LIST = "intent_extra_original_file_list";
    private TinyDB tinyDB;
    /**
     * Paths to upload in this run; its size is the denominator for both the percent and the
     * "done/total" counter.
     */
    private List<String> mUploadList;
    /**
     * List the intent passed in; each successful path is appended to it and the whole list is
     * persisted.
     */
    private List<String> mOrgList;
    private CircularProgressBar progressBar;
    /**
     * Read from the "album" preferences and may be null when no folder name was saved; it is
     * passed to every upload as is.
     */
    private String mSyncFolderName;
    private ExecutorService mExecutor;
    /**
     * Value returned by the last upload call; checkFailure uses it to decide whether storage ran
     * out.
     */
    private long mCurrentUploadFileSize;
    private String mCurrentUploadFile;
    /**
     * Paths not yet started, taken from the front. Its size minus the list size gives how many
     * files were attempted, including the one in flight.
     */
    private LinkedList<String> mPendingFiles = new LinkedList<>();
    private static final int SUCCESS_CODE = 1;
    private static final int FAIL_CODE = 2;
    private static final String TAG = "UploadActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_upload);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both extras are required; if either is missing the activity closes before any view or
        // field is set up.
        if (!getIntent().hasExtra(INTENT_EXTRA_UPLOAD_FILES) || !getIntent().hasExtra(INTENT_EXTRA_ORIGINAL_FILE_LIST)) {
            Log.e(TAG, "Empty upload list");
            finish();
            return;
        }
        mOrgList = getIntent().getStringArrayListExtra(INTENT_EXTRA_ORIGINAL_FILE_LIST);
        mUploadList = getIntent().getStringArrayListExtra(INTENT_EXTRA_UPLOAD_FILES);
        tinyDB = new TinyDB(this);
        progressBar = findViewById(R.id.circularprogressbar);
        progressBar.setTitle(0 + "%");
        progressBar.setProgress(0);
        progressBar.setMax(100);
        mSyncFolderName = getSharedPreferences("album", 0).getString("foldername", null);
        // With an empty upload list nothing is scheduled, so the activity finishes at once.
        if (!mUploadList.isEmpty()) {
            if (APIHelper.deviceAvailable()) {
                setupUploadStage();
            } else {
                // The queue is filled even though nothing will run, so the error counter reads
                // 0/N, for example 0/3 for three files.
                mPendingFiles.addAll(mUploadList);
                showUploadErrorUI(getString(R.string.dialog_no_usb_dut));
            }

        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutor != null) mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is disabled while uploading
    }

    /**
     * Each success appends one path and rewrites the whole list under PREF_USER_ONLINE_SYNC_DATA,
     * so a crash mid-run keeps every file finished so far. Repeated paths are not filtered.
     */
    private void saveToSyncList() {
        mOrgList.add(mCurrentUploadFile);
        ArrayList<String> savedList = new ArrayList<>(mOrgList);
        tinyDB.putListString("PREF_USER_ONLINE_SYNC_DATA", savedList);
    }

    private void setupUploadStage() {
        // A single thread runs uploads strictly one after another, and it also orders the failure
        // check behind the upload it belongs to.
        mExecutor = Executors.newSingleThreadExecutor();
        // Created here on the main thread, so handleMessage and anything posted to it run on the
        // UI thread.
        mResultHandler = new UploadHandler(this);
        for (String s : mUploadList) {
            mPendingFiles.add(s);
        }
        toUploadStage();
    }

    private void toUploadStage() {
        findViewById(R.id.ll_upload_status).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_upload_failed).setVisibility(View.INVISIBLE);
        if (!mPendingFiles.isEmpty()) {
            // pop removes the head, so files go out in intent order.
            mCurrentUploadFile = mPendingFiles.pop();
            Runnable uploadTask = new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread. mCurrentUploadFile does not change until a
                    // result arrives and the next pop happens.
                    mCurrentUploadFileSize = EditModeUtility.uploadFile(mCurrentUploadFile, mSyncFolderName, mResultHandler);
                }
            };
            mExecutor.execute(uploadTask);
        } else {
            // With the queue empty the formula gives 100%.
            invalidateProgressUI();
            showUploadSuccessfulUI();
        }
    }

    /**
     * Static, so a later instance of this activity replaces it. UploadHandler holds the activity
     * only weakly, so the handler does not keep a closed screen alive.
     */
    private static Handler mResultHandler;

    private static class UploadHandler extends Handler {
        private final WeakReference<RouterUploadActivity> activity;

        UploadHandler(RouterUploadActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RouterUploadActivity activity = this.activity.get();
            // Results that arrive after the activity is gone or finishing are dropped, so no view
            // is touched on a dead screen.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SUCCESS_CODE:
                    activity.uploadResultStage(SUCCESS_CODE);
                    break;
                case FAIL_CODE:
                    activity.uploadResultStage(FAIL_CODE);
                    break;
            }
        }
    }

    private void uploadResultStage(int status) {
        // On success the next file starts only from here, which keeps at most one upload in
        // flight.
        if (status == SUCCESS_CODE) {
            saveToSyncList();
            invalidateProgressUI();
            toUploadStage();
        } else {
            // The size is assigned when the upload task returns. A task queued behind it on the
            // same single-thread executor runs only after that, then hands back to the main thread.
            if (!mExecutor.isShutdown()) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mResultHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkFailure();
                            }
                        });
                    }
                });
            }
        }
    }

    private void invalidateProgressUI() {
        String total = String.valueOf(mUploadList.size());
        // Worked example: 4 files with 2 still pending gives (4-2)*100/4 = 50. Integer division
        // rounds down, so 1 of 3 files gives 33.
        int progress = (((mUploadList.size() - mPendingFiles.size()) * 100 / mUploadList.size()));
        progressBar.setProgress(progress);
        progressBar.setTitle(progress + "%");
    }

    private void showUploadSuccessfulUI() {
        TextView textStatusTitle = findViewById(R.id.text_status_title);
        textStatusTitle.setText(R.string.all_done);
        textStatusTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // Pressing OK returns RESULT_OK to the caller and closes the screen.
        findViewById(R.id.btn_success_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.btn_success_ok).setVisibility(View.VISIBLE);
    }

    private void showUploadErrorUI(String errorMsg) {
        // The path is empty when the device was unavailable before any upload started, so nothing
        // is logged then.
        if (!TextUtils.isEmpty(mCurrentUploadFile)) {
            File file = new File(mCurrentUploadFile);
            if (Config.DEBUG) {
                Log.e(TAG, file.getName() + " upload failed.");
            }
        }
        findViewById(R.id.ll_upload_failed).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_upload_status).setVisibility(View.INVISIBLE);
        TextView tvProgress = findViewById(R.id.text_fail_upload_progress);
        TextView tvErrorInfo = findViewById(R.id.text_upload_failed_info);
        String total = String.valueOf(mUploadList.size());
        // The failed file was already popped, so it counts as done here. With 5 files and the
        // third failing, 2 remain and the text is 3/5.
        tvProgress.setText((mUploadList.size() - mPendingFiles.size()) + "/" + total);
        tvErrorInfo.setText(errorMsg);
        // The failure button also returns RESULT_OK.
        findViewById(R.id.btn_fail_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void checkFailure() {
        // The size of the last upload chooses the message: if it would not fit, storage is
        // reported as full; otherwise the connection is reported as unstable.
        if (APIHelper.checkStorageIsFull(mCurrentUploadFileSize)) {
            showUploadErrorUI(getString(R.string.storage_error_2));
        } else {
            showUploadErrorUI(getString(R.string.inernet_unstable_1) + "\n" + getString(R.string.inernet_unstable_2));
        }
    }


}
