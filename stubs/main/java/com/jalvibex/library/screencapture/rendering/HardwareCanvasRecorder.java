/*
 * Stand-in (capture part) for src/main/java/.../rendering/HardwareCanvasRecorder.java, which stays
 * out of the build: it records through android.view.RenderNode, DisplayListCanvas and
 * ThreadedRenderer.createHardwareBitmap, hidden platform classes of API 26-28 that the SDK 35
 * platform here no longer has. FrameRenderer chooses it only on API 26-28 (PictureCanvasRecorder
 * from API 29 on), so on this platform it is never used; here it has no hardware canvas to give.
 */
package com.jalvibex.library.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;

class HardwareCanvasRecorder extends CanvasRecorder {

    HardwareCanvasRecorder(int width, int height) {
        super(width, height);
    }

    @Override
    public Canvas beginRecording() {
        return null;
    }

    @Override
    public Bitmap endRecording() {
        return null;
    }

    @Override
    protected void release() {
    }
}
