/*
 * Both touch entry points return false when swiping is off, so the pager neither intercepts nor
 * handles drags and they stay with children or parents, while code can still change the page.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so only code changes the page.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean mSwipeable = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit skips the pager's own handling entirely when swiping is off.
        return mSwipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeable && super.onTouchEvent(event);
    }
}
