// Stand-in for the 3D scene library's scene: the objects shown, the selected one and the background colour.
package games.explor.android.scene.services;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.ui.ModelSurfaceView;

/**
 * Keeps the objects of one view; each change requests a render of that view.
 */
public class Scene {
    /** RGBA in 0..1. */
    public float[] backgroundColor = {0f, 0f, 0f, 1f};

    private final ModelSurfaceView mView;
    private final List<Object3DData> mObjects = new CopyOnWriteArrayList<>();
    private Object3DData mSelectedObject;

    public Scene(Context context, ModelSurfaceView view) {
        mView = view;
    }

    public ModelSurfaceView getView() {
        return mView;
    }

    public List<Object3DData> getObjects() {
        return Collections.unmodifiableList(mObjects);
    }

    public void addObject(Object3DData object) {
        mObjects.add(object);
        mView.requestRender();
    }

    public Object3DData getSelectedObject() {
        return mSelectedObject;
    }

    public void setSelectedObject(Object3DData object) {
        mSelectedObject = object;
        mView.requestRender();
    }
}
