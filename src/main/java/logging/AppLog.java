/*
 * Wraps android.util.Log under the fixed tag, with one static method per level. Each message is
 * run through String.format only when arguments are given, so a message that has a percent sign
 * and no arguments is logged as written.
 */
package logging;

import android.util.Log;

/**
 * The app's log, written to the Android log under one tag. Messages with arguments are
 * String.format patterns.
 */
public abstract class AppLog {
    private static final String TAG = "XmasTree";

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    /**
     * Logs at verbose level, exactly as verbose does.
     */
    public static void trace(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }
}
