/*
 * All callers share one worker thread for the life of the process.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread, one task at a time in the order given.
 */
public abstract class BackgroundRunner {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void run(Runnable task) {
        // A slow task delays every task queued after it.
        executor.execute(task);
    }
}
