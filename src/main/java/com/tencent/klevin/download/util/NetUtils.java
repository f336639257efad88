/*
 * Static helpers for download metadata: parsing a length, choosing and cleaning a file name,
 * normalizing a MIME type, and reading or swapping a URL's host. Bad input gives -1 or null
 * instead of an exception.
 */
package com.tencent.klevin.download.util;

import android.content.Intent;
import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class NetUtils {
    public static long parseLength(String value) {
        try {
            long len = Long.parseLong(value.trim());
            // Negative values map to -1, and so do unparsable or null input through the catch. For
            // example, " 42 " gives 42 and "-5" gives -1.
            return len < 0 ? -1 : len;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String resolveFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public static String normalizeMimeType(String mimeType) {
        return Intent.normalizeMimeType(mimeType);
    }

    public static String sanitizeFileName(String fileName) {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // control characters become underscores, so "a:b/c" becomes "a_b_c".
        return fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String replaceHost(String url, String ip) {
        try {
            URL u = new URL(url);
            // Protocol, port and path with query are kept, and only the host is swapped for the
            // given address.
            return new URL(u.getProtocol(), ip, u.getPort(), u.getFile()).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
