/*
 * Shows the result of a multiple-choice question and scores it once. The displayed proposition
 * order and the chosen texts arrive in the arguments. After a 300 ms delay it redraws the
 * propositions, marking correct ones with the confirm colour and wrongly chosen ones with the
 * error colour, then scores the module, reports the score to SessionProvider and animates the
 * score text. Continue moves to the next module, and back navigation is always refused.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class MCQModuleValidationFragment extends ModuleFragment<MCQModule> implements View.OnClickListener {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String STATE_PROPOSITIONS = "propositions";
    private static final String STATE_ANSWERS = "answers";
    private static final String TAG = "MCQModuleValidationFragment";
    /**
     * Milliseconds before the score message and sound appear.
     */
    private static final int SCORE_DELAY = 250;

    private ImageView mBackground;
    private TextView tvInstruction;
    private TextView mBigScore;
    private ViewGroup mPropositionContainer;
    private FloatingActionButton mFabContinue;

    private ArrayList<String> mPropositions = new ArrayList<>();
    private ArrayList<String> mAnswers = new ArrayList<>();
    
    private ClickMeAnimator mFabContinueAnimator;

    private ScoreTextAnimator mScoreAnimator;

    /**
     * Set by the first validate(); a later call moves straight to the next module instead of
     * scoring again.
     */
    private boolean mValidated;

    public static ModuleFragment newInstance(Module module, ArrayList<String> propositions, ArrayList<String> answers) {
        MCQModuleValidationFragment fragment = new MCQModuleValidationFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        args.putStringArrayList(STATE_PROPOSITIONS, propositions);
        args.putStringArrayList(STATE_ANSWERS, answers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Argument lists replace the empty defaults; a missing key leaves its list empty.
        if(getArguments() != null) {
            if(getArguments().containsKey(STATE_ANSWERS)) {
                mAnswers = getArguments().getStringArrayList(STATE_ANSWERS);
            }
            if(getArguments().containsKey(STATE_PROPOSITIONS)) {
                mPropositions = getArguments().getStringArrayList(STATE_PROPOSITIONS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mcq_module_validation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = view.findViewById(R.id.background);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mPropositionContainer = view.findViewById(R.id.propositions);
        mBigScore = view.findViewById(R.id.big_score);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabContinue.setOnClickListener(this);

        if (mModule == null) {
            return;
        }

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(mModule.background)) {
            Resource res = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), res, mBackground);
        }

        // The instruction is applied with no emptiness check, unlike in the question fragment.
        MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);

        if(mHandler != null) {
            mHandler.postDelayed(mLoadPropositions, 300);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Reads the instruction card from getView(), so it must run after the view exists, as it
        // does at the end of onViewCreated.
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.instruction_card));
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onDestroy() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    /**
     * Draws the propositions in the order received, each on the primary colour by default, then
     * triggers scoring.
     */
    private Runnable mLoadPropositions = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            mPropositionContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_wave_scale));
            mPropositionContainer.removeAllViews();
            for(String prop: (ArrayList<String>) mPropositions.clone()) {
                View v = inflater.inflate(R.layout.mcq_proposition_item, mPropositionContainer, false);
                Theme.getInstance().applyCheckStates(v);
                TextView tv = v.findViewById(android.R.id.title);
                tv.setText(prop);
                v.setBackgroundColor(Theme.getInstance().colorPrimary);
                // Every correct proposition gets the confirm colour, chosen or not; a chosen wrong
                // one gets the error colour; the rest keep the primary colour.
                if(mModule.answers != null && mModule.answers.contains(prop)) {
                    if(mAnswers != null && mAnswers.contains(prop)) {
                        v.setBackgroundColor(Theme.getInstance().colorConfirm);
                    } else {
                        v.setBackgroundColor(Theme.getInstance().colorConfirm);
                    }
                } else if(mAnswers != null && mAnswers.contains(prop)) {
                    v.setBackgroundColor(Theme.getInstance().colorError);
                }
                v.setTag(prop);
                mPropositionContainer.addView(v);
            }
            // Scoring runs only after the list is drawn.
            validate();
        }
    };

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            loadNextModule();
        }
    }

    /**
     * The maximum is the number of correct answers times points; each chosen correct text adds
     * points and each wrong one subtracts them. Example: 2 correct answers at 10 points give a
     * maximum of 20, and choosing both plus one wrong scores 20 - 10 = 10.
     */
    private void validate() {
        if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if(mValidated) {
            loadNextModule();
            return;
        }
        mValidated = true;
        mModule.score = 0;
        mModule.maxScore = (mModule.answers != null ? mModule.answers.size() : 0) * mModule.points;
        if(mAnswers != null) {
            for(String a: mAnswers) {
                if(mModule.answers != null && mModule.answers.contains(a)) {
                    mModule.score += mModule.points;
                } else {
                    mModule.score -= mModule.points;
                }
            }
        }
        // Clamps the score to 0..maxScore, so a module with no correct answers always scores 0.
        mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);
        SessionProvider.reportModuleScoreEvent(mModule);
        showScore(mModule.score);
    }

    /**
     * Posts on the score view after SCORE_DELAY. A score of 0 shows the wasted message with the
     * buzzer; a positive score fills the template and plays the ring.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;
                if(score > 0) {
                    message = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }

                playSound(sound);
                mScoreAnimator.start(message);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // The result screen never allows going back.
        return false;
    }
}
