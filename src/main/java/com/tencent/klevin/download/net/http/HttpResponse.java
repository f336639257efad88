/*
 * Thin view over an open HttpURLConnection that exposes only header lookup; HttpWorker hands it to
 * the slice listener during detection.
 */
package com.tencent.klevin.download.net.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    private final HttpURLConnection connection;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public String getHeader(String name) {
        return connection.getHeaderField(name);
    }
}
