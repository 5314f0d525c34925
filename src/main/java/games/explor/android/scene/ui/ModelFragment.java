/*
 * Embeds the same tap-to-select 3D view in a fragment: the inflated layout supplies a container,
 * and a new GL surface view is added to it once the view exists. The scene, renderer and touch
 * controller are built in onViewCreated in that order, each taking the one before. Single taps
 * reach processTouch, which selects or unselects the object whose box was hit and marks the
 * touched triangle point in red.
 */
package games.explor.android.scene.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import games.explor.android.scene.R;
import games.explor.android.scene.collision.CollisionDetection;
import games.explor.android.scene.controller.TouchController;
import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.services.Scene;

public class ModelFragment extends Fragment {
    private static final String TAG = ModelFragment.class.getSimpleName();
    private ModelSurfaceView glView;
    private ViewGroup container;
    private Scene scene;
    private ModelRenderer renderer;
    private TouchController touchHandler;

    public static ModelFragment newInstance() {
        ModelFragment fragment = new ModelFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_model, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks up the container inside the inflated layout, not the container parameter of
        // onCreateView; the layout must define this id, or the addView below throws a
        // NullPointerException.
        container = (ViewGroup) view.findViewById(R.id.container);

        glView = new ModelSurfaceView(getActivity());
        container.addView(glView);

        scene = new Scene(getContext(), glView);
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
        // Both fields stay null until onViewCreated runs, so earlier calls do nothing.
        if (scene != null && renderer != null) {
            Object3DData selectedObject = CollisionDetection.getBoxIntersection(scene.getObjects(), renderer, x, y);

            if (selectedObject != null) {
                // Reference comparison: hitting the same object twice in a row unselects it.
                if (scene.getSelectedObject() == selectedObject) {
                    Log.i(TAG, "Unselected object " + selectedObject.getId());
                    scene.setSelectedObject(null);
                } else {
                    Log.i(TAG, "Selected object " + selectedObject.getId());
                    scene.setSelectedObject(selectedObject);
                }

                // A second, triangle-level hit test runs only after the box test found an object;
                // if it returns null, no marker is added.
                float[] touchedPoint = CollisionDetection.getTriangleIntersection2(scene.getObjects(), renderer, x, y);

                if (touchedPoint != null) {
                    scene.addObject(Object3DBuilder.buildPoint(touchedPoint).setColor(new float[]{1.0f, 0.0f, 0.0f, 1.0f}));
                }
            }
        }
    }

}
