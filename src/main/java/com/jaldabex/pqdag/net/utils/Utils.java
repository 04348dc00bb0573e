package com.jaldabex.pqdag.net.utils;

import java.io.ObjectInputFilter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Thread helpers and the filter for peer objects. The filter's patterns match left to right and
 * the first match wins. The closing !* rejects everything else, so any new class sent between
 * peers must be listed before it.
 */
public class Utils {

    /**
     * The classes a peer may send over the command and broadcast ports: the program's own
     * (commands, queries, plans, schedules), the JTS geometries of spatial filters, the
     * java.lang and java.util basics, regex patterns and arrays of these; any other is rejected
     */
    public static final ObjectInputFilter PEER_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.jaldabex.pqdag.**;org.locationtech.jts.geom.**;java.lang.*;java.util.*;java.util.regex.Pattern;!*");

    /**
     *
     * Method that executes an unique task with
     * an arbitrary return value from a Callable
     *
     * @param command (Callable)
     * @return the task's result, or null if it failed or was interrupted
     *
     * @static
     */
    @SuppressWarnings("unchecked")
    static public <T> T executeCallable(Callable<?> command) {
        try {

            ExecutorService executorService= Executors.newSingleThreadExecutor();

            // The cast is unchecked. A wrong T shows up as a ClassCastException at the caller.
            Future<T> future = (Future<T>) executorService.submit(command);

            // shut down at once: the task still runs, and the thread ends with it even if it fails
            if(!executorService.isShutdown())
                executorService.shutdown();

            // get blocks until the task ends. An exception thrown by the task yields null, the
            // same as a null result.
            return future.get();

        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     *
     * Method that executes an unique void task
     *
     * @param command (Runnable)
     *
     * @static
     */
    static public void executeRunnable(Runnable command) {
        // Uses a new single-thread executor per call. shutdown lets the task finish, and the call
        // returns without waiting.
        ExecutorService executorService =
                Executors.newSingleThreadExecutor();

        executorService.execute(
                command
        );

        executorService.shutdown();
    }

    /**
     * Method to execute a multitude of tasks.
     *
     * @param runnables (Runnable)
     * @static
     */
    static public void executeRunnables(Runnable... runnables) {

        // One thread per task, so all tasks run at once. An empty array fails here, because a pool
        // needs at least one thread.
        ExecutorService executorService =
                Executors.newFixedThreadPool(runnables.length);

        for(Runnable task : runnables)
            executorService.execute(task);

        executorService.shutdown();
    }
}
