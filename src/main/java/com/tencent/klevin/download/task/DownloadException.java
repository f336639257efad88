/*
 * Unchecked exception that carries a numeric error code; HttpWorker turns it into a FAILED result
 * with that code.
 */
package com.tencent.klevin.download.task;

public class DownloadException extends RuntimeException {
    private final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
