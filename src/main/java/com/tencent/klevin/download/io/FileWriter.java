/*
 * Contract for writing a download's bytes at absolute offsets into one file, then closing it and
 * renaming it to its final path.
 */
package com.tencent.klevin.download.io;

import java.io.File;
import java.io.IOException;

public interface FileWriter {
    void prepare(File file);

    void write(long offset, byte[] buffer, int off, int len);

    void close() throws IOException;

    boolean renameTo(String path);
}
