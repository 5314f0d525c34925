/*
 * Runs a timed touch game for one module, once per player, and turns the results into the module
 * score. Loading happens in three passes: the spinner and touch routing go up on the UI thread,
 * resources download and the SlasherModel is built in the background, then the first turn is
 * prepared. Each turn follows a fixed order: prepareTurn shows the start button, onClick starts a
 * 3-second countdown polled by mUpdateStartTimer, startTurn begins play polled by mUpdateTime, and
 * endTurn records the score and schedules the next prepareTurn. The model reports score and sound
 * changes back through the shared EventBus.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.slasher.SlasherModel;
import net.melvirix.android.jade.game.slasher.SlasherView;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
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

public class SlasherModuleFragment extends GameModuleFragment<SlasherModule>
        implements EventBus.EventBusListener, View.OnClickListener {
    private static final String TAG = "SlasherModuleFragment";
    private static final String STATE_PLAYERS = "players";
    /**
     * Milliseconds between showing the single-player score and calling loadNextModule.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Milliseconds between a turn's result text and the next prepareTurn call.
     */
    private static final int TURN_INTERVAL = 5000;
    /**
     * Length in milliseconds of the pre-turn countdown, used both for the timer widgets and for
     * the mEndTime deadline.
     */
    private static final int COUNTDOWN = 3000;

    /**
     * Milliseconds before the big score animation and its sound start.
     */
    private static final int SCORE_DELAY = 250;

    /**
     * The tick sound's interval goes from BEEP_INTERVAL_MAX at the start of a turn toward
     * BEEP_INTERVAL_MIN at the time limit, so ticks speed up as time runs out.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    private CountingTimerView mTimerText;
    private View mTimerView;
    private ImageView mBackground;
    private ProgressBar mProgress;
    private TextView mBigScore;
    private CardView instructionCard;
    private TextView tvScore;
    private TextView tvInstruction;
    private boolean mValidated;
    private CircleTimerView mTimerCircle;

    private FloatingActionButton mStartButton;
    private ClickMeAnimator mFabStartAnimator;

    private ScoreTextAnimator mScoreAnimator;

    /**
     * Wall-clock start of the running turn; 0 means no turn is being timed, so mUpdateTime keeps
     * polling without doing anything.
     */
    private long mStartTime = 0;
    /**
     * 0 means no tick has played yet, so the first mUpdateTime pass with a running turn ticks at
     * once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Set to true when a countdown begins and never cleared here; canGoBack uses it to stop
     * multiplayer back navigation once play has started.
     */
    private boolean mGameStarted = false;
    /**
     * Deadline of the pre-turn countdown in wall-clock milliseconds; 0 means no countdown is
     * running.
     */
    private long mEndTime = 0;
    /**
     * Number of turns to play; stays 0 if neither the saved state nor the arguments carry
     * STATE_PLAYERS.
     */
    private int mPlayers = 0;
    /**
     * Index into mScores of the player whose turn is next or running; when it equals mPlayers, all
     * turns are done.
     */
    private int mCurrentPlayerIndex = 0;
    private int[] mScores;
    /**
     * Latest score pushed by the model through EVENT_SCORE; endTurn copies it into mScores.
     */
    private int mCurrentScore = 0;

    private EventBus mEventBus;

    private SlasherModel mGameModel;
    private SlasherView mGameView;

    /**
     * Single-player entry point, the same as asking for one player.
     */
    public static ModuleFragment newInstance(net.melvirix.android.jade.models.modules.Module module) {
        return newInstance(module, 1);
    }

    /**
     * The module and the player count travel as fragment arguments, so the fragment can be
     * recreated by the framework without constructor parameters.
     */
    public static ModuleFragment newInstance(net.melvirix.android.jade.models.modules.Module module, int players) {
        SlasherModuleFragment fragment = new SlasherModuleFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("module", module);
        arguments.putInt(STATE_PLAYERS, players);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so the player count survives recreation;
        // the scores themselves are not saved and start again at zero.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PLAYERS))
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
        } else {
            if (getArguments() != null && getArguments().containsKey(STATE_PLAYERS))
                mPlayers = getArguments().getInt(STATE_PLAYERS);
        }

        mEventBus = EventBus.getInstance();
        // One slot per player, sized only after mPlayers is known.
        mScores = new int[mPlayers];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_PLAYERS, mPlayers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slasher_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = (ImageView) view.findViewById(R.id.background);
        mStartButton = (FloatingActionButton) view.findViewById(R.id.fab_start);
        mGameView = (SlasherView) view.findViewById(R.id.game);
        mProgress = (android.widget.ProgressBar) view.findViewById(android.R.id.progress);
        tvScore = (TextView) view.findViewById(R.id.score);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mTimerView = view.findViewById(R.id.timer);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mBigScore = (TextView) view.findViewById(R.id.big_score);

        mScoreAnimator = new ScoreTextAnimator(mBigScore);
        mFabStartAnimator = new ClickMeAnimator(mStartButton);

        mStartButton.setOnClickListener(this);

        // Loaded before the mModule check, so the countdown sound is registered even when the
        // method returns early.
        mSoundPlayer.loadSound(R.raw.countdown);

        if(mModule == null) {
            return;
        }

        // A non-positive limit becomes 10 seconds; the timers multiply it by 1000, so a turn then
        // lasts 10000 ms.
        if (mModule.timeLimit <= 0) {
            mModule.timeLimit = 10;
        }

        // Clears any old image before the module background, if any, is loaded into the view.
        mBackground.setImageBitmap(null);

        if(!Strings.isNullOrEmpty(mModule.background)) {
            Resource r = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), r, mBackground);
        }

        // These debug flags are static, so test mode turns on position and collision-box drawing
        // for every game view while set.
        Debug.DRAW_POSITIONS = mModule.testMode;
        Debug.DRAW_COLLISION_BOXES = mModule.testMode;
        updateScore();

        // onViewCreated already runs on the UI thread, so Activity.runOnUiThread runs loadGame at
        // once instead of queuing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadGame();
            }
        });

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the refresh handler that drives the game view after the fragment returns to the
        // foreground.
        resume();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mStartButton);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyAccent(mBigScore);

        CardView card = (CardView) getView().findViewById(R.id.score_card);
        Theme.getInstance().apply(card);
        Theme.getInstance().applyForCardviewText(tvScore);

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumeAfterLoading = false;
        pause();
    }

    @Override
    protected void resume() {
        super.resume();
        if(uiRefreshHandler != null)
            uiRefreshHandler.start(mGameView);
    }

    @Override
    public void onDestroy() {
        if(mFabStartAnimator != null)
            mFabStartAnimator.stop();
        super.onDestroy();
    }

    @Override
    protected void onDestroyHelper() {
        if(mGameView != null)
            mGameView.setModel(null);
        mGameModel = null;
    }

    @Override
    public void update(float delta) {
        if (!isPaused) {
            if (mGameModel != null) {
                mGameModel.update((long) delta);
            }
        }
    }

    @Override
    protected void firstPassLoadOnUiThread() {
        mProgress.setVisibility(View.VISIBLE);
        mGameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(v, event);
            }
        });
    }

    @Override
    protected void secondPassLoadOnBackgroundThread() {
        super.secondPassLoadOnBackgroundThread();
        // First, download all resources in background

        if(!Strings.isNullOrEmpty(mModule.background)) {
            Resource backgroundResource = DataProvider.getResource(mModule.background);
            String backgroundUrl = ResourceLoader.getBestAvailableResource(getActivity(), backgroundResource);
            ResourceLoader.downloadFileSync(getActivity(), backgroundUrl);
        }

        if(!Strings.isNullOrEmpty(mModule.music)) {
            Resource musicResource = DataProvider.getResource(mModule.music);
            String musicUrl = ResourceLoader.getBestAvailableResource(getActivity(), musicResource);
            ResourceLoader.downloadFileSync(getActivity(), musicUrl);
        }

        if(mModule.entities != null) {
            for (SlasherEntity e : mModule.entities) {
                if(e.normalFrames != null) {
                    for (String frame : e.normalFrames) {
                        String r = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(frame));
                        ResourceLoader.downloadFileSync(getActivity(), r);
                    }
                }

                if(e.slashedFrames != null) {
                    for (String frame : e.slashedFrames) {
                        String r = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(frame));
                        ResourceLoader.downloadFileSync(getActivity(), r);
                    }
                }

                if(e.sounds != null) {
                    for (String sound : e.sounds) {
                        String r = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(sound));
                        ResourceLoader.downloadFileSync(getActivity(), r);
                    }
                }
            }
        }

        // Removes every listener from the shared bus before registering this fragment, so model
        // events reach only this fragment; the model gets the application context rather than the
        // activity.
        mEventBus.clearListeners();
        mEventBus.register(this);
        mGameModel = new SlasherModel(getActivity().getApplicationContext(), mModule);
        mGameView.setModel(mGameModel);
    }

    @Override
    protected void finalPassLoadOnUiThread() {
        onFinishedLoading();
        mProgress.setVisibility(View.GONE);
        mCurrentPlayerIndex = 0;
        prepareTurn();
    }

    /**
     * Pauses play and resets the model. If a player is still to play, it shows the ready message
     * and the pulsing start button. Otherwise it finishes the module, through the multiplayer
     * score screen or through validate.
     */
    private void prepareTurn() {
        pause();

        if (mGameModel != null)
            mGameModel.reset();

        if (mCurrentPlayerIndex < mPlayers) {
            mCurrentScore = 0;
            updateScore();

            if (mModule.multiplayer)
                tvScore.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, (mCurrentPlayerIndex + 1)));
            else
                tvScore.setText(R.string.multiplayer_module_message_solo_prepare_yourself);

            mTimerView.setVisibility(View.INVISIBLE);
            mStartButton.setVisibility(View.VISIBLE);
            if(mFabStartAnimator != null)
                mFabStartAnimator.start();

            if (!Strings.isNullOrEmpty(mModule.instruction)) {
                MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
                instructionCard.setVisibility(View.VISIBLE);
            } else {
                instructionCard.setVisibility(View.GONE);
            }
        } else {
            // Drops every pending runnable, including the timer loops, before leaving the game.
            if(mHandler != null)
                mHandler.removeCallbacksAndMessages(null);

            if (mModule.multiplayer) {
                // The module score is the average player score as a share of the objective, scaled
                // by points and clamped to the range from 0 to points. Example: scores 6 and 10,
                // objective 8, points 100 give an average of 8, a ratio of 1.0 and a score of 100;
                // scores 12 and 12 give 150, which is clamped to 100.
                float score = 0;
                for (int i = 0; i < mScores.length; i++) {
                    score += mScores[i];
                }

                float scoreRatio = score / mScores.length / mModule.objective;
                mModule.maxScore = mModule.points;
                mModule.score = (int)(scoreRatio * mModule.maxScore);
                mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

                // Both players are released before the fragment is replaced by the score screen.
                releaseSoundPlayer();
                releaseAudioPlayer();

                SessionProvider.reportModuleScoreEvent(mModule);
                // commitAllowingStateLoss lets the replacement go through even after state has
                // been saved; any exception is only logged.
                try {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(mModule, mScores))
                            .addToBackStack(null).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                validate();
            }
        }
    }

    /**
     * Starts the countdown: the circle and the text both count down COUNTDOWN ms, and
     * mUpdateStartTimer polls mEndTime until it passes, then calls startTurn.
     */
    private void launchStartTimer() {
        tvScore.setText(R.string.slasher_message_ready);
        mStartButton.setVisibility(View.INVISIBLE);
        instructionCard.setVisibility(View.GONE);

        mGameStarted = true;
        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(COUNTDOWN);
        mTimerCircle.setPassedTime(0, true);
        mTimerText.setTime(COUNTDOWN, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);

        mTimerView.setVisibility(View.VISIBLE);

        mEndTime = System.currentTimeMillis() + COUNTDOWN;

        mTimerCircle.startIntervalAnimation();

        if(mHandler != null)
            mHandler.post(mUpdateStartTimer);

        playSound(R.raw.countdown);
    }

    /**
     * Starts the timed play phase. The timers are set to timeLimit seconds and mUpdateTime is
     * posted, then the game view is shown, the model is reset and set to PLAYING, and the handlers
     * and refresh resume. Music is requested last.
     */
    private void startTurn() {
        updateScore();

        mStartTime = System.currentTimeMillis();

        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
        // Measured right after mStartTime is set, so the elapsed time passed in is about 0 and the
        // circle starts full.
        mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
        mTimerText.setTime(mModule.timeLimit * 1000, false, true);

        mTimerCircle.startIntervalAnimation();

        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);

        mStartButton.setVisibility(View.INVISIBLE);
        instructionCard.setVisibility(View.GONE);

        mTimerView.setVisibility(View.VISIBLE);

        if(mHandler != null)
            mHandler.postDelayed(mUpdateTime, 0);
        if (mGameView != null)
            mGameView.setVisibility(View.VISIBLE);

        if (mGameModel != null) {
            mGameModel.reset();
            mGameModel.setState(SlasherModel.State.PLAYING);
        }

        startHandlers();
        resume();

        if (!Strings.isNullOrEmpty(mModule.music)) {
            Resource musicResource = DataProvider.getResource(mModule.music);
            String musicUrl = ResourceLoader.getBestAvailableResource(getActivity(), musicResource);
            // Music is fetched asynchronously and is played only if a file arrives and the audio
            // player has not been stopped meanwhile; playback errors are only logged.
            final int stopCount = mAudioStopCount;
            ResourceLoader.downloadFile(getActivity(), musicUrl).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    if (file != null && stopCount == mAudioStopCount) {
                        try {
                            mAudioPlayer.playTrack("ambiance_music", Uri.fromFile(file), true);
                        } catch(Exception ex) {
                            Log.e(TAG, "Error loading music", ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Polls every 25 ms. Once the deadline passes, it zeroes mEndTime, shows 0 and calls
     * startTurn, and stops rescheduling itself, so exactly one startTurn follows each countdown.
     */
    private Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            if (mEndTime > 0) {
                long time = System.currentTimeMillis();
                long remaining = mEndTime - time;


                if (remaining <= 0) {
                    mEndTime = 0;
                    if (mTimerText != null)
                        mTimerText.setTime(0, false, true);
                    startTurn();
                    return;
                } else {
                    if (mTimerText != null)
                        mTimerText.setTime(remaining, false, true);
                }
            }

            // Timing hook
            if(mHandler != null)
                mHandler.postDelayed(this, 25);
        }
    };

    /**
     * Polls every 25 ms while a turn runs. It updates the remaining time, the tick interval and
     * the tick sound, and calls endTurn once when the time limit is reached.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long time = System.currentTimeMillis();
                long elapsed = (time - mStartTime);
                long remaining = mModule.timeLimit * 1000 - elapsed;

                // The easing receives elapsed time, start value 2000, change -1800 and duration
                // timeLimit*1000, which moves the interval from 2000 ms toward 200 ms over the
                // turn.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);

                // During the last 10000 ms, the second setTime argument switches to true, changing
                // how the remaining time is displayed.
                if (remaining > 10000) {
                    if (mTimerText != null)
                        mTimerText.setTime(remaining, false, true);
                } else {
                    if (remaining <= 0) {
                        // Zeroing mStartTime stops the timing branch; the return then ends the
                        // loop without a repost.
                        mStartTime = 0;

                        if (mTimerText != null)
                            mTimerText.setTime(0, false, true);
                        endTurn();
                        return;
                    } else {
                        if (mTimerText != null)
                            mTimerText.setTime(remaining, true, true);
                    }
                }

                // A tick plays when none has played yet or when at least mBeepInterval ms have
                // passed since the last one.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= time) {
                    mLastBeep = time;
                    playSound(R.raw.timer_tick);
                }
            }

            // Timing hook
            if(mHandler != null)
                mHandler.postDelayed(this, 25);
        }
    };

    /**
     * Ends the current turn. It stops the play timer, hides and resets the game, stops the music
     * and gives buzzer and vibration feedback. It then stores the player's score, shows a rating
     * and schedules the next prepareTurn after TURN_INTERVAL.
     */
    private void endTurn() {
        mHandler.removeCallbacks(mUpdateTime);

        int finalScore = mCurrentScore;
        if (mGameView != null)
            mGameView.setVisibility(View.GONE);

        if (mGameModel != null)
            mGameModel.reset();

        pause();

        if(mAudioPlayer != null)
            mAudioPlayer.stop("ambiance_music");
        playSound(R.raw.buzzer);
        VibrationUtil.vibratePattern(getActivity(), 0L, 100L);

        mScores[mCurrentPlayerIndex] = finalScore;

        // The objective is floored at 1 so the division cannot be by zero. Example: with objective
        // 20, a score of 16 gives 0.8, rated good; a score of 6 gives 0.3, rated bad.
        float finalRatio = (float) finalScore / Math.max(mModule.objective, 1);
        int scoreStr;
        if (finalRatio >= 1)
            scoreStr = R.string.multiplayer_module_result_perfect;
        else if (finalRatio >= 0.75)
            scoreStr = R.string.multiplayer_module_result_good;
        else if (finalRatio >= 0.33)
            scoreStr = R.string.multiplayer_module_result_average;
        else
            scoreStr = R.string.multiplayer_module_result_bad;

        tvScore.setText(scoreStr);

        // Advanced before the delayed prepareTurn runs, so after the last player prepareTurn sees
        // the index equal to mPlayers and finishes the module.
        mCurrentPlayerIndex++;
        if(mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareTurn();
                }
            }, TURN_INTERVAL);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_start) {
            if(mFabStartAnimator != null)
                mFabStartAnimator.stop();
            launchStartTimer();
        }
    }

    @Override
    public void onEventReceived(int event, Object args) {
        if(isDestroyed)
            return;

        // The score event carries the new score as an Integer, the sound event a sound name as a
        // String, the state event a model state.
        if (event == SlasherModel.EVENT_SCORE) {
            // Score changed
            mCurrentScore = (Integer) args;
            getActivity().runOnUiThread(this::updateScore);
        } else if (event == SlasherModel.EVENT_SOUND) {
            // Sound requested
            playAudio((String) args, false);
        } else if (event == SlasherModel.EVENT_STATE && (SlasherModel.State) args != SlasherModel.State.WAITING) {
            // State changes need no handling here
        }
    }

    /**
     * Once the model exists, every touch goes to it and counts as consumed; before that, the touch
     * is left to other handlers.
     */
    public boolean onTouchEvent(View v, MotionEvent event) {
        if (mGameModel != null) {
            mGameModel.touch(v, event);
            return true;
        }

        return false;
    }

    /**
     * Gives the single-player result. The first call computes, reports and shows the score, then
     * schedules loadNextModule after TRANSITION_DELAY; any later call goes straight to
     * loadNextModule.
     */
    private void validate() {
        isPaused = true;

        if (mGameModel != null)
            mGameModel.setState(SlasherModel.State.GAME_OVER);

        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mValidated) {
            loadNextModule();
            return;
        } else {
            mValidated = true;
        }

        // A negative score is raised to 0 before the ratio is taken. Example: score 15, objective
        // 10 and points 50 give a ratio of 1.5 and 75 points, which is capped at 50.
        float scoreRatio = Math.max((float)mScores[0], 0) / mModule.objective;
        mModule.maxScore = mModule.points;
        mModule.score = (int)(scoreRatio * mModule.points);
        mModule.score = Math.min(mModule.score, mModule.maxScore);

        SessionProvider.reportModuleScoreEvent(mModule);
        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        showScore(mModule.score);

        if(mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
    }


    private void updateScore() {

        tvScore.setText(getString(R.string.slasher_score_template, mCurrentScore));
    }

    /**
     * Runs SCORE_DELAY ms later. A score of 0 or less shows the wasted text with the buzzer; a
     * positive score shows the score template with the ring sound.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreStr = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;
                if (score > 0) {
                    scoreStr = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }
                playSound(sound);
                mScoreAnimator.start(scoreStr);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        if (mModule != null && mModule.multiplayer) {
            return !mGameStarted;
        } else {
            return false;
        }
    }
}
