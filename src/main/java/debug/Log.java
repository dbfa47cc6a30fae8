/*
 * Forwards a tagged message to AppLog.debug as "tag: message".
 */
package debug;

import logging.AppLog;

/**
 * The app's log under the name that the server calls use.
 */
public abstract class Log {
    public static void write(String tag, String message) {
        AppLog.debug(tag + ": " + message);
    }
}
