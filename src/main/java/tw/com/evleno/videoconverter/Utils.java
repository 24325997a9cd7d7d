package tw.com.evleno.videoconverter;

import android.os.AsyncTask;

public class Utils {

    /**
     * executorPool runs tasks side by side on AsyncTask's thread pool; executorSingle runs them one
     * after another, in order, on its default serial executor.
     */
    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> void executorPool(T task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> void executorSingle(T task, P... params) {
        task.execute(params);
    }
}
