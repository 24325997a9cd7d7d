package tw.com.evleno.videoconverter;

import android.os.AsyncTask;

public class Utils {

    /**
     * Both helpers call execute(params) the same way, so tasks go through AsyncTask's default
     * executor whatever the helper name says.
     */
    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> void executorPool(T task, P... params) {
        task.execute(params);
    }

    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> void executorSingle(T task, P... params) {
        task.execute(params);
    }
}
