/*
 * Draws a stroked rectangle around the most recently supplied barcode on a GraphicOverlay.
 * updateItem stores the barcode and calls postInvalidate to ask for a redraw, and draw then
 * outlines that barcode's bounding box; nothing is drawn until a barcode has been supplied.
 */
package net.melvirix.android.jade.camera.qrcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private int mId;

    private Paint mRectPaint;
    private int mColor = Color.BLUE;
    /**
     * Volatile so that a barcode written by updateItem on one thread is seen by draw running on
     * another.
     */
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay, int color) {
        super(overlay);
        mColor = color;

        mRectPaint = new Paint();
        mRectPaint.setColor(mColor);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(8.0f);
    }

    public BarcodeGraphic(GraphicOverlay overlay) {
        this(overlay, Color.BLUE);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        // The paint must be updated as well, because draw strokes with mRectPaint and never reads
        // mColor.
        mRectPaint.setColor(mColor);
        postInvalidate();
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so the null check and the drawing use the same barcode, even if
        // updateItem replaces the field in between.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Each edge is passed through the overlay's translateX/translateY before drawing, rather
        // than using the barcode's raw coordinates.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);
    }
}
