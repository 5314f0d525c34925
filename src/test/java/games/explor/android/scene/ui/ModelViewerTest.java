/*
 * Checks tap selection in the 3D viewer twice, once in the activity and once in the fragment, both
 * fed the same VIEW intent on the cube archive. Each run waits for the model to load, then taps: a
 * corner tap hits nothing, a center tap selects the cube and adds a red marker at the touched
 * point, and a second center tap deselects. The scene is read by reflection from the viewer's
 * private field.
 */
package games.explor.android.scene.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.services.Scene;

import net.melvirix.android.jade.SampleContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The standalone 3D viewer, as an activity and as a fragment, started with the sample model: a
 * cube of side 1 on the origin, whose front face is turned to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelViewerTest {

    @Test
    public void aTapOnAModelTogglesItsSelectionAndMarksTheTouchedPoint() throws Exception {
        // Absolute, so the URI carries a full file path whatever the working folder.
        Intent model = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(SampleContent.CATALOG, "resources/cube.zip").getAbsoluteFile()));
        ModelActivity activity = Robolectric.buildActivity(ModelActivity.class, model).setup().get();
        View activityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTapsToggleSelection(activityView, scene(activity));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, model).setup().get();
        ModelFragment fragment = ModelFragment.newInstance();
        // commitNow attaches the fragment at once, so getView is set; idle then runs the
        // main-thread tasks queued meanwhile.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View fragmentView = ((ViewGroup) fragment.getView().findViewById(games.explor.android.scene.R.id.container)).getChildAt(0);
        assertTapsToggleSelection(fragmentView, scene(fragment));
    }

    private static void assertTapsToggleSelection(View view, Scene scene) throws InterruptedException {
        assertTrue(view instanceof ModelSurfaceView);
        // The model loads on a worker thread.
        for (int i = 0; i < 50 && scene.getObjects().isEmpty(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, scene.getObjects().size());
        Object3DData cube = scene.getObjects().get(0);

        // Five pixels from the corner lies off the cube: no selection and no marker is added.
        tap(view, 5, 5);
        assertNull(scene.getSelectedObject());
        assertEquals(1, scene.getObjects().size());

        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertSame(cube, scene.getSelectedObject());
        // The hit adds a second object, the marker, drawn in opaque red.
        Object3DData point = scene.getObjects().get(1);
        assertEquals("[1.0, 0.0, 0.0, 1.0]", Arrays.toString(point.getColor()));
        float[] touched = point.getWorldVertices();
        // The center ray runs along the axis, so the marker sits at x and y 0 and at z 0.5, the
        // front face of a cube of side 1 on the origin.
        assertEquals(0, Math.hypot(touched[0], touched[1]), 1e-4);
        assertEquals(0.5, touched[2], 1e-4);

        // Tapping the selected cube again clears the selection.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertNull(scene.getSelectedObject());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a tap; idle then runs whatever the view
        // posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The viewer keeps its scene private: it is read as the viewer holds it. */
    private static Scene scene(Object viewer) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared on
        // ModelActivity or ModelFragment itself, not inherited.
        Field field = viewer.getClass().getDeclaredField("scene");
        field.setAccessible(true);
        return (Scene) field.get(viewer);
    }
}
