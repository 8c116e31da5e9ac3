package com.jalvibex.library;

import com.jalvibex.library.data.SendBundleInfo;

/** What the library's parts hand to the running library: reports to send. */
public final class JalvibexInternalAdapter {

    private JalvibexInternalAdapter() {
    }

    /**
     * Queues the report of a native crash found at start; the last one of a start sends the
     * queue.
     */
    public static void uploadNativeCrash(SendBundleInfo info, boolean last) {
        LibraryContext.getInstance().queueReport(info, last);
    }
}
