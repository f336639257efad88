/*
 * Runs submitted workers on four shared threads, and further submissions wait in the pool's queue.
 */
package com.tencent.klevin.download.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkerScheduler {
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public void submit(Worker worker) {
        executor.execute(worker);
    }
}
