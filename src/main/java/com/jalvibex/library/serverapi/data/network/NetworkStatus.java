/*
 * Whether the device has an active network, and whether that network is Wi-Fi or another
 * transport.
 */
package com.jalvibex.library.serverapi.data.network;

public enum NetworkStatus {
    NotReachable,
    ReachableViaWiFi,
    ReachableViaWWAN
}
