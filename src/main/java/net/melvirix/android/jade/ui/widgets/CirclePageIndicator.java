/*
 * Draws one dot per adapter page and keeps the row in step with a bound pager. setViewPager puts a
 * page listener and an adapter listener on the pager, and observe() moves a DataSetObserver onto
 * whichever adapter is current. A selected page only triggers a redraw, while an adapter swap or
 * data change also re-measures, because the width depends on the page count. onMeasure and onDraw
 * both read the count from getPageCount, so with no adapter the view measures to its padding and
 * draws nothing.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page filled. It follows page
 * changes and adapter updates of the pager it is bound to.
 */
public class CirclePageIndicator extends View {

    /**
     * Sizes in dp, scaled by screen density in the constructor; at density 2 the radius becomes
     * 8px and the gap 16px.
     */
    private static final float RADIUS_DP = 4;
    private static final float GAP_DP = 8;

    /**
     * mPagePaint outlines the other pages and mFillPaint fills the current one.
     */
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;

    /**
     * Kept so its listeners can be removed on rebind and its current item re-read after data
     * changes.
     */
    private android.support.v4.view.ViewPager mViewPager;
    /**
     * The adapter that mDataObserver is registered on; observe() compares against it.
     */
    private PagerAdapter mAdapter;
    /**
     * The index of the filled dot; a value at or past the count fills no dot.
     */
    private int mCurrentPage;

    private final android.support.v4.view.ViewPager.OnPageChangeListener mPageListener =
            new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mCurrentPage = position;
                    // Only a redraw is needed, since the dot count and so the size are unchanged.
                    invalidate();
                }
            };

    private final android.support.v4.view.ViewPager.OnAdapterChangeListener mAdapterListener =
            new android.support.v4.view.ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(android.support.v4.view.ViewPager pager, PagerAdapter oldAdapter,
                                             PagerAdapter newAdapter) {
                    // Moves the data observer to the new adapter; a null adapter unregisters it
                    // and the count drops to 0.
                    observe(newAdapter);
                }
            };

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mViewPager != null) {
                // A data change can move the pager's current item, so it is read again rather than
                // kept.
                mCurrentPage = mViewPager.getCurrentItem();
            }
            // The count may have changed, and the width depends on it.
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mGap = GAP_DP * density;
        mPagePaint.setStyle(Paint.Style.STROKE);
        // The outline is 1dp thick.
        mPagePaint.setStrokeWidth(density);
        mPagePaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.WHITE);
    }

    /**
     * Binds the indicator to the pager, leaving any pager bound before.
     */
    public void setViewPager(android.support.v4.view.ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaching from the old pager stops it from driving this view.
            mViewPager.removeOnPageChangeListener(mPageListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            viewPager.addOnAdapterChangeListener(mAdapterListener);
            // Syncs the filled dot with the page shown at bind time.
            mCurrentPage = viewPager.getCurrentItem();
        }
        // Unbinding with null passes null here, so the adapter is released and the count becomes
        // 0.
        observe(viewPager != null ? viewPager.getAdapter() : null);
    }

    private int getPageCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    private void observe(PagerAdapter adapter) {
        // Stops the same observer from being registered twice on one adapter.
        if (mAdapter == adapter) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // With 3 pages, radius 8 and gap 16: 3*16 + 2*16 + 1 = 81px plus padding; the +1 covers
        // the cast's truncation, and max() keeps the gap term from going negative at 0 pages.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mGap + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float total = count * 2 * mRadius + (count - 1) * mGap;
        // Centres the row: for a width of 100 and a total of 80, the first dot centre is at 10 + 8
        // = 18.
        float x = (getWidth() - total) / 2F + mRadius;
        float y = getHeight() / 2F;
        for (int i = 0; i < count; i++) {
            // Half the stroke is taken off the radius so the outline stays inside the 2*radius
            // box, and the filled dot matches its size.
            canvas.drawCircle(x, y, mRadius - mPagePaint.getStrokeWidth() / 2, i == mCurrentPage ? mFillPaint : mPagePaint);
            x += 2 * mRadius + mGap;
        }
    }
}
