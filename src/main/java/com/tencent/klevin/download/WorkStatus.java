/*
 * Status values that workers return in results and that Dispatcher passes to its listeners.
 */
package com.tencent.klevin.download;

public enum WorkStatus {
    START, PROGRESS, PAUSE, COMPLETE, FAILED
}
