// Stand-in for the 3D scene library's GL renderer: keeps the camera and turns view points into pick rays
// (no GL; a frame is the scene's background colour only).
package games.explor.android.scene.ui;

import android.graphics.Canvas;
import android.graphics.Color;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.services.Scene;
import games.explor.android.scene.util.Math3D;

/**
 * Perspective of {@link #FOV_Y} degrees over the scene's view, seen through {@link #getCamera()}.
 */
public class ModelRenderer {
    public static final float FOV_Y = 45f;

    private final Scene mScene;
    private final Camera mCamera = new Camera();

    public ModelRenderer(Scene scene) {
        mScene = scene;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public Scene getScene() {
        return mScene;
    }

    public int getWidth() {
        return mScene.getView().getWidth();
    }

    public int getHeight() {
        return mScene.getView().getHeight();
    }

    /** Fills the frame with the background colour; the camera change is then drawn. */
    public void onDrawFrame(Canvas canvas) {
        float[] c = mScene.backgroundColor;
        canvas.drawColor(Color.argb(Math.round(c[3] * 255), Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255)));
        mCamera.setChanged(false);
    }

    /**
     * The world ray through a view point as {originX, originY, originZ, dirX, dirY, dirZ} with a
     * unit direction, or null while the view has no size.
     */
    public float[] getRay(float x, float y) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return null;
        Camera c = mCamera;
        float[] forward = Math3D.normalize(new float[]{c.xView - c.xPos, c.yView - c.yPos, c.zView - c.zPos});
        float[] right = Math3D.normalize(Math3D.cross(forward, new float[]{c.xUp, c.yUp, c.zUp}));
        float[] up = Math3D.cross(right, forward);
        float tan = (float) Math.tan(Math.toRadians(FOV_Y / 2));
        float a = (2f * x / width - 1) * tan * width / height;
        float b = (1 - 2f * y / height) * tan;
        float[] dir = Math3D.normalize(new float[]{
                forward[0] + right[0] * a + up[0] * b,
                forward[1] + right[1] * a + up[1] * b,
                forward[2] + right[2] * a + up[2] * b});
        return new float[]{c.xPos, c.yPos, c.zPos, dir[0], dir[1], dir[2]};
    }
}
