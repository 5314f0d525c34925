/*
 * Plays one text on a TextView through a chained AnimatorSet. A pop stage fades the text in and
 * grows it from 0.3 scale at once, with overshoot, and a fade-out follows after a hold. A new
 * start cancels the set still playing, so only the latest text animates. On a normal end the view
 * is hidden and its alpha set back to 1, while a cancelled run leaves both for the next start to
 * set.
 */
package net.melvirix.android.jade.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

/**
 * Shows a score message in a big text view: it pops in, stays a moment, then fades out. The text
 * stays set on the view afterwards.
 */
public class ScoreTextAnimator {

    private static final int POP_DURATION = 500;
    private static final int HOLD_DURATION = 1500;
    private static final int FADE_DURATION = 400;

    private TextView mView;
    private AnimatorSet mAnimator;

    public ScoreTextAnimator(TextView view) {
        mView = view;
    }

    public void start(CharSequence text) {
        if (mView == null) {
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mView.setText(text);
        mView.setAlpha(0F);
        mView.setScaleX(0.3F);
        mView.setScaleY(0.3F);
        mView.setVisibility(View.VISIBLE);

        AnimatorSet pop = new AnimatorSet();
        pop.playTogether(ObjectAnimator.ofFloat(mView, View.ALPHA, 0F, 1F),
                ObjectAnimator.ofFloat(mView, View.SCALE_X, 0.3F, 1F),
                ObjectAnimator.ofFloat(mView, View.SCALE_Y, 0.3F, 1F));
        pop.setDuration(POP_DURATION);
        pop.setInterpolator(new OvershootInterpolator());

        // Timing: 500 ms pop, then a 1500 ms start delay, then a 400 ms fade, so the text is gone
        // about 2.4 s after start.
        ObjectAnimator fade = ObjectAnimator.ofFloat(mView, View.ALPHA, 1F, 0F);
        fade.setStartDelay(HOLD_DURATION);
        fade.setDuration(FADE_DURATION);
        fade.setInterpolator(new AccelerateInterpolator());

        mAnimator = new AnimatorSet();
        mAnimator.playSequentially(pop, fade);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Flag for each run. Animator.cancel calls onAnimationEnd after onAnimationCancel, so
            // the flag is what keeps a cancelled set from hiding the view and restoring its alpha.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    mView.setVisibility(View.INVISIBLE);
                    mView.setAlpha(1F);
                }
            }
        });
        mAnimator.start();
    }
}
