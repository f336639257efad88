/*
 * Writes a task's downloaded bytes into one file at given offsets and finally renames the file.
 * prepare must run first to create the parent directory and record the file; after that, workers
 * can fill different ranges in any order because each write seeks first. All methods are
 * synchronized on the writer, so one worker's seek and write are never split by another worker's.
 */
package com.tencent.klevin.download.io;

import com.tencent.klevin.download.task.DownloadException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// One file shared by all workers of a task; it is opened on the first write and again after close.
public class DefaultFileWriter implements FileWriter {
    private final int taskId;
    private File file;
    private RandomAccessFile raf;

    public DefaultFileWriter(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public synchronized void prepare(File file) {
        File dir = file.getParentFile();
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) {
            // An unusable directory fails with code -300000, the same code write uses for I/O
            // errors.
            throw new DownloadException(-300000, "cannot write " + file + " TASK_ID=[" + taskId + "]");
        }
        // Stored only after the directory check passes; write and renameTo both use it, so they
        // need prepare to have run.
        this.file = file;
    }

    @Override
    public synchronized void write(long offset, byte[] buffer, int off, int len) {
        try {
            if (raf == null) {
                // "rw" creates the file if it is missing and keeps any existing bytes, so a
                // resumed download writes into the partial file.
                raf = new RandomAccessFile(file, "rw");
            }
            // Seeking past the current end extends the file, which lets a later slice be written
            // before the earlier ones.
            raf.seek(offset);
            raf.write(buffer, off, len);
        } catch (IOException e) {
            throw new DownloadException(-300000, e.getMessage());
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (raf != null) {
            raf.close();
            // Cleared so that a later write reopens the file.
            raf = null;
        }
    }

    @Override
    public synchronized boolean renameTo(String path) {
        try {
            // The file is closed before the rename; a close error is ignored so that the rename is
            // still tried.
            close();
        } catch (IOException ignored) {
        }
        if (!file.renameTo(new File(path))) {
            // A failed rename throws with code -300001 instead of returning false, so true is the
            // only value returned.
            throw new DownloadException(-300001, "rename " + file + " to " + path + " failed TASK_ID=[" + taskId + "]");
        }
        return true;
    }
}
