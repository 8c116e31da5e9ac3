/*
 * A server error's code and message; it is Serializable because CreateIssueResponse, which holds
 * one, is.
 */
package com.jalvibex.library.serverapi.data;

import java.io.Serializable;

/** An error the server answers with: its code and message. */
public class Error implements Serializable {
    private static final long serialVersionUID = 1L;

    public int code;
    public String message;

    @Override
    public String toString() {
        return "Error{code=" + code + ", message=" + message + "}";
    }
}
