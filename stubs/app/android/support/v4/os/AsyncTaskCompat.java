// Stand-in for the Android support library's AsyncTaskCompat, which no registry here serves.
package android.support.v4.os;

import android.os.AsyncTask;

public final class AsyncTaskCompat {

    /**
     * Runs the task on the shared thread pool so that several tasks run side by side.
     */
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // A null task throws NullPointerException, not the support library's
        // IllegalArgumentException.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
