/*
 * Sizes and draws a map scale bar: update turns zoom and latitude into meters per pixel, picks the
 * largest round distance that fits the view's width, and stores the bar length and label. onDraw
 * then draws the bar with end ticks and the label above it. Nothing is drawn until update has run
 * with valid input.
 */
package net.melvirix.android.jade.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A scale bar for the map: a line as long as a round distance (1, 2 or 5 times a power of ten
 * meters, or kilometers from 1 km) at the camera's zoom and latitude, with its label.
 */
public class MapScaleView extends View {

    /** Meters per density-independent pixel at zoom 0 on the equator (256 dp tiles). */
    private static final double EQUATOR_METERS_PER_DP = 156543.03392;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mBarLength;
    private String mLabel;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mLinePaint.setColor(Color.DKGRAY);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(12 * mDensity);
    }

    public void update(float zoom, double latitude) {
        // Ground distance per dp shrinks with the cosine of latitude and halves with each zoom
        // step; dividing by density converts it to real pixels.
        double metersPerPixel = EQUATOR_METERS_PER_DP * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom) / mDensity;
        // Before layout the width is 0, so 100 dp is assumed; 2 dp is taken off for the margins.
        float maxLength = (getWidth() > 0 ? getWidth() : 100 * mDensity) - 2 * mDensity;
        double maxMeters = metersPerPixel * maxLength;
        // Written this way so that NaN, zero and negative values, such as a latitude of 90
        // degrees, all hide the bar.
        if (!(maxMeters > 0)) {
            mLabel = null;
            invalidate();
            return;
        }
        // Example: maxMeters 3400 gives unit 1000; 5000 does not fit but 2000 does, so the bar
        // shows 2000 m, labelled "2 km".
        double unit = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        double meters = unit;
        if (unit * 5 <= maxMeters) {
            meters = unit * 5;
        } else if (unit * 2 <= maxMeters) {
            meters = unit * 2;
        }
        mBarLength = (float) (meters / metersPerPixel);
        mLabel = meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 100 by 24 dp unless the parent's spec requires otherwise.
        setMeasuredDimension(resolveSize((int) (100 * mDensity), widthMeasureSpec),
                resolveSize((int) (24 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLabel == null) {
            return;
        }
        // Baseline 2 dp above the bottom edge; ticks rise 6 dp from it, and the label sits at the
        // tick tops.
        float y = getHeight() - mDensity * 2;
        float x0 = mDensity;
        canvas.drawLine(x0, y, x0 + mBarLength, y, mLinePaint);
        canvas.drawLine(x0, y, x0, y - 6 * mDensity, mLinePaint);
        canvas.drawLine(x0 + mBarLength, y, x0 + mBarLength, y - 6 * mDensity, mLinePaint);
        canvas.drawText(mLabel, x0 + 2 * mDensity, y - 6 * mDensity, mTextPaint);
    }
}
