/*
 * Draws the game model's actors onto an Android view, scaling the model's fixed 540 by 960 space
 * uniformly to fit the canvas and centering it with letterbox margins. It holds no game logic:
 * setModel supplies the model, and each onDraw reads the model's public actors list and camera
 * shake position. The camera shake position is subtracted from the translation so the whole scene
 * moves together.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import net.melvirix.android.jade.game.engine.actors.Actor;

public class QRCodeHuntLevelView extends View {

    private static final String TAG = QRCodeHuntLevelView.class.getSimpleName();

    private QRCodeHuntLevelModel mModel;
    private float currentScale;
    private float currentOffsetX = 0;
    private float currentOffsetY = 0;

    public QRCodeHuntLevelView(Context context) {
        this(context, null);
    }

    public QRCodeHuntLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeHuntLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setModel(QRCodeHuntLevelModel model) {
        mModel = model;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setModel has been called.
        if(mModel == null) { return; }

        // Holds the model's monitor while drawing, so code that synchronizes on the same model
        // cannot change it mid-draw.
        synchronized (mModel) {

            super.onDraw(canvas);

            canvas.save();

            // The smaller ratio keeps the whole play area visible, e.g. a 1080×1080 canvas gives
            // min(2, 1.125) = 1.125.
            currentScale = Math.min((float) canvas.getWidth() / QRCodeHuntLevelModel.WIDTH, (float) canvas.getHeight() / QRCodeHuntLevelModel.HEIGHT);
            // Offsets are in model units after scaling; for 1080×1080 the offset is (960 - 540) /
            // 2 = 210 on x and 0 on y, centering the area.
            currentOffsetX = (canvas.getWidth() / currentScale - QRCodeHuntLevelModel.WIDTH) / 2;
            currentOffsetY = (canvas.getHeight() / currentScale - QRCodeHuntLevelModel.HEIGHT) / 2;
            canvas.scale(currentScale, currentScale);
            canvas.translate(currentOffsetX - mModel.cameraShake.position.x, currentOffsetY - mModel.cameraShake.position.y);

            try {
                // Actors are drawn in list order, the order the model last left them in after
                // sorting, so later entries paint over earlier ones.
                for (int i = 0; i < mModel.actors.size(); i++) {
                    Actor actor = mModel.actors.get(i);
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
