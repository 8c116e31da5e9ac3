/*
 * Receives the result of a smart-action text message sent by SmartActionReceiver; both the error
 * handler and the response handler are empty, so the outcome is dropped.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;

import java.util.Map;

final class TextCallback implements Callback<Map> {
    final SmartActionReceiver outer;

    TextCallback(SmartActionReceiver outer) {
        this.outer = outer;
    }

    @Override
    public void onError(HttpRequest request, Throwable t) {
    }

    @Override
    public void onResponse(HttpRequest request, Result2<Map> result) {

    }
}
