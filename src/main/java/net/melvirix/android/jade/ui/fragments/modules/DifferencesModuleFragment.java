/*
 * Runs a timed or untimed "find the differences" exercise in which the player taps a picture to
 * drop round markers and taps a marker to remove it. Markers are stored as Difference objects
 * whose left and top are fractions (0 to 1) of the picture's drawn rectangle, so they can be
 * rebuilt at any view size. The view's global layout listener posts mLoadPicture, which loads the
 * bitmap and computes mPictureDrawableRect, then posts mInitializeDifferences to redraw the stored
 * markers. When a time limit is set, mUpdateTime reposts itself on mHandler to drive the countdown
 * and ticking sounds. The confirm button or the timer running out calls validate, which hands the
 * marked differences to DifferencesModuleValidationFragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.GestureDetector;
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

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Find the differences in the given picture: tap on any difference you see to mark it.
 * If there are too many differences, old differences will be removed.
 */
public class DifferencesModuleFragment extends ModuleFragment<DifferencesModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = DifferencesModuleFragment.class.getSimpleName();

    /**
     * Bounds of the interval between beeps during countdown
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    /**
     * Both bounds are milliseconds. The tick interval starts at the maximum and is eased toward
     * the minimum over the module's time limit.
     */
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * Delay before removing a difference view, letting its shrink animation play
     */
    private static final int DIFFERENCE_REMOVAL_DELAY = 250;

    /**
     * Bundle keys for the start time and the marked differences, so that a recreated fragment
     * keeps its countdown and markers.
     */
    private static final String STATE_START_TIME = "start_time";
    private static final String STATE_DIFFERENCES = "differences";

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private ImageView mPicture;
    private RelativeLayout mDifferencesContainer;
    private FloatingActionButton mFabContinue;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;

    private ClickMeAnimator mFabContinueAnimator;

    /**
     * Reference to the currently touched difference view
     */
    private DifferenceView mCurrentDifferenceView;

    /**
     * mDetector handles taps on the empty container, which add a marker. mDifferencesDetector
     * handles taps on an existing marker, which remove it. Both share mGestureListener.
     */
    private GestureDetector mDetector;
    private GestureDetector mDifferencesDetector;

    /**
     * View enclosing the module confirmation
     */
    private View mModuleConfirmation;

    /**
     * Wall-clock time in milliseconds when the module started, with 0 meaning not yet set.
     * mLastBeep uses 0 in the same way, meaning no tick has played yet.
     */
    private long mStartTime = 0;
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * List of differences covered by the user
     */
    private ArrayList<Difference> mDifferences = new ArrayList<>();

    /**
     * Width and height of the picture displayed to the user.
     * We keep those to determine if the picture has changed
     */
    private float mPictureWidth = -1, mPictureHeight = -1;
    /**
     * Size and location of picture drawable within the image view
     */
    private Rect mPictureDrawableRect = null;

    /**
     * Create the module fragment for the given module
     * @param module Module definition
     * @return Module fragment
     */
    public static ModuleFragment newInstance(Module module) {
        // The module is stored as a Parcelable under the "module" argument key, so the fragment
        // can be rebuilt from its arguments after recreation.
        ModuleFragment moduleFragment = new DifferencesModuleFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("module", module);
        moduleFragment.setArguments(arguments);
        return moduleFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the saved start time here means that a rotation or process restore continues
        // the countdown instead of restarting it. The start time is only set to the current time
        // when nothing was restored.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_START_TIME)) {
                this.mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
        }

        if (this.mStartTime == 0) {
            this.mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A zero start time and a null list are left out of the bundle, so the restore code falls
        // back to its defaults.
        if(this.mStartTime != 0) {
            out.putLong(STATE_START_TIME, this.mStartTime);
        }
        if(this.mDifferences != null) {
            out.putParcelableArrayList(STATE_DIFFERENCES, this.mDifferences);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The start time is read again from the bundle here. The differences are only restored
        // here, before any view is built from them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_START_TIME)) {
                this.mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
            if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                this.mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        }

        // The restored list may be null if the bundle held nothing under the key. Markers are
        // added to this list later, so it must never be null.
        if(this.mDifferences == null) {
            this.mDifferences = new ArrayList<>();
        }

        this.mBackground = (ImageView) view.findViewById(R.id.background);
        this.mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        this.tvInstruction = (TextView) view.findViewById(R.id.instruction);
        this.mPicture = (ImageView) this.getView().findViewById(R.id.picture);
        this.mDifferencesContainer = (RelativeLayout) this.getView().findViewById(R.id.differences_container);
        this.mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        this.mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        this.mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        this.mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);
        this.mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        this.mFabContinueAnimator = new ClickMeAnimator(this.mFabContinue);

        // Setup click listeners
        this.mFabContinue.setOnClickListener(this);
        this.mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module, only the click listeners are set up. There is no music, no picture, no
        // gesture detection and no timer.
        if(this.mModule == null) {
            return;
        }

        // Play music
        this.playMusic();

        // Start the animation on the continue button
        this.mFabContinueAnimator.start();

        // Initialize picture width / height, and setup listener to initialize differences based on the picture's size
        this.mPictureWidth = this.mPictureHeight = -1;
        // The picture's size is unknown until layout, so the picture and markers are loaded from
        // onGlobalLayout. The -1 sentinels above make the first real layout always differ and
        // trigger a load.
        this.mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Setup the gesture listeners and detectors
        this.mDetector = new GestureDetector(getActivity(), mGestureListener);
        this.mDetector.setOnDoubleTapListener(mTapListener);
        this.mDifferencesDetector = new GestureDetector(getActivity(), mGestureListener);
        this.mDifferencesDetector.setOnDoubleTapListener(this.mDifferenceTapListener);
        // Marker views are children of this container and consume their own touches, so this
        // listener only sees taps on empty areas.
        this.mDifferencesContainer.setOnTouchListener(this.mTouchListener); // Taps on the container add new differences

        if(!Strings.isNullOrEmpty(this.mModule.instruction)) {
            MarkdownUtils.applyMarkdown(this.tvInstruction, this.mModule.instruction);
            this.mInstructionCard.setVisibility(View.VISIBLE);
        }

        this.mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(this.mModule.background)) {
            Resource background = DataProvider.getResource(this.mModule.background);
            ResourceLoader.loadPictureResource(this.getActivity(), background, this.mBackground);
        }

        if(this.mModule.timeLimit > 0) {
            this.mTimerCircle.setTimerMode(true);
            this.mTimerCircle.setIntervalTime(this.mModule.timeLimit * 1000);
            // The circle is given the time already elapsed since mStartTime, so after recreation
            // it resumes part way instead of starting full.
            this.mTimerCircle.setPassedTime(System.currentTimeMillis() - this.mStartTime, true);
            this.mTimerText.setTime(this.mModule.timeLimit * 1000, false, true);
            this.mTimerCircle.startIntervalAnimation();
            this.mTimerText.elapsedTimeStr(true, true);
            this.mTimerText.showTime(true);
            this.getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            this.mExtraUI.setVisibility(View.VISIBLE);
            if(this.mHandler != null) {
                // A zero delay starts the countdown loop on the next message. From then on the
                // runnable keeps rescheduling itself.
                this.mHandler.postDelayed(this.mUpdateTime, 0);
            }
        }

        this.applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.mModule != null && this.mModule.timeLimit > 0 && this.mHandler != null) {
            // Removing first keeps only one countdown loop on the handler; posting again without
            // this would run two loops and double the ticks.
            this.mHandler.removeCallbacks(this.mUpdateTime);
            this.mHandler.postDelayed(this.mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(this.mInstructionCard);
        Theme.getInstance().applyForCardviewText(this.tvInstruction);
        // This cast requires the extra_ui view in the layout to be a CardView.
        Theme.getInstance().apply((CardView)this.mExtraUI);
        Theme.getInstance().apply(this.mFabContinue);
        Theme.getInstance().apply(this.mTimerText);
        Theme.getInstance().apply(this.mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(this.mModuleConfirmation);
    }

    /**
     * Called when the global layout (that is of the picture) is updated.
     * If the picture size is different than when the view was loaded, we reload the picture and re-create the differences
     */
    @Override
    public void onGlobalLayout() {
        float pictureHeight = this.mPicture.getHeight();
        float pictureWidth = this.mPicture.getWidth();
        // Global layout fires on every layout pass, so work is only done when the picture view's
        // size actually changes. The load is posted rather than run inline so it runs after the
        // current layout pass.
        if(pictureWidth != this.mPictureWidth || pictureHeight != this.mPictureHeight) {
            this.mPictureWidth = pictureWidth;
            this.mPictureHeight = pictureHeight;
            if(this.mHandler != null) {
                this.mHandler.post(this.mLoadPicture);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Before Jelly Bean the removal method only existed under its older deprecated name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            //noinspection deprecation
            this.mPicture.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            this.mPicture.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onDestroy() {
        if(this.mFabContinueAnimator != null) {
            this.mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Pressing continue stops the attention animation and only shows the confirmation overlay.
        // Only fab_confirm actually submits, while cancel or a tap on the overlay hides it again.
        if(view.getId() == R.id.fab_continue) {
            if(this.mFabContinueAnimator != null) {
                this.mFabContinueAnimator.release();
            }
            this.showConfirmation();
        } else if(view.getId() == R.id.fab_confirm) {
            this.validate();
        } else if(view.getId() == R.id.fab_cancel) {
            this.dismissConfirmation();
        } else if(view.getId() == R.id.module_confirmation) {
            this.dismissConfirmation();
        }
    }

    private Runnable mUpdateTime = new Runnable() {
        public void run() {
            // Runs about every 25 ms while the handler exists, but only does timer work once a
            // start time, a module and a positive time limit are present.
            if(mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - mStartTime;
                long remainingTime = mModule.timeLimit * 1000 - elapsedTime;
                // The easing receives the elapsed time, a start value of 2000 ms, a change of
                // -1800 ms and the full duration in ms, so the result is the current tick
                // interval.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);
                // Above 10 seconds left, the second setTime flag is false; in the last 10 seconds
                // it is true.
                if (remainingTime > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else {
                    // When time runs out, the display shows zero, the buzzer plays and validate
                    // clears all handler callbacks. The return skips the repost, so the loop ends.
                    if(remainingTime <= 0){
                        if (mTimerText != null) {
                            mTimerText.setTime(0, false, true);
                        }
                        playSound(R.raw.buzzer);
                        validate();
                        return;
                    }
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                }
                // A tick plays on the first run and then whenever at least mBeepInterval ms have
                // passed since the last one.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= currentTime) {
                    mLastBeep = currentTime;
                    playSound(R.raw.timer_tick);
                }
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };

    private Runnable mLoadPicture = new Runnable() {
        @Override
        public void run() {
            // The old bitmap is cleared first, so a failed or missing load leaves the picture
            // empty.
            mPicture.setImageBitmap(null);

            if(!Strings.isNullOrEmpty(mModule.picture)) {
                Resource pictureResource = DataProvider.getResource(mModule.picture);
                String path = ResourceLoader.getBestAvailableResource(DifferencesModuleFragment.this.getActivity(), pictureResource);
                // Loading is asynchronous. If the result is null, mPictureDrawableRect keeps its
                // previous value, which may be null, and markers are neither rebuilt nor accepted
                // by handleTap.
                ResourceLoader.loadBitmap(DifferencesModuleFragment.this.getActivity(), path).setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if(result != null) {
                            float pictureRatio = ((float)result.getWidth()) / result.getHeight();
                            mPicture.setImageBitmap(result);

                            float viewPortRatio = ((float)mPicture.getWidth()) / mPicture.getHeight();

                            float pictureHeight, pictureWidth, pictureX, pictureY;

                            // This finds where the bitmap lies when scaled to fit and centred in
                            // the view. For example, a 1000x500 bitmap (ratio 2.0) in an 800x800
                            // view (ratio 1.0) is wider than the view, so its height is 1/2 * 800
                            // = 400, y = (800 - 400) / 2 = 200 and x = 0, which gives the rect (0,
                            // 200, 800, 600).
                            if(pictureRatio > viewPortRatio) {
                                pictureHeight = viewPortRatio / pictureRatio * mPicture.getHeight();
                                pictureWidth = mPicture.getWidth();
                                pictureY = (mPicture.getHeight() - pictureHeight) / 2;
                                pictureX = 0;
                            } else {
                                pictureHeight = mPicture.getHeight();
                                pictureWidth = pictureRatio / viewPortRatio * mPicture.getWidth();
                                pictureX = (mPicture.getWidth() - pictureWidth) / 2;
                                pictureY = 0;
                            }

                            mPictureDrawableRect = new Rect((int)pictureX, (int)pictureY, (int)(pictureX + pictureWidth), (int)(pictureY + pictureHeight));

                            if(mHandler != null) {
                                // Markers are rebuilt only after the rect is known, because their
                                // positions are computed from it.
                                mHandler.post(mInitializeDifferences);
                            }
                        }
                    }
                });
            }
        }
    };

    private Runnable mInitializeDifferences = new Runnable() {
        @Override
        public void run() {
            // The container is cleared first so that a size change replaces markers instead of
            // duplicating them. The views are rebuilt from mDifferences, which stays the source of
            // truth.
            mDifferencesContainer.removeAllViews();
            if(mDifferences != null && mPictureDrawableRect != null) {
                // A marker's area is one twentieth of the drawn picture's area. For an 800x400
                // rect, 320000 / 20 = 16000, and its square root is about 126.5, so the marker is
                // 126 px.
                int differenceSize = (int) Math.sqrt(mPictureDrawableRect.width() * mPictureDrawableRect.height() / 20);
                // The division is done on ints before the value is widened, so 126 gives 63, and
                // an odd size such as 127 also gives 63.
                float differenceHalfSize = differenceSize / 2;
                for(Difference difference: mDifferences) {
                    DifferenceView differenceView = new DifferenceView(DifferencesModuleFragment.this.getActivity());
                    differenceView.setColor(Theme.getInstance().colorPrimary);
                    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(differenceSize, differenceSize);
                    // Fractions are mapped back to pixels in the rect, and half the marker size is
                    // subtracted so the marker is centred on the tapped point. Restored markers
                    // appear without the grow animation used for new taps.
                    lParams.setMargins(
                            (int)(difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left - differenceHalfSize),
                            (int)(difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top - differenceHalfSize),
                            0,
                            0);
                    differenceView.setLayoutParams(lParams);
                    differenceView.setTag(difference);
                    differenceView.setOnTouchListener(mDifferenceTouchListener);
                    mDifferencesContainer.addView(differenceView);
                }
            }
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return DifferencesModuleFragment.this.mDetector.onTouchEvent(event);
        }
    };

    private View.OnTouchListener mDifferenceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touched marker is recorded before the event goes to the detector, because the
            // detector's tap callback receives no view.
            DifferencesModuleFragment.this.mCurrentDifferenceView = (DifferenceView) v;
            return DifferencesModuleFragment.this.mDifferencesDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on the down event makes the touched view consume the gesture, so the
            // detector goes on to receive the up event and can report a tap.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Nothing to do
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Nothing to do
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    };

    private GestureDetector.OnDoubleTapListener mTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap is reported only after the double-tap timeout, so new markers appear
            // with a short delay. Double taps add nothing.
            handleTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDifferenceTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(DifferencesModuleFragment.this.mCurrentDifferenceView != null) {
                final DifferenceView view = DifferencesModuleFragment.this.mCurrentDifferenceView;
                final Difference difference = (Difference)view.getTag();
                if(difference != null) {
                    // The marker leaves the data list at once, while its view stays until the
                    // shrink animation has had time to play.
                    DifferencesModuleFragment.this.mDifferences.remove(difference);
                }
                view.startShrinkAnimation();
                if(mHandler != null) {
                    // Without a handler the view is never removed from the container, even though
                    // its Difference is already gone from the list.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDifferencesContainer.removeView(view);
                        }
                    }, DIFFERENCE_REMOVAL_DELAY);
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    public void handleTap(MotionEvent e) {
        // Do not add differences before the picture is laid out
        if(this.mPictureDrawableRect == null) {
            // mPictureDrawableRect stays null until a bitmap has loaded and been measured.
            return;
        }

        Difference difference = new Difference();
        // The tap is converted to fractions of the drawn rect. For example, a tap at (400, 300) in
        // the rect (0, 200, 800, 600) gives left = 400 / 800 = 0.5 and top = (300 - 200) / 400 =
        // 0.25.
        difference.left = (e.getX() - this.mPictureDrawableRect.left) / this.mPictureDrawableRect.width();
        difference.top = (e.getY() - this.mPictureDrawableRect.top) / this.mPictureDrawableRect.height();

        // Do not add touch outside of picture
        if(difference.left < 0 || difference.left > 1 || difference.top < 0 || difference.top > 1) {
            return;
        }

        // Remove differences in excess of the number of differences in this module
        if(this.mDifferences.size() > 0 && this.mDifferences.size() >= ((DifferencesModule)this.mModule).differences.size()) {
            Difference toRemove = this.mDifferences.remove(0);
            for(int i = 0; i < this.mDifferencesContainer.getChildCount(); i ++) {
                final DifferenceView view = (DifferenceView)this.mDifferencesContainer.getChildAt(i);
                // Only the first view whose tag equals the removed Difference is animated out, and
                // the loop stops there.
                if(toRemove.equals((Difference)view.getTag())) {
                    view.startShrinkAnimation();
                    if(mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDifferencesContainer.removeView(view);
                            }
                        }, DIFFERENCE_REMOVAL_DELAY);
                    }
                    break;
                }
            }
        }

        int differenceSize = (int) Math.sqrt(this.mPictureDrawableRect.width() * this.mPictureDrawableRect.height() / 20);
        float differenceHalfSize = differenceSize / 2;
        DifferenceView differenceView = new DifferenceView(DifferencesModuleFragment.this.getActivity());
        differenceView.setColor(Theme.getInstance().colorPrimary);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(differenceSize, differenceSize);
        // Unlike restored markers, a new marker is placed from raw touch coordinates, which works
        // because the touch is reported in the coordinates of the container the marker is added
        // to.
        lParams.setMargins((int)(e.getX() - differenceHalfSize), (int)(e.getY() - differenceHalfSize), 0, 0);
        // The Difference is added after any removal, so the list never grows beyond the cap.
        this.mDifferences.add(difference);
        differenceView.setTag(difference);
        differenceView.setLayoutParams(lParams);
        differenceView.setOnTouchListener(mDifferenceTouchListener);
        this.mDifferencesContainer.addView(differenceView);
        differenceView.startGrowAnimation();
    }

    /**
     * Load the differences module's validation fragment
     */
    private void validate() {
        if (this.mHandler != null) {
            // Clearing every callback and message stops the countdown loop and any pending marker
            // removals, so the timer cannot call validate a second time.
            this.mHandler.removeCallbacksAndMessages(null);
        }
        this.releaseSoundPlayer();
        this.releaseAudioPlayer();
        try {
            // The fragment is added to the back stack so the picture can be returned to.
            // commitAllowingStateLoss lets the timer submit even after the state has been saved.
            // Any failure is only logged, and this fragment stays in place with the timer stopped.
            this.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, DifferencesModuleValidationFragment.newInstance(this.mModule, this.mDifferences))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }

    /**
     * Show the confirmation view
     */
    private void showConfirmation() {
        this.mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    /**
     * Dismiss the confirmation view
     */
    private void dismissConfirmation() {
        this.mModuleConfirmation.setVisibility(View.GONE);
    }

    /**
     * Disable going back in case of time limit
     * @return If the previous button is enabled
     */
    @Override
    public boolean canGoBack() {
        // With a time limit, going back is blocked so the countdown cannot be left and restarted.
        if(this.mModule != null) {
            if(this.mModule.timeLimit > 0) {
                return false;
            }
        }
        return super.canGoBack();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only hides a visible confirmation overlay here, and the event is still passed on to
        // the parent's handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.mModuleConfirmation.getVisibility() == View.VISIBLE) {
            this.dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back is treated the same way as a short press when the overlay is
        // showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.mModuleConfirmation.getVisibility() == View.VISIBLE) {
            this.dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
