/*
 * beginFrame wraps the target bitmap in a Canvas and returns a recording canvas from a recorder
 * created, if none exists, at that bitmap's size. endFrame draws the recorded bitmap at the
 * origin, recycles it and releases the recorder, so the next beginFrame builds a fresh one.
 * endFrame needs a preceding beginFrame.
 */
package com.jalvibex.library.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

/**
   This class is intended to render Canvas to arbitrary Bitmap.
 */
public class FrameRenderer {

    private CanvasRecorder recorder;
    private Canvas targetCanvas;

    public Canvas beginFrame(Bitmap bitmap) {
        this.targetCanvas = new Canvas(bitmap);
        if (recorder == null) {
            createRecorder(bitmap.getWidth(), bitmap.getHeight());
        }
        return recorder.beginRecording();
    }
    
    private void createRecorder(int width, int height) {
        // Android Q and later record into a Picture, O through P into a RenderNode; older versions
        // throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recorder = new PictureCanvasRecorder(width, height);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            recorder = new HardwareCanvasRecorder(width, height);
        } else {
            throw new RuntimeException();
        }
    }
    
    public void endFrame() {
        Bitmap recordedBitmap = recorder.endRecording();

        if (recordedBitmap != null) {
            targetCanvas.drawBitmap(recordedBitmap, 0, 0, null);
            recordedBitmap.recycle();
        }
        
        release();
    }

    /**
     * Release resources
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
