/*
 * Draws a range selector whose pins hold tick values directly: mLeftIndex and mRightIndex are tick
 * numbers, kept between mTickStart and mTickEnd with left never past right. On ACTION_DOWN the
 * touch picks the nearer pin. Each later event snaps the touch x to a tick through indexAt and
 * movePin, and the release sends a final notifyChanged(true). xOf and indexAt share one padded
 * linear mapping, so drawing and hit-testing agree.
 */
package net.melvirix.android.jade.ui.widgets.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of whole-number ticks from tickStart to tickEnd with two pins that select a
 * range. A pin is dragged by touch and snaps to the nearest tick; the listener hears each change
 * and the release.
 */
public class RangeBar extends View {

    private int mTickStart = 0;
    private int mTickEnd = 5;
    private int mLeftIndex = 0;
    /**
     * The indexes are the tick values themselves, and the labels show them unchanged.
     */
    private int mRightIndex = 5;
    /** The pin being dragged: 0 none, 1 left, 2 right. */
    private int mDragged;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts the dp sizes below into pixels.
     */
    private final float mDensity;

    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.LTGRAY);
        mBarPaint.setStrokeWidth(2 * mDensity);
        mLinePaint.setStrokeWidth(4 * mDensity);
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setColor(Color.DKGRAY);
    }

    public interface OnRangeBarChangeListener {
        void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onRangePinReleased(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Colors the selected range, the pins and their labels.
     */
    private void setColor(int color) {
        mLinePaint.setColor(color);
        mPinPaint.setColor(color);
        mTextPaint.setColor(color);
        invalidate();
    }

    public int getTickStart() {
        return mTickStart;
    }

    public int getTickEnd() {
        return mTickEnd;
    }

    /**
     * Sets the last tick and selects the whole range again.
     */
    public void setTickEnd(int tickEnd) {
        // Keeps at least one tick step, so xOf never divides by zero; with tickStart 0, a tickEnd
        // of -3 becomes 1.
        mTickEnd = Math.max(tickEnd, mTickStart + 1);
        mLeftIndex = mTickStart;
        mRightIndex = mTickEnd;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 48dp of height; resolveSize lets an exact or a smaller at-most spec win.
        int height = (int) (48 * mDensity);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float padding() {
        return 16 * mDensity;
    }

    private float xOf(int index) {
        float usable = getWidth() - 2 * padding();
        // With width 332 px at density 1, usable is 300; for ticks 0..5, index 2 maps to 16 + 300
        // * 2 / 5 = 136.
        return padding() + usable * (index - mTickStart) / (float) (mTickEnd - mTickStart);
    }

    private int indexAt(float x) {
        float usable = getWidth() - 2 * padding();
        // Before layout the width is 0 and usable is negative, so there is no span to divide by.
        if (usable <= 0) {
            return mTickStart;
        }
        // Inverse of xOf, rounded to the nearest tick: x = 150 gives 134 / 300 * 5 = 2.23, so tick
        // 2. The clamp sends touches in the padding or outside the view to the end ticks.
        int index = mTickStart + Math.round((x - padding()) / usable * (mTickEnd - mTickStart));
        return Math.max(mTickStart, Math.min(mTickEnd, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar sits below the middle so the labels fit above the pins.
        float y = getHeight() * 0.65f;
        float radius = 8 * mDensity;
        canvas.drawLine(xOf(mTickStart), y, xOf(mTickEnd), y, mBarPaint);
        canvas.drawLine(xOf(mLeftIndex), y, xOf(mRightIndex), y, mLinePaint);
        canvas.drawCircle(xOf(mLeftIndex), y, radius, mPinPaint);
        canvas.drawCircle(xOf(mRightIndex), y, radius, mPinPaint);
        float textY = y - radius - 6 * mDensity;
        canvas.drawText(String.valueOf(mLeftIndex), xOf(mLeftIndex), textY, mTextPaint);
        // When both pins share a tick, only one label is drawn, so the labels don't overlap.
        if (mRightIndex != mLeftIndex) {
            canvas.drawText(String.valueOf(mRightIndex), xOf(mRightIndex), textY, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(event.getX() - xOf(mLeftIndex));
                float toRight = Math.abs(event.getX() - xOf(mRightIndex));
                // Pins on the same tick: the side of the touch decides which one moves.
                mDragged = toLeft < toRight || (toLeft == toRight && event.getX() < xOf(mLeftIndex)) ? 1 : 2;
                // Keeps scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen pin jumps to the touched tick at once.
                movePin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only ends a drag that ACTION_DOWN began. The release is reported even when the
                // last movePin changed nothing.
                if (mDragged != 0) {
                    movePin(index);
                    mDragged = 0;
                    notifyChanged(true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void movePin(int index) {
        boolean changed = false;
        // A pin may meet the other pin but not cross it. A touch beyond the other pin is ignored,
        // and the dragged pin stays on its last tick instead of being clamped.
        if (mDragged == 1 && index != mLeftIndex && index <= mRightIndex) {
            mLeftIndex = index;
            changed = true;
        } else if (mDragged == 2 && index != mRightIndex && index >= mLeftIndex) {
            mRightIndex = index;
            changed = true;
        }
        if (changed) {
            invalidate();
            notifyChanged(false);
        }
    }

    private void notifyChanged(boolean released) {
        if (mListener == null) {
            return;
        }
        // The string values are the indexes written as decimals.
        String left = String.valueOf(mLeftIndex);
        String right = String.valueOf(mRightIndex);
        if (released) {
            mListener.onRangePinReleased(this, mLeftIndex, mRightIndex, left, right);
        } else {
            mListener.onRangeChanged(this, mLeftIndex, mRightIndex, left, right);
        }
    }
}
