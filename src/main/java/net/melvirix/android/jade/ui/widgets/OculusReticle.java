package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The gaze reticle drawn at the centre of a 360° view: a small dot that grows into a ring while
 * the gaze rests on a hotspot.
 */
public class OculusReticle extends View {

    private static final float DOT_RATIO = 0.15f;
    private static final float RING_RATIO = 0.4f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFocused;

    public OculusReticle(Context context) {
        this(context, null);
    }

    public OculusReticle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setShadowLayer(2, 0, 0, Color.BLACK);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows whether the gaze is on a hotspot; redraws only on a change.
     */
    public void setFocusStatus(boolean focused) {
        if (mFocused != focused) {
            mFocused = focused;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (mFocused) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, size * RING_RATIO, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, size * DOT_RATIO, mPaint);
    }
}
