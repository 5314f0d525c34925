package net.melvirix.android.jade.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Bitmap transforms. Each returns a new mutable bitmap, so it can be drawn on, and leaves the
 * source as it is.
 */
public class ImageUtils {

    public enum FlipDirection {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Rotates clockwise by the given degrees; the result is sized to hold the whole rotated
     * picture (a 90° turn swaps width and height).
     */
    public static Bitmap rotate(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return transform(source, matrix);
    }

    /**
     * Mirrors the bitmap along the given direction.
     */
    public static Bitmap flip(Bitmap source, FlipDirection direction) {
        Matrix matrix = new Matrix();
        if (direction == FlipDirection.HORIZONTAL) {
            matrix.setScale(-1, 1);
        } else {
            matrix.setScale(1, -1);
        }
        return transform(source, matrix);
    }

    /**
     * Draws the source through the matrix, moved so that its transformed bounds start at 0,0.
     */
    private static Bitmap transform(Bitmap source, Matrix matrix) {
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);

        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
