package android.support.v4.os;

import android.os.AsyncTask;

/**
 * Stand-in for AsyncTaskCompat of the Android support library, which support-v4 28.0.0 no longer
 * holds: runs a task on the thread pool executor, so several run side by side.
 */
public final class AsyncTaskCompat {
    private AsyncTaskCompat() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // A null task gives NullPointerException in this stub, unlike the support library, which
        // throws IllegalArgumentException.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
