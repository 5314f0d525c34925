// Stand-in for the 360° renderer's camera director update: the camera values the app sets or animates.
package net.melvirix.android.oculus;

/**
 * The camera of an Oculus scene. Pitch 90 looks at the horizon, yaw turns around the vertical
 * axis, roll tilts the view; a negative near scale widens the view. Every change redraws the scene.
 */
public class OCDirectorCamUpdate {
    private final Runnable mOnChange;
    private float mEyeZ, mNearScale, mPitch = 90, mYaw, mRoll;

    OCDirectorCamUpdate(Runnable onChange) {
        mOnChange = onChange;
    }

    public float getEyeZ() {
        return mEyeZ;
    }

    public OCDirectorCamUpdate setEyeZ(float eyeZ) {
        mEyeZ = eyeZ;
        mOnChange.run();
        return this;
    }

    public float getNearScale() {
        return mNearScale;
    }

    public OCDirectorCamUpdate setNearScale(float nearScale) {
        mNearScale = nearScale;
        mOnChange.run();
        return this;
    }

    public float getPitch() {
        return mPitch;
    }

    public OCDirectorCamUpdate setPitch(float pitch) {
        mPitch = pitch;
        mOnChange.run();
        return this;
    }

    public float getYaw() {
        return mYaw;
    }

    public OCDirectorCamUpdate setYaw(float yaw) {
        mYaw = yaw;
        mOnChange.run();
        return this;
    }

    public float getRoll() {
        return mRoll;
    }

    public OCDirectorCamUpdate setRoll(float roll) {
        mRoll = roll;
        mOnChange.run();
        return this;
    }
}
