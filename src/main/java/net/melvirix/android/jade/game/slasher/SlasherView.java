/*
 * Draws the model's actors, skipping hidden ones, scaled uniformly so the whole SlasherModel.WIDTH
 * by SlasherModel.HEIGHT scene fits the view and centred on the spare axis. Drawing does nothing
 * until setModel supplies a model, and it holds the model's monitor while it reads the actor list.
 */
package net.melvirix.android.jade.game.slasher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * Draws a {@link SlasherModel}'s scene fitted and centred in the view.
 */
public class SlasherView extends View {

    private static final String TAG = SlasherView.class.getSimpleName();

    private SlasherModel mModel;

    public SlasherView(Context context) {
        this(context, null);
    }

    public SlasherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(SlasherModel model) {
        mModel = model;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reads the field once, so a setModel call during drawing cannot swap the model between
        // the null check and the loop.
        SlasherModel model = mModel;
        if (model == null) {
            return;
        }
        // Other code that synchronizes on the same model cannot run while the actors are read and
        // drawn.
        synchronized (model) {
            // The smaller ratio lets the scene fit both ways; the other axis keeps spare room.
            float scale = Math.min((float) getWidth() / SlasherModel.WIDTH, (float) getHeight() / SlasherModel.HEIGHT);
            canvas.save();
            canvas.scale(scale, scale);
            // Runs after scale, so it is in scene units: half the spare room per axis, which is
            // zero on the limiting axis.
            canvas.translate((getWidth() / scale - SlasherModel.WIDTH) / 2, (getHeight() / scale - SlasherModel.HEIGHT) / 2);
            // A failing actor ends this frame's drawing, but control still reaches restore below,
            // so the canvas is left unscaled.
            try {
                for (Actor actor : model.actors) {
                    if (!actor.hidden) {
                        actor.draw(canvas);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error drawing actors", e);
            }
            canvas.restore();
        }
    }
}
