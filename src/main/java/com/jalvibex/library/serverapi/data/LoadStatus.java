/*
 * Whether a load ended in success or failure, and nothing more.
 */
package com.jalvibex.library.serverapi.data;

public enum LoadStatus {
    Completed,
    Failed
}
