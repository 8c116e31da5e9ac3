package com.jalvibex.library.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

class PictureCanvasRecorder extends CanvasRecorder {

    private Picture picture;
    private Canvas canvas;

    /**
     * Create Picture-based CanvasRecorder
     * @param width Width of content drawn on the canvas in px
     * @param height Height of content drawn on the canvas in px
     */
    PictureCanvasRecorder(int width, int height) {
        super(width, height);
    }

    @Override
    public Canvas beginRecording(){
        // Each call starts a new Picture, discarding anything recorded earlier.
        picture = new Picture();
        canvas = picture.beginRecording(width, height);
        return canvas;
    }

    @Override
    public Bitmap endRecording() {
        if (picture != null){
            picture.endRecording();
            // Replays the picture into a new ARGB_8888 bitmap of the recorder size.
            return Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888);
        } else {
            return null;
        }
    }

    @Override
    protected void release() {
        picture = null;
        canvas = null;
    }
}
