/*
 * Turns the create-call HTTP response into a CallRequestCallback outcome, saving a created call in
 * the creator's repository before reporting it.
 */
package co.lorbemex.android.service.call;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.data.model.Call2;

import java.net.HttpURLConnection;

final class CreateCallCallback implements Callback<Call2> {
    final CallCreator creator;
    final CallCreator.CallRequestCallback callback;

    CreateCallCallback(CallCreator creator, CallCreator.CallRequestCallback callback) {
        this.creator = creator;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpRequest httpRequest, Result2<Call2> result) {
        if (result.code == HttpURLConnection.HTTP_OK) {
            Call2 call = result.body;
            // A 200 with no body counts as an invalid response and is reported as code 0 with no
            // message, the same as a transport error.
            if (call != null) {
                // Saved before the callback runs, so code reacting to onCallCreated can already
                // read it from the repository.
                creator.repository.setCall(call);
                callback.onCallCreated(call);
            } else {
                // Invalid response
                callback.onError(0, null);
            }
        } else {
            // A non-200 status passes the server code and errorMessage through, for example 422
            // with its message.
            callback.onError(result.code, result.errorMessage);
        }
    }

    @Override
    public void onError(HttpRequest request, Throwable throwable) {
        callback.onError(0, null);
    }
}
