/*
 * Callbacks for sending reports: a state change carries the generation's info, and an error also
 * carries the send info and the throwable.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

/** Follows the reports being sent. */
public interface SendBundleListener {
    void onStateChanged(GenerationInfo generationInfo);

    void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable error);
}
