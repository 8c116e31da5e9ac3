/*
 * Lists the stages an upload can be in, with no attached data.
 */
package co.lorbemex.android.data.enums;

public enum UploadStatus {
    Sending,
    Sent,
    Resent,
    Failed
}
