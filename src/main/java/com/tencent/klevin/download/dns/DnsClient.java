/*
 * Resolves a host through an HTTP lookup and returns only the first address, turning every failure
 * into null.
 */
package com.tencent.klevin.download.dns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Asks an HTTP DNS server, which answers `serverUrl?dn=<host>` with addresses separated by ';'.
public class DnsClient {
    private final String serverUrl;

    public DnsClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String resolve(String host) {
        HttpURLConnection conn = null;
        try {
            // The host is URL-encoded so that it is sent as one query value.
            conn = (HttpURLConnection) new URL(serverUrl + "?dn=" + URLEncoder.encode(host, "UTF-8")).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String ip = reader.readLine().split(";")[0].trim();
            return ip.isEmpty() ? null : ip;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                // The connection is released on success and on failure alike.
                conn.disconnect();
            }
        }
    }
}
