/*
 * Camera screen that reads QR codes and ends with the first acceptable one. The camera source is
 * created once the camera permission is held, started in onResume and stopped in onPause. The
 * detector reports each barcode through the tracker callbacks on its own thread. checkBarcode
 * moves each report to the main thread, where findCode compares it with the expected codes. A
 * match sets the result and finishes. A miss colours the graphic, shows a short-lived message and
 * vibrates at most once per MESSAGE_DELAY.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Scans QR codes with the back camera until one matches the given codes (case, accents and
 * surrounding spaces ignored), then returns RESULT_OK with the matching code, as given, in the
 * extra "result_code". Without codes, the first code read is returned.
 */
public class QRCodeActivity extends BaseActivity implements BarcodeGraphicTracker.DetectionListener, View.OnClickListener {

    private static final String TAG = QRCodeActivity.class.getSimpleName();

    private static final String EXTRA_CODES = "codes";
    public static final String EXTRA_RESULT_CODE = "result_code";

    private static final int REQUEST_CAMERA = 1111;
    /**
     * Milliseconds that a warning stays visible, and the shortest gap between two "bad code"
     * vibrations.
     */
    private static final int MESSAGE_DELAY = 2000;

    private ArrayList<String> mCodes;
    /**
     * Set to PRIMARY strength, so the comparison ignores letter case and accents and sees only
     * base letters.
     */
    private Collator mCollator;
    private Handler mHandler;
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CardView mMessageCard;
    private TextView mMessage;
    private FloatingActionButton mFabTorch;
    /**
     * Set on the first match. Later detections that are already queued are then ignored, so the
     * result is set and finish is called only once.
     */
    private boolean mDone;
    private boolean mWarned;
    /**
     * Asks for the camera at most once per instance. The permission dialog pauses and resumes the
     * activity, and a request on every onResume would reopen the dialog after each denial.
     */
    private boolean mPermissionRequested;

    public static Intent getLaunchIntent(Context context, ArrayList<String> codes) {
        Intent intent = new Intent(context, QRCodeActivity.class);
        intent.putStringArrayListExtra(EXTRA_CODES, codes);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        mHandler = new Handler();
        mCodes = getIntent().getStringArrayListExtra(EXTRA_CODES);
        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        mPreview = findViewById(R.id.camera_preview);
        mGraphicOverlay = findViewById(R.id.graphic_overlay);
        mMessageCard = findViewById(R.id.message_card);
        mMessage = findViewById(R.id.message);
        mFabTorch = findViewById(R.id.fab_torch);
        mFabTorch.setOnClickListener(this);

        Theme.getInstance().apply((CardView) findViewById(R.id.instruction_card));
        Theme.getInstance().applyForCardviewText((TextView) findViewById(R.id.instruction));
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(mMessage);
        Theme.getInstance().applyPrimary(mFabTorch);

        if (PermissionUtils.checkCameraPermission(this)) {
            createCameraSource();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PermissionUtils.checkCameraPermission(this)) {
            if (!mPermissionRequested) {
                mPermissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        } else {
            // createCameraSource returns early when a source exists, so this only rebuilds one
            // after a failed start or when the permission was granted later.
            createCameraSource();
            startCameraSource();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        // Drops pending hide-message and warning-reset tasks, and detection checks not yet run, so
        // none of them touches views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        mPreview.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (PermissionUtils.checkCameraPermission(this)) {
            createCameraSource();
            startCameraSource();
        } else {
            // With the camera denied, no source is created. The message hides after MESSAGE_DELAY,
            // and the request is not repeated while this instance lives.
            showMessage(R.string.permission_camera_denied_explanation);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_torch && mCameraSource != null) {
            // The torch state is read back from the camera, and the icon is switched to the
            // opposite image: turning the torch off shows ic_flash_off.
            boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode());
            mCameraSource.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            mFabTorch.setImageResource(on ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
        }
    }

    private void createCameraSource() {
        if (mCameraSource != null) {
            return;
        }
        Context context = getApplicationContext();
        // Only QR codes are decoded. The MultiProcessor gives each tracked barcode its own
        // tracker, made by the factory with this activity as the listener for its callbacks.
        BarcodeDetector detector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorConfirm);
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this, mGraphicOverlay, graphic)).build());
        // The preview size and frame rate are requests; the camera may use the nearest values it
        // supports.
        mCameraSource = new CameraSource.Builder(context, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
    }

    @SuppressLint("MissingPermission")
    private void startCameraSource() {
        if (mCameraSource == null) {
            return;
        }
        try {
            mPreview.start(mCameraSource, mGraphicOverlay);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source", e);
            // The failed source is released and cleared, so the next onResume builds a new one
            // instead of reusing it.
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {
        checkBarcode(item, graphic);
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode item, BarcodeGraphic graphic) {
        // Updates are checked too, so a code that was unreadable when first tracked is still
        // judged once its value arrives.
        checkBarcode(item, graphic);
    }

    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic) {
    }

    /**
     * Detections arrive on the detector's thread; they are handled on the main thread.
     */
    private void checkBarcode(final Barcode barcode, final BarcodeGraphic graphic) {
        // The check runs later on the main thread. mDone is tested inside the task, because
        // several detections can be posted before the first match is handled.
        mHandler.post(() -> {
            if (mDone || barcode.rawValue == null) {
                return;
            }
            String match = findCode(barcode.rawValue);
            if (match != null) {
                mDone = true;
                // The graphic turns to the confirm colour, and the matching code is returned as it
                // appears in the given list.
                graphic.setColor(Theme.getInstance().colorConfirm);
                VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_GOOD);
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT_CODE, match);
                setResult(RESULT_OK, data);
                finish();
            } else {
                graphic.setColor(Theme.getInstance().colorError);
                // Each wrong read restarts the message timer. mWarned limits the vibration to one
                // per MESSAGE_DELAY, however many frames report the wrong code.
                showMessage(R.string.check_wrong_code_warning);
                if (!mWarned) {
                    mWarned = true;
                    VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
                    mHandler.postDelayed(() -> mWarned = false, MESSAGE_DELAY);
                }
            }
        });
    }

    /**
     * The given code that the scanned value matches, the value itself without given codes, or
     * null.
     */
    private String findCode(String value) {
        // With no codes given, any readable value is accepted and returned unchanged.
        if (mCodes == null || mCodes.isEmpty()) {
            return value;
        }
        for (String code : mCodes) {
            // Both sides are trimmed and compared at primary strength. For codes ["Café "], a scan
            // of "cafe" matches and returns "Café " with its space, as given. Null entries in the
            // list are skipped.
            if (code != null && mCollator.compare(code.trim(), value.trim()) == 0) {
                return code;
            }
        }
        return null;
    }

    private void showMessage(int messageRes) {
        mMessage.setText(messageRes);
        mMessageCard.setVisibility(View.VISIBLE);
        // Cancelling the pending hide first keeps the card visible for a full MESSAGE_DELAY after
        // the latest message.
        mHandler.removeCallbacks(mHideMessage);
        mHandler.postDelayed(mHideMessage, MESSAGE_DELAY);
    }

    private final Runnable mHideMessage = () -> mMessageCard.setVisibility(View.GONE);
}
