/*
 * Names the four steps, before and after assembling and uploading, at which the sending of a
 * report can be followed.
 */
package com.jalvibex.library.lifecycle;

/** The steps of sending a report that the app can follow. */
public enum LifecycleEventTypes {
    BeforeReportAssembled,
    AfterReportAssembled,
    BeforeReportUploaded,
    AfterReportUploaded
}
