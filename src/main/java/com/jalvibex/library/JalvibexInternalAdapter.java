/*
 * A static bridge through which the library's parts reach the running LibraryContext. Crash
 * reports go into its report queue, and attachment requests run on its single-thread executor.
 * Each method except areAttachmentsAsync reads getInstance without a null check, so start must
 * have run first.
 */
package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.SendBundleInfo;

import java.util.ArrayList;
import java.util.concurrent.Future;

/** What the library's parts hand to the running library: reports to send, and the app's attachments. */
public final class JalvibexInternalAdapter {

    private JalvibexInternalAdapter() {
    }

    /**
     * Queues the report of a native crash found at start; the last one of a start sends the
     * queue.
     */
    public static void uploadNativeCrash(SendBundleInfo info, boolean last) {
        // last becomes queueReport's sendNow, so earlier crashes are only stored and the final one
        // triggers sendReports for all of them.
        LibraryContext.getInstance().queueReport(info, last);
    }

    /** Native apps answer on the thread that asks; cross-platform hosts answer later. */
    public static boolean areAttachmentsAsync() {
        return false;
    }

    /** Asks the app's provider for a report's attachments on the library's executor. */
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(final Report report, String outputDirectory,
                                                                         final ReportAttachmentsProvider provider) {
        // The provider call queues behind any event-file writes already on that executor; the
        // caller gets the attachments by waiting on the returned Future.
        return LibraryContext.getInstance().getExecutor().submit(() -> provider.getAttachments(report));
    }
}
