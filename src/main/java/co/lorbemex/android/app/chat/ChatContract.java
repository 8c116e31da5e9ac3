/*
 * Declares the two interfaces that connect the chat screen and its presenter. ChatScreen lists the
 * display operations the presenter drives. ChatView lists the screen-side events the presenter
 * answers. ChatPresenter implements ChatView and holds a ChatScreen, so each screen change comes
 * from a ChatView or ChatController call and passes through the presenter into ChatScreen.
 */
package co.lorbemex.android.app.chat;

import co.lorbemex.android.app.chat.a.MessageStore;
import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.enums.RequestType;

final class ChatContract {

    /**
     * Display surface driven by the presenter; of its declared methods, only isSmartActionShowing
     * returns a value.
     */
    interface ChatScreen extends AttachableView {

        void setTitle(String title);

        void setPlaceholder(String text);

        void setFooter(String text);

        void setBusy(boolean busy);

        void setHeader(String text);

        void setAgentName(String text);

        void setAgentStatus(String text);

        void setOnlineIndicator(boolean online);

        void showStatus(String text);

        void hideStatus();

        /**
         * ChatPresenter passes true with a message for a 409 error or a system text, and false
         * with null from hideTyping.
         */
        void showError(boolean givenDataAvailable, String text);

        void setRefreshing(boolean refreshing);

        void setInputVisible(boolean visible);

        void showKeyboard();

        void hideKeyboard();

        void clearInput();

        /**
         * Receives the MessageStore that ChatPresenter.onChatLoaded is given.
         */
        void setModel(MessageStore messageStore);

        void showSmartAction(RequestType action);

        void hideSmartAction();

        boolean isSmartActionShowing();

        void setAttachmentEnabled(boolean enabled);

        void setRatingVisible(boolean visible);

        void setSendEnabled(boolean enabled);

        void setTyping(boolean typing);
    }

    interface ChatView extends Startable {

        void showText(String text);

        void showSubtitle(String text);

        void showInputText(String text);

        void onResend(BaseChatMessage m);

        void showMessage(ChatMessage message);

        void showTyping();

        void hideTyping();

        void showLoading();

        void showInitialState();

        void showRetry();

        void hideRetry();

        void showDialog();

        void hideDialog();
    }
}
