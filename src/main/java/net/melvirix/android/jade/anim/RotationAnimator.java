package net.melvirix.android.jade.anim;

import android.view.View;

/**
 * Turns a view from one angle to another.
 */
public class RotationAnimator {

    private static final int ANIM_DURATION = 300;

    public static void animate(View view, float fromDegrees, float toDegrees) {
        view.animate().cancel();
        view.setRotation(fromDegrees);
        view.animate().rotation(toDegrees).setDuration(ANIM_DURATION).start();
    }
}
