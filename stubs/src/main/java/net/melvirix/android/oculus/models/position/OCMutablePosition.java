// Stand-in for the 360° renderer's mutable position: chained setters over OCPosition.
package net.melvirix.android.oculus.models.position;

import net.melvirix.android.oculus.models.OCPosition;

/**
 * An OCPosition whose values are set by chained calls.
 */
public class OCMutablePosition extends OCPosition {

    public OCMutablePosition setX(float x) {
        mX = x;
        return this;
    }

    public OCMutablePosition setY(float y) {
        mY = y;
        return this;
    }

    public OCMutablePosition setZ(float z) {
        mZ = z;
        return this;
    }

    public OCMutablePosition setYaw(float yaw) {
        mYaw = yaw;
        return this;
    }

    public OCMutablePosition setPitch(float pitch) {
        mPitch = pitch;
        return this;
    }

    public OCMutablePosition setRoll(float roll) {
        mRoll = roll;
        return this;
    }
}
