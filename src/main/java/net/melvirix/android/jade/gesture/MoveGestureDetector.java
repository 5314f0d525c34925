package net.melvirix.android.jade.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Detects drags with one or more fingers. The focus is the centre of the fingers, in screen
 * (raw) coordinates, so moving the touched view under the fingers does not disturb the deltas.
 */
public class MoveGestureDetector {

    private final OnMoveGestureListener mListener;
    private final PointF mRawDelta = new PointF();
    private PointF mPreviousFocus;
    private boolean mInProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetState();
                mPreviousFocus = focus(event, -1);
                mInProgress = mListener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mPreviousFocus = focus(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The focus moves when a finger leaves; restart from the remaining fingers.
                mPreviousFocus = focus(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                PointF focus = focus(event, -1);
                if (mPreviousFocus == null) {
                    mPreviousFocus = focus;
                    mInProgress = mListener.onMoveBegin(this);
                    break;
                }
                mRawDelta.set(focus.x - mPreviousFocus.x, focus.y - mPreviousFocus.y);
                if (mListener.onMove(this)) {
                    mPreviousFocus = focus;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mListener.onMoveEnd(this);
                }
                resetState();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Forgets the gesture in progress; the next move starts a new one.
     */
    public void resetState() {
        mPreviousFocus = null;
        mInProgress = false;
        mRawDelta.set(0, 0);
    }

    /**
     * Movement of the focus since the last handled move, in screen pixels.
     */
    public PointF getRawDelta() {
        return mRawDelta;
    }

    private static PointF focus(MotionEvent event, int skippedIndex) {
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skippedIndex) {
                x += rawX(event, i);
                y += rawY(event, i);
                count++;
            }
        }
        return count > 0 ? new PointF(x / count, y / count) : new PointF();
    }

    static float rawX(MotionEvent event, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return event.getRawX(index);
        }
        return event.getX(index) + event.getRawX() - event.getX();
    }

    static float rawY(MotionEvent event, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return event.getRawY(index);
        }
        return event.getY(index) + event.getRawY() - event.getY();
    }

    /**
     * Receives the drag. onMove returns true when it consumed the delta.
     */
    public interface OnMoveGestureListener {

        boolean onMoveBegin(MoveGestureDetector detector);

        boolean onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }
}
