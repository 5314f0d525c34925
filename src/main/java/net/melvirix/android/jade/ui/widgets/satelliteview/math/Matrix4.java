package net.melvirix.android.jade.ui.widgets.satelliteview.math;

/**
 * A 4x4 row-major matrix, in the layout {@link android.hardware.SensorManager} uses for rotation
 * matrices. A new matrix is the identity.
 */
public class Matrix4 {

    private final float[] mValues = new float[16];

    public Matrix4() {
        mValues[0] = mValues[5] = mValues[10] = mValues[15] = 1;
    }

    /**
     * Copies 16 values, or 9 values of a 3x3 matrix into the upper-left block of an identity.
     */
    public void set(float[] values) {
        if (values.length == 9) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    mValues[row * 4 + col] = col < 3 ? values[row * 3 + col] : 0;
                }
            }
            mValues[12] = mValues[13] = mValues[14] = 0;
            mValues[15] = 1;
        } else {
            System.arraycopy(values, 0, mValues, 0, 16);
        }
    }

    public void set(Matrix4 other) {
        System.arraycopy(other.mValues, 0, mValues, 0, 16);
    }

    /**
     * Multiplies the vector (x, y, z) by the transpose of the upper 3x3 block into out. For a
     * rotation this is the inverse rotation: world coordinates back to device coordinates.
     */
    public float[] multiplyTransposed(float x, float y, float z, float[] out) {
        out[0] = mValues[0] * x + mValues[4] * y + mValues[8] * z;
        out[1] = mValues[1] * x + mValues[5] * y + mValues[9] * z;
        out[2] = mValues[2] * x + mValues[6] * y + mValues[10] * z;
        return out;
    }
}
