/*
 * Immutable pair of a numeric error code and a message for a failed download; toString prints both
 * for logs.
 */
package com.tencent.klevin.download;

public class DownloadError {
    public final int code;
    public final String message;

    public DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DownloadError{code=" + code + ", message=" + message + "}";
    }
}
