/*
 * Reasons a task can be paused; DownloadManager.pause always passes USER.
 */
package com.tencent.klevin.download;

public enum PauseReason {
    NONE, NO_NETWORK, USER
}
