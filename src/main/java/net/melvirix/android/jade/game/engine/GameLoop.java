package net.melvirix.android.jade.game.engine;

/**
 * A game driven by a {@link LogicRefreshThread}: receives the time elapsed since the previous
 * step, in milliseconds.
 */
public interface GameLoop {

    void update(float delta);
}
