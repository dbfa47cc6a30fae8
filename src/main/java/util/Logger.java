package util;

/**
 * The app's log under the name that the content provider uses.
 */
public abstract class Logger extends logging.Logger {
}
