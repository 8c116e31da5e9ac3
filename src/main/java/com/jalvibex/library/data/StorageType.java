/*
 * Picks the app folder where a report's files live.
 */
package com.jalvibex.library.data;

/** Where a report's files are kept: the app's files folder, or its cache. */
public enum StorageType {
    Files,
    Cache
}
