/*
 * Holds the outcome of one HTTP call as plain public fields set by the constructor.
 */
package com.gallevo.sdk.utilities;

/**
 * Result of one HTTP call: the status code (99 when uploads are disabled), the response body on
 * success and the error body otherwise.
 */
public class HttpResult {
    public final int statusCode;
    /**
     * Not final, unlike the other two fields, so a caller may replace the body after construction.
     */
    public byte[] body;
    public final byte[] errorBody;

    public HttpResult(int statusCode, byte[] body, byte[] errorBody) {
        this.statusCode = statusCode;
        this.body = body;
        this.errorBody = errorBody;
    }
}
