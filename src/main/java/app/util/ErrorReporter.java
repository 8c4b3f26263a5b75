package app.util;

import android.util.Log;

public class ErrorReporter {
    /** Logs an app error code with what came with it. */
    public static void report(int code, Object extra) {
        Log.e("ErrorReporter", "error " + code + (extra != null ? ": " + extra : ""));
    }
}
