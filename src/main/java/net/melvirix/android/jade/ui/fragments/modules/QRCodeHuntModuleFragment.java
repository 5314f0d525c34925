/*
 * Runs a QR code hunt: the camera feed is scanned for QR codes, and each scan is matched against a
 * working copy of the module's code list. A match removes that code, raises the counter and pauses
 * detection for RESET_DELAY. A wrong code shows a warning and gives at most one vibration per
 * RESET_DELAY. Detector callbacks are funnelled through checkBarcode onto the inherited mHandler.
 * validate computes and reports the score, shows it, then loads the next module after a delay.
 * With a time limit, mUpdateTime reposts itself every 25 ms to drive the countdown and ticking,
 * and calls validate at zero.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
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
import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.QRCodeHuntModule;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class QRCodeHuntModuleFragment extends ModuleFragment<QRCodeHuntModule> implements View.OnClickListener, BarcodeGraphicTracker.DetectionListener {
    private static final String TAG = QRCodeHuntModuleFragment.class.getSimpleName();
    /**
     * Request code handed to the Play services error dialog when services are unavailable.
     */
    private static final int REQUEST_GMS = 1111;
    private static final int REQUEST_CAMERA = 2222;
    /**
     * Shared delay for hiding the message card, restarting the detector after a match and
     * re-enabling the wrong-code vibration.
     */
    private static final int RESET_DELAY = 3000; //ms
    private static final int SCORE_DELAY = 250; //ms
    /**
     * Pause between showing the final score and loading the next module.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * The tick interval is eased from this value at the start toward BEEP_INTERVAL_MIN when the
     * time limit runs out, so ticking speeds up.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;
    /**
     * Bundle key that keeps the start time across recreation, so the countdown continues instead
     * of restarting.
     */
    private static final String STATE_START_TIME = "start_time";

    private FloatingActionButton mFabTorch;
    private FloatingActionButton mFabContinue;

    private CardView instructionCard;
    private TextView tvInstruction;

    private CardView messageCard;
    private TextView tvMessage;

    private CameraSourcePreview mPreview;
    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private CircleTimerView mTimerCircle;
    private CountingTimerView mTimerText;
    /**
     * Wall-clock milliseconds when the module started; 0 means not yet set.
     */
    private long mStartTime = 0;

    private View mModuleConfirmation;
    private TextView mBigScore;

    private CameraSource mCameraSource;
    private ViewGroup mContainer;
    /**
     * Set by the first validate call; any later call skips scoring and goes straight to
     * loadNextModule.
     */
    private boolean mValidated;
    /**
     * Whether the direct permission prompt was already issued by this fragment instance.
     */
    private boolean mCameraPermissionRequested = false;

    /**
     * Number of codes at the start, taken from the copied list before any are removed.
     */
    private int mTotal = 0;
    private int mCounter = 0;

    private ScoreTextAnimator mScoreAnimator;

    /**
     * 0 means no tick has played yet, so the first timer update ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Built at PRIMARY strength, so only base-letter differences count. Scanned and expected codes
     * that differ only in case or accents compare equal.
     */
    @Nullable
    private Collator mCollator = null;

    /**
     * Codes still to find. Matched entries are removed, so each code scores once, and scanning the
     * same code again counts as a wrong code.
     */
    @Nullable
    private ArrayList<String> mQRCodes = null;

    /**
     * True for RESET_DELAY after a wrong-code vibration, so repeated wrong scans vibrate once.
     */
    @NonNull
    private Boolean mVibrationsDisabled = false;
    /**
     * True from a successful match until mResetScan runs; detector callbacks are ignored
     * meanwhile.
     */
    @NonNull
    private Boolean mCodeValidated = false;

    /**
     * The module travels in the arguments bundle under the key "module".
     */
    public static ModuleFragment newInstance(Module module) {
        QRCodeHuntModuleFragment fragment = new QRCodeHuntModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);

        // A missing or zero saved value falls through to now, so a fresh start and a restore both
        // end with a non-zero start time.
        if (state != null) {
            if (state.containsKey(STATE_START_TIME)) {
                mStartTime = state.getLong(STATE_START_TIME);
            }
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_START_TIME, mStartTime);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_qrcode_hunt_module, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mPreview = (CameraSourcePreview) view.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) view.findViewById(R.id.graphic_overlay);

        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);

        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);

        messageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);

        mFabTorch = (FloatingActionButton) view.findViewById(R.id.fab_torch);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);

        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        mBigScore = (TextView) view.findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabTorch.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module only the click listeners are set: there is no code list, camera source,
        // timer or sound.
        if (mModule == null) {
            return;
        }
        playMusic();

        mCounter = 0;
        // Works on a clone so removals leave module.codes intact, since validate reads its size
        // for maxScore.
        mQRCodes = (ArrayList<String>) mModule.codes.clone();
        mTotal = mQRCodes.size();

        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        // Markdown instructions take the card when present; otherwise the card text shows the
        // found/total counter. The first match overwrites the instructions with the counter.
        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            updateCounter();
        }

        // Without permission the source is created later, once onRequestPermissionsResult reports
        // a grant.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource();
        }

        // timeLimit is in seconds. Passing the time elapsed since mStartTime lets the circle
        // resume mid-way after recreation.
        if (mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(mModule.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            // Starts the self-reposting mUpdateTime loop.
            if (mHandler != null) {
                mHandler.postDelayed(mUpdateTime, 0);
            }
        }

        mSoundPlayer.loadSound(R.raw.score_ring);
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume either asks for the camera or restarts the preview that onPause stopped.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            startCameraSource();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabTorch);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onPause() {
        // The preview is stopped on pause and only released on destroy, so resume can start it
        // again.
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPreview != null) {
            mPreview.release();
        }
        super.onDestroy();
    }

    /**
     * Continue opens the confirmation overlay. Confirm validates. Cancel or a tap on the overlay
     * closes it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_torch) {
            toggleTorch();
        } else if (v.getId() == R.id.fab_continue) {
            showConfirmation();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void updateCounter() {
        tvInstruction.setText(getString(R.string.qrcode_hunt_counter_template, mCounter, mTotal));
    }

    /**
     * Any flash mode other than torch, including none reported, switches to torch.
     */
    private void toggleTorch() {
        if (mCameraSource == null) {
            return;
        }
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        updateFlashButton();
    }

    /**
     * Dereferences mCameraSource, so it is only reached after createCameraSource has built one or
     * toggleTorch has checked for null.
     */
    private void updateFlashButton() {
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    private void requestCameraPermission() {
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            return;
        }
        // After an earlier refusal the rationale is shown and the prompt is offered again. When no
        // rationale is due, the prompt is shown directly once; after that, the user is sent to the
        // app's settings page.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            // The indefinite snackbar stays until its OK action re-issues the system prompt.
            Snackbar.make(mContainer, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
                        }
                    }).show();
        } else if (!mCameraPermissionRequested) {
            mCameraPermissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens this app's details page in system settings, identified by a
                            // package URI, where the permission can be granted by hand.
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * Each granted entry creates and starts the camera source. Whatever the result, a
     * still-missing permission re-enters requestCameraPermission. There, the flag set on the first
     * prompt leads to a snackbar rather than another direct prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    createCameraSource();
                    startCameraSource();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }
    }

    protected void startCameraSource() throws SecurityException {
        // An error dialog is shown when Play services are unavailable, but the start attempt still
        // goes ahead.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS).show();
        }

        if (mCameraSource != null) {
            try {
                // On failure the source is released and nulled, so the torch button does nothing
                // and later starts are skipped until a new source is created.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void createCameraSource() {
        // The detector only reports QR codes. The MultiProcessor asks the factory for a tracker
        // per barcode, and the factory is given this fragment as its DetectionListener, which
        // wires the onDetect callbacks below.
        Context context = getActivity().getApplicationContext();
        BarcodeDetector detector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorError);
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, barcodeGraphic);
        detector.setProcessor(new MultiProcessor.Builder<Barcode>(barcodeFactory).build());

        // A non-operational detector is only logged. The sticky storage-low broadcast is read by
        // registering a null receiver, which returns the sticky intent if one exists.
        if (!detector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean lowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
            if (lowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        // Back camera, requested sizes of 1600x1024 preview and 2048x1536 picture, 15 fps and
        // continuous focus.
        mCameraSource = new CameraSource.Builder(context, detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2048, 1536)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
        updateFlashButton();
    }

    private void validate() {
        // Clears every pending handler task, including the mUpdateTime loop and the reset
        // runnables, so no timer tick or detector restart follows.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mValidated) {
            loadNextModule();
            return;
        }
        mValidated = true;
        // For example 3 of 5 codes at 10 points each gives score 30 and maxScore 50.
        mModule.score = mCounter * mModule.points;
        mModule.maxScore = mModule.codes.size() * mModule.points;
        SessionProvider.reportModuleScoreEvent(mModule);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        showScore(mModule.score);
        // A second confirm during this delay goes straight to the next module through the
        // mValidated check.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    private void showScore(final int score) {
        // Waits SCORE_DELAY, then a positive score shows the score template with the ring sound; a
        // score of 0 shows the wasted text with the buzzer.
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String strScore = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;
                if (score > 0) {
                    strScore = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }
                playSound(sound);
                mScoreAnimator.start(strScore);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // A time-limited hunt blocks going back.
        if (mModule != null && mModule.timeLimit > 0) {
            return false;
        }
        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the confirmation overlay is visible closes it; the key is still passed on to
        // the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Both detection callbacks share the mCodeValidated gate and the same matching path.
     */
    @Override
    public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {
        if (mCodeValidated) {
            return;
        }
        checkBarcode(item, graphic);
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode item, BarcodeGraphic graphic) {
        if (mCodeValidated) {
            return;
        }
        checkBarcode(item, graphic);
    }

    /**
     * Matching and every view update run as a task posted to mHandler. The gate is therefore
     * checked again inside, for a match handled after this callback was queued.
     */
    private void checkBarcode(final Barcode item, final BarcodeGraphic graphic) {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean valid = false;
                // Trims both sides and removes the first collator-equal entry. For example, a scan
                // of " abc " matches an expected "ABC".
                Iterator<String> iterator = mQRCodes.iterator();
                while (iterator.hasNext()) {
                    String code = iterator.next();
                    if (mCollator.compare(code.trim(), item.rawValue.trim()) == 0) {
                        iterator.remove();
                        valid = true;
                        break;
                    }
                }

                if (valid) {
                    mCodeValidated = true;
                    graphic.setColor(Theme.getInstance().colorConfirm);
                    playSound(R.raw.score_ring);
                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);
                    mCounter++;
                    updateCounter();
                    mScoreAnimator.start(getString(R.string.qrcode_hunt_congratulations));

                    // Hides any wrong-code message at once and cancels its pending hide.
                    mHandler.removeCallbacks(mResetMessage);
                    mHandler.post(mResetMessage);

                    mHandler.removeCallbacks(mResetScan);
                    // Detection stops here and resumes in mResetScan after RESET_DELAY, which also
                    // reopens the gate.
                    mCameraSource.stopDetector();
                    mHandler.postDelayed(mResetScan, RESET_DELAY);

                    // Finding the last code ends the module at once, without waiting for
                    // confirmation.
                    if (mCounter >= mTotal) {
                        validate();
                    }
                } else {
                    // A match handled while this task was queued suppresses the wrong-code
                    // warning.
                    if (mCodeValidated) {
                        return;
                    }
                    graphic.setColor(Theme.getInstance().colorError);

                    tvMessage.setText(R.string.qrcode_hunt_wrong_code_warning);
                    messageCard.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mResetMessage);
                    // Each wrong scan pushes the hiding of the warning back by a full RESET_DELAY.
                    mHandler.postDelayed(mResetMessage, RESET_DELAY);
                    // Only the first wrong scan in a RESET_DELAY window vibrates.
                    if (!mVibrationsDisabled) {
                        VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
                        mVibrationsDisabled = true;
                        mHandler.removeCallbacks(mRestartVibrations);
                        mHandler.postDelayed(mRestartVibrations, RESET_DELAY);
                    }
                }
            }
        });
    }

    /**
     * Nothing happens when a tracked code leaves view.
     */
    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic) {

    }

    /**
     * Reposts itself every 25 ms for as long as mHandler exists, even when there is no time limit.
     * It stops at time-up or when validate clears the handler.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsedTime = now - mStartTime;
                // For example, a 60 s limit with 15 s elapsed leaves 45000 ms.
                long remainingTime = mModule.timeLimit * 1000 - elapsedTime;

                // Passed as elapsed time, start value 2000 ms, change -1800 ms and duration equal
                // to the limit. The interval therefore moves from 2000 toward 200 ms over the
                // hunt.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);

                // Above 10 s the normal display is used. In the last 10 s the second argument
                // switches to true. At zero the timer shows 0, the buzzer plays and validate ends
                // the hunt without a repost.
                if (remainingTime > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else if (remainingTime > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                }

                // A tick plays when none has played yet or a full interval has passed since the
                // last one.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };

    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    private Runnable mResetScan = new Runnable() {
        @Override
        public void run() {
            // Restarts detection paused by a match and reopens the gate for new scans.
            if (mCameraSource != null) {
                mCameraSource.startDetector();
            }
            mCodeValidated = false;
        }
    };

    private Runnable mRestartVibrations = new Runnable() {
        @Override
        public void run() {
            if (mHandler != null) {
                // Drops any other pending copy, so the window ends exactly once.
                mHandler.removeCallbacks(mRestartVibrations);
            }
            mVibrationsDisabled = false;
        }
    };
}
