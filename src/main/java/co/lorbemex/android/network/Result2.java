/*
 * Carries a response's status code, headers, and either a parsed body or an error message, leaving
 * the other null.
 */
package co.lorbemex.android.network;

public final class Result2<T> {
    public final int code;
    private final String url;
    public final T body;
    public final String errorMessage;
    public final Headers2 headers;

    public Result2(int code, String url, Object body, Headers2 headers) {
        this.code = code;
        this.url = url;
        // This cast is unchecked, so a body that does not match T fails only where the caller
        // reads it.
        this.body = (T) body;
        this.errorMessage = null;
        this.headers = headers;
    }

    public Result2(int code, String url, String errorMessage, Headers2 headers) {
        this.code = code;
        this.url = url;
        this.body = null;
        this.errorMessage = errorMessage;
        this.headers = headers;
    }
}
