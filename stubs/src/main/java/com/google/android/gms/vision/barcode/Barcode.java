// Stand-in for Google Play services' vision Barcode: one decoded code.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A decoded barcode. {@link #cornerPoints} are the points the decoder located, in upright frame
 * coordinates (for a QR code, the centres of its three finder patterns and, if found, of its
 * alignment pattern).
 */
public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode(String rawValue, String displayValue, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.cornerPoints = cornerPoints;
    }

    /**
     * The smallest rectangle holding the corner points.
     */
    public Rect getBoundingBox() {
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point point : cornerPoints) {
            box.left = Math.min(box.left, point.x);
            box.top = Math.min(box.top, point.y);
            box.right = Math.max(box.right, point.x);
            box.bottom = Math.max(box.bottom, point.y);
        }
        return cornerPoints.length == 0 ? new Rect() : box;
    }
}
