/*
 * Runs a timed jigsaw puzzle screen: pieces from the module are cut from a fitted picture,
 * scattered at random, then dragged and optionally rotated by touch until they snap into place,
 * and finally scored. Layout of the picture view triggers a chain through the handler: the picture
 * is loaded, the on-screen rectangle of the fitted bitmap is computed, and only then are the piece
 * views built inside it. Piece positions are kept as fractions of that rectangle on the shared
 * PuzzlePiece objects, so touch handling, snapping and scoring all convert between margins in
 * pixels and those fractions. An optional countdown re-posts itself every 25 ms, ticks faster as
 * time runs out, and calls the scoring step when it reaches zero.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.gesture.MoveGestureDetector;
import net.melvirix.android.jade.gesture.RotateGestureDetector;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PuzzleModule;
import net.melvirix.android.jade.models.modules.PuzzlePiece;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.PuzzlePieceView;
import net.melvirix.android.jade.util.MarkdownUtils;

public class PuzzleModuleFragment extends ModuleFragment<PuzzleModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
    private static final String TAG = "PuzzleModuleFragment";

    private static final String STATE_START_TIME = "start_time";

    private static final int SCORE_DELAY = 250;
    private static final int TRANSITION_DELAY = 1750;

    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private ViewGroup mExtraUI;

    private ImageView mPicture;
    private RelativeLayout mPieceContainer;

    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;

    private FloatingActionButton mFabContinue;

    private View mModuleConfirmation;

    private long mStartTime = 0;
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    private ScoreTextAnimator mScoreAnimator;
    private TextView mBigScore;

    private float mPictureWidth = -1;
    private float mPictureHeight = -1;

    private Rect mPictureDrawableRect = null;
    private Random mRandom = new Random();

    private RotateGestureDetector mRotateDetector;
    private MoveGestureDetector mMoveDetector;

    private LinkedList<PuzzlePiece> mPieces;
    private PuzzlePieceView mCurrentPiece;

    private boolean mValidated;

    /**
     * Countdown loop driven by the fragment's handler; it keeps re-posting itself every 25 ms
     * until validate clears the handler or the time is up. Example: a 60 s limit gives 60000 ms;
     * after 55000 ms elapsed, 5000 ms remain, so the last-ten-seconds branch is taken.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long now = System.currentTimeMillis();

                long elapsedTime = now - mStartTime;
                long remainingTime = mModule.timeLimit * 1000 - elapsedTime;

                // The easing gets elapsed time, a start of 2000 ms, a change of -1800 ms and the
                // full limit as duration, so the gap between ticks shrinks from 2000 toward 200 ms
                // as the limit is used up.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);

                if (remainingTime > 10 * 1000) { // more than 10 seconds remaining
                    if (mTimerText != null)
                        mTimerText.setTime(remainingTime, false, true);
                } else if (remainingTime <= 0) { // go for score !
                    if (mTimerText != null)
                        mTimerText.setTime(0, false, true);

                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if (mTimerText != null)
                        mTimerText.setTime(remainingTime, true, true);
                }

                // A last beep of zero makes the first pass tick at once; after that a tick plays
                // only when the current interval has passed.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Loads the module picture, then works out where the bitmap sits inside the view when scaled
     * to fit and centred. Example: a 1000x500 view (ratio 2) and an 800x800 bitmap (ratio 1) take
     * the full-height branch, giving width 500, left 250, top 0, so the rect is (250, 0, 750,
     * 500).
     */
    private Runnable mLoadPicture = new Runnable() {
        @Override
        public void run() {
            mPicture.setImageBitmap(null);
            if (!Strings.isNullOrEmpty(mModule.picture)) {
                String path = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.picture));
                ResourceLoader.loadBitmap(getActivity(), path).setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap r) {
                        if (r != null) {
                            float bitmapRatio = r.getWidth() / (float) r.getHeight();
                            mPicture.setImageBitmap(r);

                            float viewRatio = mPicture.getWidth() / (float) mPicture.getHeight();

                            float drawableWidth;
                            float drawableHeight;

                            float drawableTop;
                            float drawableLeft;

                            if (bitmapRatio > viewRatio) {
                                // full width
                                drawableHeight = (viewRatio / bitmapRatio) * mPicture.getHeight();
                                drawableWidth = mPicture.getWidth();

                                drawableLeft = 0;
                                drawableTop = (mPicture.getHeight() - drawableHeight) / 2;
                            } else {
                                // full height
                                drawableHeight = mPicture.getHeight();
                                drawableWidth = (bitmapRatio / viewRatio) * mPicture.getWidth();

                                drawableLeft = (mPicture.getWidth() - drawableWidth) / 2;
                                drawableTop = 0;
                            }

                            mPictureDrawableRect = new Rect((int) drawableLeft, (int) drawableTop, (int) (drawableLeft + drawableWidth), (int) (drawableTop + drawableHeight));

                            // Pieces are built only after the rect exists, because every piece
                            // position is computed from it.
                            if (mHandler != null) {
                                mHandler.post(mLoadPieces);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Rebuilds all piece views from scratch, so each run also places the pieces at fresh random
     * spots.
     */
    private Runnable mLoadPieces = new Runnable() {
        @Override
        public void run() {
            mPieceContainer.removeAllViews();

            if (mModule == null) {
                return;
            }

            // ArrayList.clone is shallow, so the list is new but the PuzzlePiece objects are the
            // module's own, and the current position fields written below land on the module's
            // pieces.
            mPieces = new LinkedList<>((ArrayList<PuzzlePiece>)mModule.pieces.clone());

            for (PuzzlePiece piece : mPieces) {
                PuzzlePieceView pieceView = new PuzzlePieceView(getContext());

                // apply layout params for wanted width, height, margin left & top
                float width = piece.right - piece.left;
                float height = piece.bottom - piece.top;

                // Piece coordinates are fractions of the picture rect, and choosing the start in
                // [0, 1 - width) keeps the whole piece inside it. Example: a width of 0.25 gives a
                // start between 0 and 0.75.
                piece.currentLeft = mRandom.nextFloat() * (1 - width);
                piece.currentTop = mRandom.nextFloat() * (1 - height);

                // Converts the fractions to pixels. With rect (250, 0, 750, 500), currentLeft 0.5
                // and width 0.25, left is 250 + 500 * 0.5 = 500 and right is 250 + 500 * 0.75 =
                // 625.
                Rect bounds = new Rect((int)(mPictureDrawableRect.left + mPictureDrawableRect.width() * piece.currentLeft), (int)(mPictureDrawableRect.top + mPictureDrawableRect.height() * piece.currentTop), (int)(mPictureDrawableRect.left + mPictureDrawableRect.width() * (piece.currentLeft + width)), (int)(mPictureDrawableRect.top + mPictureDrawableRect.height() * (piece.currentTop + height)));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                pieceView.setLayoutParams(params);
                // The margins are set on the same params object after it was attached, which still
                // takes effect because the view holds that object and reads the margins at layout
                // time.
                params.setMargins(bounds.left, bounds.top, 0, 0);
                // The tag links each view to its model piece; checkPiece and validate read it
                // back.
                pieceView.setTag(piece);

                Resource picture = DataProvider.getResource(piece.picture);
                if (picture != null) {
                    ResourceLoader.loadPictureResource(getActivity(), picture, pieceView.getPieceImageView());
                }

                // randomly rotate piece if option enabled
                if (mModule.shuffleRotation) {
                    pieceView.setRotation(mRandom.nextFloat() * 360);
                    pieceView.getRotationControl().setRotation(mRandom.nextFloat() * 360);
                }

                pieceView.setOnTouchListener(PuzzleModuleFragment.this);

                mPieceContainer.addView(pieceView);
            }
        }
    };

    /**
     * Builds the fragment with the module stored in its arguments under the key "module".
     */
    public static ModuleFragment newInstance(Module module) {
        PuzzleModuleFragment fragment = new PuzzleModuleFragment();

        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved start time is restored so the countdown continues across recreation instead of
        // restarting; a value of zero means none was stored, and it is replaced by the current
        // time.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
        // The score starts at zero on each creation; validate sets the real values.
        mModule.score = 0;
        mModule.maxScore = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a start time that has been set is saved, matching the zero check in onCreate.
        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_puzzle_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = (ImageView) view.findViewById(R.id.background);

        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);

        mPicture = (ImageView) getView().findViewById(R.id.picture);
        mPieceContainer = (RelativeLayout) getView().findViewById(R.id.piece_container);

        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);

        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);

        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);

        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mBigScore = (TextView) view.findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mModuleConfirmation.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // The move detector is always created, but the rotate detector exists only when rotation
        // shuffling is on, so rotation gestures are ignored otherwise.
        mMoveDetector = new MoveGestureDetector(getContext(), new MoveListener());
        if (mModule == null) {
            return;
        }
        if (mModule.shuffleRotation) {
            mRotateDetector = new RotateGestureDetector(getContext(), new RotateListener(), true);
        }

        playMusic();

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource background = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            tvInstruction.setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        if (mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
            // Passed time comes from the stored start time, so a recreated fragment resumes the
            // circle where it was rather than at full time.
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(mModule.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);

            if (mHandler != null) {
                mHandler.postDelayed(mUpdateTime, 0);
            }

            mExtraUI.setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        if (mModule.toolButton != null) {
            mExtraUI.setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Resetting the cached size to -1 makes the first layout pass always differ and so always
        // start the picture load.
        mPictureWidth = -1;
        mPictureHeight = -1;
        mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);

        // The cast requires the extra UI container in the layout to be a CardView, or it throws
        // here.
        Theme.getInstance().apply((CardView) mExtraUI);

        Theme.getInstance().apply(mFabContinue);

        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyAccent(mBigScore);

        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onGlobalLayout() {
        float height = mPicture.getHeight();
        float width = mPicture.getWidth();
        // The listener stays registered and runs on every layout pass, including those caused by
        // dragging pieces. Without this size check each pass would reload the picture and scatter
        // the pieces again.
        if (width == mPictureWidth && height == mPictureHeight) {
            return;
        }

        mPictureWidth = width;
        mPictureHeight = height;

        if (mHandler != null) {
            mHandler.post(mLoadPicture);
        }
    }

    /**
     * Continue opens the confirmation overlay, confirm scores the puzzle, and cancel or a tap on
     * the overlay closes it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_continue) {
            showConfirmation();
        } else if (view.getId() == R.id.fab_confirm) {
            validate();
        } else if (view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Scores every piece once, reports it, shows it, then moves on after a delay. Clearing all
     * handler callbacks first stops the countdown and any pending picture or piece load.
     */
    private void validate() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // A second call, for example a second confirm tap while the score shows, skips the delay
        // and goes straight to the next module.
        if (mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        mModule.score = 0;
        int piecesCount = mModule.pieces != null ? mModule.pieces.size() : 0;
        // The maximum counts every piece of the module. Example: 4 pieces worth 10 points each
        // give 40.
        mModule.maxScore = piecesCount * mModule.points;

        for (int i = 0; i < mPieceContainer.getChildCount(); i++) {
            PuzzlePieceView pieceView = (PuzzlePieceView) mPieceContainer.getChildAt(i);
            PuzzlePiece piece = (PuzzlePiece) pieceView.getTag();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pieceView.getLayoutParams();

            // Positions are recomputed from the current margins as fractions of the picture rect,
            // the same units as the target left and top.
            piece.currentLeft = (params.leftMargin - mPictureDrawableRect.left) / (float) mPictureDrawableRect.width();
            piece.currentTop = (params.topMargin - mPictureDrawableRect.top) / (float) mPictureDrawableRect.height();

            // Java's remainder keeps the sign of the dividend, so adding 360 and taking the
            // remainder again maps any rotation into [0, 360). Example: -20 gives -20, then 340.
            piece.currentRotation = (pieceView.getRotation() % 360 + 360) % 360;

            float angle = Math.abs(piece.currentRotation) % 360;
            // Folding to [0, 180] measures the distance from upright either way round. Example:
            // 340 becomes 20.
            if (angle > 180) {
                angle = 360 - angle;
            }

            if (angle > mModule.angleThreshold) continue;

            // check distance
            float dist = (float) Math.sqrt((piece.currentLeft - piece.left) * (piece.currentLeft - piece.left) + (piece.currentTop - piece.top) * (piece.currentTop - piece.top));

            if (dist > mModule.distanceThreshold) continue;

            mModule.score += mModule.points;
        }

        // Clamps the total into the range 0 to maxScore.
        mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

        SessionProvider.reportModuleScoreEvent(mModule);

        // Cleared again just before the score and transition are scheduled; showScore posts on the
        // score view rather than the handler, so it is not affected by this.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        showScore(mModule.score);

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    /**
     * Shows the score after a 250 ms delay; a score of zero uses the wasted text and the buzzer
     * instead of the score template and ring.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;
                if (score > 0) {
                    text = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }
                playSound(sound);
                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    /**
     * Drags the selected piece by the raw finger movement, then tests whether it can snap.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (mCurrentPiece == null || mPictureDrawableRect == null) {
                return true;
            }

            PointF d = detector.getRawDelta();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCurrentPiece.getLayoutParams();

            // Each new margin is clamped so the piece's unrotated box stays inside the picture
            // rect. Example: with rect right 750 and a 125 px wide piece, the left margin never
            // exceeds 625.
            lp.setMargins((int) Math.min(Math.max(mPictureDrawableRect.left, (lp.leftMargin + d.x)), mPictureDrawableRect.right - mCurrentPiece.getWidth()), (int) Math.min(Math.max(mPictureDrawableRect.top, (lp.topMargin + d.y)), mPictureDrawableRect.bottom - mCurrentPiece.getHeight()), Integer.MIN_VALUE, Integer.MIN_VALUE);
            mCurrentPiece.setLayoutParams(lp);

            // Brings the dragged piece to the top of the container so it draws over the others.
            mCurrentPiece.bringToFront();

            checkPiece();

            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            if (mCurrentPiece == null || mPictureDrawableRect == null) {
                return true;
            }

            // The rotation delta is subtracted from the view's current rotation; no range is kept
            // here, since checkPiece and validate fold the angle themselves.
            mCurrentPiece.setRotation(mCurrentPiece.getRotation() - detector.getRotationDegreesDelta());
            mCurrentPiece.bringToFront();

            checkPiece();

            return true;
        }
    }

    /**
     * Receives touches only from piece views that still have this listener; snapped pieces have it
     * removed. Returning true consumes every event so the gesture keeps coming to this view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof PuzzlePieceView)) {
            return true;
        }

        // Only one piece at the time
        if (mCurrentPiece != null && !mCurrentPiece.equals(v)) {
            mCurrentPiece.displayMovementControl(false);
            mCurrentPiece.displayRotationControl(false);
            mCurrentPiece = null;

            mMoveDetector.resetState();
            if (mRotateDetector != null) {
                mRotateDetector.resetState();
            }
        }

        if (mCurrentPiece == null) {
            mCurrentPiece = (PuzzlePieceView) v;
            mCurrentPiece.displayMovementControl(true);
            mCurrentPiece.displayRotationControl(mModule != null && mModule.shuffleRotation);
        }

        // Errors from the detectors are logged and swallowed, so one bad motion event does not end
        // the screen.
        try {
            mMoveDetector.onTouchEvent(event);
        } catch (Exception e) {
            android.util.Log.e(TAG, "error occurred parsing motion event in move detector", e);
        }

        if (mRotateDetector != null) {
            try {
                mRotateDetector.onTouchEvent(event);
            } catch (Exception e) {
                android.util.Log.e(TAG, "error occurred parsing motion event in rotate detector", e);
            }
        }

        return true;
    }

    @Override
    public boolean canGoBack() {
        // Back navigation is blocked for any timed module.
        if (mModule != null && mModule.timeLimit > 0) {
            return false;
        }
        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open confirmation overlay, but the key is still passed on to the parent
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Snaps the selected piece into place once it is both upright enough and close enough to its
     * target, using the same angle and distance tests as validate. The early returns leave the
     * piece selected and the detectors running; only a snap reaches the reset below.
     */
    private void checkPiece() {
        synchronized (mCurrentPiece) {
            if (mCurrentPiece == null || mModule == null) {
                return;
            }

            PuzzlePiece piece = (PuzzlePiece) mCurrentPiece.getTag();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCurrentPiece.getLayoutParams();
            piece.currentLeft = (params.leftMargin - mPictureDrawableRect.left) / (float) mPictureDrawableRect.width();
            piece.currentTop = (params.topMargin - mPictureDrawableRect.top) / (float) mPictureDrawableRect.height();

            piece.currentRotation = (mCurrentPiece.getRotation() % 360 + 360) % 360;

            float angle = Math.abs(piece.currentRotation) % 360;
            if (angle > 180) {
                angle = 360 - angle;
            }

            Log.d(TAG, "angle: " + angle);

            // Example: with an angle threshold of 15, a rotation of -20 folds to 20, so the piece
            // does not snap yet.
            if (angle > mModule.angleThreshold) return;

            // check distance
            float dist = (float) Math.sqrt((piece.currentLeft - piece.left) * (piece.currentLeft - piece.left) + (piece.currentTop - piece.top) * (piece.currentTop - piece.top));
            Log.d(TAG, "dist: " + dist);

            if (dist > mModule.distanceThreshold) return;

            // if both OK snap to final position
            piece.currentLeft = piece.left;
            piece.currentTop = piece.top;
            piece.currentRotation = 0;

            float width = piece.right - piece.left;
            float height = piece.bottom - piece.top;
            Rect bounds = new Rect((int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * piece.currentLeft), (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * piece.currentTop), (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * (piece.currentLeft + width)), (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * (piece.currentTop + height)));
            params.setMargins(bounds.left, bounds.top, 0, 0);
            mCurrentPiece.setLayoutParams(params);

            mCurrentPiece.setRotation(0);
            // Removing the touch listener locks the snapped piece so it can no longer be picked
            // up; clearing the selection lets the next touch choose another piece.
            mCurrentPiece.setOnTouchListener(null);
            mCurrentPiece.displayMovementControl(false);
            mCurrentPiece.displayRotationControl(false);
            mCurrentPiece = null;
        }

        // Resetting the detectors stops the rest of the current gesture from acting on the next
        // selected piece.
        mMoveDetector.resetState();
        if (mRotateDetector != null) {
            mRotateDetector.resetState();
        }
    }
}
