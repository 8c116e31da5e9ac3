/*
 * Answer to the sessions POST, stored by JalvibexSession. The fields follow the JSON keys, so
 * isInvalid is read from a key of exactly that name.
 */
package com.jalvibex.library.serverapi.data;

/** The server's session: the access token for its requests, or an error. */
public class CreateSessionResponse {
    public boolean ok;
    public Error error;
    public Result result;

    public static class Result {
        public String access_token;
        /** The app is not known (or no longer served): nothing is sent. */
        public boolean isInvalid;
    }
}
