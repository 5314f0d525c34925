package net.melvirix.android.jade.game.qrcodeHuntLevel;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * The tilted marble. {@link #radius} is relative to the arena size; the marble's drawn size
 * follows its scale. Each update turns the sprite by the distance travelled since the previous
 * one, so the marble rolls.
 */
public class MarbleActor extends Actor {

    public float radius;

    private final Vector2D mLastPosition = Vector2D.get(Float.NaN, Float.NaN);

    public MarbleActor(AnimatedSprite sprite) {
        super(sprite);
    }

    @Override
    public void update(long delta) {
        super.update(delta);
        float drawnRadius = getWidth() / 2;
        if (!Float.isNaN(mLastPosition.x) && drawnRadius > 0) {
            float dx = position.x - mLastPosition.x;
            // Rolling sideways turns the marble; the angle in degrees is distance / radius.
            rotation = (rotation + (float) Math.toDegrees(dx / drawnRadius)) % 360;
        }
        mLastPosition.set(position);
    }
}
