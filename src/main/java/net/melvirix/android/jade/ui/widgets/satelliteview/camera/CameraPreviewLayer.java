package net.melvirix.android.jade.ui.widgets.satelliteview.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the preview of a camera stretched over the whole view, and reports the field of view that
 * the view then covers.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewLayer extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreviewLayer";

    /**
     * Receives the field of view of the preview once it runs.
     */
    public interface FOVUpdateDelegate {
        /**
         * Sizes and angles are given along the view's axes (width is horizontal on screen).
         * horizontalFOV/verticalFOV are the camera's angles, the adjusted ones those of the
         * preview frame, whose aspect ratio may crop the camera's picture.
         */
        void onFOVUpdate(int previewWidth, int previewHeight, float horizontalFOV, float verticalFOV,
                         float adjustedHFOV, float adjustedVFOV);
    }

    private final FOVUpdateDelegate mDelegate;
    private Camera mCamera;
    private boolean mCanAutoFocus;
    private boolean mSurfaceReady;

    public CameraPreviewLayer(Context context, FOVUpdateDelegate delegate) {
        super(context);
        mDelegate = delegate;
        getHolder().addCallback(this);
    }

    /**
     * Lets the preview use a continuous focus mode when the camera has one.
     */
    public void setCanAutoFocus(boolean canAutoFocus) {
        mCanAutoFocus = canAutoFocus;
    }

    /**
     * Starts the preview on the camera, or stops the current one when null. The caller opens and
     * releases the camera.
     */
    public void setCamera(Camera camera) {
        if (mCamera == camera) {
            return;
        }
        stopPreview();
        mCamera = camera;
        if (mCamera != null && mSurfaceReady) {
            startPreview(getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceReady = true;
        stopPreview();
        startPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        stopPreview();
    }

    private void stopPreview() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping preview", e);
            }
        }
    }

    private void startPreview(int width, int height) {
        if (mCamera == null || width == 0 || height == 0) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // Camera sizes are landscape; the view may be portrait.
            boolean rotated = height > width;
            int longSide = Math.max(width, height);
            int shortSide = Math.min(width, height);
            Camera.Size previewSize = chooseSize(parameters.getSupportedPreviewSizes(), longSide, shortSide);
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            if (mCanAutoFocus) {
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();

            reportFOV(mCamera.getParameters(), width, height, rotated);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error starting preview", e);
        }
    }

    /**
     * The size whose aspect ratio is closest to the view's, the largest one among equals.
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, int longSide, int shortSide) {
        if (sizes == null) {
            return null;
        }
        float target = (float) longSide / shortSide;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - target);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    /**
     * The camera's angles cover its picture size; a preview of another aspect ratio keeps the
     * full width when wider (cropping the height) and the full height otherwise.
     */
    private void reportFOV(Camera.Parameters parameters, int width, int height, boolean rotated) {
        if (mDelegate == null) {
            return;
        }
        float hFov = parameters.getHorizontalViewAngle();
        float vFov = parameters.getVerticalViewAngle();
        Camera.Size picture = parameters.getPictureSize();
        Camera.Size preview = parameters.getPreviewSize();
        float adjustedH = hFov;
        float adjustedV = vFov;
        if (picture != null && preview != null && picture.height > 0 && preview.height > 0) {
            float pictureAspect = (float) picture.width / picture.height;
            float previewAspect = (float) preview.width / preview.height;
            if (previewAspect > pictureAspect) {
                adjustedV = scaleAngle(vFov, pictureAspect / previewAspect);
            } else {
                adjustedH = scaleAngle(hFov, previewAspect / pictureAspect);
            }
        }
        if (rotated) {
            mDelegate.onFOVUpdate(width, height, vFov, hFov, adjustedV, adjustedH);
        } else {
            mDelegate.onFOVUpdate(width, height, hFov, vFov, adjustedH, adjustedV);
        }
    }

    /**
     * The angle whose half tangent is the given one's times the factor.
     */
    private static float scaleAngle(float degrees, float factor) {
        double half = Math.toRadians(degrees) / 2;
        return (float) Math.toDegrees(2 * Math.atan(Math.tan(half) * factor));
    }
}
