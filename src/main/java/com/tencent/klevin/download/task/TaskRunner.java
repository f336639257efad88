/*
 * Contract between DownloadManager and whatever drives one task: start, pause with a reason,
 * destroy, and report completion, pause or failure through Listener. On any of those callbacks,
 * DownloadManager forgets the runner and saves the task.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;

public interface TaskRunner {
    void start();

    void pause(PauseReason pauseReason);

    void destroy();

    void setListener(Listener listener);

    DownloadTask getTask();

    interface Listener {
        void onComplete(TaskRunner runner, DownloadTask task);

        void onPause(TaskRunner runner, DownloadTask task, PauseReason pauseReason);

        void onFailed(TaskRunner runner, DownloadTask task, DownloadError error);
    }
}
