/*
 * Shows the camera preview in a SurfaceView kept as this group's first child, and starts the
 * camera only after a start has been asked for and the surface exists. Those two facts are held in
 * mStartRequested and mSurfaceAvailable. Whichever comes last, start() or surfaceCreated, runs
 * startIfReady. That method starts the camera, gives the overlay the upright preview size and
 * clears it, then requests a layout. onLayout then scales every child to cover the view, centred
 * and cropped.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the preview of a {@link CameraSource}, filling the view without distortion (cropped at
 * the edges). Child views, like a {@link GraphicOverlay}, get the same bounds as the preview.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;
    private Runnable mOnStarted;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        // Index 0 keeps the surface first in drawing order, so children added later, such as the
        // overlay, are drawn on top of it.
        addView(mSurfaceView, 0);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        start(cameraSource, overlay, null);
    }

    /**
     * Starts the camera once the preview surface exists, then runs onStarted (if given) on the
     * main thread.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay, Runnable onStarted) throws IOException {
        // A null source stops the current camera before its reference is replaced, and no start is
        // requested.
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mOnStarted = onStarted;
        if (mCameraSource != null) {
            // If the surface does not exist yet, this flag lets surfaceCreated do the start later.
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Both conditions are needed: a start request without a surface has nothing to draw on,
        // and a surface without a request has no source to start.
        if (!mStartRequested || !mSurfaceAvailable) {
            return;
        }
        mCameraSource.start(mSurfaceView.getHolder());
        if (mOverlay != null) {
            Size size = mCameraSource.getPreviewSize();
            if (size != null) {
                // Example: a 1280x720 preview gives min 720 and max 1280, so in portrait the
                // overlay is told 720 wide by 1280 high.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // The camera delivers landscape images; in portrait they are seen turned upright.
                if (isPortrait()) {
                    mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
            }
            mOverlay.clear();
        }
        // The flag is cleared only after a successful start, so a recreated surface does not
        // restart the camera unless start is called again.
        mStartRequested = false;
        // The preview size is known only now, so a layout pass is needed to resize the children to
        // it.
        requestLayout();
        if (mOnStarted != null) {
            // post runs the callback on the main thread after the current work, as the start
            // documentation promises.
            post(mOnStarted);
        }
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;
            try {
                // Nothing can be thrown out of this callback, so failures are logged. The start
                // request stays set because the flag is cleared after a successful start.
                startIfReady();
            } catch (SecurityException | IOException e) {
                Log.e(TAG, "Could not start camera source", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        int childWidth = viewWidth;
        int childHeight = viewHeight;

        Size size = mCameraSource != null ? mCameraSource.getPreviewSize() : null;
        if (size != null && viewWidth > 0 && viewHeight > 0) {
            // Width and height swap in portrait, matching the upright image on screen.
            float previewWidth = isPortrait() ? size.getHeight() : size.getWidth();
            float previewHeight = isPortrait() ? size.getWidth() : size.getHeight();
            // Scales the preview to cover the whole view.
            float scale = Math.max(viewWidth / previewWidth, viewHeight / previewHeight);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }

        int childLeft = (viewWidth - childWidth) / 2;
        int childTop = (viewHeight - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child gets exactly the same size and bounds, so overlay coordinates line up
            // with the preview.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }
}
