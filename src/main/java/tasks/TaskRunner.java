/*
 * of wraps a Callable; withRetry may replace the default one-try policy; start runs the loop on a
 * new daemon thread. The task's result is discarded, and failures reach only the warning log.
 */
package tasks;

import java.util.concurrent.Callable;

import logging.AppLog;
import retry.RetryPolicy;

/**
 * Runs a task once on a background thread; with a retry policy, a task that throws is tried
 * again after the policy's wait until it returns or the policy's tries are spent.
 */
public class TaskRunner<T> {
    private final Callable<T> task;
    /**
     * One try with no wait, so without withRetry a failing task is logged once and dropped.
     */
    private RetryPolicy retryPolicy = new RetryPolicy(1, 0, false);

    private TaskRunner(Callable<T> task) {
        this.task = task;
    }

    public static <T> TaskRunner<T> of(Callable<T> task) {
        return new TaskRunner<>(task);
    }

    public TaskRunner<T> withRetry(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public void start() {
        Thread thread = new Thread(this::run, "TaskRunner");
        // As a daemon, the thread does not keep the process alive while a task or its wait is
        // still running.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        // Attempts count from 1, as RetryPolicy expects; with maxAttempts 3, tries 1 and 2 are
        // followed by a wait, and a failed try 3 ends the loop.
        for (int attempt = 1; ; attempt++) {
            try {
                task.call();
                return;
            } catch (Exception e) {
                AppLog.warn("TaskRunner - try " + attempt + " failed: " + e);
                if (!retryPolicy.shouldRetry(attempt)) {
                    return;
                }
                try {
                    Thread.sleep(retryPolicy.delayAfter(attempt));
                } catch (InterruptedException interrupted) {
                    // An interrupt during the wait ends the runner without another try.
                    return;
                }
            }
        }
    }
}
