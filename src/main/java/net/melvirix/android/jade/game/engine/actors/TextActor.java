/*
 * Draws one string as an actor, applying the actor's rotation and alpha around its position. Its
 * width is measured with the paint at the current scale, so collision and debug drawing use the
 * text's real size.
 */
package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A line of text whose baseline starts at the actor's position. Its size is the scale times
 * {@link #BASE_TEXT_SIZE} scene units.
 */
public class TextActor extends Actor {

    public static final float BASE_TEXT_SIZE = 10;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private int mColor = Color.WHITE;

    public TextActor(String text) {
        mText = text;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setBold(boolean bold) {
        mPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    @Override
    public float getWidth() {
        // Sets the text size before measuring because the scale may have changed since the last
        // draw; at scale 2 the text is 20 units high.
        mPaint.setTextSize(BASE_TEXT_SIZE * scale);
        return mText != null ? mPaint.measureText(mText) : 0;
    }

    @Override
    public float getHeight() {
        return BASE_TEXT_SIZE * scale;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mText != null && alpha > 0) {
            mPaint.setTextSize(BASE_TEXT_SIZE * scale);
            mPaint.setColor(mColor);
            // Set after setColor, which would overwrite it. Multiplies the colour's own alpha by
            // the actor's alpha, clamped to 1: a colour alpha of 128 at actor alpha 0.5 draws at
            // 64.
            mPaint.setAlpha((int) (Color.alpha(mColor) * Math.min(1, alpha)));
            canvas.save();
            canvas.rotate(rotation, position.x, position.y);
            canvas.drawText(mText, position.x, position.y, mPaint);
            canvas.restore();
        }
        drawDebug(canvas);
    }
}
