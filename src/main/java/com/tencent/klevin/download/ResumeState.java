/*
 * Resume state recorded on a task; it starts at NONE and TaskStore stores it by name.
 */
package com.tencent.klevin.download;

public enum ResumeState {
    NONE, SUPPORT_RESUME, NON_SUPPORT_RESUME
}
