package co.lorbemex.android.network;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The body stream belongs to the producing HttpTask and is closed when its callback returns.
 */
public final class HttpResponse {
    public int statusCode;
    Headers2 headers;
    public InputStream body;

    public HttpResponse(int code, InputStream body, Map<String, List<String>> headers) {
        this.statusCode = code;
        this.body = body;
        this.headers = new Headers2(headers);
    }
}
