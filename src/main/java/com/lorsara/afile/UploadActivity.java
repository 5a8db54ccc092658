/*
 * Uploads a list of file paths one at a time and shows progress as done/total. onCreate starts the
 * polling service and shows 0/N. If the device is available, it queues every path and
 * toUploadStage pops the next one, records its size and runs EditModeUtility.uploadFile on a
 * single-thread executor. Results come back as handler messages: success advances to the next
 * file, and failure shows an error whose text depends on a storage-full check using that file's
 * size. Back presses are ignored; onDestroy shuts the executor down and stops the service.
 */
package com.lorsara.afile;

import android.content.Intent;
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

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG = "UploadActivity";
    /**
     * Intent key for an ArrayList of file paths to upload.
     */
    public static final String INTENT_EXTRA_UPLOAD_FILES = "intent_extra_upload_files";
    TextView progressText;
    /**
     * The full list; done count is its size minus mPendingFiles' size.
     */
    private ArrayList<String> mUploadList = new ArrayList<>();
    /**
     * Paths not yet started; pop takes from the head, so files upload in list order.
     */
    private LinkedList<String> mPendingFiles = new LinkedList<>();
    private ExecutorService mExecutor;
    /**
     * Static, so each setupUploadStage replaces it; messages reach the activity only through
     * UploadHandler's weak reference.
     */
    private static Handler mResultHandler;
    private String mCurrentUploadFile;
    private long mCurrentUploadFileSize;
    /**
     * Message.what values that UploadHandler dispatches on.
     */
    private static final int SUCCESS_CODE = 1;
    private static final int FAIL_CODE = 2;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startService(new Intent(this, Polling_service.class));

        if (getIntent().hasExtra(INTENT_EXTRA_UPLOAD_FILES)) {
            mUploadList = getIntent().getStringArrayListExtra(INTENT_EXTRA_UPLOAD_FILES);
            progressText = (TextView) findViewById(R.id.text_upload_progress);
            progressText.setText("0/" + String.valueOf(mUploadList.size()));
            // An empty list starts nothing and leaves the progress at 0/0.
            if (!mUploadList.isEmpty()) {
                if (APIHelper.deviceAvailable()) {
                    setupUploadStage();
                } else {
                    // Queued, but no executor is made; the error screen shows 0/N because pending
                    // still equals the whole list, e.g. 3 files give 0/3.
                    mPendingFiles.addAll(mUploadList);
                    showUploadErrorUI(getString(R.string.dialog_no_usb_dut));
                }
            }
        } else {
            Log.e(TAG, "Empty upload list");
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        if (mExecutor != null) {
            // shutdown lets a running upload finish but accepts no new task.
            mExecutor.shutdown();
        }
        stopService(new Intent(this, Polling_service.class));
        super.onDestroy();
    }

    private void setupUploadStage() {
        // One thread, so uploads never overlap.
        mExecutor = Executors.newSingleThreadExecutor();
        // Created on the main thread, so its messages are handled there.
        mResultHandler = new UploadHandler(this);
        for (String file : mUploadList) {
            mPendingFiles.add(file);
        }
        toUploadStage();
    }

    private void toUploadStage() {
        findViewById(R.id.ll_upload_status).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_upload_failed).setVisibility(View.GONE);
        if (!mPendingFiles.isEmpty()) {
            // Pop counts the file as done in the progress math. With 3 files, a success after the
            // first leaves 2 pending and shows 1/3; a failure on the second leaves 1 pending, so
            // the error screen shows 2/3.
            mCurrentUploadFile = mPendingFiles.pop();
            // Written on the main thread before the upload starts. checkFailure reads it later
            // for the storage-full check.
            mCurrentUploadFileSize = new File(mCurrentUploadFile).length();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread and reads the field when the task runs.
                    EditModeUtility.uploadFile(mCurrentUploadFile, null, mResultHandler);
                }
            });
        } else {
            // Reached after the last success, when the progress already reads N/N, and directly
            // when setupUploadStage queues nothing.
            invalidateProgressUI();
            showUploadSuccessfulUI();
        }
    }

    private void uploadResultStage(int result) {
        // Any code other than SUCCESS_CODE is handled as a failure.
        if (result == SUCCESS_CODE) {
            invalidateProgressUI();
            toUploadStage();
        } else {
            checkFailure();
        }
    }

    private void invalidateProgressUI() {
        String totalSize = String.valueOf(mUploadList.size());
        progressText.setText((mUploadList.size() - mPendingFiles.size()) + "/" + totalSize);
    }

    private void showUploadSuccessfulUI() {
        TextView title = (TextView) findViewById(R.id.text_status_title);
        title.setText(R.string.all_done);
        title.setTextColor(ContextCompat.getColor(UploadActivity.this, R.color.colorPrimaryDark));

        findViewById(R.id.btn_success_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_success_ok).setVisibility(View.VISIBLE);
    }

    private void showUploadErrorUI(String message) {
        if (!TextUtils.isEmpty(mCurrentUploadFile)) {
            File f = new File(mCurrentUploadFile);
            if (Config.DEBUG) Log.e(TAG, f.getName() + " upload failed.");
        }
        findViewById(R.id.ll_upload_failed).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_upload_status).setVisibility(View.GONE);
        TextView progress = (TextView) findViewById(R.id.text_fail_upload_progress);
        TextView info = (TextView) findViewById(R.id.text_upload_failed_info);
        String totalSize = String.valueOf(mUploadList.size());
        progress.setText((mUploadList.size() - mPendingFiles.size()) + "/" + totalSize);
        info.setText(message);
        findViewById(R.id.btn_fail_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void checkFailure() {
        // Checks whether the device lacks room for the file that just failed, which picks the
        // storage message over the network one.
        if (APIHelper.checkStorageIsFull(mCurrentUploadFileSize)) {
            showUploadErrorUI(getString(R.string.storage_error_2));
        } else {
            showUploadErrorUI(getString(R.string.inernet_unstable_1) + "\n" + getString(R.string.inernet_unstable_2));
        }
    }

    /**
     * Back is disabled; the activity closes only through the OK buttons on the result screens.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * alive.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<UploadActivity> activity;

        UploadHandler(UploadActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadActivity theActivity = activity.get();
            // Results that arrive after the activity is collected or finishing are dropped.
            if (theActivity == null || theActivity.isFinishing()) {
                return;
            }
            // Other what values are ignored.
            switch (msg.what) {
                case SUCCESS_CODE:
                    theActivity.uploadResultStage(SUCCESS_CODE);
                    break;
                case FAIL_CODE:
                    theActivity.uploadResultStage(FAIL_CODE);
                    break;
            }
        }
    }
}
