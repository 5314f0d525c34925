package net.melvirix.android.jade.ui.widgets.satelliteview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.ui.widgets.satelliteview.drawing.SatelliteComponent;
import net.melvirix.android.jade.ui.widgets.satelliteview.math.Matrix4;

/**
 * Draws satellites where they are in the sky as seen through the back camera. The device rotation
 * ({@link #rotateView}) turns each satellite's direction into device coordinates; the camera looks
 * along the device's -z axis, and the field of view spans the view's longer side.
 */
public class OverlayView extends View {

    private final List<SatelliteComponent> mSatellites = new ArrayList<>();
    private final Matrix4 mRotation = new Matrix4();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mDirection = new float[3];
    private float mFOV = 40;
    private boolean mPerspectiveProjection = true;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    /**
     * True projects like the camera lens (pinhole); false spaces satellites evenly by their angle
     * from the view axis.
     */
    public void setPerspectiveProjection(boolean perspective) {
        mPerspectiveProjection = perspective;
        invalidate();
    }

    /**
     * The field of view in degrees along the view's longer side.
     */
    public void setFOV(float fov) {
        mFOV = fov;
        invalidate();
    }

    /**
     * Takes a copy of the device rotation (device to world, x east, y north, z up).
     */
    public void rotateView(Matrix4 rotation) {
        mRotation.set(rotation);
        invalidate();
    }

    public void setSatellites(List<SatelliteComponent> satellites) {
        mSatellites.clear();
        if (satellites != null) {
            mSatellites.addAll(satellites);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float halfFov = (float) Math.toRadians(Math.max(1, Math.min(179, mFOV)) / 2);
        float halfSide = Math.max(cx, cy);
        float density = getResources().getDisplayMetrics().density;

        for (SatelliteComponent satellite : mSatellites) {
            double azimuth = Math.toRadians(satellite.getAzimuth());
            double elevation = Math.toRadians(satellite.getElevation());
            float east = (float) (Math.cos(elevation) * Math.sin(azimuth));
            float north = (float) (Math.cos(elevation) * Math.cos(azimuth));
            float up = (float) Math.sin(elevation);
            mRotation.multiplyTransposed(east, north, up, mDirection);

            // Depth along the camera axis; satellites behind the camera are not drawn.
            float depth = -mDirection[2];
            if (depth <= 0) {
                continue;
            }
            float x;
            float y;
            if (mPerspectiveProjection) {
                float focal = halfSide / (float) Math.tan(halfFov);
                x = mDirection[0] / depth * focal;
                y = mDirection[1] / depth * focal;
            } else {
                float lateral = (float) Math.hypot(mDirection[0], mDirection[1]);
                if (lateral == 0) {
                    x = y = 0;
                } else {
                    float radius = (float) Math.atan2(lateral, depth) / halfFov * halfSide;
                    x = mDirection[0] / lateral * radius;
                    y = mDirection[1] / lateral * radius;
                }
            }
            // Device y points up, screen y down.
            satellite.draw(canvas, cx + x, cy - y, density, mPaint);
        }
    }
}
