package net.melvirix.android.jade.ui.widgets.satelliteview.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns rotation vector sensor readings into rotation matrices for a {@link RotationUpdateDelegate}.
 */
public class RotationVectorListener implements SensorEventListener {

    private final RotationUpdateDelegate mDelegate;
    private final float[] mRotationMatrix = new float[16];
    private final float[] mVector = new float[4];

    public RotationVectorListener(RotationUpdateDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        // Only the first four values (x, y, z, w) make the quaternion; some devices send more.
        float[] vector = event.values;
        if (vector.length > mVector.length) {
            System.arraycopy(vector, 0, mVector, 0, mVector.length);
            vector = mVector;
        }
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, vector);
        mDelegate.onRotationUpdate(mRotationMatrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
