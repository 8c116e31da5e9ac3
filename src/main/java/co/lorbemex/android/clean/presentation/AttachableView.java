/*
 * Declares onScheduleFinished, a boolean check that EntryFragment answers with isAdded().
 */
package co.lorbemex.android.clean.presentation;

public interface AttachableView {
    boolean onScheduleFinished();
}
