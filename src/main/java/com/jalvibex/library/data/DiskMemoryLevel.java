/*
 * Orders free-disk levels from Normal down to Critical.
 */
package com.jalvibex.library.data;

/** How much room is left on the disk: recording is cut back below Normal and stops at Critical. */
public enum DiskMemoryLevel {
    Normal,
    Low,
    Critical;

    /**
     * A null level counts as Normal.
     */
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == null || level == Normal;
    }
}
