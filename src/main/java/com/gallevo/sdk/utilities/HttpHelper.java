/*
 * Carries the SDK's HTTP traffic through static entry points that forward to one
 * SdkHttpFunctionProvider built when the class loads. GET requests go through HttpsURLConnection,
 * while JSON posts, log posts and file uploads use a shared OkHttpClient. Base URLs come either
 * from an explicit region or from the region in the saved Gallevo configuration. Each completed
 * GET or post hands its status and body stream to getResponse, which reads 200 and 400 bodies into
 * an HttpResult and broadcasts a local network event with timing and byte counts. Uploads report
 * only success or failure.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.engine.DataPointSerializer;
import com.gallevo.sdk.engine.FileEntry;
import com.gallevo.sdk.engine.LocalBroadcaster;
import com.gallevo.sdk.engine.GallevoSharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Used as the connect, read and whole-call limit of the shared client and as the connect and
     * read limit on each GET connection; uploads replace it with their own values.
     */
    private static final int HTTP_TIME_OUT_MILLISECS = 20000;

    /**
     * Declared as the empty interface, so every entry point casts it to SdkHttpFunctionProvider,
     * and assigning any other implementation would make those casts throw ClassCastException.
     */
    private static HttpFunctionProvider provider;

    static {
        // Built once at class load, so every caller shares this one provider and its OkHttpClient.
        provider = new SdkHttpFunctionProvider();
    }

    /**
     * The null region makes get derive the base URL from the saved configuration at call time.
     */
    public static HttpResult getWithHeaders(String dataType, Context context, String getEndpoint,
                                            String authorization, Headers headers) {
        return ((SdkHttpFunctionProvider) provider).get(dataType, context, getEndpoint,
                authorization, headers, null);
    }

    /**
     * Sends the user id as an X-User-Id header and takes the base URL from the given region
     * instead of the saved one.
     */
    public static HttpResult getWithUserId(String dataType, Context context, String getEndpoint,
                                           String authorization, String userId, GallevoRegion region) {
        return ((SdkHttpFunctionProvider) provider).get(dataType, context, getEndpoint,
                authorization, Headers.of("X-User-Id", userId), region);
    }

    /**
     * The JSON is serialized with toString, so the request body is the compact text of the object.
     */
    public static HttpResult postJson(String dataType, Context context, String contentEndpoint,
                                      JSONObject contentJson, String authorization) {
        return ((SdkHttpFunctionProvider) provider).post(dataType, context, contentEndpoint,
                contentJson, authorization, HTTP_TIME_OUT_MILLISECS);
    }

    public static HttpResult postJsonArray(String dataType, Context context, String contentEndpoint,
                                           JSONArray contentJson, String authorization) {
        return ((SdkHttpFunctionProvider) provider).post(dataType, context, contentEndpoint,
                contentJson, authorization, HTTP_TIME_OUT_MILLISECS);
    }

    public static HttpResult postJsonArrayWithTimeout(
            String dataType,
            Context context,
            String contentEndpoint,
            JSONArray contentJson,
            String authorization,
            int timeoutInMillis) {
        return ((SdkHttpFunctionProvider) provider).post(dataType, context, contentEndpoint,
                contentJson, authorization, timeoutInMillis);
    }

    /**
     * Only true or false comes back; upload status codes and response bodies are not exposed, and
     * no network event is broadcast.
     */
    public static boolean uploadFile(Context context, File file, String uploadEndPoint, String authorization,
                                     String dataType, GallevoRegion region) {
        return ((SdkHttpFunctionProvider) provider).upload(context, file, uploadEndPoint, authorization,
                dataType, region);
    }

    /**
     * Goes through postLog, which encodes the string with DataPointSerializer and does not check
     * whether uploads are disabled.
     */
    public static HttpResult postLog(String dataType, Context context, String contentEndpoint,
                                     String contentString, String authorization) {
        return ((SdkHttpFunctionProvider) provider).postLog(dataType, context, contentEndpoint,
                contentString, authorization);
    }

    public static class SdkHttpFunctionProvider implements HttpFunctionProvider {

        /**
         * Base client for every OkHttp call; upload derives a copy with different timeouts instead
         * of changing this one.
         */
        private OkHttpClient client;

        public SdkHttpFunctionProvider() {
            OkHttpClient client = new OkHttpClient();
            // newBuilder keeps the default client's settings and adds the 20-second connect, read
            // and total call limits.
            this.client = client.newBuilder().connectTimeout(
                    HTTP_TIME_OUT_MILLISECS, TimeUnit.MILLISECONDS
            ).readTimeout(
                    HTTP_TIME_OUT_MILLISECS, TimeUnit.MILLISECONDS
            ).callTimeout(
                    HTTP_TIME_OUT_MILLISECS, TimeUnit.MILLISECONDS
            ).build();
        }

        public HttpResult get(String dataType, Context context, String getEndpoint,
                              String authorization, Headers headers, GallevoRegion region) {
            // Requests with dataType "auth" still go out when uploads are disabled in the
            // manifest; every other GET returns code 99 with no bodies and sends no network event.
            if (ManifestMetadata.isUploadDisabled(context) && !dataType.equals("auth")) {
                return new HttpResult(99, null, null);
            }

            HttpsURLConnection connection = null;

            try {
                // Timing starts before the connection opens and ends once the status line has been
                // read, so the reported request time leaves out reading the body.
                long requestStartTime = SdkClock.getCurrentTime();
                // The cast needs the base URL to use https; without a region, getBaseUrl reads the
                // region from saved preferences.
                connection = (HttpsURLConnection) (
                        region != null
                                ? new URL(PublicApiUtility.getApiBaseUrl(region) + getEndpoint)
                                : new URL(getBaseUrl(context) + getEndpoint))
                        .openConnection();
                SdkUtils.setRequestHeaders(context, connection, authorization, headers);
                connection.setConnectTimeout(HTTP_TIME_OUT_MILLISECS);
                connection.setReadTimeout(HTTP_TIME_OUT_MILLISECS);

                int responseCode = connection.getResponseCode();
                long requestEndTime = SdkClock.getCurrentTime();

                InputStream inputStream = null;

                // Only 200 and 400 get a stream, the same two codes getResponse reads; for any
                // other status the stream stays null and nothing is read.
                if (connection.getResponseCode() == 200) {
                    inputStream = connection.getInputStream();
                } else if (connection.getResponseCode() == 400) {
                    inputStream = connection.getErrorStream();
                }

                // try-with-resources accepts the null stream and closes only a real one; the
                // upload size of 0 makes a GET's data size its response length alone.
                try (InputStream response = inputStream) {
                    return getResponse(context, response, responseCode, requestEndTime - requestStartTime,
                            0, dataType, "GET");
                }
            } catch (IOException e) {
                // Any IO failure, including a malformed URL or a timeout, comes back as code 404
                // with no bodies, and no network event is sent.
                SdkLogger.debug("HTTPHelperFunctions$SdkHttpFunctionProvider", "get",
                        "HTTP GET Error=" + e.toString());
                return new HttpResult(404, null, null);
            } finally {
                // disconnect runs on every path, after the inner try has already closed the
                // stream.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public HttpResult post(String dataType, Context context, String contentEndpoint,
                               Object contentObject, String authorization, int timeOutInMillis) {
            // Unlike get, there is no "auth" exemption: a disabled-upload manifest setting returns
            // 99 before any body is built.
            if (ManifestMetadata.isUploadDisabled(context)) {
                return new HttpResult(99, null, null);
            }

            Response response = null;

            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
            // The start time is taken before serialization, so request time covers toString,
            // request building and the call, but not reading the response body.
            long requestStartTime = SdkClock.getCurrentTime();
            // contentObject must be non-null; this line runs outside the try, so a failure here
            // reaches the caller instead of becoming a 404.
            String content = contentObject.toString();
            RequestBody body = RequestBody.create(MEDIA_TYPE, content);

            try {
                Request.Builder requestBuilder = new Request.Builder()
                        .url(new URL(getBaseUrl(context) + contentEndpoint))
                        .post(body);
                // Headers are added to the builder before build, since the built Request cannot be
                // changed afterwards.
                SdkUtils.addAuthHeaders(context, requestBuilder, authorization);
                Request request = requestBuilder.build();

                // execute blocks the calling thread until the response headers arrive or the
                // shared client's 20-second limits run out.
                response = client.newCall(request).execute();
                long requestEndTime = SdkClock.getCurrentTime();

                SdkLogger.verbose(
                        "HTTPHelperFunctions$SdkHttpFunctionProvider",
                        "doPost",
                        "Payload = %s", content
                );

                // Counts UTF-8 bytes, not characters: the body {"a":"é"} has 9 characters but 10
                // bytes.
                int uncompressedByteCount =
                        content.getBytes(StandardCharsets.UTF_8).length;

                int responseCode = response.code();

                InputStream inputStream = response.body() != null
                        ? response.body().byteStream() : null;

                // A missing body returns the bare status code and skips getResponse, so no network
                // event is broadcast for it.
                if (inputStream == null) {
                    SdkLogger.debug(
                            "HTTPHelperFunctions$SdkHttpFunctionProvider",
                            "doPost",
                            "HTTP POST Error=  response body is null"
                                    + "  dataType= " + dataType
                    );
                    return new HttpResult(responseCode, null, null);
                }

                // This inner catch covers reading and closing the body stream; the outer catch
                // covers URL building and the call itself.
                try (InputStream stream = inputStream) {
                    return getResponse(context, stream, responseCode,
                            requestEndTime - requestStartTime,
                            uncompressedByteCount,
                            dataType,
                            "POST");
                } catch (IOException e) {
                    SdkLogger.debug(
                            "HTTPHelperFunctions$SdkHttpFunctionProvider",
                            "doPost",
                            "HTTP POST Error="
                                    + e.toString()
                                    + " dataType= " + dataType);
                    return new HttpResult(404, null, null);
                }
            } catch (IOException e) {
                SdkLogger.debug(
                        "HTTPHelperFunctions$SdkHttpFunctionProvider",
                        "doPost",
                        "HTTP POST Error="
                                + e.toString()
                                + " dataType= " + dataType);
                return new HttpResult(404, null, null);
            } finally {
                // Closing the Response on every path releases its connection, even after the inner
                // try has closed the stream.
                if (response != null) {
                    response.close();
                }
            }
        }

        // Upload the given file content to given endpoint url

        public boolean upload(Context context, File file, String uploadEndPoint, String authorization,
                              String dataType, GallevoRegion region) {
            // Disabled uploads return false without touching the file or the network.
            if (ManifestMetadata.isUploadDisabled(context)) {
                return false;
            }

            // Built from the shared client so it keeps its other settings; connect and read get 10
            // seconds each, and a call timeout of 0 removes OkHttp's overall deadline, so a large
            // file is not cut off by a total time limit.
            OkHttpClient uploadClient = client.newBuilder().connectTimeout(
                    10000, TimeUnit.MILLISECONDS
            ).readTimeout(
                    10000, TimeUnit.MILLISECONDS
            ).callTimeout(
                    0, TimeUnit.MILLISECONDS
            ).build();

            try {
                // OkHttp reads the file while the call runs, not here, so a missing or unreadable
                // file shows up as an exception from execute and is caught below.
                RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
                // The base URL comes only from the region argument, never from the saved
                // configuration.
                Request.Builder requestBuilder = new Request.Builder()
                        .url(new URL(PublicApiUtility.getApiBaseUrl(region) + uploadEndPoint))
                        .post(fileBody);
                // Unlike the posts, which use addAuthHeaders, the upload headers also receive the
                // dataType.
                SdkUtils.addCommonHeaders(context, requestBuilder, authorization, dataType);

                // Any non-2xx code is collapsed into false.
                try (Response response = uploadClient.newCall(requestBuilder.build()).execute()) {

                    if (response.isSuccessful()) {
                        SdkLogger.debug("HTTPHelperFunctions$SdkHttpFunctionProvider", "uploadFile", "File uploaded");
                        return true;
                    } else {
                        SdkLogger.debug("HTTPHelperFunctions$SdkHttpFunctionProvider", "uploadFile",
                                "Failed to upload file");
                    }
                }
            } catch (UnknownHostException | UnsupportedEncodingException e) {
                SdkLogger.error("HTTPHelperFunctions$SdkHttpFunctionProvider", "uploadFile",
                        "Error: " + e.getLocalizedMessage());
            } catch (Exception e) {
                // Everything else, including file read errors and timeouts during the call, is
                // logged as an error and also leads to false.
                SdkLogger.error("HTTPHelperFunctions$SdkHttpFunctionProvider", "uploadFile",
                        "Other Error: " + e.getLocalizedMessage());
            }
            return false;
        }

        /**
         * Follows the same steps as post, but the body comes from
         * DataPointSerializer.encodeString, a Content-Encoding: gzip header is added, and there is
         * no upload-disabled check.
         */
        public HttpResult postLog(String dataType, Context context, String contentEndpoint,
                                  String contentObject, String authorization) {
            DataPointSerializer dataPointSerializer = new DataPointSerializer();

            Response response = null;

            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
            long requestStartTime = SdkClock.getCurrentTime();

            try {
                // Encoding happens after the start time is taken, so its cost is counted in the
                // reported request time.
                RequestBody body = RequestBody.create(MEDIA_TYPE, dataPointSerializer.encodeString(contentObject));
                Request.Builder requestBuilder = new Request.Builder()
                        .url(new URL(getBaseUrl(context) + contentEndpoint))
                        .addHeader("Content-Encoding", "gzip")
                        .post(body);
                SdkUtils.addAuthHeaders(context, requestBuilder, authorization);
                Request request = requestBuilder.build();

                response = client.newCall(request).execute();
                long requestEndTime = SdkClock.getCurrentTime();

                SdkLogger.verbose(
                        "HTTPHelperFunctions$SdkHttpFunctionProvider",
                        "postLog",
                        "Payload = %s", contentObject
                );

                // Measures the raw string, not the encoded body that is sent: 1,000 bytes of log
                // text count as 1,000 whatever size encodeString produces.
                int uncompressedByteCount =
                        contentObject.getBytes(StandardCharsets.UTF_8).length;

                int responseCode = response.code();

                InputStream inputStream = response.body() != null
                        ? response.body().byteStream() : null;

                if (inputStream == null) {
                    SdkLogger.debug(
                            "HTTPHelperFunctions$SdkHttpFunctionProvider",
                            "postLog",
                            "HTTP POST Error=  response body is null"
                                    + "  dataType= " + dataType
                    );
                    return new HttpResult(responseCode, null, null);
                }

                try (InputStream stream = inputStream) {
                    return getResponse(context, stream, responseCode,
                            requestEndTime - requestStartTime,
                            uncompressedByteCount,
                            dataType,
                            "POST");
                } catch (IOException e) {
                    SdkLogger.debug(
                            "HTTPHelperFunctions$SdkHttpFunctionProvider",
                            "postLog",
                            "HTTP POST Error="
                                    + e.toString()
                                    + " dataType= " + dataType);
                    return new HttpResult(404, null, null);
                }
            } catch (IOException e) {
                SdkLogger.debug(
                        "HTTPHelperFunctions$SdkHttpFunctionProvider",
                        "postLog",
                        "HTTP POST Error="
                                + e.toString()
                                + " dataType= " + dataType);
                return new HttpResult(404, null, null);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

        /**
         * Packs the outcome into a FileEntry and sends it through LocalBroadcaster with action
         * "network_event", the same string used as the extra's key. Receivers must register for
         * that action. Whether the network is unmetered is read when the event is sent, not when
         * the request started.
         */
        private static void sendNetworkEvent(Context context, String dataType, boolean isSuccess,
                                             long requestTime, long dataSize) {
            boolean isNetworkUnmetered = SdkUtils.isUnmeteredNetwork(context);
            FileEntry fileEntry = new FileEntry(dataType, isSuccess, isNetworkUnmetered,
                    dataSize, requestTime);
            Intent i = new Intent();
            i.setAction("network_event");
            i.putExtra("network_event", fileEntry);
            LocalBroadcaster.getInstance(context).sendBroadcast(i);
        }

        /**
         * Shared by get, post and postLog. A 200 body goes into the first buffer and counts as
         * success, a 400 body goes into the second buffer and counts as failure, and any other
         * code reads nothing and reports only the upload size. Example: a 250-byte POST answered
         * by 200 with 40 bytes reports dataSize 290, and the same POST answered by 500 reports
         * 250.
         */
        private static HttpResult getResponse(Context context, InputStream responseInput,
                                              int responseCode, long requestTime, int dataSizeUpload,
                                              String dataType, String httpVerb) {
            byte[] cbuf = null;
            byte[] errbuf = null;
            int dataSize = 0;
            if (HttpURLConnection.HTTP_OK == responseCode) {
                cbuf = SdkUtils.readStreamBytes(new BufferedInputStream(responseInput));
                SdkLogger.debug("HTTPHelperFunctions$SdkHttpFunctionProvider", "getResponse",
                        "From HTTP " + httpVerb + " connection: code=" +
                                responseCode + " length=" + cbuf.length +
                                " dataType= " + dataType);
                dataSize = dataSizeUpload + cbuf.length;
                sendNetworkEvent(context, dataType, true, requestTime, dataSize);
            } else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                errbuf = SdkUtils.readStreamBytes(new BufferedInputStream(responseInput));
                SdkLogger.debug("HTTPHelperFunctions$SdkHttpFunctionProvider", "getResponse",
                        "From HTTP " + httpVerb + " connection: code=" +
                                responseCode + " length=" + errbuf.length +
                                " dataType= " + dataType);
                dataSize = dataSizeUpload + errbuf.length;
                sendNetworkEvent(context, dataType, false, requestTime, dataSize);
            } else {
                SdkLogger.debug("HTTPHelperFunctions$SdkHttpFunctionProvider", "getResponse",
                        "From HTTP " + httpVerb + " connection: code=" +
                                responseCode + " dataType= " + dataType);
                sendNetworkEvent(context, dataType, false, requestTime, dataSizeUpload);
            }

            // Both buffers stay null for codes other than 200 and 400, so callers must check the
            // code before using either one.
            return new HttpResult(responseCode, cbuf, errbuf);
        }

        /**
         * Region comes from the saved Gallevo configuration on every call, so a region change
         * applies to the next request.
         */
        private static String getBaseUrl(Context context) {
            return PublicApiUtility.getApiBaseUrl(
                    GallevoSharedPreferences.getInstance(context)
                            .getGallevoConfiguration().getRegion()
            );
        }
    }
}
