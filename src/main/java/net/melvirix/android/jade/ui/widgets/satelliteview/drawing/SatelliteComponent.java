package net.melvirix.android.jade.ui.widgets.satelliteview.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A satellite seen from the receiver: its name, colour and position in the sky (azimuth clockwise
 * from north, elevation above the horizon, both in degrees). Draws itself as a dot with its name.
 */
public class SatelliteComponent {

    private static final float DOT_RADIUS_DP = 8;
    private static final float TEXT_SIZE_DP = 12;

    private final String mName;
    private final int mColor;
    private final float mAzimuth;
    private final float mElevation;

    public SatelliteComponent(String name, int color, float azimuth, float elevation) {
        mName = name;
        mColor = color;
        mAzimuth = azimuth;
        mElevation = elevation;
    }

    public String getName() {
        return mName;
    }

    public float getAzimuth() {
        return mAzimuth;
    }

    public float getElevation() {
        return mElevation;
    }

    /**
     * Draws the dot centred on x, y and the name below it; the paint is reused and reset here.
     */
    public void draw(Canvas canvas, float x, float y, float density, Paint paint) {
        float radius = DOT_RADIUS_DP * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mColor);
        canvas.drawCircle(x, y, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TEXT_SIZE_DP * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mName, x, y + radius + paint.getTextSize(), paint);
    }
}
