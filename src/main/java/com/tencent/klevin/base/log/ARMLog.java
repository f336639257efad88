/*
 * Static helper that sends error messages to the Android log under the given tag.
 */
package com.tencent.klevin.base.log;

import android.util.Log;

public class ARMLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
