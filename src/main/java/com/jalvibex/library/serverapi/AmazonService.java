/*
 * Sends a bundle file to a storage URL with a single HTTP PUT through the caller's OkHttp client
 * and returns the response.
 */
package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Uploads a bundle to the storage address the server gave for it. */
public class AmazonService {

    /** PUT of the file, with its Base64 MD5 for the storage to check; an empty type is a zip. */
    public Response uploadBundle(OkHttpClient client, String endpoint, File bundle, String contentType, String md5) throws IOException {
        // Example: a null or empty contentType gives application/zip; any other text is parsed as
        // given.
        final MediaType type = MediaType.parse(contentType == null || contentType.isEmpty() ? "application/zip" : contentType);
        // The body is read from the file when the call runs, so the file has to stay in place
        // until execute returns.
        final Request.Builder request = new Request.Builder().url(endpoint).put(RequestBody.create(bundle, type));
        // With no md5, no Content-MD5 header is sent, and the storage has no checksum to compare
        // the upload with.
        if (md5 != null) {
            request.header("Content-MD5", md5);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return response;
        }
    }
}
