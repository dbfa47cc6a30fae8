/*
 * A runner asks shouldRetry and then delayAfter after each failure. Example: (3, 500, true) waits
 * 500 ms, then 1000 ms, and gives up after the third try.
 */
package retry;

/**
 * How often a failed task is tried and how long to wait between tries: maxAttempts tries in
 * all, delayMillis before the second, and with exponential each wait twice the one before.
 */
public class RetryPolicy {
    private final int maxAttempts;
    private final long delayMillis;
    private final boolean exponential;

    public RetryPolicy(int maxAttempts, long delayMillis, boolean exponential) {
        this.maxAttempts = maxAttempts;
        this.delayMillis = delayMillis;
        this.exponential = exponential;
    }

    /** Whether another try follows the given failed one (counted from 1). */
    public boolean shouldRetry(int attempt) {
        return attempt < maxAttempts;
    }

    /** The wait after the given failed try (counted from 1). */
    public long delayAfter(int attempt) {
        // Shifting left by attempt − 1 doubles the wait per failure: with delayMillis 500, attempt
        // 1 gives 500, attempt 2 gives 1000 and attempt 3 gives 2000.
        return exponential ? delayMillis << (attempt - 1) : delayMillis;
    }
}
