/*
 * Stacks three full-area or centred children in a FrameLayout, each drawn over the ones added
 * before it: the picture, a border overlay and a centred rotation handle. Both controls start GONE
 * and are only toggled between VISIBLE and GONE. Callers reach the picture to set its image and
 * the handle to attach their own touch handling.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.melvirix.android.jade.R;

/**
 * A puzzle piece: its picture, with a frame shown while it can be moved and a handle shown while
 * it can be rotated.
 */
public class PuzzlePieceView extends FrameLayout {

    private final ImageView mPieceImage;
    private final View mMovementControl;
    private final ImageView mRotationControl;

    public PuzzlePieceView(Context context) {
        this(context, null);
    }

    public PuzzlePieceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPieceImage = new ImageView(context);
        // FIT_XY stretches the picture to the piece's bounds without keeping its aspect ratio.
        mPieceImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mPieceImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mMovementControl = new View(context);
        mMovementControl.setBackgroundResource(R.drawable.puzzle_piece_border);
        mMovementControl.setVisibility(GONE);
        // Added after the image so the border draws over it.
        addView(mMovementControl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int handleSize = getResources().getDimensionPixelSize(R.dimen.puzzle_rotation_control_size);
        mRotationControl = new ImageView(context);
        mRotationControl.setImageResource(R.drawable.puzzle_piece_rotate);
        mRotationControl.setVisibility(GONE);
        // The handle has a fixed size from resources and is added last, so it sits on top and is
        // the first to be offered touches.
        addView(mRotationControl, new LayoutParams(handleSize, handleSize, Gravity.CENTER));
    }

    public ImageView getPieceImageView() {
        return mPieceImage;
    }

    public View getRotationControl() {
        return mRotationControl;
    }

    public void displayMovementControl(boolean display) {
        mMovementControl.setVisibility(display ? VISIBLE : GONE);
    }

    public void displayRotationControl(boolean display) {
        mRotationControl.setVisibility(display ? VISIBLE : GONE);
    }
}
