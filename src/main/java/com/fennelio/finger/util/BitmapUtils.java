package com.fennelio.finger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bounded bitmap decoding and scaling for the lock screen wallpaper.
 */
public class BitmapUtils {

    /**
     * Decodes the stream at a sample size that keeps it within maxPixels pixels; null when the
     * data is not an image.
     */
    public static Bitmap decodeStream(int sideHint, int maxPixels, InputStream is, BitmapFactory.Options options) throws IOException {
        // read the data once, as it is decoded twice: for its bounds, then for the pixels
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1)
            out.write(buffer, 0, n);
        // The caller's stream is closed here and must not be read again.
        is.close();
        byte[] data = out.toByteArray();

        // The caller's options, if given, are reused for both passes, so any settings on them
        // apply to the pixel decode too.
        options = boundsOf(options);
        // In bounds mode no bitmap comes back; only outWidth and outHeight are filled, and they
        // are -1 when the data cannot be decoded.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (!sample(sideHint, maxPixels, options))
            return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes the file at a sample size that keeps it within maxPixels pixels; null when the
     * file is not an image.
     */
    public static Bitmap decodeFile(int sideHint, int maxPixels, String path, BitmapFactory.Options options) {
        options = boundsOf(options);
        BitmapFactory.decodeFile(path, options);
        if (!sample(sideHint, maxPixels, options))
            return null;
        return BitmapFactory.decodeFile(path, options);
    }

    private static BitmapFactory.Options boundsOf(BitmapFactory.Options options) {
        if (options == null)
            options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    /**
     * Sets the power-of-two inSampleSize from the bounds just read: halves while the longer side
     * stays at least sideHint, then further while there are more than maxPixels pixels. False
     * when no bounds were read.
     */
    private static boolean sample(int sideHint, int maxPixels, BitmapFactory.Options options) {
        // This is cleared before any early return, so the options object is left ready for a pixel
        // decode.
        options.inJustDecodeBounds = false;
        int width = options.outWidth;
        int height = options.outHeight;
        // A failed bounds pass leaves sizes of zero or less.
        if (width <= 0 || height <= 0)
            return false;
        int sampleSize = 1;
        // For a 4000x3000 image with sideHint 1000, 2000 and 1000 still reach the hint but 500
        // does not, so the sample size stops at 4.
        while (Math.max(width, height) / (sampleSize * 2) >= sideHint)
            sampleSize *= 2;
        // The product is taken as a long so it cannot overflow int. Continuing the example with
        // maxPixels 1000000: 1000 x 750 = 750000 fits, so the sample size stays 4.
        while ((long) (width / sampleSize) * (height / sampleSize) > maxPixels)
            sampleSize *= 2;
        options.inSampleSize = sampleSize;
        return true;
    }

    /**
     * Returns a width x height bitmap filled by the source, scaled through the matrix and centred;
     * what overflows is cropped. Without scaleUp a smaller source keeps its size.
     */
    public static Bitmap scaleBitmap(Matrix matrix, Bitmap source, int width, int height, boolean scaleUp, boolean recycle) {
        // The larger ratio makes the source cover both sides. For 100x50 into 1080x1920, max(10.8,
        // 38.4) = 38.4, so the height fits exactly and 3840 px of width is cropped to 1080.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        // With the cap at 1, a smaller source stays at its own size, centred, and the rest of the
        // target stays transparent.
        if (!scaleUp && scale > 1f)
            scale = 1f;
        // setScale replaces whatever the caller's matrix held before.
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);

        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, matrix, paint);
        // The source is recycled only after drawing, because the canvas reads from it.
        if (recycle)
            source.recycle();
        return target;
    }
}
