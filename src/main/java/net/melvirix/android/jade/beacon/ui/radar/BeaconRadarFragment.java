/*
 * Draws the beacons that BeaconViewFragment reports into a RadarView, and each update replaces the
 * view's list and redraws it. The view scales distances so the farthest beacon, and at least one 5
 * m ring, fit in half its shorter side less a margin. It draws a ring for every 5 m, a dot for the
 * device at the centre and a labelled dot for each beacon.
 */
package net.melvirix.android.jade.beacon.ui.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.melvirix.android.jade.beacon.ui.BeaconViewFragment;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;

/**
 * Shows the beacons heard on a radar: each beacon at its estimated distance from the centre (the
 * device), labelled with its address and distance. BLE gives no direction, so each beacon keeps a
 * fixed angle derived from its address.
 */
public class BeaconRadarFragment extends BeaconViewFragment {

    private RadarView mRadarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRadarView = new RadarView(getContext());
        // Beacons and the centre dot use the theme's primary colour, while rings and labels use
        // fixed greys.
        mRadarView.setColor(Theme.getInstance().colorPrimary);
        return mRadarView;
    }

    @Override
    protected void onBeaconsUpdated(List<Beacon> beacons) {
        if (mRadarView != null) {
            mRadarView.setBeacons(beacons);
        }
    }

    /**
     * Rings every RING_METERS around the centre, scaled so the farthest beacon fits.
     */
    static class RadarView extends View {
        private static final float RING_METERS = 5f;

        private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBeaconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;
        /**
         * Replaced, not copied, by setBeacons; the parent passes a new list on each update.
         */
        private List<Beacon> mBeacons = new ArrayList<>();

        RadarView(Context context) {
            super(context);
            mDensity = context.getResources().getDisplayMetrics().density;
            mRingPaint.setStyle(Paint.Style.STROKE);
            mRingPaint.setStrokeWidth(mDensity);
            mRingPaint.setColor(Color.LTGRAY);
            mTextPaint.setTextSize(11 * mDensity);
            mTextPaint.setColor(Color.DKGRAY);
        }

        void setColor(int color) {
            mBeaconPaint.setColor(color);
            invalidate();
        }

        void setBeacons(List<Beacon> beacons) {
            mBeacons = beacons;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Radius is half the shorter side less 24 dp; a view too small for that, or not laid
            // out yet, draws nothing.
            float radius = Math.min(cx, cy) - 24 * mDensity;
            if (radius <= 0) {
                return;
            }
            // Starting at RING_METERS keeps at least one ring, even with no beacon or with every
            // beacon nearer than 5 m.
            double maxDistance = RING_METERS;
            for (Beacon beacon : mBeacons) {
                maxDistance = Math.max(maxDistance, beacon.getDistance());
            }
            // Example: a farthest beacon at 12.3 m gives ceil(2.46) = 3 rings, so the outer ring
            // stands for 15 m and scale = radius / 15. A 300 px radius then places that beacon 246
            // px from the centre.
            int rings = (int) Math.ceil(maxDistance / RING_METERS);
            float scale = radius / (rings * RING_METERS);
            for (int i = 1; i <= rings; i++) {
                canvas.drawCircle(cx, cy, i * RING_METERS * scale, mRingPaint);
            }
            canvas.drawCircle(cx, cy, 4 * mDensity, mBeaconPaint);
            for (Beacon beacon : mBeacons) {
                // The angle comes from the upper-cased address hash, whose low 16 bits (0 to
                // 65535) modulo 360 give whole degrees. A beacon thus keeps the same angle on
                // every update, whatever the case of its address. For example, low bits of 1000
                // give 1000 % 360 = 280 degrees.
                double angle = Math.toRadians((beacon.getMacAddress().toUpperCase(Locale.ROOT).hashCode() & 0xFFFF) % 360);
                float r = (float) (beacon.getDistance() * scale);
                float x = cx + (float) (Math.cos(angle) * r);
                // Canvas y grows downward, so angles turn clockwise from the positive x axis.
                float y = cy + (float) (Math.sin(angle) * r);
                canvas.drawCircle(x, y, 6 * mDensity, mBeaconPaint);
                // The label sits 8 dp right of and 4 dp below the dot's centre. Locale.US gives
                // the distance one decimal with a dot whatever the device locale.
                canvas.drawText(String.format(Locale.US, "%s %.1f m", beacon.getMacAddress(), beacon.getDistance()),
                        x + 8 * mDensity, y + 4 * mDensity, mTextPaint);
            }
        }
    }
}
