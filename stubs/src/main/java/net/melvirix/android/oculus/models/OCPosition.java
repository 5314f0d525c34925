// Stand-in for the 360° renderer's position model: a point in the sphere's space plus an orientation.
package net.melvirix.android.oculus.models;

import net.melvirix.android.oculus.models.position.OCMutablePosition;

/**
 * A read-only position: x/y/z in scene units (y is up) and yaw/pitch/roll in degrees.
 */
public class OCPosition {
    protected float mX, mY, mZ;
    protected float mYaw, mPitch, mRoll;

    public static OCMutablePosition newInstance() {
        return new OCMutablePosition();
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getZ() {
        return mZ;
    }

    public float getYaw() {
        return mYaw;
    }

    public float getPitch() {
        return mPitch;
    }

    public float getRoll() {
        return mRoll;
    }
}
