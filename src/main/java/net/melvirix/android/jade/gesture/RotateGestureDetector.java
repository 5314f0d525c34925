package net.melvirix.android.jade.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects the twist of two fingers. The delta is positive when the fingers turn anticlockwise on
 * screen. With raw coordinates, the angle is measured on screen, so rotating the touched view
 * under the fingers does not disturb it.
 */
public class RotateGestureDetector {

    private final OnRotateGestureListener mListener;
    private final boolean mRawCoordinates;
    private float mPreviousAngle = Float.NaN;
    private float mDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener, boolean rawCoordinates) {
        mListener = listener;
        mRawCoordinates = rawCoordinates;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && mListener.onRotateBegin(this)) {
                    mPreviousAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2 || Float.isNaN(mPreviousAngle)) {
                    break;
                }
                float angle = angle(event);
                mDelta = mPreviousAngle - angle;
                // Keeps the delta within [-180, 180] across the atan2 wrap.
                if (mDelta > 180) {
                    mDelta -= 360;
                } else if (mDelta < -180) {
                    mDelta += 360;
                }
                if (mListener.onRotate(this)) {
                    mPreviousAngle = angle;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() > 2) {
                    int upIndex = event.getActionIndex();
                    if (!Float.isNaN(mPreviousAngle) && upIndex < 2) {
                        // The pair shifts to the fingers that remain first after this one lifts.
                        mPreviousAngle = angle(event, upIndex == 0 ? 1 : 0, 2);
                    }
                    break;
                }
                // fall through: fewer than two fingers remain
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!Float.isNaN(mPreviousAngle)) {
                    mListener.onRotateEnd(this);
                }
                resetState();
                break;
            default:
                break;
        }
        return true;
    }

    public void resetState() {
        mPreviousAngle = Float.NaN;
        mDelta = 0;
    }

    /**
     * Turn of the fingers since the last handled move, in degrees.
     */
    public float getRotationDegreesDelta() {
        return mDelta;
    }

    private float angle(MotionEvent event) {
        return angle(event, 0, 1);
    }

    private float angle(MotionEvent event, int first, int second) {
        float dx;
        float dy;
        if (mRawCoordinates) {
            dx = MoveGestureDetector.rawX(event, second) - MoveGestureDetector.rawX(event, first);
            dy = MoveGestureDetector.rawY(event, second) - MoveGestureDetector.rawY(event, first);
        } else {
            dx = event.getX(second) - event.getX(first);
            dy = event.getY(second) - event.getY(first);
        }
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Receives the twist. onRotate returns true when it consumed the delta.
     */
    public interface OnRotateGestureListener {

        boolean onRotateBegin(RotateGestureDetector detector);

        boolean onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }
}
