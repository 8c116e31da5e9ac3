/*
 * Lists the HTTP methods the request code uses, each with its verb string.
 */
package co.lorbemex.android.http.method;

public enum HttpMethod {
    Get("GET"),
    Post("POST"),
    Put("PUT"),
    Patch("POST"),
    Delete("DELETE");

    public final String value;

    HttpMethod(String value) {
        this.value = value;
    }
}
