// Stand-in for the 3D scene library's touch controller: moves the renderer's camera with gestures and
// reports simple taps.
package games.explor.android.scene.controller;

import android.view.GestureDetector;
import android.view.MotionEvent;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.ui.ModelSurfaceView;

/**
 * One finger orbits the camera (horizontal moves when x translation is allowed, vertical ones when
 * y translation is allowed) and a fling keeps it turning; two fingers zoom and, when allowed, roll.
 * A tap goes to {@link #onSimpleTouch(float, float)}.
 */
public class TouchController {
    private static final float DEGREES_PER_PIXEL = 0.3f;

    private final ModelSurfaceView mView;
    private final ModelRenderer mRenderer;
    private final GestureDetector mGestures;
    private boolean mTwoFingersRotation = true;
    private boolean mXTranslation = true;
    private boolean mYTranslation = true;
    private float mLastSpan = -1;
    private float mLastAngle;

    public TouchController(ModelSurfaceView view, ModelRenderer renderer) {
        mView = view;
        mRenderer = renderer;
        mGestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mRenderer.getCamera().cancelAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSimpleTouch(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e2.getPointerCount() > 1) return false;
                mRenderer.getCamera().orbit(mXTranslation ? distanceX * DEGREES_PER_PIXEL : 0,
                        mYTranslation ? distanceY * DEGREES_PER_PIXEL : 0);
                mView.requestRender();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e2.getPointerCount() > 1) return false;
                mRenderer.getCamera().animateOrbit(mXTranslation ? -velocityX * DEGREES_PER_PIXEL : 0,
                        mYTranslation ? -velocityY * DEGREES_PER_PIXEL : 0, mView::requestRender);
                return true;
            }
        });
    }

    public void allow2FingersRotation(boolean allow) {
        mTwoFingersRotation = allow;
    }

    public void allowXTranslation(boolean allow) {
        mXTranslation = allow;
    }

    public void allowYTranslation(boolean allow) {
        mYTranslation = allow;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX(1) - event.getX(0);
            float dy = event.getY(1) - event.getY(0);
            float span = (float) Math.hypot(dx, dy);
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (mLastSpan > 0 && span > 0) {
                Camera camera = mRenderer.getCamera();
                camera.zoom(mLastSpan / span);
                if (mTwoFingersRotation) {
                    camera.roll(angle - mLastAngle);
                }
                mView.requestRender();
            }
            mLastSpan = span;
            mLastAngle = angle;
        } else if (event.getPointerCount() != 2) {
            mLastSpan = -1;
        }
        mGestures.onTouchEvent(event);
        return true;
    }

    /** Called for a tap at a view point; does nothing unless overridden. */
    protected void onSimpleTouch(float x, float y) {
    }
}
