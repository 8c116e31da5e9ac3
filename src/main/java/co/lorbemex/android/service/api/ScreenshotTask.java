/*
 * Runs once from a timer that SmartActionReceiver starts one second after a screenshot broadcast.
 * It calls UjetInternal.startUjetActivity unless the chat, call or in-app IVR activity is already
 * on top.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.internal.UjetInternal;

import java.util.TimerTask;

final class ScreenshotTask extends TimerTask {

    final SmartActionReceiver outer;

    ScreenshotTask(SmartActionReceiver outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The check uses the application context held by the receiver.
        final boolean onChatOrCallScreen = AndroidUtils.isActivityOnTop(outer.context.getApplicationContext(),
                UjetChatActivity.class, UjetCallActivity.class, UjetInAppIvrActivity.class);

        if (!onChatOrCallScreen) {
            UjetInternal.startUjetActivity();
        }
    }
}
