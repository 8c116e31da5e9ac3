/*
 * Receives the result of the verify request sent by SmartActionReceiver; both the error handler
 * and the response handler are empty, so the VerifiedResponse is never read.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.response.VerifiedResponse;

final class VerifyCallback implements Callback<VerifiedResponse> {
    final SmartActionReceiver outer;

    VerifyCallback(SmartActionReceiver outer) {
        this.outer = outer;
    }

    @Override
    public void onError(HttpRequest request, Throwable t) {
    }

    @Override
    public void onResponse(HttpRequest request, Result2<VerifiedResponse> result) {

    }
}
