package net.melvirix.android.jade.ui.widgets.satelliteview.rotation;

/**
 * Receives the device rotation from a rotation listener.
 */
public interface RotationUpdateDelegate {

    /**
     * @param values a 4x4 row-major rotation matrix taking device coordinates to world coordinates
     *               (x east, y north, z up), as {@link android.hardware.SensorManager} builds it.
     *               The array is reused by the next update.
     */
    void onRotationUpdate(float[] values);
}
