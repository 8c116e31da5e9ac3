/*
 * Pairs a view that enables the send button, shows or hides a length warning, broadcasts text and
 * dismisses itself with a presenter that takes text edits, send and cancel.
 */
package co.lorbemex.android.app.request.text;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

/**
 * Contract between the text request dialog and its presenter.
 */
final class TextRequestContract {

    interface View2 extends AttachableView {

        void setSendEnabled(boolean enabled);

        void showTextLimit(int length);

        void sendSmartActionText(String text);

        void hideLengthWarning();

        void dismissView();
    }

    interface Presenter extends Startable {

        void onTextChanged(String text);

        void sendText();

        void cancel();
    }
}
