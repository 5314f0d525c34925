/*
 * Shows a module's 3D model in an OpenGL surface. onViewCreated builds a Scene (with an optional
 * module background colour), a ModelRenderer and a TouchController on the GL view. It then plays
 * music, shows an optional markdown instruction and starts the model download. When the download
 * succeeds, loadModel unzips the archive into a per-model folder and passes the first .obj, .stl
 * or .dae file to Object3DBuilder. The builder's callback places, scales and rotates each built
 * object and adds it to the shared scene. The reset button returns the renderer's camera to a
 * fixed pose, and the continue button cancels pending handler work and loads the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import games.explor.android.scene.controller.TouchController;
import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.services.Scene;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.ui.ModelSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.Object3D;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.ZipUtils;

public class Object3DModuleFragment extends ModuleFragment<Object3DModule> implements View.OnClickListener {

    private static final String TAG = "Object3DModuleFragment";

    private FloatingActionButton mFabReset;
    private FloatingActionButton mFabContinue;
    private TextView tvInstruction;
    private TextView tvCredits;
    private CardView instructionCard;
    /**
     * scene, glView, renderer and touchHandler are created only in onViewCreated once a module
     * exists. The build callback adds objects to scene, and resetCamera changes the renderer's
     * camera.
     */
    private Scene scene;
    private ModelSurfaceView glView;
    private ModelRenderer renderer;
    private TouchController touchHandler;

    public static ModuleFragment newInstance(Module module) {
        Object3DModuleFragment fragment = new Object3DModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object3d_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        glView = view.findViewById(R.id.glview);
        instructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        tvCredits = view.findViewById(R.id.credits);
        mFabReset = view.findViewById(R.id.fab_reset);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabReset.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module, no scene or renderer is made, so resetCamera's null check makes the
        // reset button do nothing.
        if (mModule == null) {
            return;
        }

        scene = new Scene(getContext(), glView);

        // Color.parseColor throws IllegalArgumentException on a malformed string; that is caught
        // and logged, and the scene keeps its default background. Each channel is scaled to 0..1;
        // for example, "#80FF0000" becomes {1.0, 0.0, 0.0, 0.502}.
        if (!Strings.isNullOrEmpty(mModule.backgroundColor)) {
            try {
                int bkColor = Color.parseColor(mModule.backgroundColor);
                float red = Color.red(bkColor) / 255.0f;
                float green = Color.green(bkColor) / 255.0f;
                float blue = Color.blue(bkColor) / 255.0f;
                float alpha = Color.alpha(bkColor) / 255.0f;
                scene.backgroundColor = new float[] {red, green, blue, alpha};
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing background color", e);
            }
        }

        renderer = new ModelRenderer(scene);
        glView.setRenderer(renderer);

        touchHandler = new TouchController(glView, renderer);
        // Two-finger rotation is off. X and Y translation follow the module's rotateX and rotateY
        // flags as they stand.
        touchHandler.allow2FingersRotation(false);
        touchHandler.allowXTranslation(mModule.rotateX);
        touchHandler.allowYTranslation(mModule.rotateY);

        // Passes every touch to the controller and returns its result as the listener's consumed
        // flag.
        glView.setOnTouchListener((view1, motionEvent) -> touchHandler.onTouchEvent(motionEvent));

        playMusic();

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        applyTheme();

        // The download starts only after scene exists, because loadModel's callback adds objects
        // to it.
        if (mModule.object != null) {
            downloadObject(mModule.object);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);

        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabReset);
    }

    /**
     * There are three failure outcomes, each logged and toasted: no resolvable path, a download
     * error, or a null file. On success, loadModel finds the archive again through
     * getBestAvailableResourceFile rather than using the callback's file.
     */
    private void downloadObject(Object3D object) {
        String remotePath = ResourceLoader.getBestAvailableResource(getContext(), DataProvider.getResource(object.model));
        if (remotePath != null) {
            ResourceLoader.downloadFile(getContext(), remotePath)
                    .setCallback((e, file) -> {
                        if (e != null) {
                            Log.e(TAG, "Error downloading model", e);
                            Toast.makeText(getContext(), "Error loading model : " + e.getMessage(), Toast.LENGTH_LONG).show();
                        } else if (file != null) {
                            loadModel(object);
                        } else {
                            Log.e(TAG, "Error loading model : resource not found");
                            Toast.makeText(getContext(), "Error loading model : resource not found", Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Log.e(TAG, "Error loading model : resource not found");
            Toast.makeText(getContext(), "Error loading model : resource not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unpacks into a folder named after object.model under the resource folder, which mkdirs
     * creates if needed. Any exception is logged and toasted and leaves modelURI null, so nothing
     * is built. This includes a missing archive, an unzip failure, or listFiles returning null for
     * a non-directory.
     */
    public void loadModel(Object3D object) {
        URI modelURI = null;
        try {
            File objectsFolder = ResourceLoader.getResourceFolder(getContext());
            File modelFolder = new File(objectsFolder, object.model);
            modelFolder.mkdirs();

            net.melvirix.android.jade.models.Resource resource = DataProvider.getResource(object.model);

            File modelZip = ResourceLoader.getBestAvailableResourceFile(getContext(), resource);

            InputStream modelStream = new FileInputStream(modelZip);

            // Unpack the downloaded archive and take the first supported model file
            ZipUtils.unzip(modelStream, modelFolder);

            // The extension test ignores case and checks only top-level entries. listFiles returns
            // no guaranteed order, so an archive with several model files may yield any one of
            // them.
            for (File file : modelFolder.listFiles()) {
                if (file.getName().toLowerCase().endsWith(".obj")
                        || file.getName().toLowerCase().endsWith(".stl")
                        || file.getName().toLowerCase().endsWith(".dae")) {
                    modelURI = file.toURI();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading model", e);
            Toast.makeText(getContext(), "Error loading model: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Credits are shown or hidden only when a model file was found; otherwise tvCredits keeps
        // its earlier state.
        if (modelURI != null) {
            if (!Strings.isNullOrEmpty(object.credits)) {
                tvCredits.setText(object.credits);
                tvCredits.setVisibility(View.VISIBLE);
            } else {
                tvCredits.setVisibility(View.GONE);
            }

            // For each built object, the callback loads its texture, then centres and scales it to
            // 5 × object.scale around object.position or the origin. For example, a scale of 0.5
            // gives 2.5. Rotation is applied only when the module sets it.
            Object3DBuilder.loadV6AsyncParallel(modelURI, "object", new Object3DBuilder.Callback() {
                @Override
                public void onBuildComplete(List<Object3DData> data) {
                    for (Object3DData obj : data) {
                        obj.loadTexture();

                        float[] position = {0, 0, 0};
                        if (object.position != null) {
                            position = new float[]{object.position.x, object.position.y, object.position.z};
                        }
                        obj.centerAndScale(5 * object.scale, position);

                        if (object.rotation != null) {
                            obj.setRotation(new float[]{object.rotation.x, object.rotation.y, object.rotation.z});
                        }

                        scene.addObject(obj);
                    }
                }

                @Override
                public void onBuildProgress(int progressChar) {
                    switch(progressChar) {

                    }
                }

                @Override
                public void onLoadError(Exception ex) {
                    Log.e(TAG, "Error loading model", ex);
                    Toast.makeText(getContext(), "Error loading model: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onLoadComplete(List<Object3DData> list) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_reset) {
            resetCamera();
        }
        else if (v.getId() == R.id.fab_continue) {
            // Cancels anything still pending on the shared handler before moving to the next
            // module.
            mHandler.removeCallbacksAndMessages(null);
            loadNextModule();
        }
    }

    /**
     * Stops any running camera animation, then sets position (0, 0, 6), view (0, 0, -1) and up (0,
     * 1, 0). It marks the camera changed and requests a render so the pose shows without waiting
     * for a touch.
     */
    private void resetCamera() {
        if (glView != null && renderer != null) {
            Camera c = renderer.getCamera();

            c.cancelAnimation();
            c.xPos = 0;
            c.yPos = 0;
            c.zPos = 6;
            c.xView = 0;
            c.yView = 0;
            c.zView = -1;
            c.xUp = 0;
            c.yUp = 1;
            c.zUp = 0;

            c.setChanged(true);

            glView.requestRender();
        }
    }
}
