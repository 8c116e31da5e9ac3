/*
 * Presenter that keeps the latest typed text, gates the send button to 1 to 255 characters and
 * warns near the limit. On send it clears the repository's ongoing smart action, then either
 * broadcasts the text through the view when no communication session is ongoing, or posts it to
 * the session through the API client. Every send path ends in cancel(), which clears the smart
 * action again and dismisses the view, whatever the HTTP result.
 */
package co.lorbemex.android.app.request.text;

import androidx.annotation.NonNull;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.libs.logging.Logger;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Presenter of the text request dialog. Talks to the repository and the API.
 */

final class TextRequestPresenter implements TextRequestContract.Presenter {

    private final LocalRepository repository;
    private final TextRequestContract.View2 view;
    private final UjetApiClient api;

    /**
     * This holds the last text from onTextChanged, and start() sets it to "" only when it is unset.
     */
    private String text;

    TextRequestPresenter(LocalRepository repository,
                         UjetApiClient api,
                         @NonNull TextRequestContract.View2 view) {
        this.repository = repository;
        this.view = Preconditions.requireNonNullValue(view);
        this.api = Preconditions.requireNonNullValue(api);
    }

    @Override
    public void start() {
        // Keeps sendText from passing null when no edit has happened yet.
        if (text == null) {
            text = "";
        }
    }

    @Override
    public final void onTextChanged(String text) {
        this.text = text;
        // Here text and this.text are the same value: 0 characters or 256 and more disable
        // sending, for example.
        view.setSendEnabled(text.length() > 0 && this.text.length() <= 255);
        // warn once the text passes 87.5% of the 255 character limit
        if(this.text.length() > 223.125F){
            // The first length shown is 224, since 223 is still below the threshold.
            view.showTextLimit(this.text.length());
        }else{
            view.hideLengthWarning();
        }
    }

    @Override
    public final void sendText() {
        repository.clearOngoingSmartAction();
        final Session session = repository.getOngoingCommunication();
        // We can consider it is a SmartAction request
        // if we don't have an ongoing communication.
        if (session == null) {
            // Send result to SmartAction
            view.sendSmartActionText(text);
            // After handing the text to the broadcast, the dialog is closed the same way as a user
            // cancel.
            cancel();
            return;
        }

        // The text goes to the session's resource path and id, and the callback closes the dialog
        // on success, on any other status (only logged) and on error alike.
        api.sendTextMessage(session.getResourcePath(),
                session.getId(),
                text,
                new Callback<Map>() {
                    @Override
                    public void onResponse(HttpRequest request, Result2<Map> response) {
                        if (response.code == HttpURLConnection.HTTP_OK) {
                            Logger.d("Send text");
                        } else {
                            Logger.w("Send text failed with code : %d", response.code);
                        }
                        cancel();
                    }

                    @Override
                    public void onError(HttpRequest request, Throwable error) {
                        Logger.d(error, "Send text failed");
                        cancel();
                    }
                });
    }

    @Override
    public final void cancel() {
        // Called from the cancel button, onDismissRequested and every send outcome.
        repository.clearOngoingSmartAction();
        view.dismissView();
    }
}
