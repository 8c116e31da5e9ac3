/*
 * Stand-in (capture part): the library's video encoder, which drives the platform's hardware
 * H.264 codec (MediaCodec and MediaMuxer). Neither runs on this JVM and no served package encodes
 * video, so this stand-in keeps the last frame as the encoder's input and writes, per fragment,
 * one line per frame (its presentation time in microseconds and its byte count) to the fragment's
 * file, so that fragments, their times and their files exist as the recording makes them.
 */
package com.jalvibex.library.encode.mediacodec;

import com.jalvibex.library.RecordingSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class MediaCodecEncoder {

    private ByteBuffer inputBuffer;
    private long startTimeUs;
    private long lastPresentationUs;
    private int encodedFrames;
    private String outputPath;
    private Writer output;

    /** Sizes the input buffer for frames of bufferSize bytes; false when no codec takes them. */
    public boolean prepare(RecordingSettings settings, int rowStride, int bufferSize, int pixelStride) {
        startTimeUs = settings.getStartTime(TimeUnit.MILLISECONDS) * 1000;
        inputBuffer = ByteBuffer.allocateDirect(bufferSize);
        return rowStride > 0 && (pixelStride == 2 || pixelStride == 4);
    }

    public ByteBuffer getInputBuffer() {
        return inputBuffer;
    }

    public void encodeFrame(ByteBuffer frame, long presentationTimeUs) {
        if (frame != inputBuffer && inputBuffer != null) {
            frame.rewind();
            inputBuffer.rewind();
            ByteBuffer src = frame.duplicate();
            src.limit(Math.min(src.capacity(), inputBuffer.capacity()));
            inputBuffer.put(src);
        }
        lastPresentationUs = presentationTimeUs;
        encodedFrames++;
        write(presentationTimeUs + " " + (frame == null ? 0 : frame.capacity()) + "\n");
    }

    public boolean hasEncodedFrames() {
        return encodedFrames > 0;
    }

    /** Closes the fragment; returns the new segment's start (recording time in us) as absolute us. */
    public long startNewSegment(long recordingTimeUs) {
        close();
        encodedFrames = 0;
        return startTimeUs + recordingTimeUs;
    }

    /** Closes the last fragment; returns its end as absolute us. */
    public long finish(long recordingTimeUs) {
        close();
        return Math.max(startTimeUs + recordingTimeUs, lastPresentationUs);
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) throws IOException {
        close();
        this.outputPath = outputPath;
        java.io.File file = new java.io.File(outputPath);
        file.getParentFile().mkdirs();
        output = new FileWriter(file, true);
    }

    private void write(String line) {
        try {
            if (output != null) {
                output.write(line);
                output.flush();
            }
        } catch (IOException ignored) {
            // a fragment that cannot be written stays short, as a failed muxer's would
        }
    }

    private void close() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
                // already written and flushed frame by frame
            }
            output = null;
        }
    }
}
