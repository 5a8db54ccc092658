/*
 * Runs the task by passing the arguments straight to AsyncTask.execute, the task's standard entry
 * point.
 */
package com.lorsara.share.zxing.common.executor;

import android.os.AsyncTask;

public final class DefaultAsyncTaskExecInterface implements  AsyncTaskExecInterface {

    @Override
    public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
        task.execute(args);
    }

}
