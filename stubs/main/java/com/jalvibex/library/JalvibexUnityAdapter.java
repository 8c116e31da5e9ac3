package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Stand-in for the bridge to a Unity game host, which this app doesn't have (its platform is
 * "react"): no game frame and no attachments come from it.
 */
public final class JalvibexUnityAdapter {

    private JalvibexUnityAdapter() {
    }

    public static int getFrameWidth() {
        return 0;
    }

    public static int getFrameHeight() {
        return 0;
    }

    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String outputDirectory) {
        return null;
    }
}
