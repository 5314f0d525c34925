/*
 * Shows the results screen that ends a multiplayer module. Per-player scores arrive as an int
 * array in the fragment arguments, or in the saved state after recreation. The screen shows their
 * average and a message picked by comparing that average to the module objective. onViewCreated
 * wires the views and calls loadScores, which posts mLoadScores on mHandler. That runnable builds
 * the sorted player rows and then calls showScore, which posts again on the big score view, so the
 * list and the big score each wait SCORE_DELAY. The continue button cancels work pending on
 * mHandler and moves to the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class MultiplayerModuleScoreFragment extends ModuleFragment<MultiplayerModule> implements View.OnClickListener {

    private static final String TAG = "MultiplayerModuleScoreFragment";

    /**
     * One Bundle key serves both the newInstance arguments and the saved instance state, so
     * onCreate reads the scores from either with the same key.
     */
    private static final String STATE_SCORES = "scores";

    /**
     * Delay in milliseconds, as postDelayed expects: once before the player rows are built and
     * again before the big score appears.
     */
    private static final int SCORE_DELAY = 250;

    private ImageView mBackground;
    private TextView tvScore;
    private TextView tvMessage;
    private LinearLayout mScoreContainer;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    /**
     * One entry per player in player order; entry i is labelled as player i + 1. loadScores reads
     * its length with no null check.
     */
    private int[] mScores;

    /**
     * The scores array stored here under STATE_SCORES is read back in onCreate on a fresh start.
     */
    public static ModuleFragment newInstance(Module module, int[] scores) {
        MultiplayerModuleScoreFragment fragment = new MultiplayerModuleScoreFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        args.putIntArray(STATE_SCORES, scores);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment uses the array it saved in
        // onSaveInstanceState; the arguments are read only when there is no saved state.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_SCORES)) {
                mScores = savedInstanceState.getIntArray(STATE_SCORES);
            }
        } else if (getArguments() != null) {
            if (getArguments().containsKey(STATE_SCORES)) {
                mScores = getArguments().getIntArray(STATE_SCORES);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray(STATE_SCORES, mScores);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiplayer_module_score, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        tvScore = view.findViewById(R.id.score);
        tvMessage = view.findViewById(R.id.message);
        mScoreContainer = getView().findViewById(R.id.scores);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mBigScore = view.findViewById(R.id.big_score);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabContinue.setOnClickListener(this);

        // With no module, the listener is still wired, but the button animation, theming and score
        // loading are all skipped.
        if (mModule == null) {
            return;
        }

        // Clears any earlier bitmap so that a module without a background leaves the view empty.
        mBackground.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource backgroundResource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), backgroundResource, mBackground);
        }

        mFabContinueAnimator.start();

        applyTheme();

        // Runs last because it writes to tvScore and tvMessage and reads mModule.objective, which
        // need the views found and the module checked above.
        loadScores();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(tvScore);
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);

        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onDetach() {
        // The guard covers a fragment whose view was never created. release can run up to three
        // times: on click, in onDetach and in onDestroy.
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            // Removes the pending mLoadScores so the player rows are not built after leaving this
            // screen.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            loadNextModule();
        }
    }

    /**
     * Labels each score with the name template and a 1-based player number, sorts the pairs,
     * replaces the container's rows with one inflated row per player, then reveals the module's
     * own score.
     */
    private Runnable mLoadScores = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            List<PlayerScore> scores = new ArrayList<>();

            for (int i = 0; i < mScores.length; i++) {
                String player = getString(R.string.multiplayer_module_score_name_template, i + 1);
                int score = mScores[i];
                scores.add(new PlayerScore(player, score));
            }

            // Highest score first
            Collections.sort(scores, new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    // Subtracting lhs from rhs gives descending order: compare(3, 7) returns 4, so
                    // 7 goes first. Collections.sort is stable, so tied players keep their
                    // numbering order.
                    return rhs.getScore() - lhs.getScore();
                }
            });

            // Clearing first means a repeated run replaces the rows instead of appending a second
            // set.
            mScoreContainer.removeAllViews();

            for (PlayerScore score : scores) {
                View item = inflater.inflate(R.layout.multiplayer_score_item, mScoreContainer, false);
                item.setBackgroundColor(Theme.getInstance().colorPrimary);

                TextView tvPlayer = item.findViewById(android.R.id.text1);
                TextView tvScore = item.findViewById(android.R.id.text2);

                tvPlayer.setText(score.getPlayer());
                tvScore.setText(getString(R.string.multiplayer_module_score_template, score.getScore()));

                mScoreContainer.addView(item);
            }

            showScore(mModule.score);
        }
    };

    /**
     * Averages in float. For example, [10, 15, 20] sums to 45 and gives 15.0, while [10, 15, 13]
     * gives 12.67, shown as 12 by the int cast. An empty array gives 0/0, which is NaN.
     */
    private void loadScores() {
        float averageScore = 0;

        for (int i = 0; i < mScores.length; i++) {
            float score = mScores[i];
            averageScore += score;
        }

        averageScore /= mScores.length;

        tvScore.setText(getString(R.string.multiplayer_module_average_score_template, (int)averageScore));

        // With a float average, 15 against an objective of 20 gives 0.75, which is good, and 6
        // against 20 gives 0.3, which is bad. Thresholds are 1 for perfect, 0.75 for good and 0.33
        // for average. An objective of 0 gives Infinity (perfect) for a positive average, or NaN
        // for a zero average, which fails every test and stays bad.
        float ratio = averageScore / mModule.objective;

        int messageId = R.string.multiplayer_module_result_bad;

        if (ratio >= 1) {
            messageId = R.string.multiplayer_module_result_perfect;
        }
        else if (ratio >= 0.75f) {
            messageId = R.string.multiplayer_module_result_good;
        }
        else if (ratio >= 0.33f) {
            messageId = R.string.multiplayer_module_result_average;
        }

        tvMessage.setText(messageId);

        // Without the inherited handler, the average and message still show, but the player rows
        // and the big score never appear.
        if (mHandler != null) {
            mHandler.postDelayed(mLoadScores, SCORE_DELAY);
        }
    }

    /**
     * Posted on mBigScore rather than mHandler, so this second SCORE_DELAY starts after the rows
     * are built.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);
                int soundId = 0;
                // A positive score shows the templated number with the ring sound. Zero or
                // negative shows the "wasted" text with the buzzer.
                if (score > 0) {
                    text = getString(R.string.module_score_template, score);
                    soundId = R.raw.score_ring;
                } else {
                    soundId = R.raw.buzzer;
                }

                playSound(soundId);

                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    /**
     * Reports false, so this results screen does not offer back navigation.
     */
    @Override
    public boolean canGoBack() {
        return false;
    }

    /**
     * Pairs a display label with a score so mLoadScores can sort both together.
     */
    public static class PlayerScore {
        private String mPlayer;
        private int mScore = 0;

        public PlayerScore(String player, int score) {
            mPlayer = player;
            mScore = score;
        }

        public String getPlayer() {
            return mPlayer;
        }

        public int getScore() {
            return mScore;
        }
    }
}
