/*
 * Writes a multipart/form-data request body onto an HttpURLConnection. The constructor prepares
 * the connection for output and sets a Content-Type header carrying a generated boundary. Each
 * writePart call then emits one part: either a file streamed as binary or a plain name/value
 * field. Both kinds of part go through the shared writer and outputStream fields. The constructor
 * does not set those fields, so the caller must assign them before the first writePart.
 */
package co.lorbemex.android.http.multipart;

import co.lorbemex.android.network.MultipartPart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

public final class MultipartWriter {
    public final String charset;
    public final String boundary;

    public HttpURLConnection connection;
    public OutputStream outputStream;
    public PrintWriter writer;

    public MultipartWriter(HttpURLConnection connection) {
        this(connection, "UTF-8");
    }

    private MultipartWriter(HttpURLConnection connection, String charset) {
        this.charset = charset;
        // The boundary is built from the current time in milliseconds, such as ===12345===, so two
        // writers created in the same millisecond get the same boundary.
        this.boundary = "===" + System.currentTimeMillis() + "===";

        this.connection = connection;
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // The header must carry the same boundary that writePart writes before each part, or the
        // receiver cannot split the body into parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void writePart(MultipartPart part) throws IOException {
        if (part.file != null) {
            // file writer
            final String partType = part.partType;
            final String fileName = part.fileName;
            final String mimeType = part.mimeType;
            final File file = part.file;
            String LINE_FEED = "\r\n";

            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + partType + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: " + mimeType).append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // Flushing the text writer before raw bytes go to outputStream stops buffered header
            // text from landing after the file content.
            writer.flush();

            FileInputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            // Copies the file in chunks of up to 4096 bytes; read returns -1 at end of file, which
            // ends the loop.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            inputStream.close();

            // This CRLF ends the file data so the next boundary line starts on its own line.
            writer.append(LINE_FEED);
            writer.flush();
        } else {
            // input writer
            final String name = part.name;
            final String value = part.value;
            final String LINE_FEED = "\r\n";

            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(value).append(LINE_FEED);
            writer.flush();
        }
    }
}
