/*
 * Mutable record of one download: where it comes from, where it is written, how far it has got and
 * how it last ended. TaskStore persists the url fields, directory, name, type, sizes, downloaded
 * bytes, resume state, ETag, stage and host, and rebuilds tasks from them. Status, pause reason,
 * error, trace, speed and end time live only in memory. HttpWorker reads the host and ETag to
 * build its requests.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.ResumeState;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.WorkStatus;

import java.io.File;

public class DownloadTask {
    /**
     * 0 until TaskStore.addTask sets it to the row id; it then serves as the database key, the
     * runners key and the notification id.
     */
    private int id;
    /**
     * The url currently used; setUrl can change it, while originalUrl keeps the value given to the
     * constructor.
     */
    private String url;
    private final String originalUrl;
    private String retryUrl;
    private final String directory;
    private String downloadName;
    private final TaskType type;
    private long size;
    private long expectedSize;
    private long downloadedBytes;
    /**
     * Starts at NONE so that values() always has a name to store.
     */
    private ResumeState resumeState = ResumeState.NONE;
    private String eTag;
    private int stage;
    private String host;
    /**
     * Memory only: values() writes none of the fields from here down.
     */
    private WorkStatus status;
    private PauseReason pauseReason;
    private DownloadError error;
    private String trace;
    private long speed;
    private long endTime;

    public DownloadTask(String url, String directory, TaskType type) {
        this.url = url;
        this.originalUrl = url;
        this.directory = directory;
        this.type = type;
    }

    // the file being written; it becomes getTargetPath() when complete
    public String getFileName() {
        // Only a bare name, not joined with directory: downloadName "app.apk" gives "app.apk.tmp".
        return downloadName + ".tmp";
    }

    public String getTargetPath() {
        // Example: directory /sdcard/dl and name app.apk give /sdcard/dl/app.apk.
        return new File(directory, downloadName).getPath();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getRetryUrl() {
        return retryUrl;
    }

    public void setRetryUrl(String retryUrl) {
        this.retryUrl = retryUrl;
    }

    public String getDirectory() {
        return directory;
    }

    public String getDownloadName() {
        return downloadName;
    }

    public void setDownloadName(String downloadName) {
        this.downloadName = downloadName;
    }

    public TaskType getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public void setExpectedSize(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public ResumeState getResumeState() {
        return resumeState;
    }

    public void setResumeState(ResumeState resumeState) {
        this.resumeState = resumeState;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setStatus(WorkStatus status) {
        this.status = status;
    }

    public PauseReason getPauseReason() {
        return pauseReason;
    }

    public void setPauseReason(PauseReason pauseReason) {
        this.pauseReason = pauseReason;
    }

    public DownloadError getError() {
        return error;
    }

    public void setError(DownloadError error) {
        this.error = error;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "DownloadTask{id=" + id + ", url=" + url + ", name=" + downloadName + ", type=" + type
                + ", size=" + size + ", downloaded=" + downloadedBytes + ", resumeState=" + resumeState
                + ", stage=" + stage + ", status=" + status + ", error=" + error + "}";
    }
}
