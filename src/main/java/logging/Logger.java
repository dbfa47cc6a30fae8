/*
 * Adds log, which writes at debug level through AppLog.debug; everything else is inherited.
 */
package logging;

/**
 * The app's log under the name that the drawing and data classes use.
 */
public abstract class Logger extends AppLog {
    public static void log(String message, Object... args) {
        debug(message, args);
    }
}
