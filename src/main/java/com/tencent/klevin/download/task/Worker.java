/*
 * Base for a download worker run as a Runnable that reports through three listeners: slice events,
 * per-chunk progress and a final result. Other threads steer it only through pause and cancel,
 * which set volatile flags that the subclass polls while it works. Each instance gets an id that
 * is unique in the process and is passed in every callback.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.net.http.HttpResponse;
import com.tencent.klevin.download.slice.Slice;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Worker implements Runnable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /**
     * Ids come from one static counter, so the first worker gets 1 and ids stay distinct across
     * all tasks in the process.
     */
    private final int id = NEXT_ID.incrementAndGet();
    /**
     * These listeners have no defaults, and HttpWorker calls them without null checks, so they
     * must be set before run.
     */
    protected SliceListener sliceListener;
    protected ProgressListener progressListener;
    protected ResultListener resultListener;
    /**
     * Written by other threads and read in the worker's loop, hence volatile; null means no pause
     * has been requested.
     */
    protected volatile PauseReason pauseReason;
    /**
     * Nothing here ever clears it; a cancelled HttpWorker stops reading and reports nothing.
     */
    protected volatile boolean cancelled;

    public int getId() {
        return id;
    }

    public void setSliceListener(SliceListener sliceListener) {
        this.sliceListener = sliceListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void pause(PauseReason pauseReason) {
        this.pauseReason = pauseReason;
    }

    public void cancel() {
        cancelled = true;
    }

    public abstract String describe();

    public abstract Stats.WorkerStats getStats();

    public interface SliceListener {
        /**
         * Returns the slice that the detecting worker should fill, or null for the whole body.
         */
        Slice onDetectResult(Worker worker, HttpResponse response, String downloadUrl);

        void onSliceError(Worker worker, DownloadError error);

        void onSliceUpdate(int workerId, Slice slice);
    }

    public interface ProgressListener {
        void onProgress(int workerId, long delta);
    }

    public interface ResultListener {
        void onWorkerResult(int workerId, WorkerResult result);
    }
}
