/*
 * Derives a compass heading from accelerometer and magnetometer readings and pushes it to a single
 * listener. Callers pair onResume and onPause with their lifecycle to register and unregister both
 * sensors. Each event updates a smoothed gravity or geomagnetic vector, and the two vectors are
 * combined into a rotation matrix whose azimuth becomes the heading in degrees. The last heading
 * is kept in mHeading and reported again whenever a new one cannot be computed.
 */
package net.melvirix.android.jade.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class CompassSensor implements SensorEventListener {
    private static final String TAG = CompassSensor.class.getSimpleName();

    /**
     * Smoothing weight: each filtered value moves a quarter of the way toward the new reading, so
     * from 0 a reading of 8 gives 2, then 3.5 if 8 repeats.
     */
    private static final float ALPHA = 0.25f;

    private boolean mRegistered = false;
    private boolean mUseLowPassFilter = true;

    private int mMinAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW;

    private float mHeading;

    private HeadingListener mListener;

    /**
     * These 4x4 buffers are reused by every event; getOrientation fills only the first three
     * entries of mOrientation.
     */
    private float[] mRotation = new float[16];
    private float[] mInclination = new float[16];
    private float[] mOrientation = new float[16];
    private float[] mGravity = new float[3];
    private float[] mGeomag = new float[3];

    public CompassSensor() {
        this(true);
    }

    public CompassSensor(boolean useLowPassFilter) {
        mUseLowPassFilter = useLowPassFilter;
    }

    public void onResume(Context context) {
        registerSensor(context);
    }

    public void onPause(Context context) {
        unregisterSensor(context);
    }

    public boolean useLowPassFilter() {
        return mUseLowPassFilter;
    }
    public void setUseLowPassFilter(boolean use) {
        mUseLowPassFilter = use;
    }

    public float getHeading() {
        return mHeading;
    }

    public void setHeadingListener(HeadingListener listener) {
        mListener = listener;
    }

    /**
     * Registration is idempotent. If either sensor is missing, nothing is registered and
     * mRegistered stays false, so the next onResume tries again.
     */
    private void registerSensor(Context context) {
        if(mRegistered) {
            return;
        }

        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if(accelerometer == null) {
            Log.e(TAG, "TYPE_ACCELEROMETER sensor not supported!");
            return;
        }
        if(magneticField == null) {
            Log.e(TAG, "TYPE_MAGNETIC_FIELD sensor not supported!");
            return;
        }

        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sm.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_GAME);

        mRegistered = true;
    }

    private void unregisterSensor(Context context) {
        if(!mRegistered) {
            return;
        }

        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
        mRegistered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings below the minimum accuracy are left out of the filtered vectors, but the
        // listener is still notified below with the event's own accuracy.
        if(event.accuracy >= mMinAccuracy) {
            switch(event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // The values are cloned because the sensor framework may reuse the event's
                    // array; when filtering, the result is then written into the existing mGravity
                    // array in place.
                    mGravity = mUseLowPassFilter ? applyLowPassFilter(event.values.clone(), mGravity) : event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomag = mUseLowPassFilter ? applyLowPassFilter(event.values.clone(), mGeomag) : event.values.clone();
                    break;
            }
        }

        if(mGravity != null && mGeomag != null) {
            if(SensorManager.getRotationMatrix(mRotation, mInclination, mGravity, mGeomag)) {
                SensorManager.getOrientation(mRotation, mOrientation);

                // getOrientation gives the azimuth in radians between -π and π, so the heading
                // runs from -180 to 180 degrees rather than 0 to 360.
                mHeading = (float) Math.toDegrees(mOrientation[0]);

                if(mListener != null) {
                    mListener.onHeadingChanged(mHeading, event.accuracy);
                }
                return;
            } else {
                // getRotationMatrix fails when the vectors are unusable, for example in free fall;
                // the previous heading is then reported and marked as unreliable.
                event.accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

                if(mListener != null) {
                    mListener.onHeadingChanged(mHeading, event.accuracy);
                }
                return;
            }
        } else {
            if(mListener != null) {
                mListener.onHeadingChanged(mHeading, event.accuracy);
            }
        }
    }

    private float[] applyLowPassFilter(float[] input, float[] output) {
        if(output == null) {
            return input;
        }

        for(int i = 0; i < input.length; i ++) {
            // Differences of 180 or more are wrapped. With output 10 and input 350, the raw
            // difference of 340 becomes 350 - 10 - 360 = -20, so the value moves to 5 rather than
            // toward 350.
            if(Math.abs(input[i] - output[i]) < 180) {
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            } else {
                // Large jumps are treated as wrapping around 360
                float signedDiff;

                if(input[i] <= output[i]) {
                    signedDiff = (input[i] - output[i] + 360) % 360;
                } else {
                    signedDiff = (input[i] - output[i] - 360) % 360;
                }

                output[i] = output[i] + ALPHA * signedDiff;
            }
        }

        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public interface HeadingListener {
        public void onHeadingChanged(float degrees, int accuracy);
    }
}
