/*
 * Stream helpers: closing that ignores failures, and reading a whole stream into a UTF-8 string.
 */
package co.lorbemex.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class IoUtils2 {

    private IoUtils2() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is swallowed, because callers use this in cleanup
                // where a second failure should not replace the first outcome.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads the stream to its end as UTF-8 text, and closes it; null when it can't be read. */
    public static String readString(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The loop ends only at -1 (end of stream). Each chunk of up to 8192 bytes is copied
            // by its real length n.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only once, at the end, so a multi-byte character split across
            // two buffers is still decoded correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on success, on failure and after an early return alike.
            closeQuietly(in);
        }
    }
}
