/*
 * Makes a view pulse by scaling it back and forth between a slightly enlarged size and its normal
 * size. The constructor builds one reversing, endlessly repeating ValueAnimator whose update
 * listener writes each value to both scale axes. start and stop toggle that animator through
 * mIsRunning, and both stop and release return the view to scale 1. release also clears the
 * animator and view references, ending the object's use.
 */
package net.melvirix.android.jade.anim;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ConversationBounceAnimator {

    private static final int ANIM_DURATION = 800;
    private static final float SCALE_NORMAL = 1F;
    /**
     * 1.015 makes the view 1.5% larger; SCALE_SMALL equals normal, so each pass runs 1.015 down to
     * 1.0 and back.
     */
    private static final float SCALE_BIG = SCALE_NORMAL * 1.015F;
    private static final float SCALE_SMALL = SCALE_NORMAL * 1.F;
    private ValueAnimator mAnimator;
    private View mView;
    private boolean mIsRunning = false;
    
    public ConversationBounceAnimator(View view) {
        this (view, ANIM_DURATION);
    }

    public ConversationBounceAnimator(View view, int duration) {
        mView = view;
        mAnimator = ValueAnimator.ofFloat(SCALE_BIG, SCALE_SMALL);
        mAnimator.addUpdateListener(new AnimatorListener());
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // REVERSE with INFINITE repeats alternates shrink and grow passes, so with the default 800
        // ms one full pulse takes 1600 ms and never ends on its own.
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }
    
    public void start() {
        // The flag stops a second start from restarting the pulse mid-cycle.
        if (! mIsRunning) {
            mAnimator.start();    
            mIsRunning = true;
        }
    }

    public void stop() {
        if (mIsRunning) {
            mAnimator.cancel();
            mIsRunning = false;
            // Cancelling leaves the view at whatever scale the last frame set, so it is reset to
            // normal here.
            if (mView != null) {
                mView.setScaleX(SCALE_NORMAL);
                mView.setScaleY(SCALE_NORMAL);
            }
        }
    }

    public void release() {
        // Checks the animator's own running state rather than the flag, since release may come
        // with or without a prior stop.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        if (mView != null) {
            mView.setScaleX(SCALE_NORMAL);
            mView.setScaleY(SCALE_NORMAL);
        }
        mIsRunning = false;
        mAnimator = null;
        mView = null;
    }

    private class AnimatorListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator anim) {
            float scale = ((Float) anim.getAnimatedValue()).floatValue();
            mView.setScaleX(scale);
            mView.setScaleY(scale);
        }

    }

}
