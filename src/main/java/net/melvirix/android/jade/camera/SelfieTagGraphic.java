package net.melvirix.android.jade.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A selfie tag drawn over the camera preview where it will land on the saved picture: in the
 * bottom-left corner as the device is held, sized by its scale. A reversed tag (front camera) is
 * placed mirrored, to match the mirrored preview; its bitmap is expected to be flipped already.
 */
public class SelfieTagGraphic extends GraphicOverlay.Graphic {

    private volatile Bitmap mBitmap;
    private volatile float mScale = 1f;
    private volatile int mRotation;
    private volatile boolean mReversed;

    public SelfieTagGraphic(GraphicOverlay overlay) {
        super(overlay);
    }

    /**
     * Null removes the bitmap, so a recycled one is never drawn.
     */
    public void updateBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        postInvalidate();
    }

    /**
     * The share of the screen side along the tag's height (width for a wide tag).
     */
    public void updateScale(float scale) {
        mScale = scale;
        postInvalidate();
    }

    /**
     * The screen orientation bucket: 0, 90, 180 or 270; other values count as 0.
     */
    public void updateRotation(int rotation) {
        mRotation = rotation == 90 || rotation == 180 || rotation == 270 ? rotation : 0;
        postInvalidate();
    }

    public void updateReversed(boolean reversed) {
        mReversed = reversed;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = mBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int rotation = mRotation;

        // Canvas sides as seen along the tag's axes, then the same sizing as the saved picture.
        float ch = canvas.getHeight();
        float cw = canvas.getWidth();
        if (rotation == 90 || rotation == 270) {
            ch = canvas.getWidth();
            cw = canvas.getHeight();
        }
        float th;
        float tw;
        if (bitmap.getHeight() >= bitmap.getWidth()) {
            th = mScale * ch;
            tw = th * bitmap.getWidth() / bitmap.getHeight();
            if (tw > cw) {
                tw = cw;
                th = bitmap.getHeight() * tw / bitmap.getWidth();
            }
        } else {
            tw = mScale * cw;
            th = bitmap.getHeight() * tw / bitmap.getWidth();
            if (th > ch) {
                th = ch;
                tw = bitmap.getWidth() * th / bitmap.getHeight();
            }
        }

        canvas.save();
        if (mReversed) {
            // Mirror the placement, then undo the mirror on the tag itself: its bitmap is flipped.
            canvas.scale(-1, 1, canvas.getWidth() / 2f, 0);
        }
        if (rotation == 90) {
            canvas.translate(th, 0);
        } else if (rotation == 180) {
            canvas.translate(cw, th);
        } else if (rotation == 270) {
            canvas.translate(ch - th, cw);
        } else {
            canvas.translate(0, ch - th);
        }
        canvas.rotate(rotation);
        if (mReversed) {
            canvas.scale(-1, 1, tw / 2f, 0);
        }
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, tw, th), null);
        canvas.restore();
    }
}
