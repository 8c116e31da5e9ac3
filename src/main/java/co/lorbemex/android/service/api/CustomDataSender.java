/*
 * Uploads a session's custom data once per session key and retries after failures. lastSent is the
 * only state: a missing key means never tried, 0 means a send is in flight, a negative value
 * counts failures, and a positive value is the success time in milliseconds. Each failure lowers
 * the count and calls send again, which only proceeds between -1 and -3. Example: the count goes
 * 0, -1, -2, -3, -4, giving four attempts before sends stop for that key.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.libs.logging.Logger;

import java.util.HashMap;

public final class CustomDataSender {

    private final UjetApiClient api;
    // Last successful send time per session; 0 while pending, negative values count failed attempts
    final HashMap<String, Long> lastSent = new HashMap<>();

    public CustomDataSender(UjetApiClient api) {
        this.api = api;
    }

    public final void send(final Session session) {
        final String key = session.getResourcePath() + "@" + session.getId();
        Long lastSentValue = lastSent.get(key);
        boolean shouldSend = false;
        if (lastSentValue == null) {
            lastSentValue = 0L;
            lastSent.put(key, lastSentValue);
            shouldSend = true;
        } else if (lastSentValue < 0 && lastSentValue >= -3) {
            shouldSend = true;
        }

        if (!shouldSend) {
            return;
        }

        api.uploadCustomData(session, new TaskCallback() {
            @Override
            public void onTaskFailure() {
                Long lastSent = CustomDataSender.this.lastSent.get(key);
                if (lastSent == null) {
                    CustomDataSender.this.lastSent.put(key, -1L);
                } else {
                    CustomDataSender.this.lastSent.put(key, lastSent - 1);
                }
                send(session);
            }

            @Override
            public void onTaskSuccess(Object data) {
                final long now = System.currentTimeMillis();
                lastSent.put(key, now);
                Logger.debug("Succeed to send the custom data for %s at %d", key, now);
            }
        });
    }
}
