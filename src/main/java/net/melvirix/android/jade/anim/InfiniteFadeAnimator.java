/*
 * Fades one view's alpha between 0 and 1 without end, building a fresh ValueAnimator on each start
 * and dropping it on stop. start calls stop first, so repeated starts never leave two animators
 * driving the same alpha.
 */
package net.melvirix.android.jade.anim;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Pulses one view's alpha between 0 and 1 until stopped.
 */
public class InfiniteFadeAnimator {

    private static final int ANIM_DURATION = 800;

    private final View mView;
    private ValueAnimator mAnimator;

    public InfiniteFadeAnimator(View view) {
        mView = view;
    }

    public void start() {
        stop();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // Each leg lasts 800 ms, so one fade in and back out takes 1.6 s.
        mAnimator.addUpdateListener(animation -> mView.setAlpha((Float) animation.getAnimatedValue()));
        mAnimator.start();
    }

    /**
     * Ends the pulse and leaves the view fully opaque.
     */
    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mView.setAlpha(1f);
    }

    public boolean isRunning() {
        // mAnimator is null after stop, so this is false then.
        return mAnimator != null && mAnimator.isRunning();
    }
}
