/*
 * Erases the image along the finger and measures how much is gone. The drawing goes into an
 * offscreen layer where the touch path is stroked with a CLEAR paint, and each touch segment is
 * sampled to mark grid cells whose centres fall inside the stroke. The marked-cell count over the
 * cell total gives the progress. A size change rebuilds the grid and resets path and progress.
 * Reaching the objective sets mRevealed, after which nothing is drawn and touches are refused.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.melvirix.android.jade.R;

/**
 * An image that the finger scratches away. Progress is the scratched share of the view, in
 * percent, measured on a grid of cells; once it reaches the objective the whole image is cleared
 * and scratching stops.
 */
public class ScratchImageView extends AppCompatImageView {

    private final Path mScratchPath = new Path();
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStrokeWidth;
    /**
     * Cells are half the stroke wide, so a stroke 40px wide covers two 20px cells across.
     */
    private final float mCellSize;

    /**
     * One flag per cell in row-major order; mScratchedCells counts the true ones, so progress
     * needs no rescan.
     */
    private boolean[] mCells;
    private int mColumns;
    private int mRows;
    private int mScratchedCells;
    private float mLastX;
    private float mLastY;
    /**
     * The default of 100 needs every cell scratched.
     */
    private float mObjective = 100;
    /**
     * Only set to true here; nothing in this class sets it back.
     */
    private boolean mRevealed;
    private ScratchListener mListener;

    public ScratchImageView(Context context) {
        this(context, null);
    }

    public ScratchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        mStrokeWidth = getResources().getDimension(R.dimen.scratch_stroke_width);
        mCellSize = mStrokeWidth / 2;
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mClearPaint.setStyle(Paint.Style.STROKE);
        mClearPaint.setStrokeWidth(mStrokeWidth);
        mClearPaint.setStrokeCap(Paint.Cap.ROUND);
        mClearPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setScratchObjective(float objective) {
        mObjective = objective;
    }

    public void setScratchListener(ScratchListener listener) {
        mListener = listener;
    }

    /**
     * Scratched share of the view, from 0 to 100.
     */
    public float getScratchProgress() {
        // A 20x30 grid holds 600 cells; with 150 scratched this returns 25.
        return mCells == null || mCells.length == 0 ? 0 : 100f * mScratchedCells / mCells.length;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ceil counts part-cells at the edges, and max(1, ...) keeps the grid non-empty at zero
        // size; a width of 310 with 20px cells gives 16 columns.
        mColumns = Math.max(1, (int) Math.ceil(w / mCellSize));
        mRows = Math.max(1, (int) Math.ceil(h / mCellSize));
        mCells = new boolean[mColumns * mRows];
        mScratchedCells = 0;
        // The old path and marks were in the previous size's coordinates, so progress starts again
        // from 0.
        mScratchPath.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRevealed) {
            // Drawing nothing shows the whole image cleared.
            return;
        }
        // The layer keeps CLEAR from erasing what lies beneath this view; only the image pixels in
        // the layer are punched out.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawPath(mScratchPath, mClearPaint);
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first size change there is no grid, so touches are refused.
        if (mRevealed || mCells == null || !isEnabled()) {
            return false;
        }
        float before = getScratchProgress();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture mid-scratch.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mScratchPath.moveTo(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                // A zero-length segment marks the cells under a plain tap.
                scratch(mLastX, mLastY, mLastX, mLastY);
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event batches earlier points; scratching each keeps the path and grid
                // close to the finger's real track.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    scratchTo(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                scratchTo(event.getX(), event.getY());
                break;
            default:
                // Other actions such as up or cancel are consumed but change no progress.
                return true;
        }
        invalidate();

        float progress = getScratchProgress();
        // The listener only hears about real changes.
        if (progress != before) {
            if (progress >= mObjective) {
                mRevealed = true;
            }
            if (mListener != null) {
                mListener.onScratchProgress(this, progress / 100, progress);
            }
        }
        return true;
    }

    private void scratchTo(float x, float y) {
        mScratchPath.lineTo(x, y);
        scratch(mLastX, mLastY, x, y);
        mLastX = x;
        mLastY = y;
    }

    /**
     * Marks the cells covered by the stroke along the segment.
     */
    private void scratch(float x1, float y1, float x2, float y2) {
        float radius = mStrokeWidth / 2;
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        // Samples are spaced at most half a cell apart: a 50px segment with 20px cells gives 5
        // steps, so 6 points.
        int steps = Math.max(1, (int) Math.ceil(length / (mCellSize / 2)));
        for (int s = 0; s <= steps; s++) {
            float x = x1 + (x2 - x1) * s / steps;
            float y = y1 + (y2 - y1) * s / steps;
            // The box around each sample is clamped to the grid, so touches past the edges cannot
            // index outside mCells.
            int minColumn = Math.max(0, (int) ((x - radius) / mCellSize));
            int maxColumn = Math.min(mColumns - 1, (int) ((x + radius) / mCellSize));
            int minRow = Math.max(0, (int) ((y - radius) / mCellSize));
            int maxRow = Math.min(mRows - 1, (int) ((y + radius) / mCellSize));
            for (int row = minRow; row <= maxRow; row++) {
                for (int column = minColumn; column <= maxColumn; column++) {
                    float cx = (column + 0.5f) * mCellSize;
                    float cy = (row + 0.5f) * mCellSize;
                    int index = row * mColumns + column;
                    // A cell counts once, when its centre is within the stroke radius; the flag
                    // prevents counting it twice.
                    if (!mCells[index] && Math.hypot(cx - x, cy - y) <= radius) {
                        mCells[index] = true;
                        mScratchedCells++;
                    }
                }
            }
        }
    }

    /**
     * Told whenever scratching changes the progress: the scratched share (0 to 1) and the
     * progress in percent.
     */
    public interface ScratchListener {

        void onScratchProgress(ScratchImageView imageView, float percentage, float progress);
    }
}
