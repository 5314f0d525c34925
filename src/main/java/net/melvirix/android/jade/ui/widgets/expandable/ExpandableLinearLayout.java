/*
 * Expands by measuring the content at the parent's width with unlimited height, then animating the
 * layout height from 0 to that measure; collapse animates from the current height to 0. When an
 * animation ends, the height goes back to WRAP_CONTENT and a closed layout is set GONE. The
 * listener hears the pre-callbacks before the animation starts and opened or closed after it ends.
 * Only toggle() checks mAnimating.
 */
package net.melvirix.android.jade.ui.widgets.expandable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout that opens and closes by animating its height. It starts closed.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private static final int ANIM_DURATION = 300;

    /**
     * Set when an animation starts, so isExpanded already reports the target state during it.
     */
    private boolean mExpanded;
    private boolean mAnimating;
    private ExpandableLayoutListener mListener;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void setListener(ExpandableLayoutListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Opens a closed layout or closes an open one; ignored while animating.
     */
    public void toggle() {
        if (mAnimating) {
            return;
        }
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (mListener != null) mListener.onPreOpen();
        // A parent not yet laid out has width 0, and the measure then falls back to UNSPECIFIED so
        // the content picks its own width.
        int width = ((View) getParent()).getWidth();
        measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Made visible before animating so the height changes are laid out.
        setVisibility(VISIBLE);
        mExpanded = true;
        animateHeight(0, getMeasuredHeight(), true);
    }

    public void collapse() {
        if (mListener != null) mListener.onPreClose();
        mExpanded = false;
        animateHeight(getHeight(), 0, false);
    }

    private void animateHeight(int from, int to, final boolean opening) {
        mAnimating = true;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(animation -> {
            // Each frame writes the height into the layout params and asks for a new layout.
            getLayoutParams().height = (Integer) animation.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                // WRAP_CONTENT lets an open layout follow later content changes instead of keeping
                // the animated height.
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (!opening) {
                    setVisibility(GONE);
                }
                requestLayout();
                if (mListener != null) {
                    if (opening) mListener.onOpened();
                    else mListener.onClosed();
                }
            }
        });
        animator.start();
    }
}
