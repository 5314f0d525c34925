/*
 * Fades one view's alpha in, out, or out and back in, along a linear timeline. Each fade method
 * first calls stop, then builds a fresh ValueAnimator whose update listener copies the animated
 * value into the view's alpha. It adds an end listener that sets the final alpha exactly, and
 * launches the animator through start. mIsRunning is shared by start, stop and isRunning. It is
 * set on start and cleared only by stop or release, not when a fade finishes by itself. A view
 * must be supplied, by constructor or setView, before any fade runs.
 */
package net.melvirix.android.jade.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class FadeAnimator {

    private View mView;
    private ValueAnimator mAnimator;
    private static final int ANIM_DURATION = 600;
    private static final float ALPHA_MIN = 0;
    private static final float ALPHA_MAX = 1;
    private boolean mIsRunning = false;
    
    public FadeAnimator() {
    }
    
    public FadeAnimator(View view) {
        mView = view;
    }

    public void fadeIn() {
        fadeIn(ANIM_DURATION);
    }
    
    public void fadeIn(int pDuration) {
        // stop clears mIsRunning so the start below is not skipped. Cancelling a fade still in
        // progress makes its end listener fire first, setting that fade's final alpha before this
        // one begins.
        stop();
        mAnimator = ValueAnimator.ofFloat(ALPHA_MIN, ALPHA_MAX);
        mAnimator.setDuration(pDuration);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                mView.setAlpha(alpha);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // The end listener sets alpha to exactly 1 in case the last frame stopped short of it.
            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setAlpha(ALPHA_MAX);
            }
        });
        start();
    }
    
    public void fadeOut() {
        fadeOut(ANIM_DURATION);
    }

    public void fadeOut(int pDuration) {
        stop();
        mAnimator = ValueAnimator.ofFloat(ALPHA_MAX, ALPHA_MIN);
        mAnimator.setDuration(pDuration);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                mView.setAlpha(alpha);
            }
        });
        // The same end listener fires on cancel, so an interrupted fade-out still leaves the view
        // fully transparent.
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setAlpha(ALPHA_MIN);
            }
        });
        start();
    }

    public void fadeOutIn() {
        fadeOutIn(ANIM_DURATION);
    }

    public void fadeOutIn(int pDuration) {
        stop();
        mAnimator = ValueAnimator.ofFloat(ALPHA_MAX, ALPHA_MIN);
        mAnimator.setDuration(pDuration);
        mAnimator.setInterpolator(new LinearInterpolator());
        // REVERSE with one repeat plays 1 to 0 and then 0 to 1, so the whole effect takes twice
        // pDuration, for example 1200 ms with the default 600.
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(1);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                mView.setAlpha(alpha);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // After the reverse pass the view is visible again, so the final alpha is 1, not 0.
            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setAlpha(ALPHA_MAX);
            }
        });
        start();
    }

    public void start() {
        // This does nothing while the flag is set, which includes after a fade has finished on its
        // own, until stop clears it. A null animator is also skipped.
        if (! mIsRunning) {
            if (mAnimator != null) {
                mAnimator.start();    
                mIsRunning = true;
            }
        }
    }

    public void stop() {
        if (mIsRunning) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mIsRunning = false;
        }
    }

    /**
     * Unlike stop, this cancels based on the animator's own state, then drops both references, so
     * setView is needed before fading again.
     */
    public void release() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mIsRunning = false;
        mAnimator = null;
        mView = null;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public View getView() {
        return mView;
    }
    
    public void setView(View view) {
        // Stopping first lets the cancelled fade's end listener run on the old view before the
        // field is switched.
        stop();
        mView = view;
    }
}
