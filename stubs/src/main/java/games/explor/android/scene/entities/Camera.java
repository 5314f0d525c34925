// Stand-in for the 3D scene library's camera: position, look-at point and up vector, moved by touches.
package games.explor.android.scene.entities;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import games.explor.android.scene.util.Math3D;

/**
 * A look-at camera, by default at (0, 0, 6) looking at (0, 0, -1) with y up. Orbits turn the
 * position around the look-at point; a fling keeps orbiting for a moment (the animation).
 */
public class Camera {
    private static final float MIN_DISTANCE = 0.5f;

    public float xPos = 0, yPos = 0, zPos = 6;
    public float xView = 0, yView = 0, zView = -1;
    public float xUp = 0, yUp = 1, zUp = 0;

    private boolean mChanged = true;
    private ValueAnimator mAnimation;

    public boolean isChanged() {
        return mChanged;
    }

    public void setChanged(boolean changed) {
        mChanged = changed;
    }

    public void cancelAnimation() {
        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
    }

    /** Turns the position around the look-at point: yaw around the up vector, pitch around the right vector. */
    public void orbit(float yawDegrees, float pitchDegrees) {
        float[] view = {xView, yView, zView};
        float[] offset = Math3D.sub(new float[]{xPos, yPos, zPos}, view);
        float[] up = Math3D.normalize(new float[]{xUp, yUp, zUp});
        float[] right = Math3D.normalize(Math3D.cross(up, offset));
        offset = Math3D.rotate(offset, up, yawDegrees);
        offset = Math3D.rotate(offset, right, pitchDegrees);
        up = Math3D.rotate(up, right, pitchDegrees);
        setPosition(view, offset);
        xUp = up[0];
        yUp = up[1];
        zUp = up[2];
        mChanged = true;
    }

    /** Multiplies the distance to the look-at point by the factor. */
    public void zoom(float factor) {
        float[] view = {xView, yView, zView};
        float[] offset = Math3D.sub(new float[]{xPos, yPos, zPos}, view);
        float distance = (float) Math.sqrt(Math3D.dot(offset, offset));
        float scale = Math.max(MIN_DISTANCE, distance * factor) / Math.max(distance, 1e-6f);
        setPosition(view, new float[]{offset[0] * scale, offset[1] * scale, offset[2] * scale});
        mChanged = true;
    }

    /** Turns the up vector around the viewing direction. */
    public void roll(float degrees) {
        float[] forward = Math3D.normalize(new float[]{xView - xPos, yView - yPos, zView - zPos});
        float[] up = Math3D.rotate(new float[]{xUp, yUp, zUp}, forward, degrees);
        xUp = up[0];
        yUp = up[1];
        zUp = up[2];
        mChanged = true;
    }

    /** Keeps orbiting at the given speeds (degrees per second), slowing down to rest. */
    public void animateOrbit(float yawSpeed, float pitchSpeed, Runnable onFrame) {
        cancelAnimation();
        final long[] last = {0};
        mAnimation = ValueAnimator.ofFloat(1f, 0f);
        mAnimation.setDuration(600);
        mAnimation.setInterpolator(new DecelerateInterpolator());
        mAnimation.addUpdateListener(animation -> {
            long now = animation.getCurrentPlayTime();
            float seconds = (now - last[0]) / 1000f;
            last[0] = now;
            float speed = (float) animation.getAnimatedValue();
            orbit(yawSpeed * speed * seconds, pitchSpeed * speed * seconds);
            onFrame.run();
        });
        mAnimation.start();
    }

    private void setPosition(float[] view, float[] offset) {
        xPos = view[0] + offset[0];
        yPos = view[1] + offset[1];
        zPos = view[2] + offset[2];
    }
}
