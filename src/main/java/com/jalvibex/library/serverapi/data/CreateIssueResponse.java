/*
 * Answer to the issues POST: ok with a result holding the issue id and the upload endpoint, or an
 * error. It is Serializable together with its nested types.
 */
package com.jalvibex.library.serverapi.data;

import java.io.Serializable;

/** The server's answer to an issue: where to upload the bundle, or an error. */
public class CreateIssueResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean ok;
    public Error error;
    public Result result;

    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;

        public String issue_id;
        public String endpoint;
    }

    @Override
    public String toString() {
        // result is left out, so logging the response doesn't print the upload endpoint.
        return "CreateIssueResponse{ok=" + ok + ", error=" + error + "}";
    }
}
