/*
 * Accumulates byte counts and reports an average rate. The clock starts at the first add after
 * construction or reset, and all methods share one lock.
 */
package com.tencent.klevin.download.util;

import android.os.SystemClock;

public class SpeedMeter {
    private long startTime = -1;
    private long bytes;

    public synchronized void add(long delta) {
        if (startTime < 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        bytes += delta;
    }

    // bytes per second since the first add after a reset
    public synchronized long speed() {
        long elapsed = startTime < 0 ? 0 : SystemClock.elapsedRealtime() - startTime;
        // For example, 5000 bytes over 2000 ms gives 2500. Less than one elapsed millisecond gives
        // 0.
        return elapsed > 0 ? bytes * 1000 / elapsed : 0;
    }

    public synchronized void reset() {
        startTime = -1;
        bytes = 0;
    }
}
