/*
 * Runs an AsyncTask on the shared thread-pool executor from API 11 on, so tasks run in parallel,
 * and falls back to plain execute on older platforms.
 */
package com.lordavia.gifemoji.ui.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class TaskRunner {

    public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task) {
        // The task receives a null params array, not an empty one.
        executeTask(task, (P[]) null);
    }

    @SuppressLint("NewApi")
    public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
