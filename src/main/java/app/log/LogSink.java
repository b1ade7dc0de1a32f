package app.log;

import android.util.Log;

/**
 * Stands for firebase-perf's LogWrapper (not served): writes Logger's messages to the Android log.
 */
public class LogSink {
    /**
     * Every level logs under this one tag, so all the messages filter together.
     */
    private static final String TAG = "FirebasePerformance";

    /**
     * Holds no state, so each new instance behaves the same.
     */
    public static LogSink defaultSink() {
        return new LogSink();
    }

    public void verbose(String message) {
        Log.v(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warning(String message) {
        Log.w(TAG, message);
    }
}
