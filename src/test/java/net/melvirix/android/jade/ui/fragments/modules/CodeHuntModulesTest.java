package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.GamePack.advance;
import static net.melvirix.android.jade.ui.fragments.modules.GamePack.open;
import static net.melvirix.android.jade.ui.fragments.modules.GamePack.waitUntil;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.module;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.scoreEvent;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Jobs of the code-scanning games of the game pack's action scenario: QR code hunt and the marble
 * level. The device has a back camera; its preview frames (640x480) are made to show QR codes and
 * go through the app's camera source, detector and trackers. Time passes only as the tests let it
 * (see {@link GamePack}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class CodeHuntModulesTest {

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The window creates the camera preview's surface, which starts the camera. */
    private static void createPreviewSurface(AppCompatActivity a) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) a.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera opened by the screen's camera source. */
    private static Camera camera(Fragment screen) throws Exception {
        Field source = screen.getClass().getDeclaredField("mCameraSource");
        source.setAccessible(true);
        Object cameraSource = source.get(screen);
        Field camera = cameraSource.getClass().getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(cameraSource);
    }

    /** The camera delivers a preview frame (NV21) showing the given QR code. */
    private static void show(Camera camera, String code) throws Exception {
        int width = 640;
        int height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (matrix.get(x, y)) {
                    frame[(90 + y) * width + 170 + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The level follows the hunt 2 s after its end. */
    private static void levelFollows(AppCompatActivity a) throws InterruptedException {
        advance(2000);
        assertTrue(shown(a) instanceof QRCodeHuntLevelModuleFragment);
        // Its loading holds the app's (serial) background task executor until it ends.
        waitUntil(((QRCodeHuntLevelModuleFragment) shown(a))::isFinishedLoading);
    }

    /** The level shown loads, is started and ends its 3 s countdown. */
    private static QRCodeHuntLevelModuleFragment startLevel(AppCompatActivity a) throws InterruptedException {
        createPreviewSurface(a);
        QRCodeHuntLevelModuleFragment level = (QRCodeHuntLevelModuleFragment) shown(a);
        waitUntil(level::isFinishedLoading);
        a.findViewById(R.id.fab_start).performClick();
        advance(3100);
        return level;
    }

    @Test
    public void qrCodeHuntEndsWhenEveryCodeIsScanned() throws Exception {
        AppCompatActivity a = open("sc-action", "m-qrcode-hunt");
        createPreviewSurface(a);
        Camera camera = camera(shown(a));

        show(camera, "HUNT-1");
        waitUntil(() -> text(a, R.id.instruction).equals("Codes found: 1 / 2"));
        // Scanning pauses 3 s after a find.
        advance(3000);
        show(camera, "HUNT-2");
        waitUntil(() -> text(a, R.id.instruction).equals("Codes found: 2 / 2"));

        Module hunt = module("sc-action", "m-qrcode-hunt");
        assertEquals(10, hunt.score);
        assertEquals(10, hunt.maxScore);
        assertNotNull(scoreEvent("m-qrcode-hunt"));
        levelFollows(a);
    }

    @Test
    public void qrCodeHuntRules() throws Exception {
        AppCompatActivity a = open("sc-action", "m-qrcode-hunt");
        createPreviewSurface(a);
        Camera camera = camera(shown(a));

        // A code not in the list is refused with a warning.
        show(camera, "NOT-A-HUNT-CODE");
        waitUntil(() -> a.findViewById(R.id.message_card).getVisibility() == View.VISIBLE);
        assertEquals("This is not one of the codes.", text(a, R.id.message));
        // Case and surrounding blanks do not matter.
        show(camera, "  hunt-2 ");
        waitUntil(() -> text(a, R.id.instruction).equals("Codes found: 1 / 2"));
        // The time limit (120 s) ends the hunt with the codes found so far.
        advance(120000);
        Module hunt = module("sc-action", "m-qrcode-hunt");
        assertEquals(5, hunt.score);
        assertEquals(10, hunt.maxScore);
        levelFollows(a);
    }

    @Test
    public void levelScoresTheRewardsOfTheCodesScannedDuringTheTurn() throws Exception {
        AppCompatActivity a = open("sc-action", "m-level");
        QRCodeHuntLevelModuleFragment level = startLevel(a);

        Camera camera = camera(level);
        show(camera, "LEVEL-1");
        waitUntil(() -> text(a, R.id.score).equals("Score: 10"));
        show(camera, "LEVEL-2");
        // The last code ends the turn; the result follows the 5 s pause.
        waitUntil(() -> text(a, R.id.score).equals("Not bad!"));
        advance(5000);

        // 20 points of an objective of 30: two thirds of 15 points.
        Module marbleRun = module("sc-action", "m-level");
        assertEquals(10, marbleRun.score);
        assertEquals(15, marbleRun.maxScore);
        assertNotNull(scoreEvent("m-level"));
        advance(2000);
        assertTrue(shown(a) instanceof MultiplayerModulePlayerFragment);
    }

    /** The phone is held tilted by the given reading of the accelerometer. */
    private static void tilt(Sensor accelerometer, float x) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9.8f}).setTimestamp(1).build());
    }

    @Test
    public void levelRules() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        AppCompatActivity a = open("sc-action", "m-level");
        QRCodeHuntLevelModuleFragment level = startLevel(a);

        // Tilted, the marble rolls to the edge of the arena, which costs the penalty (1) ...
        tilt(accelerometer, -9.8f);
        waitUntil(() -> text(a, R.id.score).equals("Score: -1"));
        // ... until it rolls back in.
        tilt(accelerometer, 9.8f);
        GamePack.waitFor(100);
        tilt(accelerometer, 0);
        Camera camera = camera(level);
        show(camera, "LEVEL-1");
        waitUntil(() -> text(a, R.id.score).equals("Score: 9"));
        show(camera, "LEVEL-2");
        waitUntil(() -> text(a, R.id.score).equals("Not bad!"));
        advance(5000);

        // 19 points of an objective of 30, of 15 points.
        assertEquals(9, module("sc-action", "m-level").score);
    }
}
