/*
 * Turns a list of data points into gzip-compressed bytes: each point's upload map goes under the
 * "data_points" key, the embedded serializer writes that wrapper into a little-endian buffer, and
 * only the written bytes are gzipped. Strings are gzipped straight from their UTF-8 bytes.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.DataPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Serializes data points with the embedded serializer and gzips the result.
 */
public class DataPointSerializer {

    private byte[] gzip(final byte[] toCompress) {
        try(ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream()) {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(toCompress);
            // Closing the gzip stream before reading the byte stream finishes the compressed data,
            // so toByteArray sees the complete output.
            gzipOutputStream.close();
            return byteOutputStream.toByteArray();
        } catch(IOException e) {
            // Both public encoders pass this null on to their callers.
            return null;
        }
    }

    /**
     * Encode data points and gzip them
     * @param points - data points to encode
     * @return gzipped bytes of the encoded points, or null on failure
     */
    @SuppressWarnings("unchecked")
    public <T extends DataPoint> byte[] encodeDataPoints(final List<T> points) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (DataPoint point: points) {
            events.add(point.asMapForUpload());
        }
        Map<String, Object> dataPointMap = new HashMap<>();
        dataPointMap.put("data_points", events);
        // Capacity is estimated from the wrapper map's text form, not measured: a toString of 100
        // characters gives 2 * 100 + 36 = 236 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 * dataPointMap.toString().length() + 36).order(ByteOrder.LITTLE_ENDIAN);

        SerializerRegistry.EMBEDDED.serializer().serialize(buffer, dataPointMap);
        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        return gzip(bytes);
    }

    public byte[] encodeString(final String string) {
        byte bytes[] = string.getBytes(StandardCharsets.UTF_8);
        return gzip(bytes);
    }
}
