package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;

import java.util.Random;

/**
 * Invisible actor whose position is the current shake offset of the scene. A shake jumps to a
 * random offset within the magnitude at the given frequency (Hz), the magnitude shrinking by the
 * falloff factor at each jump until it fades out.
 */
public class CameraShake extends Actor {

    private static final float MIN_MAGNITUDE = 0.5f;

    private final Random mRandom = new Random();
    private float mFrequency;
    private float mMagnitude;
    private float mFalloff;
    private float mSinceJump;

    public void shake(float frequency, float magnitude, float falloff) {
        mFrequency = frequency;
        mMagnitude = magnitude;
        mFalloff = falloff;
        // Makes the next update jump at once.
        mSinceJump = Float.MAX_VALUE;
    }

    @Override
    public void update(long delta) {
        super.update(delta);
        if (mMagnitude < MIN_MAGNITUDE || mFrequency <= 0) {
            mMagnitude = 0;
            position.set(0, 0);
            return;
        }
        mSinceJump += delta;
        if (mSinceJump >= 1000 / mFrequency) {
            mSinceJump = 0;
            position.set((mRandom.nextFloat() * 2 - 1) * mMagnitude, (mRandom.nextFloat() * 2 - 1) * mMagnitude);
            mMagnitude *= mFalloff;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing to draw: the view offsets the whole scene by the position.
    }
}
