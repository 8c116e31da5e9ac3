package co.lorbemex.android.network;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
        // Header names are case-insensitive (as Android's connection gives them); the status line has no name.
        this.headers = new Headers2(new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER));
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null) {
                this.headers.headers.put(e.getKey(), e.getValue());
            }
        }
    }
}
