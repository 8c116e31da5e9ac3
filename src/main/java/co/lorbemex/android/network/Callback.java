/*
 * Receives either a Result2 or an error for a sent HttpRequest.
 */
package co.lorbemex.android.network;

public interface Callback<T> {
    void onResponse(HttpRequest request, Result2<T> response);
    void onError(HttpRequest request, Throwable error);
}
