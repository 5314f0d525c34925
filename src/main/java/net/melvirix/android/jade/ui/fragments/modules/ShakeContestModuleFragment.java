/*
 * Runs an accelerometer-based shaking contest for one or more players, one turn after another, and
 * turns the results into a module score. The start button triggers a three-second countdown polled
 * on the handler, which then starts a timed turn. The turn enables the shake sensor, plays music
 * and adds each reading's force to the running score. When time runs out, the turn's score is
 * stored for that player and, five seconds later, the next turn is prepared. After the last
 * player, solo play scores itself and moves on, while multiplayer play reports the mean result and
 * opens a score screen.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.VibrationUtil;

public class ShakeContestModuleFragment extends ModuleFragment<ShakeContestModule> implements View.OnClickListener {

    private static final String TAG = ShakeContestModuleFragment.class.getSimpleName();

    /**
     * Key used both in the fragment arguments and in the saved state for the player count.
     */
    private static final String STATE_PLAYERS = "players";

    /**
     * Set once the countdown begins; canGoBack uses it to block leaving a multiplayer game that
     * has started, and nothing in this class clears it.
     */
    private boolean mGameStarted = false;
    /**
     * Wall-clock deadline in milliseconds for whichever timer is running; 0 means no deadline, so
     * the polling runnables skip the time check and just reschedule.
     */
    private long mEndTime = 0;

    private FloatingActionButton mStartButton;
    private CircleTimerView mTimerCircle;
    private CountingTimerView mTimerText;
    private View mTimerView;
    private ImageView mBackground;
    private AudioPlayer mAudioPlayer;

    private ShakeListener mShakeListener;

    /**
     * Durations in milliseconds: the countdown before a turn, the pause between turns, the wait
     * before loading the next module, and the delay before the big score appears.
     */
    private static final int COUNTDOWN = 3000;
    private static final int TURN_INTERVAL = 5000;
    private static final int TRANSITION_DELAY = 1750;
    private static final int SCORE_DELAY = 250;

    /**
     * Number of turns; mScores has one slot per player, indexed by mCurrentPlayerIndex.
     */
    private int mPlayers = 0;
    private int mCurrentPlayerIndex = 0;
    private int[] mScores;
    /**
     * Sum of shake forces for the current turn, kept as a float so small readings add up; it is
     * truncated to int when shown or stored.
     */
    private float mCurrentScore = 0;

    private TextView tvInstruction;
    private TextView tvScore;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;
    private ClickMeAnimator mFabStartAnimator;

    /**
     * Pending music download; it is cancelled before a new one starts and when the fragment is
     * destroyed.
     */
    private Future mSoundRequest;

    public ShakeContestModuleFragment() {
    }

    /**
     * Single-player entry point.
     */
    public static ModuleFragment newInstance(Module module) {
        return newInstance(module, 1);
    }

    /**
     * Packs the module and player count into arguments, which onCreate reads back.
     */
    public static ModuleFragment newInstance(Module module, int players) {
        ShakeContestModuleFragment f = new ShakeContestModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        args.putInt(STATE_PLAYERS, players);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments so a recreated fragment keeps its player
        // count; if neither has the key, mPlayers stays 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PLAYERS)) {
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
            }
        } else {
            if (getArguments() != null && getArguments().containsKey(STATE_PLAYERS)) {
                mPlayers = getArguments().getInt(STATE_PLAYERS);
            }
        }

        // Scores are not saved, so after recreation the array starts zeroed, with one slot per
        // player.
        mScores = new int[mPlayers];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_PLAYERS, mPlayers);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shake_contest_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stops the music of an earlier player before replacing it, since the fragment object can
        // outlive its view.
        if (mAudioPlayer != null) {
            mAudioPlayer.stop("ambiance_music");
        }
        mAudioPlayer = new AudioPlayer(getActivity().getApplicationContext());

        mBackground = view.findViewById(R.id.background);
        tvInstruction = view.findViewById(R.id.instruction);
        tvScore = view.findViewById(R.id.score);
        mTimerView = view.findViewById(R.id.timer);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mStartButton = view.findViewById(R.id.fab_start);
        mBigScore = view.findViewById(R.id.big_score);

        mScoreAnimator = new ScoreTextAnimator(mBigScore);
        mFabStartAnimator = new ClickMeAnimator(mStartButton);

        mStartButton.setOnClickListener(this);

        // Preloaded so the countdown sound is ready when launchStartTimer plays it.
        mSoundPlayer.loadSound(R.raw.countdown);

        // Without a module there is no sensor listener, background or turn setup; the view stays
        // as inflated, with the start button wired.
        if (mModule == null) {
            return;
        }

        mShakeListener = new ShakeListener(getActivity());
        mShakeListener.setOnShakeListener(new OnShakeListener() {

            @Override
            public void onShake(float force) {
                // Every accelerometer reading adds its force, so the score grows with both shake
                // strength and the number of readings.
                mCurrentScore+= force;
                updateScore();
            }
        });

        // Clears any earlier picture before possibly loading the module's background.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource bg = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), bg, mBackground);
        }

        // Each new view restarts the contest from the first player.
        mCurrentPlayerIndex = 0;

        prepareTurn();

        // Drops any earlier download before starting one for the module's music; startTurn repeats
        // this with a callback that plays the file.
        cancelPendingRequests();

        if (!Strings.isNullOrEmpty(mModule.music)) {
            Resource soundRes = DataProvider.getResource(mModule.music);
            String localSoundRes = ResourceLoader.getBestAvailableResource(getActivity(), soundRes);
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), localSoundRes);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mStartButton);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().applyForCardviewText(tvScore);
    }

    @Override
    public void onDetach() {
        // The sensor is unregistered here and again in onDestroy; deactivate does nothing when
        // already inactive, so the repeat is harmless.
        if (mShakeListener != null) {
            mShakeListener.deactivate();
        }

        if (mFabStartAnimator != null) {
            mFabStartAnimator.release();
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        cancelPendingRequests();

        if (mAudioPlayer != null) {
            mAudioPlayer.stop("ambiance_music");
        }

        if (mShakeListener != null) {
            mShakeListener.deactivate();
        }

        if (mFabStartAnimator != null) {
            mFabStartAnimator.release();
        }

        super.onDestroy();
    }

    private void cancelPendingRequests() {
        if (mSoundRequest != null) {
            mSoundRequest.cancel(true);
        }
    }

    /**
     * Runs at setup and after each turn, with the sensor off and the score reset. While players
     * remain, it shows the prompt and the pulsing start button; otherwise it computes the final
     * result.
     */
    private void prepareTurn() {
        mShakeListener.deactivate();
        mCurrentScore = 0;

        if (mCurrentPlayerIndex < mPlayers) {
            updateScore();
            if (mModule.multiplayer) {
                tvInstruction.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
            } else {
                tvInstruction.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
            }

            mTimerView.setVisibility(View.INVISIBLE);
            mStartButton.setVisibility(View.VISIBLE);
            if (mFabStartAnimator != null) {
                mFabStartAnimator.start();
            }

        } else {
            // Clears all pending callbacks, including both timer runnables, before leaving this
            // screen.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            if (mModule.multiplayer) {
                // Mean score divided by the objective. For example, scores 120 and 280 with
                // objective 200 give a mean of 200 and a ratio of 1.0, so the score equals points.
                // The clamp keeps the result within 0..points even when players beat the
                // objective.
                float meanRatio = 0;
                for (int i = 0; i < mScores.length; i++) {
                    meanRatio += mScores[i];
                }
                meanRatio/= mScores.length;
                meanRatio/= mModule.objective;

                mModule.maxScore = mModule.points;
                mModule.score = (int)(meanRatio * mModule.maxScore);
                mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

                releaseSoundPlayer();
                releaseAudioPlayer();

                SessionProvider.reportModuleScoreEvent(mModule);

                // commitAllowingStateLoss lets the transaction go through even after state was
                // saved, since this runs from a delayed callback; any failure is only logged.
                try {
                    getFragmentManager().beginTransaction().replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(mModule, mScores)).addToBackStack(null).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                validate();
            }
        }
    }

    /**
     * Hides the start button and shows a COUNTDOWN-long ring and text. It then sets the deadline
     * and starts mUpdateStartTimer, which calls startTurn when the deadline passes.
     */
    private void launchStartTimer() {
        mStartButton.setVisibility(View.INVISIBLE);
        mGameStarted = true;
        tvInstruction.setText(R.string.shake_contest_message_ready);

        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(COUNTDOWN);
        mTimerCircle.setPassedTime(0, true);

        mTimerText.setTime(COUNTDOWN, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);

        mTimerView.setVisibility(View.VISIBLE);
        mEndTime = System.currentTimeMillis() + COUNTDOWN;
        mTimerCircle.startIntervalAnimation();

        if (mHandler != null) {
            mHandler.post(mUpdateStartTimer);
        }

        playSound(R.raw.countdown);
    }

    /**
     * Starts the timed turn: vibrates, starts music and runs the ring for timeLimit seconds. The
     * sensor is activated last, after the deadline is set, so only readings taken during the turn
     * count.
     */
    private void startTurn() {
        tvInstruction.setText(R.string.shake_contest_message_shake);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);

        if (mAudioPlayer != null) {
            cancelPendingRequests();

            // With module music, the track plays only once the download completes with a file;
            // otherwise the bundled track plays at once. Errors are logged and the turn goes on
            // without music.
            if (!Strings.isNullOrEmpty(mModule.music)) {
                Resource soundRes = DataProvider.getResource(mModule.music);
                String localSoundRes = ResourceLoader.getBestAvailableResource(getActivity(), soundRes);
                mSoundRequest = ResourceLoader.downloadFile(getActivity(), localSoundRes).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (file != null) {
                            try {
                                mAudioPlayer.playTrack("ambiance_music", Uri.fromFile(file), true);
                            } catch (Exception e1) {
                                Log.e(TAG, "Error loading music", e1);
                            }
                        }
                    }
                });
            } else {
                try {
                    mAudioPlayer.playTrack("ambiance_music", R.raw.shake_contest_music, true);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading music", e);
                }
            }
        }

        mTimerCircle.setTimerMode(true);
        // timeLimit is in seconds; for example, 10 gives a 10000 ms interval and deadline.
        mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
        mTimerCircle.setPassedTime(0, true);

        mTimerText.setTime(mModule.timeLimit * 1000, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);

        mStartButton.setVisibility(View.INVISIBLE);
        mTimerView.setVisibility(View.VISIBLE);
        // Resets the turn score just before the deadline is set and the sensor is activated.
        mCurrentScore = 0;
        mEndTime = System.currentTimeMillis() + mModule.timeLimit * 1000;
        mTimerCircle.startIntervalAnimation();

        if (mHandler != null) {
            mHandler.postDelayed(mUpdateTime, 0);
        }

        mShakeListener.activate();
    }

    /**
     * Runs from mUpdateTime when the deadline passes; polling and the sensor stop first, so the
     * recorded score is final.
     */
    private void endTurn() {
        mHandler.removeCallbacks(mUpdateTime);
        mShakeListener.deactivate();

        cancelPendingRequests();

        if (mAudioPlayer != null) {
            mAudioPlayer.stop("ambiance_music");
        }

        playSound(R.raw.buzzer);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);

        // Truncated, so 163.8 is stored as 163.
        mScores[mCurrentPlayerIndex] = (int)mCurrentScore;
        updateScore();

        // With objective 200: 200 or more is perfect, 150 to 199 good, 66 to 149 average, and
        // below 66 bad.
        float ratio = mCurrentScore / mModule.objective;
        int msg;

        if (ratio >= 1) {
            msg = R.string.multiplayer_module_result_perfect;
        } else if (ratio >= 0.75){
            msg = R.string.multiplayer_module_result_good;
        } else if (ratio >= .33) {
            msg = R.string.multiplayer_module_result_average;
        } else {
            msg = R.string.multiplayer_module_result_bad;
        }

        tvInstruction.setText(msg);

        // Advanced before the delayed prepareTurn, which uses the index to choose between another
        // turn and final scoring.
        mCurrentPlayerIndex++;
        mCurrentScore = 0;

        // The next turn, or the final result, follows after TURN_INTERVAL, leaving the verdict on
        // screen for five seconds.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareTurn();
                }
            }, TURN_INTERVAL);
        }
    }

    /**
     * In multiplayer, mCurrentPlayerIndex + 1 gives the one-based player number shown.
     */
    private void updateScore() {
        if (mModule.multiplayer) {
            tvScore.setText(getString(R.string.multiplayer_module_player_score_template, mCurrentPlayerIndex + 1, (int)mCurrentScore));
        } else {
            tvScore.setText(getString(R.string.multiplayer_module_solo_score_template, (int)mCurrentScore));
        }
    }

    /**
     * Polls every 25 ms while a turn runs; with ten seconds or less left, it passes true as the
     * second setTime argument. At or past the deadline it clears mEndTime, shows zero, calls
     * endTurn and stops rescheduling.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mEndTime > 0) {
                long now = System.currentTimeMillis();
                long remaining = mEndTime - now;

                if (remaining > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if (remaining > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                } else {
                    mEndTime = 0;

                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    endTurn();
                    return;
                }
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Same 25 ms polling for the countdown, without the ten-second split; on expiry it calls
     * startTurn, which sets the turn's own deadline in place of the cleared one.
     */
    private Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            if (mEndTime > 0) {
                long now = System.currentTimeMillis();
                long remaining = mEndTime - now;

                if (remaining <= 0) {
                    mEndTime = 0;

                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    startTurn();
                    return;

                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                }
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, 25);
            }
        }
    };
    
    @Override
    public void onClick(View v) {
        // Only the start button is handled; it stops the pulse animation before the countdown.
        switch (v.getId()) {
            case R.id.fab_start:
                if (mFabStartAnimator != null) {
                    mFabStartAnimator.stop();
                }
                launchStartTimer();
                break;
        }
    }

    /**
     * Solo final scoring uses the first slot. For example, 150 with objective 200 and points 100
     * gives ratio 0.75 and score 75, clamped to 0..100. The score is then reported and shown, and
     * the next module loads after TRANSITION_DELAY.
     */
    private void validate() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        float ratio = (float)(mScores[0]) / (mModule.objective);

        mModule.maxScore = mModule.points;
        mModule.score = (int)(ratio * mModule.maxScore);
        mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

        SessionProvider.reportModuleScoreEvent(mModule);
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
     * After SCORE_DELAY, animates the big score text, with the ring sound for a positive score or
     * the buzzer and the wasted message for zero.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {

                String msg;
                int sound;

                if (score > 0) {
                    msg = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                } else {
                    msg = getString(R.string.module_score_wasted);
                    sound = R.raw.buzzer;
                }

                playSound(sound);
                mScoreAnimator.start(msg);
            }
        }, SCORE_DELAY);
    }

    /**
     * Back navigation is allowed only in multiplayer before the countdown starts; solo play never
     * allows it.
     */
    @Override
    public boolean canGoBack() {
        if (mModule != null && mModule.multiplayer) {
            return !mGameStarted;
        } else {
            return false;
        }
    }

    public interface OnShakeListener {
        void onShake(float force);
    }

    /**
     * Converts accelerometer readings into shake forces: each event's force is the sum of the
     * absolute per-axis changes since the previous event, divided by 100.
     */
    public static class ShakeListener implements SensorEventListener
    {
        private SensorManager mSensorManager;
        /**
         * Previous reading for each axis. Starting at -1 means the first event is measured against
         * -1 on every axis, and the values carry over across deactivate and activate.
         */
        private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
        private Context mContext;
        private OnShakeListener mShakeListener;


        public ShakeListener(Context context) {
            mContext = context;
        }

        public void setOnShakeListener(OnShakeListener listener)
        {
            this.mShakeListener = listener;
        }

        /**
         * Fetches the sensor service on every call and registers at game rate with the default
         * accelerometer; throws if the service is unavailable.
         */
        public void activate() {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                throw new UnsupportedOperationException("Sensors not supported");
            }
            Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Nulling the manager makes repeated calls do nothing until the next activate.
         */
        public void deactivate() {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if  (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

            // For example, changes of 2, 1 and 3 give 6 / 100 = 0.06 added to the score.
            float dX = Math.abs(event.values[0] - mLastX);
            float dY = Math.abs(event.values[1] - mLastY);
            float dZ = Math.abs(event.values[2] - mLastZ);

            if (mShakeListener !=  null) {
                mShakeListener.onShake(Math.abs(dX + dY + dZ) / 100);
            }

            // Stored after notifying, so the next event's change is measured from this reading.
            mLastX = event.values[0];
            mLastY = event.values[1];
            mLastZ = event.values[2];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
