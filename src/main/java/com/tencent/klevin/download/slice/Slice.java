/*
 * One worker's byte range [start, end) of a file plus the next offset to write. HttpWorker
 * advances current as it writes, and TaskStore persists all four values so a download can restart
 * from current.
 */
package com.tencent.klevin.download.slice;

public class Slice {
    public final int index;
    public final long start;
    // exclusive
    public final long end;
    // the next byte to write
    public volatile long current;

    /**
     * current is passed in so that a slice read back from the store resumes mid-range, while a
     * fresh slice starts at start.
     */
    public Slice(int index, long start, long end, long current) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.current = current;
    }

    @Override
    public String toString() {
        return "Slice{index=" + index + ", start=" + start + ", end=" + end + ", current=" + current + "}";
    }
}
