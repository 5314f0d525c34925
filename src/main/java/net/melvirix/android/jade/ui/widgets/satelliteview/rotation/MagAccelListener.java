package net.melvirix.android.jade.ui.widgets.satelliteview.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Builds rotation matrices from the accelerometer and the magnetic field sensor, for devices
 * without a rotation vector sensor. Both readings are smoothed by a low-pass filter.
 */
public class MagAccelListener implements SensorEventListener {

    /** Weight of a new reading in the filter. */
    private static final float ALPHA = 0.15f;

    private final RotationUpdateDelegate mDelegate;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] mRotationMatrix = new float[16];
    private boolean mHasGravity;
    private boolean mHasGeomagnetic;

    public MagAccelListener(RotationUpdateDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                mHasGravity = filter(event.values, mGravity, mHasGravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mHasGeomagnetic = filter(event.values, mGeomagnetic, mHasGeomagnetic);
                break;
            default:
                return;
        }
        // getRotationMatrix fails in free fall or when the field is too weak: no update then.
        if (mHasGravity && mHasGeomagnetic
                && SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic)) {
            mDelegate.onRotationUpdate(mRotationMatrix);
        }
    }

    /**
     * The first reading is taken as is; later ones move the value by ALPHA towards the reading.
     */
    private static boolean filter(float[] input, float[] output, boolean initialized) {
        for (int i = 0; i < output.length; i++) {
            output[i] = initialized ? output[i] + ALPHA * (input[i] - output[i]) : input[i];
        }
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
