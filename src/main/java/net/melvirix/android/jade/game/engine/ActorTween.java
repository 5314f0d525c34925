package net.melvirix.android.jade.game.engine;

import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * Animates an actor's alpha and vertical position over a duration in seconds. Built with the
 * chained {@code with...}/{@code to...} calls and run by a {@link TweenManager};
 * {@link #onFinish()} is called once at the end.
 */
public class ActorTween {

    private final Actor mActor;
    private float mDuration = 1;
    private float mElapsed = 0;
    private Interpolator mInterpolator = Interpolator.LINEAR;

    private boolean mAnimateAlpha;
    private float mAlphaFrom;
    private float mAlphaTo;

    private boolean mAnimateY;
    private float mYFrom;
    private float mYTo;

    private boolean mStarted;
    private boolean mFinished;

    public ActorTween(Actor actor) {
        mActor = actor;
    }

    public ActorTween withDuration(float seconds) {
        mDuration = seconds;
        return this;
    }

    public ActorTween withAlpha(float from, float to) {
        mAnimateAlpha = true;
        mAlphaFrom = from;
        mAlphaTo = to;
        return this;
    }

    /**
     * Moves the actor from its vertical position at the start of the tween to the given one.
     */
    public ActorTween toY(float y) {
        mAnimateY = true;
        mYTo = y;
        return this;
    }

    public ActorTween withInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Advances the tween by the given time in milliseconds.
     */
    public void update(long delta) {
        if (mFinished) {
            return;
        }
        if (!mStarted) {
            mStarted = true;
            mYFrom = mActor.position.y;
        }
        mElapsed += delta / 1000f;
        float t = mDuration > 0 ? Math.min(1, mElapsed / mDuration) : 1;
        float value = mInterpolator.interpolate(t);
        if (mAnimateAlpha) {
            mActor.alpha = mAlphaFrom + (mAlphaTo - mAlphaFrom) * value;
        }
        if (mAnimateY) {
            mActor.position.y = mYFrom + (mYTo - mYFrom) * value;
        }
        if (t >= 1) {
            mFinished = true;
            onFinish();
        }
    }

    protected void onFinish() {
    }
}
