/*
 * Scans QR codes with the back camera and marks a map point as checked once a scanned code matches
 * the code that point expects. onCreate resolves the point id, and onViewCreated loads the point
 * and builds the camera source only when the point has a check and camera permission is already
 * granted. Otherwise onResume asks for the permission and onRequestPermissionsResult builds and
 * starts the camera. Detections reach this fragment from the tracker factory, and checkBarcode
 * re-posts them onto the main-thread handler. There, a match plays feedback, stops the detector
 * and calls validate, which records the check and pops the back stack, while a mismatch shows a
 * warning with throttled vibration.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.common.base.Strings;

import java.io.IOException;
import java.text.Collator;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Implements the click listener for the torch button and the tracker's detection listener, so both
 * kinds of callback land on this instance.
 */
public class QRCodeCheckFragment extends Fragment implements View.OnClickListener, BarcodeGraphicTracker.DetectionListener {

    /**
     * Bundle key for the point id; onCreate looks it up in both the saved state and the arguments.
     */
    public final static String STATE_POINT = "point";

    private static final String TAG = "QRCodeCheckFragment";

    /**
     * Request codes: REQUEST_GMS goes to the Play services error dialog, and REQUEST_CAMERA is
     * matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_GMS = 1111;
    private static final int REQUEST_CAMERA = 2222;

    /**
     * Milliseconds, as passed to postDelayed: how long a message stays up, how long detection
     * pauses after a match and how long wrong-code vibration is muted.
     */
    private static final int RESET_DELAY = 3000;

    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private ViewGroup mContainer;
    private CameraSourcePreview mPreview;
    private FloatingActionButton mFabTorch;
    private CameraSource mCameraSource;

    /**
     * Created in onViewCreated only after the point and its check are found; it stays null for
     * points without a check, which also get no camera source.
     */
    private Collator mCollator = null;
    /**
     * Set for RESET_DELAY after a wrong-code vibration, so repeated detections of the same wrong
     * code do not vibrate continuously.
     */
    private Boolean mVibrationsDisabled = false;
    /**
     * True from a match until mResetScan runs; while it is set, detection callbacks are dropped
     * before reaching checkBarcode.
     */
    private Boolean mCodeValidated = false;
    private SoundPlayer mSoundPlayer;
    private CardView messageCard;
    private TextView tvMessage;
    private Handler mHandler;

    private String mPointId;
    private MapPoint mPoint;
    /**
     * Unlike mCodeValidated this is never reset, so the side effects in validate run at most once
     * per fragment instance.
     */
    private boolean mValidated;
    /**
     * Limits the automatic request in onResume to the first resume without permission.
     */
    private boolean mPermissionRequested;

    /**
     * Putting the id in the arguments lets onCreate find it again when the framework recreates the
     * fragment.
     */
    public static QRCodeCheckFragment newInstance(String pointId) {
        QRCodeCheckFragment fragment = new QRCodeCheckFragment();
        Bundle args = new Bundle();
        args.putString(STATE_POINT, pointId);
        fragment.setArguments(args);
        return fragment;
    }

    public QRCodeCheckFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state holding the key takes precedence over the arguments, which are read
        // otherwise. If neither holds it, mPointId stays null.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_POINT)) {
            mPointId = savedInstanceState.getString(STATE_POINT);
        } else if(getArguments() != null && getArguments().containsKey(STATE_POINT)) {
            mPointId = getArguments().getString(STATE_POINT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode_check, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created without a looper, so it is bound to the main thread; every runnable below runs
        // there, which is why checkBarcode posts to it before touching views.
        mHandler = new Handler();
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mPreview = (CameraSourcePreview)view.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay) view.findViewById(R.id.graphic_overlay);
        messageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);
        mFabTorch = (FloatingActionButton) view.findViewById(R.id.fab_torch);
        mSoundPlayer = new SoundPlayer(getActivity().getApplicationContext(), 3);
        mSoundPlayer.loadSound(R.raw.shutter);

        mFabTorch.setOnClickListener(this);

        // Without a point or a check the method stops here: no collator, no camera source and no
        // theme, so onResume's startCameraSource only runs the Play services check.
        mPoint = (MapPoint) DataProvider.getPoint(mPointId);
        if(mPoint == null || mPoint.check == null)
            return;

        mCollator = Collator.getInstance();
        // Primary strength makes compare return 0 for strings that differ only in case or accents,
        // e.g. "ABC" against "abc".
        mCollator.setStrength(Collator.PRIMARY);

        // Without permission the source is built later, in onRequestPermissionsResult, once the
        // user grants it.
        if(PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource();
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.getInstance().fetch();
        // The permission is asked for once, not again on every resume.
        if(!PermissionUtils.checkCameraPermission(getActivity())) {
            if(!mPermissionRequested) {
                mPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        } else {
            // The preview is started on every resume because onPause stops it; the source itself
            // is kept and reused.
            startCameraSource();
        }
    }

    private void applyTheme() {
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.instruction_card));
        Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.instruction));
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabTorch);
    }

    @Override
    public void onPause() {
        // Only stops the preview, so onResume can restart it; release happens in onDestroy.
        if(mPreview != null) {
            mPreview.stop();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing the queue stops pending message, scan and vibration resets from running after
        // the views and camera are released.
        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        if (mPreview != null) {
            mPreview.release();
        }
        if(mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_torch) {
            toggleTorch();
        }
    }

    /**
     * The current mode decides the next one: torch goes to off, and any other mode, including
     * null, goes to torch.
     */
    private void toggleTorch() {
        if(mCameraSource == null)
            return;

        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        updateFlashButton();
    }

    /**
     * Needs a non-null mCameraSource; both callers reach it only after a source exists.
     */
    private void updateFlashButton() {
        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    /**
     * Called after a permission result that still leaves the camera denied; it shows one of two
     * indefinite snackbars depending on whether the system wants a rationale.
     */
    private void requestCameraPermission() {
        // Check if the Camera permission has been granted
        if(PermissionUtils.checkCameraPermission(getActivity()))
            return;

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            Snackbar.make(mContainer, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            QRCodeCheckFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            // Camera permission denied without rationale: point the user to the app settings.
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI with this app's name makes the settings screen open
                            // this app's details page.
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
        if (requestCode == REQUEST_CAMERA) {
            // Every granted entry creates and starts the camera when the point has a check. A
            // denial is only logged.
            for(int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else if(mPoint != null && mPoint.check != null) {
                    createCameraSource();
                    startCameraSource();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs for every request code, so any result that leaves the camera ungranted brings up
        // the permission snackbar.
        if(!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }
    }

    @SuppressLint("MissingPermission")
    protected void startCameraSource() throws SecurityException {
        // The error dialog is shown but the method does not return, so it still tries to start the
        // preview afterwards.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            dlg.show();
        }

        // The source is null when no permission was held at creation, when the point has no check,
        // or after an earlier start failed; a failed start releases and nulls it so later resumes
        // skip this block.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();

        // Restricting the detector to the QR format keeps other barcode types from reaching the
        // listener.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        // The shared graphic starts in the confirm color; checkBarcode recolors it for each
        // result.
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorConfirm);
        // The factory receives this fragment as its listener, and the MultiProcessor asks it for a
        // tracker for each barcode it detects.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, graphic);

        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver only returns the current sticky intent for
            // the filter, so a non-null result means the low-storage broadcast is active.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        // Creates the camera.  A high resolution lets the barcode detector detect small barcodes
        // at long distances.
        mCameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2048, 1536)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();

        // Brings the torch icon in line with the new source's flash mode.
        updateFlashButton();
    }

    /**
     * Clearing every queued callback first also drops the resets that checkBarcode has just
     * posted, so after a match the detector stays stopped and the message card stays visible. The
     * mValidated guard then keeps the reporting and navigation below to one run.
     */
    private void validate() {
        mHandler.removeCallbacksAndMessages(null);
        if(mValidated)
            return;

        mValidated = true;

        // The event is reported before the branch, so it is sent whether or not a scenario
        // follows.
        SessionProvider.reportPointCheckedEvent(mPoint._id, mPoint.name);
        if(!Strings.isNullOrEmpty(mPoint.check.scenario)) {
            mPoint.checked = true;
            DataProvider.updatePoint(mPoint);
            launchScenario(mPoint.check.scenario);

            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on this fragment
            // manager's back stack, not just this fragment.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            mPoint.checked = true;
            DataProvider.updatePoint(mPoint);
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Empty or null scenario ids are ignored; the activity, not this fragment, starts the scenario
     * for a result and so receives it.
     */
    private void launchScenario(String scenarioId) {
        if(Strings.isNullOrEmpty(scenarioId))
            return;

        Intent intent = ScenarioActivity.getLaunchIntent(getActivity(), scenarioId);
        getActivity().startActivityForResult(intent, 3333);
    }

    @Override
    public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {
        // Early filter on the detection side; the match branch in checkBarcode does not test the
        // flag again, and validate's own guard covers a repeat match.
        if(mCodeValidated)
            return;

        checkBarcode(item, graphic);
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode item, BarcodeGraphic graphic) {
        if(mCodeValidated)
            return;

        checkBarcode(item, graphic);
    }

    /**
     * Lost barcodes are ignored; their graphic keeps its last color.
     */
    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic) { }

    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Resumes decoding and clears mCodeValidated so the next detection is checked again.
     */
    private Runnable mResetScan = new Runnable() {
        @Override
        public void run() {
            if(mCameraSource != null) {
                mCameraSource.startDetector();
            }
            mCodeValidated = false;

        }
    };

    /**
     * Lifts the wrong-code vibration mute set in checkBarcode.
     */
    private Runnable mRestartVibrations = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mRestartVibrations);
            mVibrationsDisabled = false;
        }
    };

    /**
     * Posts the check to the main thread, because it changes views, the handler queue and the
     * detector state.
     */
    private void checkBarcode(final Barcode result, final BarcodeGraphic graphic) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Compare ignoring case and accents; an empty expected code accepts any barcode
                String check = (mPoint != null && mPoint.check != null && mPoint.check.code != null) ? mPoint.check.code.trim() : null;
                // Both sides are trimmed before comparison: an expected " Jade-42 " becomes
                // "Jade-42", which matches a scanned "jade-42", since the collator ignores case.
                if(Strings.isNullOrEmpty(check) || mCollator.compare(check, result.rawValue.trim()) == 0) {
                    mCodeValidated = true;
                    graphic.setColor(Theme.getInstance().colorConfirm);
                    if(mSoundPlayer != null)
                        mSoundPlayer.play(R.raw.shutter, 1.0f);
                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);
                    mHandler.removeCallbacks(mResetMessage);
                    mHandler.post(mResetMessage);
                    mHandler.removeCallbacks(mResetScan);
                    // Stopping the detector here means no further frames are decoded until
                    // mResetScan restarts it.
                    mCameraSource.stopDetector();
                    mHandler.postDelayed(mResetScan, RESET_DELAY);
                    tvMessage.setText(R.string.check_congratulations_message);
                    mHandler.postDelayed(mResetMessage, RESET_DELAY);
                    messageCard.setVisibility(View.VISIBLE);
                    // Runs synchronously inside this runnable, so its removeCallbacksAndMessages
                    // clears the message and scan resets queued just above before any of them can
                    // run.
                    validate();
                } else {
                    // A mismatch arriving after a match is ignored, so the warning never replaces
                    // the congratulations message.
                    if(mCodeValidated)
                        return;

                    graphic.setColor(Theme.getInstance().colorError);
                    tvMessage.setText(R.string.check_wrong_code_warning);
                    messageCard.setVisibility(View.VISIBLE);
                    // Each wrong detection restarts the hide timer, so the card disappears
                    // RESET_DELAY after the last wrong code is seen.
                    mHandler.removeCallbacks(mResetMessage);
                    mHandler.postDelayed(mResetMessage, RESET_DELAY);
                    // At most one wrong-code vibration per RESET_DELAY window; a wrong code
                    // detected many times within three seconds vibrates once.
                    if(!mVibrationsDisabled) {
                        VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
                        mVibrationsDisabled = true;
                        mHandler.removeCallbacks(mRestartVibrations);
                        mHandler.postDelayed(mRestartVibrations, RESET_DELAY);
                    }
                }
            }
        });
    }
}
