/*
 * Runs a drag-and-drop exercise in which drop zones are laid over a picture and items are dragged
 * onto them, with scoring, optional time limit and sounds. When the picture view's size changes,
 * mLoadPicture loads the bitmap and computes where it is actually drawn, then posts mLoadDrops.
 * mLoadDrops builds one drop target per Drop and places or queues the drags according to the
 * module's dropType: "normal", "distributed" or "validated". DropDragListener and
 * ContainerDragListener move item views between drop targets and the queue mDrags, and
 * loadDragContainer re-renders the head of that queue after each drag. validate scores either as
 * drops happen or by reading each target's first child, reports the score and schedules the next
 * module; a time limit adds a 25 ms ticker that beeps and validates when time runs out.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Drag;
import net.melvirix.android.jade.models.modules.DragDropModule;
import net.melvirix.android.jade.models.modules.Drop;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * The fragment is its own click listener for the continue, confirm and cancel buttons and the
 * confirmation overlay, and its own global layout listener on mPicture.
 */
public class DragDropModuleFragment extends ModuleFragment<DragDropModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "DragDropModuleFragment";

    /**
     * Bundle key for mStartTime, so a recreated fragment keeps counting from the original start
     * instead of restarting the time limit.
     */
    private static final String STATE_START_TIME = "start_time";

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private ImageView mPicture;
    private FloatingActionButton mFabContinue;
    private RelativeLayout mDropContainer;
    private RelativeLayout mDragContainer;
    private ViewGroup mExtraUI;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private View mModuleConfirmation;

    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    /**
     * One ClickMeAnimator per Drag._id, bound to the picture of that drag's current item view. It
     * is released when a drag starts or the item moves, and replaced whenever a new item view is
     * inflated for the same drag.
     */
    private HashMap<String, ClickMeAnimator> mDragAnimators;
    /**
     * Drop target views keyed by Drop._id, each tagged with its Drop. validate reads them in the
     * non-validated modes to score placements.
     */
    private HashMap<String, ViewGroup> mDropViews;

    /**
     * Pixel height of every drag shadow, read from R.dimen.drag_shadow_size; the width follows the
     * item's aspect ratio.
     */
    private int mShadowHeight;

    /**
     * Wall-clock start of the module in milliseconds; 0 means "not set yet" and is replaced by the
     * current time in onCreate.
     */
    private long mStartTime = 0;
    private long mLastBeep = 0;
    /**
     * Current gap between timer ticks, recomputed on every mUpdateTime pass from the elapsed time.
     */
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;
    /**
     * Called in mUpdateTime with the elapsed time, a start value of BEEP_INTERVAL_MAX, a change of
     * BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX (-1800) and the whole time limit as duration.
     */
    private Easing mBeepEasing = new Linear();
    /**
     * Milliseconds between showing the final score and loading the next module.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Milliseconds before score text and sound appear, also used as the start offset of the fade
     * of a scored item, so both begin together.
     */
    private static final int SCORE_DELAY = 250;

    /**
     * Last measured size of mPicture. The -1 start value makes the first layout pass count as a
     * change and trigger loading.
     */
    private float mPictureWidth = -1;
    private float mPictureHeight = -1;
    /**
     * Area inside mPicture where the bitmap is actually drawn, in view pixels. It stays null until
     * a bitmap has loaded, and mLoadDrops scales every drop's fractional bounds against it.
     */
    private Rect mPictureDrawableRect = null;
    /**
     * Drags not yet placed on a drop target; the head is the one shown in the drag container.
     * Rebuilt and shuffled by mLoadDrops.
     */
    private LinkedList<Drag> mDrags;
    /**
     * Set by the first validate call; any later call skips scoring and goes straight to the next
     * module.
     */
    private boolean mValidated;

    @Override
    public void onGlobalLayout() {
        float height = mPicture.getHeight();
        float width = mPicture.getWidth();
        if (width != mPictureWidth || height != mPictureHeight) {
            mPictureWidth = width;
            mPictureHeight = height;

            if (mHandler != null) {
                mHandler.post(mLoadPicture);
            }
        }
    }

    /**
     * Listener on each drop target. It tints a hover border on enter and clears it on exit or
     * drop. Returning true for every action, including ACTION_DRAG_STARTED, keeps the target
     * receiving the later events of the drag.
     */
    class DropDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            int action = dragEvent.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackgroundResource(R.drawable.drop_border_hover);
                    Theme.getInstance().applyTint(view.getBackground());
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    view.setBackgroundResource(0);
                    break;
                // ACTION_DRAG_ENDED reaches every listening view whether or not the drop landed.
                // It re-shows the dragged view that DragListener hid and re-renders the container
                // head, except in distributed mode, which has no container.
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setBackgroundResource(0);
                    View local = (View) dragEvent.getLocalState();
                    if (local != null) {
                        local.setVisibility(View.VISIBLE);
                    }
                    if (!"distributed".equals(mModule.dropType)) {
                        loadDragContainer();
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    view.setBackgroundResource(0);
                    Drag d = null;
                    // Local state is the item view that DragListener passed to startDrag; its tag
                    // is the Drag it represents.
                    View v = (View) dragEvent.getLocalState();

                    if (v == null) {
                        loadDragContainer();
                        break;
                    }

                    d = (Drag) v.getTag();

                    ViewGroup droptarget = (ViewGroup) view;
                    // The item is detached from its current parent first, since a view can belong
                    // to only one parent and addView below would fail otherwise.
                    ViewGroup previousParent = (ViewGroup) v.getParent();
                    if (previousParent != null) {
                        previousParent.removeView(v);
                    }

                    // Only the first child is taken as the target's occupant; the branches below
                    // keep one item per target by moving any occupant out before adding the new
                    // one.
                    View previousDrop = droptarget.getChildAt(0);

                    // Normal mode: an item from the container replaces the occupant, which goes
                    // back to the front of mDrags and so becomes the next item shown in the
                    // container. An item coming from another target instead swaps places with the
                    // occupant.
                    if ("normal".equals(mModule.dropType)) {
                        if (mDrags.contains(d)) {
                            // We come from the drag container
                            mDrags.remove(d);
                            if (previousDrop != null) {
                                droptarget.removeView(previousDrop);
                                Drag r = (Drag) previousDrop.getTag();
                                if (mDragAnimators.get(r._id) != null) {
                                    mDragAnimators.get(r._id).release();
                                }

                                if (!mDrags.contains(r)) {
                                    mDrags.addFirst(r);
                                }
                            }

                            droptarget.addView(v);
                        } else {
                            if (previousDrop != null) {
                                if (mDragAnimators.get(d._id) != null) {
                                    mDragAnimators.get(d._id).release();
                                }

                                Drag r = (Drag) previousDrop.getTag();
                                if (mDragAnimators.get(r._id) != null) {
                                    mDragAnimators.get(r._id).release();
                                }

                                droptarget.removeView(previousDrop);
                                // The occupant is moved into the parent the dragged item just
                                // left, completing the swap between the two targets.
                                previousParent.addView(previousDrop);

                                if (previousDrop != null) {
                                    previousDrop.setVisibility(View.VISIBLE);
                                }
                            }

                            droptarget.addView(v);
                        }
                    } else if ("distributed".equals(mModule.dropType)) {
                        if (previousDrop != null) {
                            if (mDragAnimators.get(d._id) != null) {
                                mDragAnimators.get(d._id).release();
                            }

                            Drag r = (Drag) previousDrop.getTag();
                            if (mDragAnimators.get(r._id) != null) {
                                mDragAnimators.get(r._id).release();
                            }

                            droptarget.removeView(previousDrop);
                            previousParent.addView(previousDrop);

                            if (previousDrop != null) {
                                previousDrop.setVisibility(View.VISIBLE);
                            }
                        }

                        droptarget.addView(v);
                    } else if ("validated".equals(mModule.dropType)) {
                        if (mDrags.contains(d)) {
                            // We come from the drag container
                            mDrags.remove(d);

                            final ViewGroup container = droptarget;
                            final View droppedView = v;

                            Drop drop = (Drop) container.getTag();
                            if (drop != null && d != null) {
                                if (d.answers != null && d.answers.contains(drop._id)) {
                                    mModule.score += d.points;
                                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);
                                    showScore(d.points);
                                } else {
                                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
                                    showWasted();
                                }
                            }

                            droptarget.addView(v);

                            // The scored item fades from opaque to invisible over 500 ms after
                            // SCORE_DELAY, and onAnimationEnd removes it, so the target is empty
                            // again for the next item.
                            Animation animation = new AlphaAnimation(1f, 0f);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.setStartOffset(SCORE_DELAY);
                            animation.setDuration(500);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (droppedView != null) {
                                        droppedView.setVisibility(View.GONE);
                                        container.removeView(droppedView);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            v.setAnimation(animation);

                            // Once the queue is empty every item has been scored. validate then
                            // only has to compute maxScore, because score was built up drop by
                            // drop.
                            if ((mDrags == null || mDrags.size() == 0) && "validated".equals(mModule.dropType)) {
                                validate();
                            }
                        }
                    }

                    // Rebuilds the container so it shows the new head of mDrags after the queue
                    // changed.
                    if (!"distributed".equals(mModule.dropType)) {
                        loadDragContainer();
                    }

                    break;
            }
            return true;
        }
    }

    /**
     * Listener on the drag container. Dropping an item here returns it to the front of the queue.
     * The border is reset to the plain drop_border rather than cleared, because the container
     * keeps a visible outline.
     */
    class ContainerDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            int action = dragEvent.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackgroundResource(R.drawable.drop_border_hover);
                    Theme.getInstance().applyTint(view.getBackground());
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    view.setBackgroundResource(R.drawable.drop_border);
                    Theme.getInstance().applyTint(view.getBackground());

                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setBackgroundResource(R.drawable.drop_border);
                    Theme.getInstance().applyTint(view.getBackground());
                    View local = (View) dragEvent.getLocalState();
                    if (local != null) {
                        local.setVisibility(View.VISIBLE);
                    }

                    loadDragContainer();
                    break;
                case DragEvent.ACTION_DROP:
                    view.setBackgroundResource(R.drawable.drop_border);
                    Theme.getInstance().applyTint(view.getBackground());
                    Drag d = null;
                    View v = (View) dragEvent.getLocalState();

                    if (v == null) {
                        loadDragContainer();
                        break;
                    }

                    d = (Drag) v.getTag();
                    ViewGroup previousParent = (ViewGroup) v.getParent();
                    if (previousParent != null) {
                        previousParent.removeView(v);
                    }

                    // The animator is released because loadDragContainer will inflate a fresh view
                    // and start a new animator for this drag.
                    if (mDragAnimators.get(d._id) != null) {
                        mDragAnimators.get(d._id).release();
                    }

                    // The contains check avoids adding a drag twice when an item is dragged from
                    // the container and dropped back onto it.
                    if (!mDrags.contains(d)) {
                        mDrags.addFirst(d);
                    }

                    loadDragContainer();
                    break;
            }
            return true;
        }
    }

    /**
     * Packs the module as a parcelable under the "module" argument key.
     */
    public static ModuleFragment newInstance(Module mModule) {
        DragDropModuleFragment fragment = new DragDropModuleFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("module", mModule);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Restores the saved start time so a recreated fragment continues the same countdown; only
        // a missing or zero value starts a new one.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }

        // Scores start from zero on every creation; validate computes the maximum later.
        mModule.score = 0;
        mModule.maxScore = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dragdrop_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binds the views and wires the listeners, then, when a module exists, sets up background,
        // instruction, timer and drag container. Drops are built later from onGlobalLayout once
        // mPicture has a size.
        super.onViewCreated(view, savedInstanceState);

        // Restored again here so the timer setup below uses the saved start time.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mDragAnimators = new HashMap<>();
        mDropViews = new HashMap<>();

        mBackground = (ImageView) view.findViewById(R.id.background);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mPicture = (ImageView) getView().findViewById(R.id.picture);
        mDropContainer = (RelativeLayout) getView().findViewById(R.id.drop_container);
        mDragContainer = (RelativeLayout) getView().findViewById(R.id.drag_container);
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

        // With no module there is nothing to show.
        if (mModule == null) {
            return;
        }

        playMusic();

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource resource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
        }

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // timeLimit is in seconds and converted to milliseconds. The circle is given the time
        // already passed since mStartTime, so a restored fragment resumes mid-countdown, and
        // mUpdateTime is started at once.
        if (mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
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
        }

        // Validated mode hides the continue button; validation happens when the last item is
        // dropped or when time runs out.
        if ("validated".equals(mModule.dropType)) {
            mFabContinue.setVisibility(View.GONE);
        }

        mShadowHeight = (int)getResources().getDimension(R.dimen.drag_shadow_size);
        // The container accepts items dropped back from drop targets.
        mDragContainer.setOnDragListener(new ContainerDragListener());

        // Forces the next layout pass to be treated as a size change, so the picture and drops
        // load for this new view.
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
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);

        if (mDragContainer != null) {
            Theme.getInstance().applyTint(mDragContainer.getBackground());
        }

        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    /**
     * Drag shadow that draws the item scaled to a fixed height while keeping its aspect ratio. For
     * a 200x100 item and mHeight 60, width is 60 / 100 * 200 = 120, so the shadow is 120x60 and is
     * held at its centre (60, 30).
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {
        private int mHeight;

        public MyDragShadowBuilder(View v, int height) {
            super(v);

            mHeight = height;
        }

        @Override
        public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTouchPoint) {
            int h = mHeight;
            int w = (int) ((float)h / (float)getView().getHeight() * (float)getView().getWidth());

            outShadowSize.set(w, h);
            outShadowTouchPoint.set(w / 2, h / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            int h = mHeight;
            int w = (int) ((float)h / (float)getView().getHeight() * (float)getView().getWidth());
            // Scales the canvas by the same ratio in both axes (120 / 200 = 0.6 and 60 / 100 = 0.6
            // in the example) before the view draws itself at full size.
            canvas.scale((float)w/(float)getView().getWidth(), (float)h/(float)getView().getHeight());
            getView().draw(canvas);
        }
    }

    /**
     * Starts a drag on touch down only. The item view itself is the local state that the drop
     * listeners move around, and it is hidden while the shadow follows the finger;
     * ACTION_DRAG_ENDED shows it again.
     */
    private final class DragListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Drag r = (Drag) v.getTag();

                if (mDragAnimators.get(r._id) != null) {
                    mDragAnimators.get(r._id).release();
                }

                ClipData data = ClipData.newPlainText("", "");
                MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(v, mShadowHeight);

                // startDragAndDrop replaced startDrag from Android N on, so the call is chosen by
                // SDK level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    v.startDrag(data, shadowBuilder, v, 0);
                } else {
                    v.startDragAndDrop(data, shadowBuilder, v, 0);
                }

                v.setVisibility(View.INVISIBLE);

                return true;
            }
            return false;
        }
    }

    /**
     * Picks a starting drop for an unplaced drag in distributed mode, preferring drops the drag is
     * not a correct answer for. With drops A, B, C and answers [B], candidates are A and C and one
     * is chosen at random; if only B is left, B is returned; with no drops the result is null.
     */
    private Drop pickDrop(Drag r, Collection<Drop> drops) {
        // Try to match only non answers
        ArrayList<Drop> candidates = new ArrayList<>();
        for (Drop drop : drops) {
            if (!r.answers.contains(drop._id)) {
                candidates.add(drop);
            }
        }

        // But it's also possible there are only valid answers left
        if (candidates.size() == 0) {
            candidates.addAll(drops);
        }

        if (candidates.size() == 0) {
            return null;
        }

        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        return candidates.get(new Random().nextInt(candidates.size()));
    }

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
     * Clearing all handler callbacks first stops the timer ticker and any pending picture or drop
     * loading before scoring. In normal and distributed modes the score is recomputed from
     * scratch: for two drags worth 10 each where only one sits in a drop listed in its answers,
     * score is 10 and maxScore 20.
     */
    private void validate() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        if ("validated".equals(mModule.dropType)) {
            // Validating one by one is easy, just compute max score
            mModule.maxScore = 0;
            if (mModule.drags != null) {
                for (Drag drag : mModule.drags) {
                    mModule.maxScore += drag.points;
                }
            }
        } else {
            mModule.score = 0;
            mModule.maxScore = 0;

            if (mModule.drags != null) {
                for (Drag drag : mModule.drags) {
                    mModule.maxScore += drag.points;
                }
            }

            // Only the first child of each target is scored, matching the one-item-per-target
            // placement kept by DropDragListener.
            for (ViewGroup view : mDropViews.values()) {
                Drop drop = (Drop) view.getTag();
                if (view.getChildCount() > 0) {
                    Drag drag = (Drag) view.getChildAt(0).getTag();

                    if (drop != null && drag != null && drag.answers != null && drag.answers.contains(drop._id)) {
                        mModule.score += drag.points;
                    }
                }
            }
        }

        // Clamps the score to 0..maxScore; with maxScore 20, a raw 25 becomes 20 and a raw -5
        // becomes 0.
        mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

        SessionProvider.reportModuleScoreEvent(mModule);

        // Cleared again so nothing posted during scoring runs before the transition below.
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

    /**
     * Timer tick, reposted every 25 ms while a time limit exists. Above 10 seconds remaining the
     * text is set with its first flag false, and in the last 10 seconds with it true. At zero it
     * plays the buzzer, validates and returns without reposting.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && mModule != null && ( mModule.timeLimit > 0)) {
                long time = System.currentTimeMillis();
                long elapsedTime = time - mStartTime;
                long remainingTime = mModule.timeLimit * 1000 - elapsedTime;

                mBeepInterval = (long) mBeepEasing.easeIn(
                        elapsedTime,
                        BEEP_INTERVAL_MAX,
                        BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX,
                        mModule.timeLimit * 1000);
                if (remainingTime > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else if (remainingTime <= 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    playSound(R.raw.buzzer);
                    validate();
                    return;
                }  else {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                }

                // A tick sound plays on the first pass, then whenever mBeepInterval milliseconds
                // have passed since the last one.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= time) {
                    mLastBeep = time;
                    playSound(R.raw.timer_tick);
                }
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    /**
     * Shows the score after SCORE_DELAY. A score of zero or less shows the "wasted" text with the
     * buzzer instead of the score template with the ring sound.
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
     * Same delayed display as showScore, always with the "wasted" text and buzzer; used for a
     * wrong drop in validated mode.
     */
    private void showWasted() {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);
                playSound(R.raw.buzzer);
                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        if (mModule != null && mModule.timeLimit > 0) {
            return false;
        }

        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
     * Loads the module picture and computes where it is drawn inside mPicture, assuming it is
     * scaled to fit and centred. For a 1000x500 view (ratio 2) and a 3000x1000 picture (ratio 3),
     * the picture is wider than the view, so height is 2 / 3 * 500 = 333.3 and offsetY is (500 -
     * 333.3) / 2 = 83.3, giving the rect (0, 83, 1000, 416).
     */
    private Runnable mLoadPicture = new Runnable() {
        @Override
        public void run() {
            mPicture.setImageBitmap(null);
            if (!Strings.isNullOrEmpty(mModule.picture)) {
                String resource = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.picture));
                ResourceLoader.loadBitmap(getActivity(), resource).setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (result != null) {
                            float viewRatio;
                            float pictureRatio;
                            float drawableWidth;
                            float drawableHeight;
                            float drawableOffsetX = 0;
                            float drawableOffsetY = 0;

                            pictureRatio = (float) result.getWidth() / (float) result.getHeight();
                            mPicture.setImageBitmap(result);

                            viewRatio = (float) mPicture.getWidth() / (float) mPicture.getHeight();

                            // Compute where the picture is drawn inside the view (letterboxing)
                            if (pictureRatio > viewRatio) {
                                drawableHeight = (viewRatio / pictureRatio) * mPicture.getHeight();
                                drawableWidth = mPicture.getWidth();
                                drawableOffsetY = (mPicture.getHeight() - drawableHeight) / 2.0f;
                                drawableOffsetX = 0;
                            } else {
                                drawableHeight = mPicture.getHeight();
                                drawableWidth = (pictureRatio / viewRatio) * mPicture.getWidth();
                                drawableOffsetX = (mPicture.getWidth() - drawableWidth) / 2.0f;
                                drawableOffsetY = 0;
                            }

                            mPictureDrawableRect = new Rect((int) drawableOffsetX, (int) drawableOffsetY,
                                    (int) (drawableOffsetX + drawableWidth), (int) (drawableOffsetY + drawableHeight));

                            if (mHandler != null) {
                                // Drops are built only after the bitmap arrives, since their
                                // positions depend on mPictureDrawableRect; a null result leaves
                                // the drops unbuilt.
                                mHandler.post(mLoadDrops);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Rebuilds every drop target and the drag queue. Both lists are cloned, so removing placed
     * drops and drags here leaves the module's own lists intact. Shuffling sets a random container
     * order.
     */
    private Runnable mLoadDrops = new Runnable() {
        @Override
        public void run() {
            mDropViews.clear();
            mDropContainer.removeAllViews();

            if (mModule.drops == null) {
                return;
            }

            ArrayList<Drop> drops = (ArrayList<Drop>) mModule.drops.clone();
            mDrags = new LinkedList<>((ArrayList<Drag>)mModule.drags.clone());

            Collections.shuffle(mDrags);

            for (Drop drop : drops) {
                RelativeLayout drop_target = new RelativeLayout(getActivity());
                // Drop bounds are fractions of the drawn picture. With rect (0, 83, 1000, 416) and
                // a drop at left 0.1, top 0.5, right 0.3, bottom 0.8, the frame is (100, 249, 300,
                // 349): a 200x100 target placed by its top-left margins.
                Rect dropFrame = new Rect((int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * drop.left),
                        (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * drop.top),
                        (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * drop.right),
                        (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * drop.bottom));
                RelativeLayout.LayoutParams dropParams = new RelativeLayout.LayoutParams(dropFrame.width(), dropFrame.height());
                dropParams.setMargins(dropFrame.left, dropFrame.top, 0, 0);
                drop_target.setLayoutParams(dropParams);

                drop_target.setOnDragListener(new DragDropModuleFragment.DropDragListener());
                drop_target.setTag(drop);

                mDropContainer.addView(drop_target);
                mDropViews.put(drop._id, drop_target);
            }

            // Distributed mode places every drag onto a target up front. The first pass honours a
            // drag's preset drop id, and the second pass uses pickDrop for the rest. Each used
            // drop is removed from the local list so no target gets two items, and each placed
            // drag leaves the queue.
            if ("distributed".equals(mModule.dropType)) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                ClickMeAnimator animator;

                for (Iterator<Drag> it = mDrags.iterator(); it.hasNext(); ) {
                    Drag drag = it.next();
                    Drop drop = null;
                    if (!Strings.isNullOrEmpty(drag.drop)) {
                        for (Drop d : drops) {
                            if (drag.drop.equals(d._id)) {
                                drop = d;
                                break;
                            }
                        }
                    }

                    if (drop == null) {
                        continue;
                    }

                    drops.remove(drop);

                    ViewGroup target = mDropViews.get(drop._id);
                    if (target == null) {
                        continue;
                    }

                    View item = inflater.inflate(R.layout.drag_item, mDragContainer, false);
                    ImageView pictureView = (ImageView) item.findViewById(R.id.picture);
                    TextView caption = (TextView) item.findViewById(R.id.caption);
                    if (!Strings.isNullOrEmpty(drag.caption)) {
                        caption.setText(drag.caption);
                        caption.setVisibility(View.VISIBLE);
                        caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
                    }

                    animator = mDragAnimators.get(drag._id);
                    if (animator != null) {
                        animator.release();
                    }
                    animator = new ClickMeAnimator(pictureView);
                    mDragAnimators.put(drag._id, animator);
                    animator.start();

                    Resource resource = DataProvider.getResource(drag.picture);
                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, pictureView);
                    }

                    item.setTag(drag);
                    item.setOnTouchListener(new DragListener());
                    target.addView(item);

                    it.remove();
                }

                // Drags still queued here had no preset drop or a preset one that was already
                // taken; a drag stays queued when no drop remains.
                for (Iterator<Drag> it = mDrags.iterator(); it.hasNext(); ) {
                    Drag drag = it.next();
                    Drop drop = pickDrop(drag, drops);

                    if (drop == null) {
                        continue;
                    }

                    drops.remove(drop);

                    ViewGroup target = mDropViews.get(drop._id);
                    if (target == null) {
                        continue;
                    }

                    View item = inflater.inflate(R.layout.drag_item, mDragContainer, false);
                    ImageView pictureView = (ImageView) item.findViewById(R.id.picture);
                    TextView caption = (TextView) item.findViewById(R.id.caption);
                    if (!Strings.isNullOrEmpty(drag.caption)) {
                        caption.setText(drag.caption);
                        caption.setVisibility(View.VISIBLE);
                        caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
                    }

                    animator = mDragAnimators.get(drag._id);
                    if (animator != null) {
                        animator.release();
                    }
                    animator = new ClickMeAnimator(pictureView);
                    mDragAnimators.put(drag._id, animator);
                    animator.start();

                    Resource resource = DataProvider.getResource(drag.picture);
                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, pictureView);
                    }

                    item.setTag(drag);
                    item.setOnTouchListener(new DragListener());
                    target.addView(item);

                    it.remove();
                }
            } else if ("normal".equals(mModule.dropType)) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                ClickMeAnimator animator;

                for (Iterator<Drag> it = mDrags.iterator(); it.hasNext(); ) {
                    Drag drag = it.next();
                    Drop drop = null;
                    if (!Strings.isNullOrEmpty(drag.drop)) {
                        for (Drop d : drops) {
                            if (drag.drop.equals(d._id)) {
                                drop = d;
                                break;
                            }
                        }
                    }

                    if (drop == null) {
                        continue;
                    }

                    drops.remove(drop);

                    ViewGroup target = mDropViews.get(drop._id);
                    if (target == null) {
                        continue;
                    }

                    View item = inflater.inflate(R.layout.drag_item, mDragContainer, false);
                    ImageView pictureView = (ImageView) item.findViewById(R.id.picture);
                    TextView caption = (TextView) item.findViewById(R.id.caption);
                    if (!Strings.isNullOrEmpty(drag.caption)) {
                        caption.setText(drag.caption);
                        caption.setVisibility(View.VISIBLE);
                        caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
                    }

                    animator = mDragAnimators.get(drag._id);
                    if (animator != null) {
                        animator.release();
                    }
                    animator = new ClickMeAnimator(pictureView);
                    mDragAnimators.put(drag._id, animator);
                    animator.start();

                    Resource resource = DataProvider.getResource(drag.picture);
                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, pictureView);
                    }

                    item.setTag(drag);
                    item.setOnTouchListener(new DragListener());
                    target.addView(item);

                    it.remove();
                }

                if (mDrags != null && mDrags.size() != 0) {
                    mDragContainer.setVisibility(View.VISIBLE);
                    mExtraUI.setVisibility(View.VISIBLE);
                    loadDragContainer();
                }
            } else {
                mDragContainer.setVisibility(View.VISIBLE);
                mExtraUI.setVisibility(View.VISIBLE);
                loadDragContainer();
            }
        }
    };

    /**
     * Shows only the head of mDrags in the container, inflating a new item view each time and
     * replacing that drag's animator. It is called after every drop or drag end, so the container
     * follows queue changes made by the listeners.
     */
    private void loadDragContainer() {
        mDragContainer.removeAllViews();

        if (mDrags == null || mDrags.size() == 0) {
            return;
        }

        // getFirst is reached only after the empty check above, so it does not throw here.
        Drag drag = mDrags.getFirst();

        if (drag == null) {
            return;
        }

        View item;
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ClickMeAnimator animator;

        item = inflater.inflate(R.layout.drag_item, mDragContainer, false);
        ImageView pictureView = (ImageView) item.findViewById(R.id.picture);
        TextView caption = (TextView) item.findViewById(R.id.caption);
        if (!Strings.isNullOrEmpty(drag.caption)) {
            caption.setText(drag.caption);
            caption.setVisibility(View.VISIBLE);
            caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
        }

        animator = mDragAnimators.get(drag._id);
        if (animator != null) {
            animator.release();
        }
        animator = new ClickMeAnimator(pictureView);
        mDragAnimators.put(drag._id, animator);
        animator.start();

        Resource resource = DataProvider.getResource(drag.picture);
        if (resource != null) {
            ResourceLoader.loadPictureResource(getActivity(), resource, pictureView);
        }

        item.setTag(drag);
        item.setOnTouchListener(new DragListener());
        mDragContainer.addView(item);
    }
}
