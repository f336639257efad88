/*
 * Runs one download task end to end: the constructor prepares the file writer and builds workers,
 * start() submits them, and each worker reports back through the slice, progress and result
 * callbacks on this same instance. A detect worker reads the response headers, and onDetectResult
 * then sets the size, resume state and slices and may start more workers. When the last worker in
 * the map reports, its results are combined, the temporary file is renamed and the final state is
 * dispatched. Failures may instead rebuild the workers against an HTTP-DNS address or a retry URL.
 * The worker map and the result list each guard themselves with their own lock, and the listener
 * callbacks are synchronized on the runner.
 */
package com.tencent.klevin.download.task;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.ResumeState;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.WorkStatus;
import com.tencent.klevin.download.core.DownloadManager;
import com.tencent.klevin.download.store.TaskStore;
import com.tencent.klevin.download.dns.DnsClient;
import com.tencent.klevin.download.net.NetworkType;
import com.tencent.klevin.download.net.http.HttpResponse;
import com.tencent.klevin.download.slice.Slice;
import com.tencent.klevin.download.util.DownloadLog;
import com.tencent.klevin.download.util.NetUtils;
import com.tencent.klevin.download.util.SpeedMeter;
import com.tencent.klevin.download.io.DefaultFileWriter;
import com.tencent.klevin.download.io.FileWriter;
import com.tencent.klevin.base.apk.ApkDownloader;
import com.tencent.klevin.base.log.ARMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunner
        implements TaskRunner, Worker.SliceListener, Worker.ProgressListener, Worker.ResultListener {
    private final int taskId;
    /**
     * Slices to resume from. The constructor keeps them only when the target file already has
     * content, and onDetectResult adds to them. They are cleared whenever a fresh detect worker is
     * built.
     */
    private final List<Slice> slices = new ArrayList<>();
    /**
     * Workers keyed by worker id, always accessed under a lock on the array itself. A worker
     * leaves the map when its result arrives, so an empty map means every worker has finished.
     */
    private final SparseArray<Worker> workers = new SparseArray<>();
    /**
     * Sampled each time workers are built; onWorkerResult compares it with the current type to
     * tell a network change apart from a real failure.
     */
    private NetworkType networkType;
    private final Dispatcher dispatcher;
    private final FileWriter fileWriter;
    /**
     * Running byte total across all workers, reseeded from the task at the end of initWorkers.
     */
    private AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Time of the last PROGRESS dispatch on the elapsed-realtime clock, used to allow at most one
     * dispatch per 300 ms.
     */
    private long lastProgressTime;
    /**
     * Collects worker descriptions and retry steps; it is copied into the task when the task fails
     * or completes.
     */
    private final StringBuffer trace = new StringBuffer();
    private final Stats.Recorder stats = new Stats.Recorder();
    private long startTime = 0;
    private TaskStore taskStore;
    private final DownloadManager manager;
    private final DownloadTask task;
    private TaskRunner.Listener listener;
    /**
     * Results of finished workers, held until the last worker reports; guarded by its own lock.
     */
    private final List<WorkerResult> results = new ArrayList<>();
    private final SpeedMeter speedMeter = new SpeedMeter();
    /**
     * Created only for APK tasks, and every use sits behind the same TaskType.APK check.
     */
    private ApkDownloader apkDownloader;

    public DownloadRunner(DownloadTask task, List<Slice> sliceList, DownloadManager manager, TaskStore taskStore) {
        this.task = task;
        taskId = task.getId();
        this.manager = manager;
        dispatcher = manager.getDispatcher();
        fileWriter = new DefaultFileWriter(taskId);
        this.taskStore = taskStore;
        if (task.getType() == TaskType.APK) {
            apkDownloader = new ApkDownloader(KlevinSdk.getInstance().getContext(), task);
        }
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "create DownloadRunner sliceList=[" + sliceList + "], " + task);
        // Stored slices are kept only if the target file already exists with a nonzero length.
        // Otherwise the task is saved and slices stays empty, so initWorkers falls back to a
        // detect worker.
        if (sliceList != null && !sliceList.isEmpty()) {
            boolean checkWriteFile = checkFileWritable(task);
            DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "create DownloadRunner checkWriteFile=[" + checkWriteFile + "], " + task);
            if (checkWriteFile) {
                slices.addAll(sliceList);
            } else {
                taskStore.saveTask(taskId);
            }
        }
        // A prepare failure goes through handleRunnerError, which dispatches FAILED even though no
        // listener is set yet. The exception is then rethrown, so the caller gets no runner.
        try {
            ensureFileWriter();
        } catch (DownloadException ex) {
            handleRunnerError(-300000, ex.getMessage());
            throw ex;
        }
        stats.start(task);
        startTime = SystemClock.elapsedRealtime();
        trace.setLength(0);
        // false builds the workers without submitting them; start() submits them later.
        initWorkers(false);
    }

    /**
     * Returns true only when the directory is set and the target file exists with a nonzero
     * length. An empty directory gives false, and the directory is created as a side effect.
     */
    private boolean checkFileWritable(DownloadTask task) {
        String fileName = task.getFileName();
        String directory = task.getDirectory();
        if (TextUtils.isEmpty(directory)) {
            return false;
        }
        File dir = new File(directory);
        dir.mkdirs();
        File targetFile = new File(dir, fileName);
        try {
            return targetFile.exists() && targetFile.length() > 0;
        }  catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prepares the writer for directory plus file name and does nothing when the directory is
     * empty. It is called again after the download name or URL changes, and any prepare failure is
     * logged and rethrown.
     */
    private void ensureFileWriter() {
        String fileName = task.getFileName();
        String directory = task.getDirectory();
        if (TextUtils.isEmpty(directory)) {
            return;
        }
        File dir = new File(directory);
        dir.mkdirs();
        File targetFile = new File(dir, fileName);
        try {
            fileWriter.prepare(targetFile);
        } catch (DownloadException ex) {
            DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner",
                    "ERR [ensureFileWriter] taskId=[" + taskId + "]", ex);
            throw ex;
        }
    }

    /**
     * Picks one of three worker layouts from the resume state. startNow true submits the workers
     * at once, which the retry paths use while the task is running.
     */
    private void initWorkers(final boolean startNow) {
        ResumeState resumeState = task.getResumeState();
        networkType = manager.getNetworkMonitor().getNetworkType();
        // Detect case, used for resume state NONE or when there are no slices. Progress is reset,
        // and the reset resume state is saved only when it actually changed.
        if (resumeState == ResumeState.NONE || slices.isEmpty()) {
            DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "init Detect worker TASK_ID=[" + taskId + "]");
            slices.clear();
            task.setDownloadedBytes(0);
            if (resumeState != ResumeState.NONE) {
                task.setResumeState(ResumeState.NONE);
                taskStore.saveTask(taskId);
            }
            // The null slice and the true flag mark this as the detect worker; its response
            // headers come back through onDetectResult.
            Worker worker = new HttpWorker(task.getUrl(), task, manager, fileWriter, null, true);
            attachWorkerListeners(worker);
            synchronized (workers) {
                workers.put(worker.getId(), worker);
            }
            if (startNow) {
                manager.getWorkerScheduler().submit(worker);
            }
        } else if (resumeState == ResumeState.NON_SUPPORT_RESUME) {
            task.setDownloadedBytes(0);
            Worker worker = new HttpWorker(task.getUrl(), task, manager, fileWriter, null, false);
            attachWorkerListeners(worker);
            synchronized (workers) {
                workers.put(worker.getId(), worker);
            }
            if (startNow) {
                manager.getWorkerScheduler().submit(worker);
            }
        } else {
            // Any other state with stored slices gets one worker per slice.
            initWorkerList(slices, startNow);
        }
        // Seeded after any reset, so a resumed task continues counting from its stored byte total.
        downloadedBytes.set(task.getDownloadedBytes());
    }

    /**
     * Each worker is in the map before it is submitted, so its callbacks find it there.
     */
    private void initWorkerList(List<Slice> sliceList, boolean startNow) {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "initWorkerList() called with: sliceList=[" +
                sliceList + "], startNow=[" + startNow + "], TASK_ID=[" + taskId + "]");
        for (Slice slice : sliceList) {
            Worker worker = new HttpWorker(task.getUrl(), task, manager, fileWriter, slice, false);
            attachWorkerListeners(worker);
            synchronized (workers) {
                workers.put(worker.getId(), worker);
            }
            if (startNow) {
                manager.getWorkerScheduler().submit(worker);
            }
        }
    }

    /**
     * Wraps the code and message in a DownloadError and routes it through handleFailure, so runner
     * errors get the same retry choice as worker failures.
     */
    private void handleRunnerError(int code, String msg) {
        DownloadLog.error("KLEVINSDK_DOWNLOAD::DownloadRunner", "handleRunnerError with: errCode=[" +
                code + "], msg=[" + msg + "], TASK_ID=[" + taskId + "]");
        DownloadError error = new DownloadError(code, msg);
        handleFailure(new WorkerResult(WorkStatus.FAILED, error));
    }

    private void attachWorkerListeners(Worker worker) {
        worker.setSliceListener(this);
        worker.setProgressListener(this);
        worker.setResultListener(this);
    }

    private interface WorkerVisitor {
        void visit(Worker worker);
    }

    /**
     * Holds the workers lock for the whole loop, so the map cannot change while visitors run; null
     * entries are skipped.
     */
    private void forEachWorker(WorkerVisitor visitor) {
        synchronized (workers) {
            final int size = workers.size();
            if (visitor != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    final Worker worker = workers.valueAt(i);
                    if (worker != null) {
                        visitor.visit(worker);
                    }
                }
            }
        }
    }

    /**
     * The listener is called first, then the speed meter and trace are updated, then the task
     * fields are set, and last the dispatcher runs. For COMPLETE the APK helper finishes only when
     * a listener is set, because that call sits inside the listener check.
     */
    private void notifyState(WorkStatus status, WorkerResult workerResult) {
        if (listener != null) {
            if (status == WorkStatus.COMPLETE) {
                listener.onComplete(this, task);
                if (task.getType() == TaskType.APK) {
                    apkDownloader.finish();
                }
            } else if (status == WorkStatus.PAUSE) {
                listener.onPause(this, task, workerResult == null ? null : workerResult.pauseReason);
            } else if (status == WorkStatus.FAILED) {
                listener.onFailed(this, task, workerResult == null ? null : workerResult.error);
            }
        }
        if (status == WorkStatus.COMPLETE || status == WorkStatus.PAUSE || status == WorkStatus.FAILED) {
            speedMeter.reset();
            if (status == WorkStatus.FAILED || status == WorkStatus.COMPLETE) {
                trace.append("stage=[").append(task.getStage()).append("]");
                task.setTrace(trace.toString());
            }
        }
        if (status == WorkStatus.FAILED) {
            task.setError(workerResult == null ? null : workerResult.error);
        }
        // Status and pause reason are written before dispatcher.dispatch, so the dispatched task
        // carries them, while the listener above still saw the earlier values.
        task.setStatus(status);
        if (workerResult != null && status == WorkStatus.PAUSE) {
            task.setPauseReason(workerResult.pauseReason);
        }
        dispatcher.dispatch(status, task);
    }

    @Override
    public void start() {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "start() called TASK_ID=[" + taskId + "]");
        task.setPauseReason(PauseReason.NONE);
        notifyState(WorkStatus.START, null);
        final WorkerScheduler scheduler = manager.getWorkerScheduler();
        if (scheduler != null) {
            forEachWorker(new WorkerVisitor() {
                @Override
                public void visit(Worker worker) {
                    scheduler.submit(worker);
                }
            });
        }
        if (task.getType() == TaskType.APK) {
            apkDownloader.start();
        }
    }

    @Override
    public void pause(final PauseReason pauseReason) {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "pause() called TASK_ID=[" + taskId + "], pauseReason=[" + pauseReason + "]");
        forEachWorker(new WorkerVisitor() {
            @Override
            public void visit(Worker worker) {
                worker.pause(pauseReason);
            }
        });
    }

    @Override
    public void destroy() {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "destroy() called TASK_ID=[" + taskId + "]");
        listener = null;
        forEachWorker(new WorkerVisitor() {
            @Override
            public void visit(Worker worker) {
                worker.cancel();
            }
        });
        closeFileWriter();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public DownloadTask getTask() {
        return task;
    }

    @Override
    public Slice onDetectResult(Worker worker, HttpResponse response, String downloadUrl) {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "onDownloadDetectResult() called with: worker=[" +
                worker.getId() + "], TASK_ID=[" + taskId + "], downloadUrl=[" + downloadUrl + "]");
        if (response != null) {
            long len = NetUtils.parseLength(response.getHeader("Content-Length"));
            String contentEncoding = response.getHeader("Content-Encoding");
            boolean isCompressed = false;
            if (!TextUtils.isEmpty(contentEncoding)) {
                contentEncoding = contentEncoding.toLowerCase();
                isCompressed = contentEncoding.contains("gzip") || contentEncoding.contains("deflate");
            }
            // A gzip or deflate body's header length does not match the bytes written, so the
            // length is treated as unknown, which leads to NON_SUPPORT_RESUME below.
            if (isCompressed) {
                len = -1;
            }
            long antiLen = task.getExpectedSize();
            DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "onDownloadDetectResult CHECK_ANTI_HIJACK " +
                    "with: worker=[" + worker.getId() + "], TASK_ID=[" + taskId + "], downloadUrl=[" + downloadUrl + "]" +
                    ", retSize=[" + len + "], antiSize=[" + antiLen + "]");
            // Example: expected size 1000 and header 1200 removes the worker and raises a runner
            // error. The check is skipped when the length is unknown or the expected size is not
            // positive.
            if (len != -1 && (antiLen > 0 && antiLen != len)) {
                removeWorker(worker);
                handleRunnerError(-400004, "ANTI_HIJACK need=[" + antiLen + "],act=[" + len + "]");
                return null;
            }

            // The name is derived only when none is set, from the URL, Content-Disposition and the
            // normalized Content-Type, then sanitized. The writer is then re-prepared for the new
            // name.
            if (TextUtils.isEmpty(task.getDownloadName())) {
                String fileName = NetUtils.resolveFileName(
                        downloadUrl,
                        response.getHeader("Content-Disposition"),
                        NetUtils.normalizeMimeType(response.getHeader("Content-Type")));
                fileName = NetUtils.sanitizeFileName(fileName);
                task.setDownloadName(fileName);
                try {
                    ensureFileWriter();
                } catch (Exception ex) {
                    removeWorker(worker);
                    handleRunnerError(-300000, ex.getMessage());
                    return null;
                }
            }
            String etag = response.getHeader("ETag");
            if (!TextUtils.isEmpty(etag)) {
                task.setETag(etag);
            }
            // With an unknown length no slices are loaded and null is returned.
            if (len == -1) {
                task.setResumeState(ResumeState.NON_SUPPORT_RESUME);
            } else {
                task.setSize(len);
                task.setResumeState(ResumeState.SUPPORT_RESUME);
                // Slices are loaded over 0 to len. If none come back, null is returned and the URL
                // stays unchanged. Example: three slices means the caller keeps the first, and two
                // new workers start immediately.
                List<Slice> sliceList = taskStore.loadSlices(taskId, 0, len);
                if (sliceList.size() >= 1) {
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        task.setUrl(downloadUrl);
                    }
                    slices.addAll(sliceList);
                    taskStore.saveSlices(taskId, sliceList);
                    // slices received every slice before this removal, so only sliceList loses the
                    // one handed back to the caller.
                    Slice result = sliceList.remove(0);
                    if (!sliceList.isEmpty()) {
                        initWorkerList(sliceList, true);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The worker leaves the map before it is canceled, so a later error from it is ignored by
     * onSliceError and onWorkerResult finds no entry for it.
     */
    private void removeWorker(Worker worker) {
        synchronized (workers) {
            workers.remove(worker.getId());
        }
        worker.cancel();
    }

    /**
     * Cancels every worker and empties both the map and the results, leaving the runner ready for
     * initWorkers.
     */
    private void releaseWorkers() {
        forEachWorker(new WorkerVisitor() {
            @Override
            public void visit(Worker worker) {
                worker.cancel();
            }
        });
        synchronized (workers) {
            workers.clear();
        }
        synchronized (results) {
            results.clear();
        }
    }

    @Override
    public synchronized void onSliceError(Worker worker, DownloadError error) {
        DownloadLog.error("KLEVINSDK_DOWNLOAD::DownloadRunner", "[SLICE_ERROR] " +
                error + " TASK_ID=[" + taskId + "], WORKER_ID=[" + worker.getId() + "]");
        synchronized (workers) {
            if (workers.indexOfKey(worker.getId()) == -1) {
                DownloadLog.error("KLEVINSDK_DOWNLOAD::DownloadRunner", "[SLICE_ERROR_IGNORE] " +
                        error + " TASK_ID=[" + taskId + "], WORKER_ID=[" + worker.getId() + "]");
                return;
            }
        }
        releaseWorkers();
        clearResults();
        taskStore.saveTask(taskId);
        task.setResumeState(ResumeState.NON_SUPPORT_RESUME);
        initWorkers(true);
    }

    @Override
    public synchronized void onProgress(int workerId, long delta) {
        final long totalBytes = downloadedBytes.addAndGet(delta);
        task.setDownloadedBytes(totalBytes);
        speedMeter.add(delta);
        final long now = SystemClock.elapsedRealtime();
        if (now - lastProgressTime > 300) {
            notifyState(WorkStatus.PROGRESS, null);
            task.setSpeed(speedMeter.speed());
            lastProgressTime = now;
        }
        if (task.getType() == TaskType.APK) {
            apkDownloader.updateProgress(totalBytes, task.getSize());
        }
    }

    @Override
    public synchronized void onSliceUpdate(int workerId, Slice slice) {
        taskStore.saveSlice(taskId, slice);
    }

    @Override
    public synchronized void onWorkerResult(int workerId, WorkerResult result) {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "onDownloadResult() called with: TASK_ID=[" +
                taskId + "], WORKER_ID=[" + workerId + "], result=[" + result + "], size=[" + downloadedBytes.get() + "]");
        if (result != null) {
            synchronized (results) {
                results.add(result);
            }
        }
        synchronized(workers) {
            Worker worker = workers.get(workerId);
            if (worker != null) {
                worker.cancel();
                trace.append("[").append(worker.describe()).append("]").append("\n");
                workers.remove(workerId);
                stats.record(worker.getStats());
            }
            // The size check happens even when the worker was not found, so a result from an
            // already removed worker still reaches the final steps if the map is empty.
            if (workers.size() != 0) {
                return;
            }
        }

        closeFileWriter();
        List<WorkerResult> localResults;
        synchronized (results) {
            localResults = new ArrayList<>(results);
        }
        WorkerResult wResult = resolveResult(localResults);
        // On COMPLETE the writer renames its file to the target path. If the rename throws but the
        // target exists, is a file and matches the downloaded byte count, the download still
        // counts as a success.
        if (wResult.status == WorkStatus.COMPLETE) {
            boolean renameSuccess = false;
            // This default error is used when renameTo returns false without throwing.
            DownloadError renameError = new DownloadError(-300001, "default");
            try {
                renameSuccess = fileWriter.renameTo(task.getTargetPath());
            } catch (DownloadException ex) {
                File targetFile = new File(task.getTargetPath());
                if (!targetFile.exists() || !targetFile.isFile()
                        || targetFile.length() != task.getDownloadedBytes()) {
                    DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "Err rename error:", ex);
                    renameSuccess = false;
                    renameError = new DownloadError(ex.getCode(), ex.getMessage());
                } else {
                    renameSuccess = true;
                }
            }
            if (renameSuccess) {
                task.setEndTime(System.currentTimeMillis());
                notifyState(WorkStatus.COMPLETE, null);
                recordStats();
            } else {
                notifyState(WorkStatus.FAILED, new WorkerResult(WorkStatus.FAILED, renameError));
            }
        } else if (wResult.status == WorkStatus.PAUSE) {
            notifyState(WorkStatus.PAUSE, wResult);
            if (task.getType() == TaskType.APK) {
                ARMLog.e("KLEVINSDK_DOWNLOAD::DownloadRunner", "apkDownloadTask pause by status pasue");
                apkDownloader.pause();
            }
        } else if (wResult.status == WorkStatus.FAILED) {
            NetworkType nType = manager.getNetworkMonitor().getNetworkType();
            if (nType == NetworkType.NO_NETWORK || networkType != nType) {
                notifyState(WorkStatus.PAUSE, new WorkerResult(WorkStatus.PAUSE, PauseReason.NO_NETWORK));
                if (task.getType() == TaskType.APK) {
                    ARMLog.e("KLEVINSDK_DOWNLOAD::DownloadRunner", "apkDownloadTask pause by no network or networkType changed");
                    apkDownloader.pause();
                }
            } else {
                handleFailure(wResult);
            }
        }
        // Any workers started by a retry report through this synchronized method only after it
        // returns, so clearing here does not drop their results.
        clearResults();
    }

    /**
     * An empty list gives a failure. Each result adds a weight to mc: 1 for COMPLETE, 10 for
     * PAUSE, 100 for FAILED and 1000 for anything else. The last PAUSE and the last FAILED result
     * are kept as the loop runs.
     */
    private WorkerResult resolveResult(final List<WorkerResult> localResults) {
        if(localResults.isEmpty()){
            return new WorkerResult(WorkStatus.FAILED, new DownloadError(-400001, "Download Result List is NUll"));
        }
        int size = localResults.size();
        // each status adds its own weight, so the sum shows which statuses occurred
        int mc = 0;
        WorkerResult pauseResult = null;
        WorkerResult finalResult = null;
        for (WorkerResult result : localResults) {
            if (result.status == WorkStatus.COMPLETE) {
                mc += 1;
            } else if (result.status == WorkStatus.PAUSE) {
                mc += 10;
                pauseResult = result;
            }  else if (result.status == WorkStatus.FAILED) {
                mc += 100;
                finalResult = result;
            } else {
                mc += 1000;
            }
        }
        // Any result with another status makes the whole outcome an unknown failure.
        if (mc / 1000 >= 1) {
            finalResult = new WorkerResult(WorkStatus.FAILED, new DownloadError(-400001, "Unknown Worker Result"));
        } else if (mc / 100 < 1) {
            if (mc == size) {
                finalResult = localResults.get(size - 1);
            } else {
                finalResult = pauseResult;
            }
        }
        // When a FAILED result was seen, finalResult is the last one. Example: one COMPLETE and
        // one FAILED give mc 101, and the FAILED result is returned.
        return finalResult == null
                ? new WorkerResult(WorkStatus.FAILED, new DownloadError(-400001, "MC cal value:" + mc + ", size:" + size))
                : finalResult;
    }

    /**
     * Elapsed time runs in ms from construction. The average speed divides bytes by ms before
     * multiplying by 1000. Example: 5000 bytes over 2000 ms gives 5000/2000 = 2, then 2000. It is
     * skipped when elapsed is 0.
     */
    private void recordStats() {
        final long elapsed = SystemClock.elapsedRealtime() - startTime;
        stats.setElapsed(elapsed);
        if (elapsed > 0) {
            stats.setAverageSpeed(task.getDownloadedBytes() / elapsed * 1000L);
        }
        stats.build().upload();
    }

    /**
     * Stage 2 marks a task already on its retry URL, so no second retry happens. A retry needs a
     * retry URL, zero downloaded bytes, and a URL different from both the current and the original
     * one. It then switches the URL, sets stage 2 and rebuilds a started detect worker.
     */
    private boolean retryWithUrl() {
        trace.append("\n[DO-URL-RETRY] before_stage=[").append(task.getStage()).append("], size=[").append(task.getDownloadedBytes()).append("]");
        if (task.getStage() == 2) {
            return false;
        }
        String rUrl = task.getRetryUrl();
        if (!TextUtils.isEmpty(rUrl) && task.getDownloadedBytes() == 0) {
            trace.append("-url[").append(rUrl).append("]");
            if (TextUtils.isEmpty(rUrl)
                    || rUrl.equals(task.getUrl()) || rUrl.equals(task.getOriginalUrl())) {
                trace.append("-failed").append("\n");
                return false;
            }
            trace.append("-retry_check");
            try {
                ensureFileWriter();
            } catch (DownloadException ex) {
                trace.append("-ex[").append(ex.getMessage()).append("]");
                return false;
            }

            task.setUrl(rUrl);
            taskStore.saveTask(taskId);
            task.setResumeState(ResumeState.NONE);
            task.setStage(2);
            DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "[RETRY_URL] TASK_ID=[" +
                    taskId + "], url=[" + rUrl + "]");
            trace.append("-ok").append("\n");
            initWorkers(true);
            return true;
        }
        trace.append("-failed").append("\n");
        return false;
    }

    /**
     * The error code picks the retry route: -100300 or -100400 try HTTP DNS, -300000 gets no
     * retry, and any other code tries the retry URL. A null result or error goes straight to
     * failure.
     */
    private void handleFailure(WorkerResult wResult) {
        boolean useOtherRetry = false;
        if (wResult != null && wResult.error != null) {
            int errCode = wResult.error.code;
            if (errCode == -100300 || errCode == -100400) {
                useOtherRetry = tryHttpDns();
            } else if (errCode == -300000) {
                useOtherRetry = false;
            } else {
                useOtherRetry = retryWithUrl();
            }
        }
        if (!useOtherRetry) {
            // Restores the original URL and clears the host, so a later start begins again at
            // stage 0.
            if(task.getStage() != 0) {
                resetStage();
            }

            notifyState(WorkStatus.FAILED, wResult);
            if (task.getType() == TaskType.APK) {
                if (wResult != null && null != wResult.error) {
                    ARMLog.e("KLEVINSDK_DOWNLOAD::DownloadRunner", "apkDownloadTask pause by task failed ，errorCode : "
                            + wResult.error.code + "---errorMsg:" + wResult.error.message);
                }
                apkDownloader.pause();
            }
        }
    }

    private void resetStage() {
        task.setHost("");
        task.setUrl(task.getOriginalUrl());
        task.setStage(0);
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "resetStage TASK_ID=[" + taskId + "]");
    }

    /**
     * Stage 1 marks a task already on an HTTP-DNS address, so it is not tried twice. The host is
     * resolved through the DnsClient and replaced by the IP in the URL. Any empty step returns
     * false. On success the host is kept, stage 1 is set, progress resets and a started detect
     * worker is rebuilt.
     */
    private boolean tryHttpDns() {
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "tryUseHttpDNS TASK_ID=[" + taskId + "]");
        boolean usingHttpDns = task.getStage() == 1;
        trace.append("\n").append("[DO-USE-HTTP-DNS] usingHttpDns:[").append(usingHttpDns)
                .append("],before_stage:[").append(task.getStage()).append("]");
        if (usingHttpDns) {
            return false;
        }
        String url = task.getUrl();
        trace.append(",rUrl:[").append(url).append("]");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = NetUtils.getHost(url);
        trace.append(",host:[").append(host).append("]");
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        DnsClient dnsClient = manager.getDnsClient();
        if (dnsClient == null) {
            return false;
        }
        String ip = dnsClient.resolve(host);
        trace.append(",dns_query:[").append(ip).append("]");
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        String finalUri = NetUtils.replaceHost(url, ip);
        trace.append(",newUrl:[").append(finalUri).append("]");
        if (TextUtils.isEmpty(finalUri)) {
            return false;
        }
        try {
            ensureFileWriter();
        } catch (DownloadException ex) {
            trace.append("-ex[").append(ex.getMessage()).append("]");
            return false;
        }
        task.setHost(host);
        task.setUrl(finalUri);
        task.setStage(1);
        taskStore.saveTask(taskId);
        task.setDownloadedBytes(0);
        task.setResumeState(ResumeState.NONE);
        DownloadLog.info("KLEVINSDK_DOWNLOAD::DownloadRunner", "[HTTP_DNS] " +
                "TASK_ID=[" + taskId + "], host=[" + host + "], ip=[" + ip + "], finalUrl=[" + finalUri + "]");
        trace.append(",after_stage:[").append(task.getStage()).append("]").append("\n");
        initWorkers(true);
        return true;
    }

    /**
     * Errors while closing are printed, not thrown, so destroy and the final result path always
     * carry on.
     */
    private void closeFileWriter() {
        try {
            if (fileWriter != null) {
                fileWriter.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the results under their own lock.
     */
    private void clearResults() {
        synchronized (results) {
            results.clear();
        }
    }

}
