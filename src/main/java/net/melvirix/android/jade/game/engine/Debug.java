/*
 * Static flags that Actor.drawDebug checks before drawing position crosses and collision circles,
 * plus the helpers that draw them with one lazily built stroke paint.
 */
package net.melvirix.android.jade.game.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Global switches for the engine's debug drawing, and the helpers that draw it.
 */
public class Debug {

    public static boolean DRAW_POSITIONS = false;
    public static boolean DRAW_COLLISION_BOXES = false;

    private static final float POSITION_CROSS_SIZE = 10;

    private static Paint sPaint;

    /**
     * Builds the 2-unit anti-aliased stroke paint on first use and recolours it on every call, so
     * a returned paint keeps its colour only until the next call.
     */
    private static Paint paint(int color) {
        if (sPaint == null) {
            sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sPaint.setStyle(Paint.Style.STROKE);
            sPaint.setStrokeWidth(2);
        }
        sPaint.setColor(color);
        return sPaint;
    }

    /**
     * Draws a cross on the given point.
     */
    public static void drawPosition(Canvas canvas, Vector2D position) {
        Paint paint = paint(Color.RED);
        // Two lines of twice POSITION_CROSS_SIZE, 20 units in all, crossing at the point: one
        // horizontal, one vertical.
        canvas.drawLine(position.x - POSITION_CROSS_SIZE, position.y, position.x + POSITION_CROSS_SIZE, position.y, paint);
        canvas.drawLine(position.x, position.y - POSITION_CROSS_SIZE, position.x, position.y + POSITION_CROSS_SIZE, paint);
    }

    /**
     * Draws a circular collision box.
     */
    public static void drawCollisionCircle(Canvas canvas, Vector2D center, float radius) {
        canvas.drawCircle(center.x, center.y, radius, paint(Color.GREEN));
    }
}
