/*
 * Retrofit interface for the server's two POST endpoints. The paths have no leading slash, so they
 * are resolved against the base URL and keep any path it has.
 */
package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The capture server's API. */
public interface JalvibexService {

    @POST("sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    /**
     * Creates an issue; the answer tells where the bundle is to be uploaded.
     */
    @POST("issues")
    Call<CreateIssueResponse> createIssue(@Body CreateIssueRequest request);
}
