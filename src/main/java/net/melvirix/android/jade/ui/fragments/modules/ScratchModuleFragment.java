/*
 * Runs a scratch-off step: the user rubs away a cover (a flat theme colour, or a loaded foreground
 * bitmap) over a background picture, and the step is scored once scratch progress reaches the
 * module's objective or the time limit runs out. onCreate fixes the start time, and restores it
 * from saved state so a recreated fragment keeps counting from the same moment. onViewCreated
 * binds the views and, when there is a time limit, starts a runnable on mHandler that polls every
 * 25 ms to update the countdown and play ticks that speed up. Both the scratch listener and the
 * timer lead into validate, which scores and reports the module, shows the score, then loads the
 * next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.ScratchImageView;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ScratchModuleFragment extends ModuleFragment<ScratchModule> implements ScratchImageView.ScratchListener {
    private static final String TAG = ScratchModuleFragment.class.getSimpleName();

    private static final String STATE_START_TIME = "start_time";
    /**
     * Milliseconds before the score text appears, and before the next module loads.
     */
    private static final int SCORE_DELAY = 250;
    private static final int TRANSITION_DELAY = 1750;

    /**
     * Tick spacing shrinks from this value toward BEEP_INTERVAL_MIN as the time limit is used up.
     */
    private static final int BEEP_INTERVAL_MAX = 2000; // ms
    private static final int BEEP_INTERVAL_MIN = 200; // ms
    /**
     * Zero means no start time yet; onCreate replaces it with the current time.
     */
    private long mStartTime = 0;
    /**
     * Zero means no tick has played yet, so the first timer pass ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    private ImageView mBackground;
    private ScratchImageView mScratch;
    private CardView instructionCard;
    private TextView tvInstruction;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    /**
     * Set by the first validate; later calls skip scoring and go straight to the next module.
     */
    private boolean mValidated;

    public static ModuleFragment newInstance(Module module) {
        ModuleFragment f = new ScratchModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A start time in saved state wins, so elapsed time survives recreation.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Zero is the unset marker, so it is not stored.
        if(mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scratch_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = (ImageView) view.findViewById(R.id.background);
        mScratch = (ScratchImageView) view.findViewById(R.id.scratch);

        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);

        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);

        mBigScore = (TextView) view.findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        // Without a module the views are bound, but no content, listener or timer is set up.
        if(mModule == null) {
            return;
        }

        playMusic();

        // The cover starts as a plain primary-colour drawable. With a foreground, the background
        // stays hidden until the bitmap load calls back. A null result keeps the colour cover, and
        // the background is shown either way.
        mScratch.setImageDrawable(new ColorDrawable(Theme.getInstance().colorPrimary));
        if(!Strings.isNullOrEmpty(mModule.foreground)) {
            mBackground.setVisibility(View.GONE);

            Resource foreground = DataProvider.getResource(mModule.foreground);
            String url = ResourceLoader.getBestAvailableResource(getActivity(), foreground);

            ResourceLoader.loadBitmap(getActivity(), url).setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if(result != null) {
                        mScratch.setImageBitmap(result);
                    }

                    mBackground.setVisibility(View.VISIBLE);
                }
            });
        }

        // Clears any earlier bitmap before the optional background load.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource background = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        mScratch.setScratchObjective(mModule.objective);
        mScratch.setScratchListener(this);

        MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);

        // timeLimit is in seconds, hence the * 1000. The circle is given the time already passed:
        // if recreated 12 s into a 30 s limit, it resumes at 12000 of 30000 ms.
        if(mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(mModule.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            // A zero delay starts the polling loop on the handler's next turn.
            if(mHandler != null) {
                mHandler.postDelayed(mUpdateTime, 0);
            }
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);

        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onScratchProgress(ScratchImageView imageView, float percentage, float progress) {
        // Can fire again after validation, so only the first reach of the objective validates.
        if (!mValidated && progress >= mModule.objective) {
            validate();
        }
    }

    /**
     * Reposts itself every 25 ms until validate clears the handler. If the start time, module or
     * time limit is missing, it does nothing but still reposts.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if(mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - mStartTime;
                long remaining = mModule.timeLimit * 1000 - elapsed;

                // Arguments are elapsed time, start value 2000, change -1800 and duration in ms,
                // so the interval is eased from 2000 toward 200 ms across the limit.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);

                // Above 10000 ms remaining, the text is set with the second flag false. Within the
                // last 10000 ms it is set with true.
                if(remaining > 10000) {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if(remaining <= 0) {
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                }

                // Ticks on the first pass or once the current interval has passed: with a 2000 ms
                // interval and the last tick at t=1000, the next comes at t≥3000.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            if(mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Clears every pending handler callback first, which stops the polling timer before scoring.
     */
    private void validate() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        mTimerCircle.stopIntervalAnimation();

        if(mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        mModule.score = 0;
        mModule.maxScore = mModule.points;

        // Progress is divided by the larger of progress and objective. At or past the objective
        // this gives 1.0 and full points. Below it the score is proportional: objective 0.6 and
        // progress 0.3 give 0.5, so 50 of 100 points. If both are 0, the result is NaN, which the
        // int cast turns into 0.
        float progress = mScratch.getScratchProgress();
        float percent = progress / Math.max(progress, mModule.objective);
        mModule.score = (int) (percent * mModule.points);
        mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

        // Reported before the score is displayed.
        SessionProvider.reportModuleScoreEvent(mModule);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        showScore(mModule.score);

        // Without a handler there is no automatic move to the next module.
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
     * Posted on the score view rather than mHandler, so clearing the handler does not cancel it. A
     * score of 0 shows the wasted text with the buzzer; anything higher shows the templated score
     * with the ring.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreText = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;

                if(score > 0) {
                    scoreText = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }

                playSound(sound);
                mScoreAnimator.start(scoreText);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // A timed module blocks back navigation; an untimed one defers to the base class.
        if (mModule != null && mModule.timeLimit > 0) {
            return false;
        }

        return super.canGoBack();
    }
}
