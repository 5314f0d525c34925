package net.melvirix.android.jade.ui.easing;

/**
 * Constant-speed easing. Times past the duration are clamped to its end.
 */
public class Linear implements Easing {

    @Override
    public double easeIn(double t, double b, double c, double d) {
        if (d <= 0) {
            return b + c;
        }
        return c * Math.max(0, Math.min(t, d)) / d + b;
    }
}
