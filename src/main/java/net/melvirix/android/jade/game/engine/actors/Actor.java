package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.Vector2D;

/**
 * Something placed in a game scene. It draws its sprite (if any) centred on its position, scaled,
 * rotated (degrees) and faded by its alpha. Actors sort by zIndex, lowest drawn first.
 */
public class Actor implements Comparable<Actor> {

    public Vector2D position = Vector2D.get(0, 0);
    public float scale = 1;
    public float rotation = 0;
    public float alpha = 1;
    public int zIndex = 0;
    public boolean hidden = false;

    protected AnimatedSprite sprite;
    protected long elapsed = 0;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public Actor() {
    }

    public Actor(AnimatedSprite sprite) {
        this.sprite = sprite;
    }

    public void setSprite(AnimatedSprite sprite) {
        this.sprite = sprite;
        this.elapsed = 0;
    }

    public float getWidth() {
        return sprite != null ? sprite.getScaledWidth() * scale : 0;
    }

    public float getHeight() {
        return sprite != null ? sprite.getScaledHeight() * scale : 0;
    }

    /**
     * Radius of the circle that collides with other things, in scene units.
     */
    public float getCollisionRadius() {
        return Math.max(getWidth(), getHeight()) / 2;
    }

    /**
     * Advances the actor by the given time in milliseconds.
     */
    public void update(long delta) {
        elapsed += delta;
    }

    public void draw(Canvas canvas) {
        if (sprite != null && alpha > 0) {
            Bitmap frame = sprite.getFrame(elapsed);
            float halfWidth = getWidth() / 2;
            float halfHeight = getHeight() / 2;
            mBounds.set(position.x - halfWidth, position.y - halfHeight, position.x + halfWidth, position.y + halfHeight);
            mPaint.setAlpha((int) (255 * Math.min(1, alpha)));
            canvas.save();
            canvas.rotate(rotation, position.x, position.y);
            canvas.drawBitmap(frame, null, mBounds, mPaint);
            canvas.restore();
        }
        drawDebug(canvas);
    }

    protected void drawDebug(Canvas canvas) {
        if (Debug.DRAW_COLLISION_BOXES) {
            Debug.drawCollisionCircle(canvas, position, getCollisionRadius());
        }
        if (Debug.DRAW_POSITIONS) {
            Debug.drawPosition(canvas, position);
        }
    }

    @Override
    public int compareTo(Actor other) {
        return Integer.compare(zIndex, other.zIndex);
    }
}
