// Stand-in for the 360° renderer (no GL): draws the app's panorama texture and its hotspots flat on the
// host view's overlay, picks hotspots under a touch and under the view centre (gaze), and follows
// drags (touch mode) or the rotation sensor (motion mode).
package net.melvirix.android.oculus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melvirix.android.oculus.models.OCHitEvent;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCRay;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

/**
 * A 360° scene built on a view. The camera looks from the centre of the sphere; a hotspot at
 * position p is seen in the direction of p. Interactive mode 1 follows the rotation sensor and is
 * reported as not supported without one; mode 2 follows drags.
 */
public class Oculus {
    private static final int MODE_MOTION = 1;
    private static final int MODE_TOUCH = 2;
    /** Vertical field of view at near scale 0, in degrees. */
    private static final float BASE_FOV = 90f;

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(OCBitmapTexture.Callback callback);
    }

    public interface IImageLoadProvider {
        void onProvideBitmap(Uri uri, OCBitmapTexture.Callback callback);
    }

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface ITouchPickListener {
        void onHotspotHit(OCHitEvent hitEvent);
    }

    public interface IEyePickListener {
        void onHotspotHit(OCHitEvent hitEvent);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * Options of a scene; {@link #build(View)} creates it on a GLTextureView or GLSurfaceView.
     */
    public static class Builder {
        private final Context mContext;
        private INotSupportCallback mNotSupportCallback;
        private int mInteractiveMode = MODE_TOUCH;
        private boolean mEyePickEnabled;
        private IBitmapProvider mBitmapProvider;
        private IOnSurfaceReadyCallback mSurfaceReadyCallback;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            mNotSupportCallback = callback;
            return this;
        }

        /** The display mode chooses lens (glass) rendering, which this flat stand-in does not do. */
        public Builder displayMode(int mode) {
            return this;
        }

        public Builder interactiveMode(int mode) {
            mInteractiveMode = mode;
            return this;
        }

        public Builder eyePickEnabled(boolean enabled) {
            mEyePickEnabled = enabled;
            return this;
        }

        public Builder asBitmap(IBitmapProvider provider) {
            mBitmapProvider = provider;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            mSurfaceReadyCallback = callback;
            return this;
        }

        public Oculus build(View view) {
            return new Oculus(this, view);
        }
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SensorManager mSensorManager;
    private final Sensor mRotationSensor;
    private final OCDirectorCamUpdate mCamera = new OCDirectorCamUpdate(this::onViewChanged);
    private final OCBitmapTexture mTexture = new OCBitmapTexture(this::requestRedraw);
    private final List<OCAbsPlugin> mPlugins = new CopyOnWriteArrayList<>();
    private final SceneDrawable mScene = new SceneDrawable();
    private int mInteractiveMode;
    private boolean mEyePickEnabled, mResumed, mFramePending;
    private ITouchPickListener mTouchPickListener;
    private IEyePickListener mEyePickListener;
    private OCSimpleHotspot mEyeHotspot;
    /** Turn added by drags (touch mode) or the sensor (motion mode), in degrees. */
    private float mUserYaw, mUserPitch;

    private Oculus(Builder builder, View view) {
        mView = view;
        mInteractiveMode = builder.mInteractiveMode;
        mEyePickEnabled = builder.mEyePickEnabled;
        mSensorManager = (SensorManager) builder.mContext.getSystemService(Context.SENSOR_SERVICE);
        mRotationSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;

        view.setWillNotDraw(false);
        view.getOverlay().add(mScene);
        mScene.setBounds(0, 0, view.getWidth(), view.getHeight());
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            mScene.setBounds(0, 0, r - l, b - t);
            onViewChanged();
        });
        final GestureDetector gestures = new GestureDetector(builder.mContext, mGestureListener);
        view.setOnTouchListener((v, event) -> {
            gestures.onTouchEvent(event);
            return true;
        });

        // The app's providers run once the scene exists, as a renderer would ask from its GL thread.
        final IBitmapProvider bitmapProvider = builder.mBitmapProvider;
        if (bitmapProvider != null) {
            mHandler.post(() -> bitmapProvider.onProvideBitmap(mTexture.newCallback()));
        }
        final IOnSurfaceReadyCallback surfaceCallback = builder.mSurfaceReadyCallback;
        if (surfaceCallback != null && view instanceof SurfaceView) {
            ((SurfaceView) view).getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surfaceCallback.onSurfaceReady(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }
        final INotSupportCallback notSupport = builder.mNotSupportCallback;
        if (notSupport != null && mInteractiveMode == MODE_MOTION && mRotationSensor == null) {
            mHandler.post(() -> notSupport.onNotSupport(MODE_MOTION));
        }
    }

    public void setTouchPickListener(ITouchPickListener listener) {
        mTouchPickListener = listener;
    }

    public void setEyePickChangedListener(IEyePickListener listener) {
        mEyePickListener = listener;
    }

    /** Gaze picking runs on each frame while enabled; disabling it clears the gazed hotspot. */
    public void setEyePickEnable(boolean enabled) {
        mEyePickEnabled = enabled;
        if (enabled) {
            onViewChanged();
        } else {
            setEyeHotspot(null);
        }
    }

    public OCDirectorCamUpdate updateCamera() {
        return mCamera;
    }

    public void addPlugin(OCAbsPlugin plugin) {
        mPlugins.add(plugin);
        plugin.onAttach(this);
        onViewChanged();
    }

    public void removePlugin(OCAbsPlugin plugin) {
        if (!mPlugins.remove(plugin)) return;
        if (plugin == mEyeHotspot) {
            setEyeHotspot(null);
        }
        plugin.onDetach();
        onViewChanged();
    }

    public int getInteractiveMode() {
        return mInteractiveMode;
    }

    public void switchInteractiveMode(Context context, int mode) {
        mInteractiveMode = mode;
        updateSensor();
        onViewChanged();
    }

    public void onResume(Context context) {
        mResumed = true;
        updateSensor();
    }

    public void onPause(Context context) {
        mResumed = false;
        updateSensor();
    }

    public void onOrientationChanged(Context context) {
        onViewChanged();
    }

    /** The panorama is drawn from the bitmap's own size, so a resize only redraws. */
    public void onTextureResize(float width, float height) {
        requestRedraw();
    }

    /** Anti-distortion concerns lens rendering, which this flat stand-in does not do. */
    public void setAntiDistortionEnabled(boolean enabled) {
    }

    public void onDestroy() {
        mResumed = false;
        updateSensor();
        mHandler.removeCallbacksAndMessages(null);
        setEyeHotspot(null);
        for (OCAbsPlugin plugin : mPlugins) {
            plugin.onDetach();
        }
        mPlugins.clear();
        mTexture.release();
        mView.getOverlay().remove(mScene);
        mView.setOnTouchListener(null);
    }

    /** Redraws the scene; may be called from any thread. */
    public void requestRedraw() {
        mView.postInvalidate();
    }

    /** Schedules one frame: a redraw and, when enabled, a gaze pick. */
    private void onViewChanged() {
        requestRedraw();
        if (mFramePending) return;
        mFramePending = true;
        mHandler.post(() -> {
            mFramePending = false;
            pickEye();
        });
    }

    private void pickEye() {
        if (!mEyePickEnabled || mView.getWidth() == 0) return;
        float x = mView.getWidth() / 2f;
        float y = mView.getHeight() / 2f;
        OCSimpleHotspot hotspot = pick(x, y);
        setEyeHotspot(hotspot);
        if (mEyePickListener != null) {
            mEyePickListener.onHotspotHit(new OCHitEvent(hotspot, ray(x, y)));
        }
    }

    private void setEyeHotspot(OCSimpleHotspot hotspot) {
        if (hotspot == mEyeHotspot) return;
        if (mEyeHotspot != null) {
            mEyeHotspot.setEyeFocused(false);
        }
        mEyeHotspot = hotspot;
        if (hotspot != null) {
            hotspot.setEyeFocused(true);
        }
    }

    private void updateSensor() {
        if (mSensorManager == null || mRotationSensor == null) return;
        mSensorManager.unregisterListener(mSensorListener);
        if (mResumed && mInteractiveMode == MODE_MOTION) {
            mSensorManager.registerListener(mSensorListener, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        private final float[] mRotation = new float[9];
        private final float[] mRemapped = new float[9];
        private final float[] mOrientation = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(mRotation, event.values);
            // Looking through the screen of an upright device.
            SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRemapped);
            SensorManager.getOrientation(mRemapped, mOrientation);
            mUserYaw = -(float) Math.toDegrees(mOrientation[0]);
            mUserPitch = -(float) Math.toDegrees(mOrientation[1]);
            onViewChanged();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mTouchPickListener != null) {
                mTouchPickListener.onHotspotHit(new OCHitEvent(pick(e.getX(), e.getY()), ray(e.getX(), e.getY())));
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mInteractiveMode != MODE_TOUCH || mView.getHeight() == 0) return false;
            // The picture follows the finger.
            float degreesPerPixel = fieldOfView() / mView.getHeight();
            mUserYaw -= distanceX * degreesPerPixel;
            mUserPitch = Math.max(-90, Math.min(90, mUserPitch - distanceY * degreesPerPixel));
            onViewChanged();
            return true;
        }
    };

    // ---- projection: the eye at the origin, y up, yaw 0 looking along -z (as GL cameras do) ----

    private float heading() {
        return mCamera.getYaw() + mUserYaw;
    }

    private float elevation() {
        return Math.max(-89.9f, Math.min(89.9f, mCamera.getPitch() - 90 + mUserPitch));
    }

    private float fieldOfView() {
        return Math.max(20f, Math.min(160f, BASE_FOV * (1 - mCamera.getNearScale())));
    }

    private float focalLength() {
        return mView.getHeight() / 2f / (float) Math.tan(Math.toRadians(fieldOfView() / 2));
    }

    /** The view's forward, right and up unit vectors. */
    private float[][] axes() {
        double h = Math.toRadians(heading());
        double e = Math.toRadians(elevation());
        double r = Math.toRadians(mCamera.getRoll());
        float[] forward = {(float) (Math.sin(h) * Math.cos(e)), (float) Math.sin(e), (float) (-Math.cos(h) * Math.cos(e))};
        float len = (float) Math.hypot(forward[0], forward[2]);
        float[] right = {-forward[2] / len, 0, forward[0] / len};
        float[] up = {
                right[1] * forward[2] - right[2] * forward[1],
                right[2] * forward[0] - right[0] * forward[2],
                right[0] * forward[1] - right[1] * forward[0]};
        float cos = (float) Math.cos(r);
        float sin = (float) Math.sin(r);
        float[] rolledRight = new float[3];
        float[] rolledUp = new float[3];
        for (int i = 0; i < 3; i++) {
            rolledRight[i] = right[i] * cos + up[i] * sin;
            rolledUp[i] = up[i] * cos - right[i] * sin;
        }
        return new float[][]{forward, rolledRight, rolledUp};
    }

    private static float dot(float[] a, OCPosition p) {
        return a[0] * p.getX() + a[1] * p.getY() + a[2] * p.getZ();
    }

    /** The screen rectangle of a hotspot, or null when it is behind the eye. */
    private RectF screenRect(float[][] axes, OCSimpleHotspot hotspot) {
        OCPosition p = hotspot.getPosition();
        float depth = dot(axes[0], p);
        if (depth <= 0.01f) return null;
        float f = focalLength() / depth;
        float x = mView.getWidth() / 2f + dot(axes[1], p) * f;
        float y = mView.getHeight() / 2f - dot(axes[2], p) * f;
        float halfWidth = hotspot.getWidth() / 2 * f;
        float halfHeight = hotspot.getHeight() / 2 * f;
        return new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }

    /** The topmost (last added) hotspot under a view point, or null. */
    private OCSimpleHotspot pick(float x, float y) {
        if (mView.getHeight() == 0) return null;
        float[][] axes = axes();
        for (int i = mPlugins.size() - 1; i >= 0; i--) {
            OCAbsPlugin plugin = mPlugins.get(i);
            if (plugin instanceof OCSimpleHotspot) {
                RectF rect = screenRect(axes, (OCSimpleHotspot) plugin);
                if (rect != null && rect.contains(x, y)) {
                    return (OCSimpleHotspot) plugin;
                }
            }
        }
        return null;
    }

    /** The ray of a view point: from that point of the unit sphere back to the eye. */
    private OCRay ray(float x, float y) {
        float[][] axes = axes();
        float f = Math.max(1f, focalLength());
        float a = (x - mView.getWidth() / 2f) / f;
        float b = -(y - mView.getHeight() / 2f) / f;
        float[] d = new float[3];
        for (int i = 0; i < 3; i++) {
            d[i] = axes[0][i] + axes[1][i] * a + axes[2][i] * b;
        }
        float len = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        return new OCRay(-d[0] / len, -d[1] / len, -d[2] / len);
    }

    /**
     * Draws the part of the equirectangular texture around the view direction, then each hotspot's
     * image (a light box until it is loaded).
     */
    private class SceneDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint mPlaceholderPaint = new Paint();

        SceneDrawable() {
            mPlaceholderPaint.setColor(0x80FFFFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            int width = getBounds().width();
            int height = getBounds().height();
            if (width == 0 || height == 0) return;
            Bitmap panorama = mTexture.getBitmap();
            if (panorama != null) {
                drawPanorama(canvas, panorama, width, height);
            }
            float[][] axes = axes();
            for (OCAbsPlugin plugin : mPlugins) {
                if (!(plugin instanceof OCSimpleHotspot)) continue;
                OCSimpleHotspot hotspot = (OCSimpleHotspot) plugin;
                RectF rect = screenRect(axes, hotspot);
                if (rect == null) continue;
                Bitmap bitmap = hotspot.getBitmap();
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, rect, mPaint);
                } else {
                    canvas.drawRect(rect, mPlaceholderPaint);
                }
            }
        }

        private void drawPanorama(Canvas canvas, Bitmap panorama, int width, int height) {
            int bw = panorama.getWidth();
            int bh = panorama.getHeight();
            float fov = fieldOfView();
            double halfHorizontal = Math.atan(Math.tan(Math.toRadians(fov / 2)) * width / height);
            float srcWidth = bw * Math.min(360f, (float) Math.toDegrees(2 * halfHorizontal)) / 360f;
            float srcHeight = bh * Math.min(180f, fov) / 180f;
            float top = Math.max(0, Math.min(bh - srcHeight, (0.5f - elevation() / 180f) * bh - srcHeight / 2));
            float left = ((0.5f - heading() / 360f) * bw - srcWidth / 2) % bw;
            if (left < 0) left += bw;
            float firstWidth = Math.min(srcWidth, bw - left);
            float split = width * firstWidth / srcWidth;
            canvas.drawBitmap(panorama, new Rect((int) left, (int) top, (int) (left + firstWidth), (int) (top + srcHeight)),
                    new RectF(0, 0, split, height), mPaint);
            if (firstWidth < srcWidth) {
                canvas.drawBitmap(panorama, new Rect(0, (int) top, (int) (srcWidth - firstWidth), (int) (top + srcHeight)),
                        new RectF(split, 0, width, height), mPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
