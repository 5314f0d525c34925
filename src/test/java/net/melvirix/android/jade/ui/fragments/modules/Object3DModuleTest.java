/*
 * Opens the old town tower scenario's 3D object module and checks what it builds from its
 * resources: the model file unpacked under the app's resource folder, the credits text, and a
 * scene holding one object. drag() feeds the GL view a horizontal swipe whose effect is read on
 * the renderer's camera, and field() reaches the fragment's private scene and renderer by
 * reflection. The test ends by following Continue to the augmented reality module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.services.Scene;
import games.explor.android.scene.ui.ModelRenderer;

import java.io.File;
import java.lang.reflect.Field;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.ResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Object3DModuleTest {

    @Test
    public void theModelIsUnpackedShownTurnedAndResetThenContinue() throws Exception {
        AppCompatActivity activity = ModuleScreens.open("exp-old-town", "sc-tower", "m-object3d");
        Fragment fragment = shown(activity);
        View view = fragment.getView();

        assertTrue(new File(ResourceLoader.getResourceFolder(activity), "res-model/cube.obj").isFile());
        assertEquals("A cube", ((TextView) view.findViewById(R.id.credits)).getText().toString());
        Scene scene = field(fragment, "scene");
        assertEquals(1, scene.getObjects().size());

        // A horizontal drag turns the camera around the model; reset puts it back.
        Camera camera = ((ModelRenderer) field(fragment, "renderer")).getCamera();
        // Moves 100 px to the right, from x = 100 to x = 200, along the view's vertical middle.
        drag(view.findViewById(R.id.glview), 100, 200);
        // Passes once xPos is more than 0.1 away from zero, whatever the direction of the turn.
        assertNotEquals(0f, camera.xPos, 0.1f);
        view.findViewById(R.id.fab_reset).performClick();
        // A delta of 0 demands the exact reset position: x 0, z 6, looking towards z -1.
        assertEquals(0f, camera.xPos, 0f);
        assertEquals(6f, camera.zPos, 0f);
        assertEquals(-1f, camera.zView, 0f);

        view.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(activity) instanceof AugmentedRealityModuleFragment);
    }

    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves spaced 100 ms apart cover the distance in equal tenths, e.g. from 100 to 200
        // gives x = 150 at i = 5; the release comes at 2000 ms, after the last move at 1000 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, toX, y, 0));
        // Runs whatever the touch handling posted to the main looper before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment keeps its scene and renderer to itself: the test looks at them directly. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on the fragment's own class or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked here; a wrong type surfaces as ClassCastException where the caller
        // assigns the result.
        return (T) field.get(owner);
    }
}
