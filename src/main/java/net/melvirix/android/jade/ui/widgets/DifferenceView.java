/*
 * Draws a stroked circle whose thickness follows the view's smaller side, so it scales with the
 * view. The grow and shrink methods only animate the view's scale through its property animator
 * and leave the drawing untouched.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * A ring marking a spot on a picture, which can grow in and shrink away.
 */
public class DifferenceView extends View {

    /**
     * Duration in ms, shared by both animations.
     */
    private static final long ANIMATION_DURATION = 250;
    /**
     * Ring thickness as a share of the view size.
     */
    private static final float STROKE_RATIO = 0.08f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DifferenceView(Context context) {
        this(context, null);
    }

    public DifferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void startGrowAnimation() {
        // Starts from scale 0 so the ring always grows from nothing, whatever its scale before;
        // the overshoot goes past full size before settling at 1.
        setScaleX(0);
        setScaleY(0);
        animate().scaleX(1).scaleY(1).setDuration(ANIMATION_DURATION)
                .setInterpolator(new OvershootInterpolator()).start();
    }

    public void startShrinkAnimation() {
        // The view is left at scale 0 and is neither hidden nor removed.
        animate().scaleX(0).scaleY(0).setDuration(ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator()).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * STROKE_RATIO;
        mPaint.setStrokeWidth(stroke);
        // The radius leaves room for the stroke: at size 100 the stroke is 8 and the radius 46, so
        // the outer edge lands exactly at 50.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (size - stroke) / 2, mPaint);
    }
}
