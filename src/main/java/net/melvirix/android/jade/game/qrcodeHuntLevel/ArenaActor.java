package net.melvirix.android.jade.game.qrcodeHuntLevel;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * The arena picture. Its navigation zone is a circle centred on the arena whose radius is
 * {@link #radius} times the arena's drawn width.
 */
public class ArenaActor extends Actor {

    public float radius;

    public ArenaActor(AnimatedSprite sprite) {
        super(sprite);
    }

    @Override
    public float getCollisionRadius() {
        return radius * getWidth();
    }
}
