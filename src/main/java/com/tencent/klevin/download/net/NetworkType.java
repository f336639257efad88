/*
 * Connection kinds that NetworkMonitor reports, with OTHER covering any connected type that is
 * neither WiFi nor mobile.
 */
package com.tencent.klevin.download.net;

public enum NetworkType {
    NO_NETWORK, WIFI, MOBILE, OTHER
}
