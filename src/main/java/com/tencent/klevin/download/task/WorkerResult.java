/*
 * Immutable outcome of one worker run. It holds a status plus either a download error or a pause
 * reason, and each constructor sets one of the two and leaves the other null.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.WorkStatus;

public class WorkerResult {
    public final WorkStatus status;
    public final DownloadError error;
    public final PauseReason pauseReason;

    public WorkerResult(WorkStatus status, DownloadError error) {
        this.status = status;
        this.error = error;
        this.pauseReason = null;
    }

    /**
     * Pause results carry a null error, so toString prints error=null for them.
     */
    public WorkerResult(WorkStatus status, PauseReason pauseReason) {
        this.status = status;
        this.error = null;
        this.pauseReason = pauseReason;
    }

    @Override
    public String toString() {
        return "WorkerResult{status=" + status + ", error=" + error + ", pauseReason=" + pauseReason + "}";
    }
}
