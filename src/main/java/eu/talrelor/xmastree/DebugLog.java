/*
 * Every method joins its parts with ": " and passes the result to AppLog; d, debug and log all log
 * at debug level.
 */
package eu.talrelor.xmastree;

import logging.AppLog;

/**
 * The app's log for calls with an optional tag before the message: (message) or (tag, message).
 */
public abstract class DebugLog {
    private static String join(String... parts) {
        // For ("Editor", "saved") this gives "Editor: saved", and a single part is returned
        // unchanged.
        return String.join(": ", parts);
    }

    public static void d(String... parts) {
        AppLog.debug(join(parts));
    }

    public static void debug(String... parts) {
        AppLog.debug(join(parts));
    }

    public static void log(String... parts) {
        AppLog.debug(join(parts));
    }

    public static void info(String... parts) {
        AppLog.info(join(parts));
    }

    public static void verbose(String... parts) {
        AppLog.verbose(join(parts));
    }
}
