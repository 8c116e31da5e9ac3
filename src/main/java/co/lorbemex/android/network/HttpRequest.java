/*
 * Describes one HTTP call: its method, full URL, optional body or multipart parts, headers and
 * timeout. HttpTask reads these to run the call. RequestBuilder gathers a base URL and an optional
 * suffix, `{key}` path placeholders, query parameters, a body with its Content-Type, headers and
 * parts. Then build() resolves the URL once and copies the results into a new request. The request
 * setters can still rewrite the URL or body with regular expressions after it is built.
 */
package co.lorbemex.android.network;

import android.net.Uri;

import co.lorbemex.android.http.method.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {
    /**
     * Timeout in milliseconds for both connect and read. Zero means HttpTask falls back to its own
     * default.
     */
    int timeout;

    public HttpMethod method;
    public String url;
    String body;
    /**
     * Null when no header was ever set.
     */
    HashMap<String, String> headers;
    MultipartPart[] parts;

    private HttpRequest(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    /**
     * toReplace is a regular expression, so characters such as '.' or '?' match as patterns unless
     * escaped.
     */
    public final void replaceInUrl(String toReplace, String replaceTo) {
        url = url.replaceAll(toReplace, replaceTo);
    }

    /**
     * A no-op when there is no body, so a request without a body stays without one.
     */
    public final void replaceInBody(String toReplace, String replaceTo) {
        if (body != null) {
            body = body.replaceAll(toReplace, replaceTo);
        }
    }

    public final void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    @Override
    public final String toString() {
        return "[" + method + "] " + url;
    }

    public static final class RequestBuilder {
        private String url;
        private String urlSuffix;
        private String body;
        private HttpMethod method;
        private HashMap<String, String> headers;
        private HashMap<String, Object> queryParams;
        private HashMap<String, Object> pathParams;

        public int timeout;
        private ArrayList<MultipartPart> parts;

        public RequestBuilder(String url, HttpMethod method) {
            this.url = url;
            this.method = method;
        }

        public RequestBuilder(String url, String urlSuffix, HttpMethod method) {
            this.url = url;
            this.urlSuffix = urlSuffix;
            this.method = method;
        }

        private String buildUrl() {
            if ( pathParams != null) {
                for (Map.Entry<String, Object> p : pathParams.entrySet()) {
                    if ( url != null ) {
                        url = url.replaceAll(String.format("\\{%s\\}", p.getKey()), p.getValue().toString());
                    }

                    if ( urlSuffix != null ) {
                        urlSuffix = urlSuffix.replaceAll(String.format("\\{%s\\}", p.getKey()), p.getValue().toString());
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(url);
            if ( urlSuffix != null ) {
                sb.append(urlSuffix);
            }
            // Query parameters with null values are left out. The order follows HashMap iteration,
            // not insertion. Keys and values are percent-encoded by Uri.encode, so "a b" becomes
            // "a%20b".
            if ( queryParams != null && queryParams.size() > 0 ) {
                int i = 0;
                for (Map.Entry<String, Object> p : queryParams.entrySet()) {
                    if ( p.getValue() != null ) {
                        // i only counts appended entries, so a skipped null value never uses up
                        // the "?". With {x=null, y=1}, the result is "?y=1".
                        sb.append(++i == 1 ? "?" : "&");
                        sb.append(Uri.encode(p.getKey()));
                        sb.append("=");
                        sb.append(Uri.encode(p.getValue().toString()));
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Sets body to be a raw JSON document
         */
        public final RequestBuilder jsonBody(final String body) {
            // Goes through header(), so a later textBody or jsonBody call replaces both the body
            // and the Content-Type.
            this.body = body;
            header("Content-Type", "application/json; charset=UTF-8");
            return this;
        }

        /**
         * Adds a query parameter and its value
         */
        public final RequestBuilder queryParam(String key, Object value) {
            if ( queryParams == null ) {
                queryParams = new HashMap<>();
            }
            queryParams.put(key, value);
            return this;
        }

        /**
         * Adds a path parameter and its value
         */
        public final RequestBuilder pathParam(String key, Object value) {
            if ( pathParams == null ) {
                pathParams = new HashMap<>();
            }
            pathParams.put(key, value);
            return this;
        }

        /**
         * Sets body to be a raw plain String document
         */
        public final RequestBuilder textBody(final String body) {
            this.body = body;
            header("Content-Type", "text/plain; charset=UTF-8");
            return this;
        }

        /**
         * Sets header with its key and value
         */
        public final RequestBuilder header(final String key, final String value) {
            // A repeated key replaces the earlier value; only one value is kept per header name.
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }

        public final RequestBuilder addParts(MultipartPart... parts) {
            if (this.parts == null) {
                this.parts = new ArrayList<>();
            }
            Collections.addAll(this.parts, parts);
            return this;
        }

        /**
         * The URL is resolved here, at build time, so path and query parameters added after
         * build() have no effect on the returned request.
         */
        public final HttpRequest build() {
            final String url = buildUrl();
            HttpRequest task = new HttpRequest(url, method);
            if (parts != null) {
                task.parts = parts.toArray(new MultipartPart[parts.size()]);
            }
            if (body != null) {
                task.body = body;
            }
            // The builder's map is handed over, not copied, so later header() calls on this
            // builder also change the built request.
            if (headers != null) {
                task.headers = headers;
            }
            // A timeout of zero or below is left unset, and HttpTask then uses 60000 ms.
            if (timeout > 0) {
                task.timeout = timeout;
            }
            return task;
        }
    }
}
