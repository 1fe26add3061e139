/*
 * Runs queued work on two shared executors whose threads are daemons, so they do not block JVM
 * exit. File tasks run one at a time, in post order, on one thread. Each network task gets an idle
 * or new thread at top priority.
 */
package com.torbenix.ejoysdk.utils.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background executors: one thread for file work, a pool for network work.
 */
public class TaskPool {

    private static final ExecutorService sFileExecutor = Executors.newSingleThreadExecutor(r -> named(r, "ejoysdk-file"));
    private static final ExecutorService sNetworkExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = named(r, "ejoysdk-net");
        t.setPriority(Thread.MAX_PRIORITY);
        return t;
    });

    private static Thread named(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public static void postFileTask(Runnable r) {
        sFileExecutor.execute(r);
    }

    public static void postNetworkTaskHigh(Runnable r) {
        sNetworkExecutor.execute(r);
    }
}
