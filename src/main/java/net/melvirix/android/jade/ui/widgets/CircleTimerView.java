package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.melvirix.android.jade.R;

/**
 * A ring showing the progress of an interval, in the theme's accent colour by default. In timer
 * mode the arc shows the time left and shrinks to nothing at the end; otherwise it shows the time
 * passed. While the interval animation runs the view redraws itself on every frame.
 */
public class CircleTimerView extends View {

    private static final float STROKE_DP = 6;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    private boolean mTimerMode;
    private long mIntervalTime;
    private long mPassedTime;
    private long mIntervalStartTime = -1;
    private boolean mAnimating;

    public CircleTimerView(Context context) {
        this(context, null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(0x40808080);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mDotPaint.setStyle(Paint.Style.FILL);
        TypedValue accent = new TypedValue();
        setColor(context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true) ? accent.data : Color.WHITE);
    }

    /**
     * The colour of the arc and its end dot.
     */
    public void setColor(int color) {
        mArcPaint.setColor(color);
        mDotPaint.setColor(color);
        invalidate();
    }

    public void setTimerMode(boolean timerMode) {
        mTimerMode = timerMode;
        invalidate();
    }

    public void setIntervalTime(long intervalTime) {
        mIntervalTime = intervalTime;
        invalidate();
    }

    /**
     * Sets the time already passed in the interval; a running animation continues from there.
     */
    public void setPassedTime(long passedTime, boolean update) {
        mPassedTime = Math.max(0, passedTime);
        if (mAnimating) {
            mIntervalStartTime = now() - mPassedTime;
        }
        if (update) {
            invalidate();
        }
    }

    public void startIntervalAnimation() {
        mIntervalStartTime = now() - mPassedTime;
        mAnimating = true;
        invalidate();
    }

    public void stopIntervalAnimation() {
        if (mAnimating) {
            mPassedTime = now() - mIntervalStartTime;
        }
        mAnimating = false;
        invalidate();
    }

    /**
     * Time passed in the interval, in ms.
     */
    private long getPassedTime() {
        return mAnimating ? now() - mIntervalStartTime : mPassedTime;
    }

    /**
     * The share of the ring the arc covers, from 0 to 1.
     */
    private float getProgress() {
        if (mIntervalTime <= 0) {
            return mTimerMode ? 0 : 1;
        }
        float passed = Math.min(1F, (float) getPassedTime() / mIntervalTime);
        return mTimerMode ? 1F - passed : passed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mArcPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = size / 2 - stroke;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2F;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2F;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, mRingPaint);
        float sweep = 360F * getProgress();
        canvas.drawArc(mArcRect, -90, sweep, false, mArcPaint);
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                stroke, mDotPaint);

        if (mAnimating && getPassedTime() < mIntervalTime) {
            postInvalidateOnAnimation();
        }
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
