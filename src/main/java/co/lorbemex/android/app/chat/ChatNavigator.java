/*
 * Declares the send, resend and exit actions the presenter hands off; ChatPresenter ignores every
 * boolean they return.
 */
package co.lorbemex.android.app.chat;

import co.lorbemex.android.data.chat.message.base.BaseChatMessage;

public interface ChatNavigator {
    boolean onResend(BaseChatMessage m);

    boolean onEnd();

    boolean onSend(String text);

    boolean onDismiss();

    boolean onExit();
}
