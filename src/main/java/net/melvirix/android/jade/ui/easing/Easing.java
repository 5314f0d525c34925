package net.melvirix.android.jade.ui.easing;

/**
 * An easing curve: the value at time t of a change c from b over a duration d.
 */
public interface Easing {

    double easeIn(double t, double b, double c, double d);
}
