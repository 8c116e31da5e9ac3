/*
 * Carries the issue type, severity and labels that a ReportAttachmentsProvider receives when it is
 * asked for a report's attachments. All three are set once in the constructor.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.data.IssueType;

import java.util.List;

/** What the app is told of a report when it is asked for attachments. */
public class Report {
    public final IssueType type;
    public final String severity;
    public final List<String> labels;

    public Report(IssueType type, String severity, List<String> labels) {
        this.type = type;
        this.severity = severity;
        this.labels = labels;
    }
}
