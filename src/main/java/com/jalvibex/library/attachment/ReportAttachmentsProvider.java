/*
 * Implemented by the app to return the attachments to add for a given report.
 */
package com.jalvibex.library.attachment;

import java.util.ArrayList;

/** The app's source of attachments for a report. */
public interface ReportAttachmentsProvider {
    ArrayList<CustomAttachment> getAttachments(Report report);
}
