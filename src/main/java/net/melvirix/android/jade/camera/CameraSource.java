/*
 * Opens one android.hardware.Camera and picks the preview size, picture size, fps range, focus
 * mode and flash mode closest to what the Builder asked for, then shows the preview on the
 * caller's surface. With a detector set, the camera fills two reused buffers in turn, and a
 * FrameProcessor thread wraps the taken one in a vision Frame and gives the buffer back
 * afterwards. Frames that arrive while one is being processed go straight back. mCameraLock guards
 * the camera across start, stop, flash, pictures and that buffer return. stop may be followed by
 * start again, while release also waits for the last processor and releases the detector.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a device camera (android.hardware.Camera) with a preview, and hands the preview frames to a
 * vision detector while detection is on. It also takes pictures and controls the flash.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    /**
     * These are Camera.CameraInfo's own facing values, so findCameraId compares a setFacing value
     * with them directly.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Context mContext;
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private int mFacing = CAMERA_FACING_BACK;
    private int mRotation;
    private Size mPreviewSize;
    private Size mPictureSize;
    /**
     * Defaults used unless the Builder changes them; a picture size of 0 means follow the preview
     * size that was chosen.
     */
    private float mRequestedFps = 30.0f;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private int mRequestedPictureWidth = 0;
    private int mRequestedPictureHeight = 0;
    /**
     * A null focus or flash mode keeps the camera's default. Once the camera opens, both hold the
     * mode the camera actually uses.
     */
    private String mFocusMode;
    private String mFlashMode;

    private Detector<?> mDetector;
    /**
     * Written by startDetector and stopDetector and read in offer on the preview callback thread;
     * volatile makes a change visible there without the lock.
     */
    private volatile boolean mDetectorActive = true;
    private FrameProcessor mFrameProcessor;
    /**
     * The processor that stop finished, kept so release can join it outside the lock.
     */
    private FrameProcessor mStoppedProcessor;

    private CameraSource(Context context) {
        mContext = context;
    }

    /**
     * Called when the camera has captured a picture.
     */
    public interface ShutterCallback {
        void onShutter();
    }

    /**
     * Receives the JPEG data of a picture.
     */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource mCameraSource;

        /**
         * The detector may be null for a camera that only shows a preview and takes pictures.
         */
        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context);
            // Set only here; release calls the detector's release.
            mCameraSource.mDetector = detector;
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedPictureSize(int width, int height) {
            mCameraSource.mRequestedPictureWidth = width;
            mCameraSource.mRequestedPictureHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera and shows its preview on the given surface.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            // Starting a camera that is already open does nothing, and this call's surface holder
            // is ignored.
            if (mCamera != null) {
                return this;
            }
            mCamera = createCamera();
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // The processor starts after the preview, so a frame that arrives before it exists
            // returns to the camera through the null check in the preview callback.
            if (mDetector != null) {
                mFrameProcessor = new FrameProcessor();
                mFrameProcessor.start();
            }
        }
        return this;
    }

    /**
     * Closes the camera; it can be started again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mFrameProcessor != null) {
                // finish wakes the processor, which then exits without processing a pending frame.
                // It is not joined here, because its finally block takes mCameraLock, which stop
                // holds.
                mFrameProcessor.finish();
                mStoppedProcessor = mFrameProcessor;
                mFrameProcessor = null;
            }
            if (mCamera != null) {
                try {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview", e);
                }
                // The camera is released even if clearing the preview failed.
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        FrameProcessor processor;
        synchronized (mCameraLock) {
            // stop takes mCameraLock again inside; intrinsic locks are reentrant, so the nested
            // block does not wait.
            stop();
            processor = mStoppedProcessor;
            mStoppedProcessor = null;
        }
        if (processor != null) {
            try {
                // Joined outside the lock, because the processor's finally block needs
                // mCameraLock. The detector is thus released only after the last receiveFrame has
                // returned.
                processor.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the detector is still released below.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (mCameraLock) {
            if (mDetector != null) {
                mDetector.release();
            }
        }
    }

    /**
     * Resumes handing preview frames to the detector.
     */
    public void startDetector() {
        // Takes effect for the next frame offered; a frame already pending is still processed.
        mDetectorActive = true;
    }

    /**
     * Stops handing preview frames to the detector; the preview goes on.
     */
    public void stopDetector() {
        mDetectorActive = false;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    /**
     * Sets one of the Camera.Parameters flash modes; returns whether the camera supports it. The
     * mode is kept and applied when the camera next opens.
     */
    public boolean setFlashMode(String mode) {
        // With the camera closed, any mode, even null or unsupported, is stored and true returned.
        // createCamera applies it only if the opened camera supports it, and otherwise takes the
        // camera's own mode instead.
        synchronized (mCameraLock) {
            if (mCamera == null) {
                mFlashMode = mode;
                return true;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            // A rejected mode changes nothing, and mFlashMode keeps its earlier value.
            if (mode == null || supported == null || !supported.contains(mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
            mFlashMode = mode;
            return true;
        }
    }

    /**
     * Flash modes of the open camera, or null when it is closed or has no flash.
     */
    public List<String> getSupportedFlashModes() {
        synchronized (mCameraLock) {
            return mCamera != null ? mCamera.getParameters().getSupportedFlashModes() : null;
        }
    }

    /**
     * Takes a picture; the preview resumes once the JPEG is delivered.
     */
    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            // The shutter wrapper exists only when a callback was given. The raw-data callback is
            // null, so only the JPEG is delivered.
            mCamera.takePicture(shutter == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutter.onShutter();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Camera stops its preview to take a picture. Restarting it here, under the
                    // lock and only while the camera is still open, means a stop during the
                    // capture is not undone.
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data);
                    }
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.startPreview();
                        }
                    }
                }
            });
        }
    }

    private Camera createCamera() throws IOException {
        // Takes the first camera with the requested facing; if there is none, an IOException is
        // thrown and no camera is opened.
        int cameraId = findCameraId(mFacing);
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // Example: asking for 1024x768 among 1280x720, 960x720 and 640x480 gives differences of
        // 256+48=304, 64+48=112 and 384+288=672, so 960x720 wins. On a tie the size listed first
        // stays.
        Camera.Size previewSize = closestSize(parameters.getSupportedPreviewSizes(), mRequestedPreviewWidth, mRequestedPreviewHeight);
        if (previewSize == null) {
            // The camera is already open, so it is released before throwing.
            camera.release();
            throw new IOException("Could not find a suitable preview size.");
        }
        mPreviewSize = new Size(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // NV21 is also the format FrameProcessor declares when it wraps a buffer, and the format
        // the buffer size below is computed for.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // With no picture size requested, the preview size is the target. With no supported size,
        // the camera's default stays and mPictureSize is not changed.
        Camera.Size pictureSize = closestSize(parameters.getSupportedPictureSizes(),
                mRequestedPictureWidth > 0 ? mRequestedPictureWidth : previewSize.width,
                mRequestedPictureHeight > 0 ? mRequestedPictureHeight : previewSize.height);
        if (pictureSize != null) {
            mPictureSize = new Size(pictureSize.width, pictureSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // Camera fps ranges are in thousandths, so 30 fps becomes 30000. Against [15000,30000] and
        // [30000,30000] the differences are 15000 and 0, so the fixed 30 fps range wins.
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange(), mRequestedFps);
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (mFocusMode != null && focusModes != null && focusModes.contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        // Read back so mFocusMode names the mode in use, whether or not the request was supported.
        mFocusMode = parameters.getFocusMode();

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        mFlashMode = parameters.getFlashMode();

        setRotation(camera, parameters, cameraId);
        camera.setParameters(parameters);

        if (mDetector != null) {
            // Two buffers: the camera fills one while the detector reads the other.
            int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    FrameProcessor processor = mFrameProcessor;
                    // A buffer the processor does not take goes straight back to the camera, so
                    // both buffers keep circulating. The buffer it does take comes back in its
                    // finally block.
                    if (processor == null || !processor.offer(data)) {
                        camera.addCallbackBuffer(data);
                    }
                }
            });
        }
        return camera;
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Closeness is the sum of the width and height differences; aspect ratio is not
                // compared.
                int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private static int[] closestFpsRange(List<int[]> ranges, float fps) {
        // The cast truncates, so 29.97 fps becomes 29970.
        int target = (int) (fps * 1000);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Turns the preview upright for the screen's rotation, and keeps the turn the detector needs.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Example: a back camera mounted at 90 on a display turned 90 gives (90 - 90 + 360) % 360
        // = 0. A front camera mounted at 270 on an unturned display gives angle 270 and
        // displayAngle (360 - 270) % 360 = 90.
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            // The front preview is mirrored.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame rotations count quarter turns.
        mRotation = angle / 90;
        // The on-screen preview turns by displayAngle, and JPEG pictures take angle through
        // parameters.setRotation. An angle of 270 gives mRotation 3.
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Hands the latest preview frame to the detector on its own thread; frames arriving while the
     * detector is busy are dropped.
     */
    private class FrameProcessor extends Thread {
        /**
         * Guards mActive and mPending across the preview callback thread, stop and this thread.
         */
        private final Object mLock = new Object();
        /**
         * Timestamps count from this processor's creation, so they start near zero after each
         * start.
         */
        private final long mStartTime = SystemClock.elapsedRealtime();
        private boolean mActive = true;
        private byte[] mPending;
        /**
         * Ids start at 0 for each processor and rise by one for each frame built.
         */
        private int mFrameId;

        FrameProcessor() {
            super("CameraSource frames");
            // A daemon thread, so a processor that is still running does not keep the process
            // alive.
            setDaemon(true);
        }

        /**
         * Takes a frame when idle; returns false when the frame was not taken.
         */
        boolean offer(byte[] data) {
            synchronized (mLock) {
                // Refused while finishing, while a frame is still being processed, or while
                // detection is off; every refusal makes the callback return the buffer itself.
                if (!mActive || mPending != null || !mDetectorActive) {
                    return false;
                }
                mPending = data;
                mLock.notifyAll();
                return true;
            }
        }

        void finish() {
            synchronized (mLock) {
                mActive = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (mLock) {
                    // The loop covers spurious wakeups, and an interrupt ends the thread.
                    while (mActive && mPending == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // After finish, a frame still pending is not processed.
                    if (!mActive) {
                        return;
                    }
                    data = mPending;
                }
                try {
                    // Read for each frame, since each camera open sets mPreviewSize afresh.
                    Size size = mPreviewSize;
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
                            .setId(mFrameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - mStartTime)
                            .setRotation(mRotation)
                            .build();
                    // Runs outside both locks, so a slow detector holds up neither offer nor stop.
                    mDetector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Error running the detector", e);
                } finally {
                    // The buffer goes back only if the camera is still open. mPending is cleared
                    // after that, so offer accepts the next frame only once this buffer is back in
                    // circulation.
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.addCallbackBuffer(data);
                        }
                    }
                    synchronized (mLock) {
                        mPending = null;
                    }
                }
            }
        }
    }
}
