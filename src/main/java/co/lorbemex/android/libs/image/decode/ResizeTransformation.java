/*
 * Decodes an image file into a Bitmap, downsampled toward the ResizeOptions size and turned
 * upright according to its EXIF orientation. decode opens the file and, when both target sizes are
 * positive, first reads only the bounds and converts them into a power-of-two sample size through
 * calculateSampleSize. It then decodes the pixels with that size. getExifRotation reads the
 * orientation from the path on its own, and a non-zero angle produces a rotated copy made with a
 * Matrix.
 */
package co.lorbemex.android.libs.image.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import co.lorbemex.android.common.util.IoUtils2;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ResizeTransformation {

    private ResizeOptions options;

    public ResizeTransformation(ResizeOptions options) {
        this.options = options;
    }

    /**
     * Doubles the sample size while halving both sides once more would still stay at or above the
     * target. For example, 4000x3000 toward 1000x750 goes 1, 2, 4 and stops there because
     * 1500/4=375 is below 750, so a 1000x750 bitmap results. An image already within the target
     * keeps 1.
     */
    private int calculateSampleSize(BitmapFactory.Options ops) {
        int width = ops.outWidth;
        int height = ops.outHeight;
        int inSampleSize = 1;
        if (height > options.height || width > options.width) {
            while ((height / 2) / inSampleSize >= options.height
                    && (width / 2) / inSampleSize >= options.width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public final Bitmap decode(File file) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        FileDescriptor fd;
        try {
            fd = inputStream.getFD();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        BitmapFactory.Options ops = new BitmapFactory.Options();
        // Bounds are read only when both sizes are positive; otherwise inSampleSize keeps its
        // default and the full image is decoded.
        if (options.width > 0 && options.height > 0) {
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, ops);
            ops.inSampleSize = calculateSampleSize(ops);
        }

        ops.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, ops);
        IoUtils2.closeQuietly(inputStream);

        int exifRotation = getExifRotation(file);
        if (exifRotation == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(exifRotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int getExifRotation(File file) {
        try {
            ExifInterface exifInterface = new ExifInterface(file.getPath());
            String orientString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag counts as normal orientation. Only the three rotation values map to an
            // angle; any other value, or an IOException, gives 0.
            int orientation = (orientString != null ? Integer.parseInt(orientString) :
                    ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            return rotationAngle;
        } catch (IOException ignored) {
            // ignored
            return 0;
        }
    }
}
