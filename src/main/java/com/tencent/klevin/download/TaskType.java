/*
 * Kind of download task, stored by name in the tasks table's type column and read back with
 * valueOf.
 */
package com.tencent.klevin.download;

public enum TaskType {
    NORMAL, APK
}
