/*
 * Adds executeParalel, which lets instances of a subclass run at the same time on the shared
 * thread pool.
 */
package com.mivavan.ru.util;

import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public final AsyncTask<Params, Progress, Result> executeParalel(Params... params) {

        // From Honeycomb on, plain execute runs tasks one after another, so the pool executor is
        // named explicitly here. Older versions fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            return execute(params);
        }
    }
}
