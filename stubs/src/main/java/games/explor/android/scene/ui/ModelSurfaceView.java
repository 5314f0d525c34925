// Stand-in for the 3D scene library's GL surface view: a plain view drawn by its renderer.
package games.explor.android.scene.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view a scene is shown in; each requested render redraws it through the renderer.
 */
public class ModelSurfaceView extends View {
    private ModelRenderer mRenderer;

    public ModelSurfaceView(Context context) {
        super(context);
    }

    public ModelSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(ModelRenderer renderer) {
        mRenderer = renderer;
        requestRender();
    }

    /** May be called from any thread. */
    public void requestRender() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer != null) {
            mRenderer.onDrawFrame(canvas);
        }
    }
}
