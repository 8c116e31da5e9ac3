/*
 * Blocking network helpers that run on the calling thread. One downloads a URL into a file and
 * reports the outcome through a TaskCallback. The other times a TCP connect to a host.
 */
package co.lorbemex.android.common.util;

import co.lorbemex.android.common.TaskCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Network helpers: file downloads and a latency measurement.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Downloads the URL into the file, on the calling thread; the callback gets the file path,
     * or a failure.
     */
    public static void downloadFile(String url, String filepath, int timeoutMillis, TaskCallback callback) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // getResponseCode sends the request and waits for the status. Any 4xx or 5xx status
            // reports failure before a file is opened; finally still disconnects.
            if (connection.getResponseCode() >= 400) {
                callback.onTaskFailure();
                return;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(filepath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The file is closed before success is reported, so its bytes are on disk when the
            // callback reads the path. Nulling it keeps finally from closing it a second time.
            out.close();
            out = null;
            callback.onTaskSuccess(filepath);
        } catch (IOException e) {
            callback.onTaskFailure();
        } finally {
            // Runs on every path: the streams are closed quietly and the connection is released,
            // whether the download succeeded, returned early or threw.
            IoUtils2.closeQuietly(in);
            IoUtils2.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The time in milliseconds to open a connection to the host (port 443, or the port given as
     * "host:port"); 0 when it can't be reached.
     */
    public static long measureLatency(String host) {
        String name = host;
        int port = 443;
        // A colon after the first character splits off the port: "host:8443" connects to host on
        // 8443. A string without a colon keeps port 443.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            name = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(name, port), 5000);
            // The elapsed nanoseconds are turned into milliseconds. A connect faster than 1 ms
            // still reports 1, so 0 always means the host could not be reached within the 5000 ms
            // timeout.
            return Math.max(1, (System.nanoTime() - start) / 1000000);
        } catch (IOException e) {
            return 0;
        }
    }
}
