/*
 * Records drawing into a RenderNode through its DisplayListCanvas and, at the end, renders the
 * node into a hardware bitmap with ThreadedRenderer, returning a software ARGB_8888 copy. Failures
 * are logged and reported as null from either call. beginRecording must succeed before
 * endRecording can return a bitmap.
 */
package com.jalvibex.library.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DisplayListCanvas;
import android.view.RenderNode;
import android.view.ThreadedRenderer;

import com.jalvibex.library.util.Logger;

/**
 * Hardware accelerated canvas recorder.
 * It's based on {@link DisplayListCanvas}
 * @see com.jalvibex.library.screencapture.rendering.CanvasRecorder
 */
class HardwareCanvasRecorder extends CanvasRecorder {

    private static final String logTag = "b";

    private RenderNode renderNode;
    private DisplayListCanvas displayCanvas;

    HardwareCanvasRecorder(int width, int height) {
        super(width, height);
    }

    @Override
    public Canvas beginRecording() {
        try {
            RenderNode node = RenderNode.create("HardwareCanvasApiO", null);
            // The node spans 0,0 to width,height and clips drawing to those bounds.
            node.setLeftTopRightBottom(0, 0, width, height);
            node.setClipToBounds(true);

            DisplayListCanvas canvas = node.start(width, height);
            // A null canvas leaves the previous node and canvas fields untouched and returns null.
            if (canvas != null) {
                this.renderNode = node;
                this.displayCanvas = canvas;
                return canvas;
            }
        } catch (Exception e) {
            Logger.error(logTag, "error creating canvas", e);
        }

        return null;
    }

    @Override
    public Bitmap endRecording() {
        if (renderNode != null && displayCanvas != null) {
            try {
                renderNode.end(displayCanvas);
                Bitmap bm = ThreadedRenderer.createHardwareBitmap(renderNode, width, height);
                if (bm != null) {
                    // The hardware bitmap is copied to a non-mutable ARGB_8888 bitmap and then
                    // recycled, so the caller owns only the copy.
                    Bitmap result = bm.copy(Bitmap.Config.ARGB_8888, false);
                    result.setPremultiplied(true);
                    bm.recycle();
                    return result;
                }
            } catch (Exception e) {
                Logger.error(logTag, "error building bitmap", e);
            }
        }
        return null;
    }

    @Override
    protected void release() {
        renderNode = null;
        displayCanvas = null;
    }
}
