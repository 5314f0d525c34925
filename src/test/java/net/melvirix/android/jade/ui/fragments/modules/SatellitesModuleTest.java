/*
 * Checks that the satellites module marks, over the back camera's preview, only the satellites the
 * camera faces, placed where they lie. Location permission, a back camera and a rotation vector
 * sensor are set up before the module opens. Then a device orientation is fed through the rotation
 * sensor and a GNSS status through the shadow LocationManager, and the overlay is drawn into a
 * recording canvas to see which labels and circles were painted and where.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.widgets.satelliteview.camera.CameraPreviewLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SatellitesModuleTest {

    @Test
    public void theSatellitesInFrontOfTheCameraAreDrawnWhereTheyAre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing and the rotation sensor is added, both before the
        // screen opens so it can find them.
        ShadowCamera.addCameraInfo(0, back);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);

        AppCompatActivity activity = ModuleScreens.open("exp-old-town", "sc-welcome", "m-satellites");
        View view = ModuleScreens.shown(activity).getView();
        assertTrue(((ViewGroup) view.findViewById(R.id.cameraPreviewHolder)).getChildAt(0) instanceof CameraPreviewLayer);

        // The device stands upright, its back camera facing north (a quarter turn about east).
        float half = (float) Math.sqrt(0.5);
        // Rotation vector values are x, y, z and then the quaternion's scalar part; √0.5 for both
        // x and the scalar is sin 45° and cos 45°, a 90° turn about x.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{half, 0, 0, half}).build());
        // One satellite due north on the horizon, one behind the device.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 0, 0, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 12, 40, 10, 180, true, true, true, false, 0, false, 0)
                .build();
        // After the constellation, each addSatellite call gives the satellite id, signal strength,
        // elevation and azimuth in degrees, then flags: GPS 5 has elevation 0 and azimuth 0, due
        // north, and GLONASS 12 has azimuth 180, due south.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status);
        Journey.settle();

        View overlay = view.findViewById(R.id.overlay);
        // Bitmap.createBitmap needs a width and height above zero, so the overlay must have been
        // laid out by now.
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Only one label is drawn: the satellite behind the device is left out.
        assertEquals(1, drawn.getTextHistoryCount());
        // The label joins the constellation name and the satellite id, 5 showing as "05".
        assertEquals("GPS-05", drawn.getDrawnTextEvent(0).text);
        // A satellite straight ahead of the camera lands at the overlay's centre, within half a
        // pixel each way.
        assertEquals(overlay.getWidth() / 2f, drawn.getDrawnCircle(0).centerX, 0.5f);
        assertEquals(overlay.getHeight() / 2f, drawn.getDrawnCircle(0).centerY, 0.5f);

        view.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        // Continue ends the welcome scenario, so the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
