package net.melvirix.android.jade.game.engine;

/**
 * Maps the linear progress of a tween (0 to 1) to the progress that is applied.
 */
public interface Interpolator {

    Interpolator LINEAR = t -> t;

    /**
     * Fast at the start, slowing down to the end.
     */
    Interpolator FAST_IN = t -> 1 - (1 - t) * (1 - t);

    float interpolate(float t);
}
