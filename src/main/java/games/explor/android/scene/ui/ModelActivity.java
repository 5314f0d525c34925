/*
 * Shows a full-screen OpenGL surface in which tapping a 3D object toggles its selection and drops
 * a red point marker where the tap meets the object. The Scene wraps the surface view, the
 * ModelRenderer draws that Scene, and the TouchController reads gestures from the view and passes
 * single taps to processTouch, so the three must be created in that order.
 */
package games.explor.android.scene.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import games.explor.android.scene.collision.CollisionDetection;
import games.explor.android.scene.controller.TouchController;
import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.services.Scene;

public class ModelActivity extends Activity {
    private static final String TAG = ModelActivity.class.getSimpleName();
    private ModelSurfaceView glView;
    private Scene scene;
    private ModelRenderer renderer;
    private TouchController touchHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the surface view and set it
        // as the ContentView for this Activity
        glView = new ModelSurfaceView(this);
        setContentView(glView);

        scene = new Scene(this, glView);
        renderer = new ModelRenderer(scene);

        touchHandler = new TouchController(glView, renderer) {
            @Override
            protected void onSimpleTouch(float x, float y) {
                processTouch(x, y);
            }
        };
        glView.setOnTouchListener((v, event) -> touchHandler.onTouchEvent(event));
    }

    public void processTouch(float x, float y) {
        // Taps that arrive before onCreate has built the scene and renderer are ignored.
        if (scene != null && renderer != null) {
            Object3DData selectedObject = CollisionDetection.getBoxIntersection(scene.getObjects(), renderer, x, y);

            if (selectedObject != null) {
                // This is a reference comparison, so tapping the object that is already selected
                // clears the selection and repeated taps toggle it.
                if (scene.getSelectedObject() == selectedObject) {
                    Log.i(TAG, "Unselected object " + selectedObject.getId());
                    scene.setSelectedObject(null);
                } else {
                    Log.i(TAG, "Selected object " + selectedObject.getId());
                    scene.setSelectedObject(selectedObject);
                }

                float[] touchedPoint = CollisionDetection.getTriangleIntersection2(scene.getObjects(), renderer, x, y);

                // A marker is placed only when the bounding-box test above hit something and the
                // triangle test also hit; its colour is opaque red in RGBA.
                if (touchedPoint != null) {
                    scene.addObject(Object3DBuilder.buildPoint(touchedPoint).setColor(new float[]{1.0f, 0.0f, 0.0f, 1.0f}));
                }
            }
        }
    }
}
