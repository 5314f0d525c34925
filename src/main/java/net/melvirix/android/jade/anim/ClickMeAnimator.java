/*
 * Scales one view up and down in an endless loop through one ValueAnimator, built once in the
 * constructor, whose update listener writes each value to both scale axes. start, stop and release
 * share the running flag and the two nullable references. release clears both references, and
 * start checks them, so start does nothing after release.
 */
package net.melvirix.android.jade.anim;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Pulses a button's scale forever to invite a tap. Stop and release put the scale back to 1;
 * after release the animator does nothing.
 */
public class ClickMeAnimator {

    private static final int ANIM_DURATION = 600;
    private static final float SCALE_NORMAL = 1F;
    private static final float SCALE_BIG = 1.15F;

    private View mView;
    private ValueAnimator mAnimator;
    private boolean mIsRunning = false;

    public ClickMeAnimator(View view) {
        mView = view;
        // Runs from 1 to 1.15 with REVERSE and INFINITE repeat, so each 600 ms leg grows or
        // shrinks the view, and one full pulse takes 1.2 s.
        mAnimator = ValueAnimator.ofFloat(SCALE_NORMAL, SCALE_BIG);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mView != null) {
                    float scale = (Float) animation.getAnimatedValue();
                    mView.setScaleX(scale);
                    mView.setScaleY(scale);
                }
            }
        });
    }

    public void start() {
        if (!mIsRunning && mAnimator != null && mView != null) {
            mAnimator.start();
            mIsRunning = true;
        }
    }

    public void stop() {
        if (mIsRunning && mAnimator != null) {
            mAnimator.cancel();
        }
        // Cleared and the scale reset even when nothing was running, so stop may be called any
        // number of times.
        mIsRunning = false;
        resetScale();
    }

    public void release() {
        stop();
        mAnimator = null;
        mView = null;
    }

    private void resetScale() {
        if (mView != null) {
            mView.setScaleX(SCALE_NORMAL);
            mView.setScaleY(SCALE_NORMAL);
        }
    }
}
