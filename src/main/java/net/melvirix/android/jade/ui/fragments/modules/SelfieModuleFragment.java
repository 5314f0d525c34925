/*
 * Shows a live camera preview with a randomly chosen overlay image (a SelfieTag), takes a photo,
 * draws the tag onto it, saves the JPEG and registers it in MediaStore, then replaces the view
 * with a confirmation fragment. The camera source is built in onViewCreated or after a permission
 * grant, and started in startCameraSource, whose start runnable sets the flash mode and calls
 * reloadTag. Which tag is picked depends on mCameraId and mScreenOrientation; the orientation
 * listener updates the latter and reloads the tag whenever its 90-degree bucket changes. mTagLoads
 * is a generation counter that lets async bitmap loads from superseded reloads be dropped. The
 * shutter leads to takePicture, then CustomPictureCallback.onPictureTaken and savePicture; on
 * failure the shutter is re-enabled and a tag is reloaded.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.CameraStorageUtils;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.SelfieTagGraphic;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.SelfieModule;
import net.melvirix.android.jade.models.modules.SelfieTag;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.ImageUtils;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;

public class SelfieModuleFragment extends ModuleFragment<SelfieModule> implements View.OnClickListener {
    private static final String TAG = SelfieModuleFragment.class.getSimpleName();

    // Request codes
    private static final int REQUEST_GMS = 1111;
    /**
     * Used both for the combined camera and storage request made in onResume and for the
     * camera-only request from the rationale snackbar, so its result handler must check every
     * returned permission.
     */
    private static final int REQUEST_CAMERA = 2222;
    /**
     * Result code for the storage-only request; a grant needs no immediate action because storage
     * is checked again at capture time.
     */
    private static final int REQUEST_STORAGE = 3333;

    /**
     * Toggled by switchCamera; it also decides which tags reloadTag excludes and whether the
     * preview tag bitmap is flipped.
     */
    private int mCameraId = CameraSource.CAMERA_FACING_FRONT;
    /**
     * Replaced on every createCameraSource call and set to null when the preview fails to start,
     * so code reading it must tolerate null.
     */
    private CameraSource mCameraSource;

    private CardView instructionCard;
    private TextView tvInstruction;

    private ViewGroup mContainer;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<SelfieTagGraphic> mGraphicOverlay;
    private FloatingActionButton mFabFlashMode;
    private FloatingActionButton mFabCameraSwitch;
    private FloatingActionButton mFabShutter;

    /**
     * Tag currently chosen for the preview, or null when none matched; takePicture hands it to the
     * picture callback.
     */
    private SelfieTag mTag = null;
    /**
     * Graphic and bitmap shown on the overlay; recycleTag detaches and recycles both before any
     * new load or capture.
     */
    private SelfieTagGraphic mTagGraphic;
    private Bitmap mTagBitmap;
    /**
     * Generation counter bumped by each reloadTag; loadTag callbacks capture the value and ignore
     * their result if a newer reload has started since.
     */
    private int mTagLoads;

    private ClickMeAnimator mFabShutterAnimator;

    private Random mRand = new Random();

    private MyOrientationEventListener mOrientationListener;
    /**
     * Last raw sensor angle in degrees (0 to 359); readings of ORIENTATION_UNKNOWN are never
     * stored here.
     */
    private int mLastRawOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Quantized to 0, 90, 180 or 270 by the listener, but stays ORIENTATION_UNKNOWN (-1) until the
     * first reading, and that value also reaches reloadTag, updateTag and the picture callback.
     */
    private int mScreenOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    /**
     * Makes onResume ask for permissions only once per fragment instance, since closing the system
     * permission dialog resumes the fragment again and would otherwise re-prompt in a loop.
     */
    private boolean mPermissionsRequested = false;

    /**
     * Stores the module in the arguments bundle under "module", so it is restored with the
     * arguments when Android recreates the fragment.
     */
    public static ModuleFragment newInstance(Module module) {
        SelfieModuleFragment fragment = new SelfieModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment; enabled in onResume and disabled in onPause so orientation
        // updates arrive only while the fragment is visible.
        mOrientationListener = new MyOrientationEventListener(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfie_module, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mContainer = (ViewGroup) rootView.findViewById(R.id.container);
        mPreview = (CameraSourcePreview) rootView.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay<SelfieTagGraphic>)
                rootView.findViewById(R.id.graphic_overlay);

        instructionCard = (CardView) rootView.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) rootView.findViewById(R.id.instruction);

        mFabFlashMode = (FloatingActionButton) rootView.findViewById(R.id.fab_flash_mode);
        mFabCameraSwitch = (FloatingActionButton) rootView.findViewById(R.id.fab_switch_camera);
        mFabShutter = (FloatingActionButton) rootView.findViewById(R.id.fab_shutter);
        mFabShutterAnimator = new ClickMeAnimator(mFabShutter);

        // Every layout change of the overlay, including the first layout, calls reloadTag, which
        // picks a fresh random tag and bumps mTagLoads.
        mGraphicOverlay.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view,
                                               int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        reloadTag();
                    }
                });

        mFabFlashMode.setOnClickListener(this);
        mFabShutter.setOnClickListener(this);
        mFabCameraSwitch.setOnClickListener(this);

        // The click listeners are attached before this check, but camera start, music, instruction
        // and theme setup all need a module.
        if (mModule == null) {
            return;
        }

        if (mFabShutterAnimator != null) {
            mFabShutterAnimator.start();
        }

        // The camera is only built here when permission is already granted; otherwise onResume
        // asks, and onRequestPermissionsResult builds and starts it on a grant.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource(mCameraId);
            startCameraSource();
        }

        playMusic();

        // The instruction is rendered as markdown; the card is hidden when the text is null or
        // empty.
        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }

        // Order matters: camera permission first (requested together with storage, once), then
        // storage on its own, and only with both granted is the preview restarted after the stop
        // in onPause.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            if (!mPermissionsRequested) {
                mPermissionsRequested = true;
                this.requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CAMERA);
            }
        } else if (!PermissionUtils.checkStoragePermission(getActivity())) {
            requestStoragePermission();
        } else {
            startCameraSource();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        // Apply theme
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabFlashMode);
        Theme.getInstance().apply(mFabShutter);
        Theme.getInstance().apply(mFabCameraSwitch);
    }

    /**
     * The preview is only stopped here so onResume can restart the same camera source; the release
     * is left to onDestroy.
     */
    @Override
    public void onPause() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Recycles the tag bitmap before the preview is released, so the overlay is not left
        // holding a bitmap after the fragment is gone.
        recycleTag();
        if (mPreview != null) {
            mPreview.release();
        }
        if (mFabShutterAnimator != null) {
            mFabShutterAnimator.release();
        }
        super.onDestroy();
    }

    /**
     * Handles clicks on the flash mode, shutter and camera switch buttons
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // A shutter click also releases the "click me" animation for good, so it does not run
        // again after the first capture attempt.
        if (view.getId() == R.id.fab_flash_mode) {
            changeFlashMode();
        } else if (view.getId() == R.id.fab_shutter) {
            if (mFabShutterAnimator != null) {
                mFabShutterAnimator.release();
            }
            takePicture();
        } else if (view.getId() == R.id.fab_switch_camera) {
            switchCamera();
        }
    }

    /**
     * Capture a picture
     */
    private void takePicture() {
        // Uses the same check order as onResume, so a capture is only attempted when both camera
        // and storage permissions are granted.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else if (!PermissionUtils.checkStoragePermission(getActivity())) {
            requestStoragePermission();
        } else {
            // Disable button
            mFabShutter.setEnabled(false);

            // Play shutter sound
            playSound(R.raw.shutter);

            // GC to free bitmap
            recycleTag();
            System.gc();

            try {
                // No shutter callback, only the picture callback
                mCameraSource.takePicture(null,
                        new CustomPictureCallback(mCameraSource, mScreenOrientation, null, mTag));
            } catch (OutOfMemoryError e) {
                // Out-of-memory errors are reported with their own message; both paths re-enable
                // the shutter and reload the tag because recycleTag already cleared the overlay.
                Log.e(TAG, "Error saving picture", e);
                SessionProvider.reportExceptionEvent("Error taking selfie, oom: " + e.getMessage(), e, false);
                mFabShutter.setEnabled(true);
                reloadTag(); // Reload tag then
            } catch (Throwable t) {
                SessionProvider.reportExceptionEvent("Error taking selfie: " + t.getMessage(), t, false);
                mFabShutter.setEnabled(true);
                reloadTag(); // Reload tag then
            }
        }
    }

    /**
     * Switch between front and back camera
     */
    private void switchCamera() {
        // The preview is stopped before the permission check, so without camera permission it
        // stays stopped until the permission flow restarts it.
        if (mPreview != null) {
            mPreview.stop();
        }

        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            // Flips between the two facing constants; the tag is reloaded later by
            // mCameraStartRunnable, so the filter and mirroring use the new facing.
            mCameraId = mCameraId == CameraSource.CAMERA_FACING_FRONT ?
                    CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT;
            createCameraSource(mCameraId);
            startCameraSource();
        }
    }

    /**
     * Switch flash mode to next flash mode available:
     * AUTO / ON / OFF
     */
    private void changeFlashMode() {
        // Cycles AUTO, then ON, then OFF; from OFF, or from any other value including null, it
        // goes back to AUTO if supported and to ON if not. On a device without AUTO the cycle is
        // ON, OFF, ON.
        if (mCameraSource == null) {
            return;
        }

        String flashMode = mCameraSource.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            List<String> supportedFlashModes = mCameraSource.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            } else {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
        }

        updateFlashButton();
    }

    /**
     * Any mode other than AUTO or ON, null included, shows the flash-off icon; callers must make
     * sure mCameraSource is non-null.
     */
    private void updateFlashButton() {
        String flashMode = mCameraSource.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            mFabFlashMode.setImageResource(R.drawable.ic_flash_auto);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            mFabFlashMode.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabFlashMode.setImageResource(R.drawable.ic_flash_off);
        }
    }

    //==============================================================================================
    // Permission requests
    //==============================================================================================

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        // shouldShowRequestPermissionRationale is true after an earlier denial, so the snackbar
        // offers a new request; when it is false the user has either never been asked or chose not
        // to be asked again, so the snackbar sends them to the app settings.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {

            Snackbar.make(mContainer, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI points the settings screen at this app's own
                            // details page.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // NEW_TASK opens the settings screen in its own task instead of on top
                            // of this activity's stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Handles the requesting of the storage permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestStoragePermission() {
        // Same pattern as requestCameraPermission, for WRITE_EXTERNAL_STORAGE with
        // REQUEST_STORAGE.
        if (PermissionUtils.checkStoragePermission(getActivity())) {
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Snackbar.make(mContainer, R.string.permission_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mContainer, R.string.permission_storage_denied_explanation,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result arrays can hold two entries here because onResume asks for CAMERA and
        // WRITE_EXTERNAL_STORAGE under this code; the camera source is built only for a granted
        // CAMERA entry. A cancelled request gives empty arrays, so nothing in the loop runs.
        if (requestCode == REQUEST_CAMERA) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    createCameraSource(mCameraId);
                    startCameraSource();
                }
            }
        } else if (requestCode == REQUEST_STORAGE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Storage permission denied");
                }
            }
        } else {
            // Request codes not owned by this fragment are passed to the superclass handler.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // After any result, the first permission still missing gets its rationale or settings
        // snackbar, camera before storage.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else if (!PermissionUtils.checkStoragePermission(getActivity())) {
            requestStoragePermission();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    protected void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        // A missing or outdated Play Services only shows the system error dialog; the camera start
        // below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            dlg.show();
        }

        // Does nothing when no source exists yet, for example before camera permission is granted.
        // On an IOException the source is released and nulled, so later calls skip it until
        // createCameraSource runs again.
        if (mCameraSource != null) {
            try {
                // mCameraStartRunnable is passed as the third argument, so flash setup and tag
                // loading follow the preview start.
                mPreview.start(mCameraSource, null, mCameraStartRunnable);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Creates the camera source...
     *
     * @param cameraId The camera id, either CAMERA_FACING_FRONT or CAMERA_FACING_BACK
     */
    private void createCameraSource(int cameraId) {
        // The sizes and frame rate are requests given to the builder; savePicture reads the real
        // width and height from the decoded JPEG instead of assuming 2592x1944.
        Context context = getActivity().getApplicationContext();
        mCameraSource = new CameraSource.Builder(context, null)
                .setFacing(cameraId)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2592, 1944)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
    }

    /**
     * Runnable callback invoked when the camera source is started, to set the flash mode
     * and load the tag.
     */
    private Runnable mCameraStartRunnable = new Runnable() {
        @Override
        public void run() {
            // The initial mode is AUTO when the camera supports it and OFF otherwise, unlike
            // changeFlashMode, which falls back to ON.
            List<String> supportedFlashModes = mCameraSource.getSupportedFlashModes();
            String flashMode = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) ?
                    Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
            mCameraSource.setFlashMode(flashMode);
            updateFlashButton();

            // Finally load the tag bitmap
            reloadTag();
        }
    };

    //==============================================================================================
    // Tag
    //==============================================================================================

    private void reloadTag() {
        // Recycling first and bumping mTagLoads means any load still running for the previous tag
        // will discard its bitmap when it completes.
        recycleTag();
        mTagLoads++;

        // Pick tag
        System.gc();
        // Cleared before filtering so that, when no tag matches, takePicture passes null and no
        // tag is drawn on the photo.
        mTag = null;

        if (mModule.tags == null) {
            return;
        }

        // The pattern lists the types to exclude: the facing opposite to the current camera and
        // the orientation not in use. With the front camera and mScreenOrientation 90, 90 % 180 is
        // 90, giving "back|portrait"; with 0 it gives "back|landscape". Before the first reading,
        // -1 % 180 is -1, so portrait tags are excluded.
        final Pattern pattern = Pattern.compile((mCameraId == CameraSource.CAMERA_FACING_FRONT ? "back" : "front") + "|"
                + (mScreenOrientation % 180 == 0 ? "landscape" : "portrait"));
        List<SelfieTag> tags = new ArrayList<>(Collections2.filter(mModule.tags, new Predicate<SelfieTag>() {
            @Override
            public boolean apply(SelfieTag tag) {
                // find() matches anywhere in the type, so "portrait_front" counts as portrait.
                // Tags with a null type are always eligible, and a tag with a null file is also
                // kept, but loadTag then draws nothing for it.
                return tag.file == null || tag.type == null || !pattern.matcher(tag.type).find(); // excluded matches
            }
        }));
        if (tags.size() > 0) {
            // Uniform pick: nextInt(n) returns 0 to n-1, so each remaining tag is equally likely.
            mTag = tags.get(mRand.nextInt(tags.size()));
            try {
                loadTag(mTag);
            } catch (Exception e) {
                Log.e(TAG, "Error loading tag", e);
            }
        }
    }

    /**
     * Resolves the tag's file to the best available resource path and loads it asynchronously; the
     * callback builds the overlay graphic and shows it through updateTag.
     */
    private void loadTag(final SelfieTag tag) {
        if (!Strings.isNullOrEmpty(tag.file)) {
            net.melvirix.android.jade.models.Resource resource = DataProvider.getResource(tag.file);
            String path = ResourceLoader.getBestAvailableResource(getActivity(), resource);
            // Snapshot of the generation that started this load, checked in the callback.
            final int load = mTagLoads;
            ResourceLoader.loadBitmap(getActivity(), path)
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // A newer reloadTag has run since this load began, so this result
                            // belongs to a tag no longer selected.
                            if (load != mTagLoads) {
                                return;
                            }
                            // A null result (the exception argument is not inspected) leaves no
                            // graphic, but updateTag still runs and clears the overlay.
                            if (result != null) {
                                SelfieTagGraphic graphic =
                                        new SelfieTagGraphic(mGraphicOverlay);
                                if (mCameraId == CameraSource.CAMERA_FACING_FRONT) { // Flip tag if facing front
                                    // mTagBitmap holds the bitmap actually handed to the graphic,
                                    // so recycleTag frees what is on screen.
                                    mTagBitmap = ImageUtils
                                            .flip(result, ImageUtils.FlipDirection.HORIZONTAL);
                                    graphic.updateReversed(true);
                                } else {
                                    mTagBitmap = result;
                                    graphic.updateReversed(false);
                                }
                                graphic.updateBitmap(mTagBitmap);
                                // Scale comes from the tag itself; the same value sizes the tag on
                                // the saved photo in savePicture.
                                graphic.updateScale(tag.scale);
                                mTagGraphic = graphic;
                            }
                            // Update graphics
                            updateTag();
                        }
                    });
        }
    }

    /**
     * Recycles the tag bitmap.
     */
    private void recycleTag() {
        // The overlay is cleared and the bitmap detached from the graphic before recycle() runs,
        // so nothing is left to draw with a recycled bitmap.
        mGraphicOverlay.clear();
        if (mTagGraphic != null) {
            mTagGraphic.updateBitmap(null);
            mTagGraphic = null;
        }
        if (mTagBitmap != null) {
            mTagBitmap.recycle();
            mTagBitmap = null;
        }
    }

    /**
     * Apply tag graphic update.
     */
    private void updateTag() {
        // Clearing before adding keeps at most one tag graphic on the overlay; the rotation
        // follows the current screen orientation.
        mGraphicOverlay.clear();
        if (mTagGraphic != null) {
            mTagGraphic.updateRotation(mScreenOrientation);
            mGraphicOverlay.add(mTagGraphic);
        }
    }

    //==============================================================================================
    // Picture Callback
    //==============================================================================================

    /**
     * Saves the taken picture with the tag drawn on it, then shows the confirmation screen.
     */
    public class CustomPictureCallback implements CameraSource.PictureCallback {
        /**
         * Values captured at shutter time. This is an inner class so it can reach the fragment's
         * activity, module and buttons.
         */
        protected CameraSource mCamera;
        protected Location mLocation;
        protected int mRotation;
        /**
         * Shadows the fragment's mTag, so savePicture draws the tag chosen at capture, not one
         * picked after a later reload.
         */
        protected SelfieTag mTag;

        public CustomPictureCallback(CameraSource camera, int rotation, Location location, SelfieTag tag) {
            mCamera = camera;
            mRotation = rotation;
            mLocation = location;
            mTag = tag;
        }

        public CameraSource getCamera() {
            return mCamera;
        }

        public Location getLocation() {
            return mLocation;
        }

        public int getRotation() {
            return mRotation;
        }

        @Override
        public void onPictureTaken(byte[] data) {
            // Get date
            Calendar calendar = Calendar.getInstance();
            // Builds a timestamp title of zero-padded year, month, day, hour, minute and second;
            // MONTH is zero-based in Calendar, hence the + 1 (January, index 0, becomes 01).
            String title = String.format("IMG_%04d%02d%02d_%02d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    (calendar.get(Calendar.MONTH) + 1),
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));

            String filepath = new File(CameraStorageUtils.generateFilepath(title)).getAbsolutePath();

            // Save picture
            Uri uri = null;
            try {
                // savePicture returns null on every failure it catches, and the errors caught here
                // also leave uri null, so the branch below covers all failures.
                uri = savePicture(getActivity().getContentResolver(),
                        title, // Title
                        filepath,
                        calendar.getTimeInMillis(), // Date
                        mLocation, // Location
                        mRotation, // Rotation
                        mCamera,
                        data, // JPEG data
                        mTag);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Error saving picture", e);
                SessionProvider.reportExceptionEvent("Error taking selfie, oom: " + e.getMessage(), e, false);
            } catch (Exception e) {
                Log.e(TAG, "Error saving picture", e);
                SessionProvider.reportExceptionEvent("Error taking selfie: " + e.getMessage(), e, false);
            }

            // On success sound and audio are released and the confirmation fragment replaces the
            // container with a back-stack entry; commitAllowingStateLoss lets the commit go
            // through even if the activity has already saved its state.
            if (uri != null) {
                // Release sound and audio player
                SelfieModuleFragment.this.releaseSoundPlayer();
                SelfieModuleFragment.this.releaseAudioPlayer();

                try {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container,
                                    SelfieModuleConfirmationFragment
                                            .newInstance(mModule, uri))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                // Failure path: the tag was recycled in takePicture, so the overlay is rebuilt and
                // the shutter re-enabled.
                mFabShutter.setEnabled(true);
                reloadTag();
            }
        }

        /**
         * Decodes the JPEG, rotates it upright, draws the tag at a corner, writes the result as
         * JPEG to filepath and inserts a MediaStore row; returns the new content URI or null.
         */
        public Uri savePicture(ContentResolver resolver, String title, String filepath,
                                    long date, Location location, int orientation, CameraSource camera,
                                    byte[] jpeg, SelfieTag tag) {
            // Get jpeg meta data
            int width = camera.getPictureSize().getWidth();
            int height = camera.getPictureSize().getHeight();

            if (filepath == null) {
                filepath = CameraStorageUtils.generateFilepath(title);
            }

            FileOutputStream out = null;
            try {
                File file = new File(filepath);
                // Creates any missing parent directories before the stream is opened.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(filepath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Canvas can only draw on a mutable bitmap, so the decoded picture must be mutable
                // for the tag to be drawn on it.
                options.inMutable = true;
                Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
                width = picture.getWidth();
                height = picture.getHeight();

                // Get rotation angle to apply on picture
                // (landscape pictures are turned to portrait)
                int a = 0;
                // Landscape-shaped (or square) pictures are turned to portrait: -90 degrees for
                // the front camera, 90 for the back.
                if (picture.getWidth() >= picture.getHeight()) {
                    a = camera.getCameraFacing() ==
                            CameraSource.CAMERA_FACING_FRONT ? -90 : 90;
                }

                // (front camera pictures taken in landscape are turned upside down)
                if (camera.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT &&
                        (orientation == 90 || orientation == 270)) {
                    a += 180;
                }

                // Apply rotation angle if needed
                if (a != 0) {
                    picture = ImageUtils.rotate(picture, a);
                    // Width and height are updated after the rotation so the MediaStore row
                    // matches the saved image.
                    width = picture.getWidth();
                    height = picture.getHeight();
                }

                // Load tag
                Bitmap tagBitmap = null;
                // The preview bitmap was recycled before capture, so the tag is loaded again;
                // get() blocks this thread until it is loaded. A failure is only reported, and the
                // photo is saved without a tag.
                if (mTag != null && !Strings.isNullOrEmpty(mTag.file)) {
                    net.melvirix.android.jade.models.Resource resource = DataProvider.getResource(mTag.file);
                    String path = ResourceLoader.getBestAvailableResource(getActivity(), resource);
                    try {
                        tagBitmap = ResourceLoader.loadBitmap(getActivity(), path).get();
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading tag bitmap", e);
                        SessionProvider.reportExceptionEvent("Error taking selfie, can't load tag: " + e.getMessage(), e, false);
                    }
                }

                // Apply tag
                if (tagBitmap != null) {
                    Canvas canvas = new Canvas(picture);
                    // ch and cw are the frame height and width as seen with the device held at the
                    // captured orientation, so at 90 or 270 the canvas sides swap.
                    float ch = canvas.getHeight();
                    float cw = canvas.getWidth();
                    if (orientation == 90 || orientation == 270) { // Rotated 90° or 270°
                        ch = canvas.getWidth();
                        cw = canvas.getHeight();
                    }
                    float th = 0, tw = 0;
                    // Portrait-shaped tags take scale times the frame height, wide ones scale
                    // times the frame width, each kept to aspect and clamped to the other side.
                    // Example: canvas 1944 wide, 2592 high, orientation 0, a 300x600 tag with
                    // scale 0.5 gives th 1296, tw 648.
                    if (tagBitmap.getHeight() >= tagBitmap.getWidth()) {
                        th = tag.scale * ch;
                        tw = th * tagBitmap.getWidth() / tagBitmap.getHeight();
                        if (tw > cw) {
                            tw = cw;
                            th = tagBitmap.getHeight() * tw / tagBitmap.getWidth();
                        }
                    } else {
                        tw = tag.scale * cw;
                        th = tagBitmap.getHeight() * tw / tagBitmap.getWidth();
                        if (th > ch) {
                            th = ch;
                            tw = tagBitmap.getWidth() * th / tagBitmap.getHeight();
                        }
                    }

                    // Draw tag (handle canvas rotation)
                    if (orientation == 90) {
                        canvas.translate(th, 0);
                    } else if (orientation == 180) {
                        canvas.translate(cw, th);
                    } else if (orientation == 270) {
                        canvas.translate(ch - th, cw);
                    } else {
                        canvas.translate(0, ch - th);
                    }
                    // Canvas rotation is clockwise in degrees, applied after the translation, so
                    // the tag is drawn at (0,0) in the rotated frame.
                    canvas.rotate(orientation);

                    // Draw tag
                    canvas.drawBitmap(tagBitmap,
                            new Rect(0, 0, tagBitmap.getWidth(), tagBitmap.getHeight()),
                            new Rect(0, 0, (int) tw, (int) th),
                            null);
                }

                // Save picture
                picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
                if (!picture.isRecycled()) {
                    picture.recycle();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to write image", e);
                SessionProvider.reportExceptionEvent("Error taking selfie, failed to write image: " + e.getMessage(), e, false);
                // No MediaStore row is written when the file could not be produced.
                return null;
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

            // The row points MediaStore at the written file through DATA; WIDTH and HEIGHT are set
            // only on Jelly Bean and later.
            ContentValues values = new ContentValues(9);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title + ".jpg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, date);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.ORIENTATION, orientation);
            values.put(MediaStore.Images.Media.DATA, filepath);
            values.put(MediaStore.Images.Media.SIZE, jpeg.length);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                values.put(MediaStore.Images.Media.WIDTH, width);
                values.put(MediaStore.Images.Media.HEIGHT, height);
            }

            // takePicture passes a null location, so the coordinates are only set when a caller
            // provides one.
            if (location != null) {
                values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
            }

            Uri uri = null;
            try {
                // A failed insert leaves uri null, and onPictureTaken then re-enables the shutter
                // as for any other failure.
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Throwable th) {
                Log.e(TAG, "Failed to write MediaStore", th);
                SessionProvider.reportExceptionEvent("Error taking selfie, failed to write MediaStore: "
                        + th.getMessage(), th, false);
            }

            return uri;
        }
    }

    /**
     * Maps raw device angles to four screen orientations and reloads the tag when that bucket
     * changes.
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int angle) {
            // UNKNOWN is reported when the device lies roughly flat; the last known orientation is
            // kept.
            if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            mLastRawOrientation = angle;

            // Determine screen orientation (normal = 0, reversed = 180, normal landscape = 270, reversed landscape = 90)
            int screenOrientation;
            // The bounds overlap, and the first match wins: 140 maps to 270, 220 to 180 and 300 to
            // 90; 0 to 59 and 301 to 359 map to 0. Example: 100 degrees gives 270.
            if (mLastRawOrientation >= 60 && mLastRawOrientation <= 140) {
                screenOrientation = 270;
            } else if (mLastRawOrientation >= 140 && mLastRawOrientation <= 220) {
                screenOrientation = 180;
            } else if (mLastRawOrientation >= 220 && mLastRawOrientation <= 300) {
                screenOrientation = 90;
            } else {
                screenOrientation = 0;
            }

            // Only a bucket change reloads, so small tilts inside a bucket keep the same tag; the
            // first reading always differs from ORIENTATION_UNKNOWN and triggers a reload.
            if (screenOrientation != mScreenOrientation) {
                mScreenOrientation = screenOrientation;
                reloadTag(); // Reload tag if orientation changed
            }
        }
    }
}
