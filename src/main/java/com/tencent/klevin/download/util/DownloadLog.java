/*
 * Static wrappers that pass info and error messages, with an optional throwable, to the Android
 * log under the caller's tag.
 */
package com.tencent.klevin.download.util;

import android.util.Log;

public class DownloadLog {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
