// Stand-in for the 3D scene library's scene: the objects shown, the selected one and the background colour,
// and the model that the hosting activity was started with.
package games.explor.android.scene.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.ui.ModelSurfaceView;

/**
 * Keeps the objects of one view; each change requests a render of that view. When the hosting
 * activity's intent has data, a model file or a zip of one, its model is loaded into the scene.
 */
public class Scene {
    private static final String TAG = Scene.class.getSimpleName();

    /** RGBA in 0..1. */
    public float[] backgroundColor = {0f, 0f, 0f, 1f};

    private final ModelSurfaceView mView;
    private final List<Object3DData> mObjects = new CopyOnWriteArrayList<>();
    private Object3DData mSelectedObject;

    public Scene(Context context, ModelSurfaceView view) {
        mView = view;
        Uri model = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
        if (model != null) {
            loadModel(context, new File(model.getPath()));
        }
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

    private void loadModel(Context context, File file) {
        try {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                file = unzipModel(file, new File(context.getCacheDir(), "scene"));
            }
        } catch (IOException e) {
            Log.e(TAG, "Error unzipping model " + file, e);
            return;
        }
        Object3DBuilder.loadV6AsyncParallel(file.toURI(), file.getName(), new Object3DBuilder.Callback() {
            @Override
            public void onLoadError(Exception ex) {
                Log.e(TAG, "Error loading model", ex);
            }

            @Override
            public void onLoadComplete(List<Object3DData> data) {
            }

            @Override
            public void onBuildProgress(int progress) {
            }

            @Override
            public void onBuildComplete(List<Object3DData> data) {
                for (Object3DData object : data) {
                    addObject(object);
                }
            }
        });
    }

    /** Unzips every entry into the folder and returns the first OBJ, STL or DAE file. */
    private static File unzipModel(File zip, File folder) throws IOException {
        File model = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (model == null && file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(obj|stl|dae)")) {
                    model = file;
                }
            }
        }
        if (model == null) {
            throw new IOException("No model in " + zip);
        }
        return model;
    }
}
