/*
 * Collects per-worker outcomes for one task and formats them, together with task fields, into a
 * single report string. A Recorder is started with the task and receives WorkerStats from each
 * worker through record; its caller supplies elapsed time and average speed. build reads the
 * task's id, url, size and downloaded bytes at the moment it is called.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.WorkStatus;
import com.tencent.klevin.download.util.DownloadLog;

// Stands in for the download report: the report server is not rebuilt, so upload() writes the
// report as one log line.
public class Stats {
    private final String report;

    private Stats(String report) {
        this.report = report;
    }

    public void upload() {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::Stats", report);
    }

    /**
     * Snapshot of one worker: the bytes it wrote and its last status, which is null if it never
     * finished.
     */
    public static class WorkerStats {
        final long bytes;
        final WorkStatus status;

        WorkerStats(long bytes, WorkStatus status) {
            this.bytes = bytes;
            this.status = status;
        }
    }

    public static class Recorder {
        private DownloadTask task;
        private int workers;
        private long workerBytes;
        private final StringBuilder outcomes = new StringBuilder();
        private long elapsed;
        private long averageSpeed;

        public void start(DownloadTask task) {
            this.task = task;
        }

        /**
         * Synchronized because workers may report from different threads; each call counts as one
         * worker.
         */
        public synchronized void record(WorkerStats stats) {
            workers++;
            workerBytes += stats.bytes;
            // Statuses are joined with commas in the order they arrive, for example
            // COMPLETE,COMPLETE,PAUSE for three workers.
            outcomes.append(outcomes.length() == 0 ? "" : ",").append(stats.status);
        }

        public void setElapsed(long elapsed) {
            this.elapsed = elapsed;
        }

        public void setAverageSpeed(long averageSpeed) {
            this.averageSpeed = averageSpeed;
        }

        /**
         * start must have been called first, since the task is dereferenced here.
         */
        public synchronized Stats build() {
            return new Stats("REPORT taskId=[" + task.getId() + "], url=[" + task.getUrl() + "], size=[" + task.getSize()
                    + "], downloaded=[" + task.getDownloadedBytes() + "], workers=[" + workers + "], workerBytes=["
                    + workerBytes + "], outcomes=[" + outcomes + "], elapsed=[" + elapsed + "], averageSpeed=["
                    + averageSpeed + "]");
        }
    }
}
