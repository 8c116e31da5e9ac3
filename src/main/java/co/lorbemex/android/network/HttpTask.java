/*
 * Performs one HttpRequest synchronously on the calling thread. It opens a connection, applies the
 * timeouts, method and headers, then writes either the multipart parts or a raw UTF-8 body. It
 * then passes the status, body stream and headers to the HttpCallback, and I/O errors go to
 * onFailure instead. The stream and connection are closed as soon as run returns, so a callback
 * must read the body inside onResponse, as AuthManager does before posting to the main thread.
 */
package co.lorbemex.android.network;

import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.URLUtil;

import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.http.multipart.MultipartWriter;
import co.lorbemex.android.libs.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpTask implements Runnable {
    private final HttpRequest request;
    private final HttpCallback callback;
    private final boolean verbose;

    static {
        // Installs a process-wide default socket factory for every HttpsURLConnection, once, when
        // the class loads. If setup throws, the error is only printed and the platform default
        // stays.
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * This form logs the method, URL, status and elapsed seconds for each call; the three-argument
     * form turns that logging off.
     */
    public HttpTask(HttpRequest task, HttpCallback reporter) {
        this.request = task;
        this.verbose = true;
        this.callback = reporter;
    }

    public HttpTask(HttpRequest task, HttpCallback reporter, byte channel) {
        this.request = task;
        this.callback = reporter;
        this.verbose = false;
    }

    @Override
    public void run() {
        final long startTime = SystemClock.elapsedRealtime();
        HttpURLConnection conn = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(request.url);
            if (URLUtil.isHttpUrl(request.url)) {
                // HTTP
                conn = (HttpURLConnection) url.openConnection();
            } else {
                // HTTPS
                conn = (HttpsURLConnection) url.openConnection();
            }

            conn.setDoInput(true);
            // The same value is used for both connect and read. For example, a timeout of 15000
            // waits up to 15 s for each, and 0 gives 60 s for each.
            if (request.timeout > 0) {
                conn.setReadTimeout(request.timeout);
                conn.setConnectTimeout(request.timeout);
            } else {
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
            }
            conn.setRequestMethod(request.method.value);
            if (request.headers != null) {
                for (Map.Entry<String, String> e : request.headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (request.method != HttpMethod.Get) {
                // For Patch, the override header is sent in addition to the method already set on
                // the connection.
                if (request.method == HttpMethod.Patch) {
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                }
            }

            // When parts are present, the multipart path is taken and any raw body is ignored.
            // After all parts are written, a CRLF and the closing "--boundary--" line end the
            // payload. Closing the writer also closes the connection's output stream.
            if (request.parts != null && request.parts.length > 0) {
                // The end point is a multi-part API
                MultipartWriter multipart = new MultipartWriter(conn);
                multipart.outputStream = multipart.connection.getOutputStream();
                multipart.writer = new PrintWriter(new OutputStreamWriter(multipart.outputStream, multipart.charset), true);
                for (MultipartPart p : request.parts) {
                    multipart.writePart(p);
                }
                multipart.writer.append("\r\n").flush();
                multipart.writer.append("--" + multipart.boundary + "--").append("\r\n");
                multipart.writer.close();
            } else if (!TextUtils.isEmpty(request.body)) {
                // Raw body
                conn.setDoOutput(true);
                // setDoOutput must come before getOutputStream. An empty or null body skips this
                // block, so no request body is sent.
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(request.body.getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            }

            int responseCode = conn.getResponseCode();
            // Only 2xx statuses read the normal stream. Any other code, such as 304 or 404, reads
            // the error stream, which HttpURLConnection may return as null when there is no data.
            if (200 <= responseCode && responseCode < 300) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }

            if (verbose) {
                Logger.infof("%s %s => %d (%.2fs)",
                        request.method,
                        request.url,
                        responseCode,
                        (SystemClock.elapsedRealtime() - startTime) / 1000.0f);
            }

            // The callback runs on this same thread, before the finally block closes the stream.
            if (callback != null) {
                HttpResponse response = new HttpResponse(responseCode, inputStream,
                        conn.getHeaderFields());
                callback.onResponse(request, response);
            }
        } catch (IOException e) {
            // getResponseCode failures land here too, so onFailure covers both connect and
            // response errors. Exceptions other than IOException are not caught and propagate out
            // of run.
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(request, e);
            }

            if (verbose) {
                Logger.warn("[Failed %s] %s %s (%.2fs)", e.getMessage(), request.method,
                        request.url, (SystemClock.elapsedRealtime() - startTime) / 1000.0f);
            }
        } finally {
            // Runs after either callback has returned, which is why the body cannot be read later
            // on another thread.
            if (inputStream != null) {
                IoUtils2.closeQuietly((Closeable) inputStream);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
