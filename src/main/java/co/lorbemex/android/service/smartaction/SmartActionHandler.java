/*
 * Keeps one remembered notification id: sendAction shows and records it while registered, and
 * reset cancels it and clears the record.
 */
package co.lorbemex.android.service.smartaction;

import android.content.Context;

import co.lorbemex.android.app.dialog.PushNotifier;

/**
 * Tells the user of an agent request that arrives while no support screen shows it: a
 * notification, shown while the handler is registered, and taken away on reset.
 */
public final class SmartActionHandler extends PushNotifier {

    private boolean registered;
    /**
     * 0 means nothing is shown.
     */
    private int shownId;

    public SmartActionHandler(Context context) {
        super(context);
    }

    public void register() {
        registered = true;
    }

    public void unregister() {
        registered = false;
    }

    /** Shows the request's message under the notification id; nothing while unregistered. */
    public void sendAction(int notificationId, String message) {
        if (!registered) {
            return;
        }
        // Only the latest id is kept, so after two requests reset cancels only the second.
        shownId = notificationId;
        showNotification(notificationId, message);
    }

    /** Takes away the request's notification, if one is shown. */
    public void reset() {
        // A second reset does nothing, since the id was cleared.
        if (shownId != 0) {
            cancelNotification(shownId);
            shownId = 0;
        }
    }
}
