/*
 * Runs one timed or untimed quiz question as a fragment: it shows the instruction, takes a typed
 * or date-picked answer, asks for confirmation, scores the answer and then moves to the next
 * module. Input flows from the edit field, the date dialog or the continue button into
 * checkAnswer, then through the confirmation overlay into validate, which scores against the
 * module's answers, reports the score and schedules loadNextModule. A self-reposting mUpdateTime
 * runnable drives the countdown and tick sounds from mStartTime, and calls validate when time runs
 * out. mHandler carries the timer loop, the message reset and the delayed transition, so clearing
 * its callbacks in validate stops all three at once.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.text.Collator;
import java.util.Calendar;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.QuizzModule;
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

public class QuizzModuleFragment extends ModuleFragment<QuizzModule>
    implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        DatePickerDialog.OnDateSetListener {

    private static final String TAG = QuizzModuleFragment.class.getSimpleName();

    /**
     * Wait in milliseconds between showing the score and loading the next module.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Wait in milliseconds before the score text and sound appear.
     */
    private static final int SCORE_DELAY = 250;
    /**
     * How long in milliseconds the empty-answer warning stays on screen before mResetMessage hides
     * it.
     */
    private static final int MESSAGE_RESET_DELAY = 3000;

    private static final String STATE_START_TIME = "start_time";

    private ImageView mBackground;
    private ImageView mBanner;
    private CardView instructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private View mModuleConfirmation;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    private CardView mMessageCard;
    private TextView tvMessage;
    private EditText etInput;
    /**
     * False until the first validate call scores the answer; after that, validate only advances to
     * the next module.
     */
    private boolean mValidated;
    /**
     * Created on the first tap of a date-type input and reused for later taps.
     */
    private DatePickerDialog mDatePicker;

    /**
     * Wall-clock milliseconds when the question was first shown; 0 means not yet set, and the
     * value is kept across recreation so the countdown resumes instead of restarting.
     */
    private long mStartTime = 0;

    /**
     * Time of the last tick sound; 0 makes the next timer pass tick at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    private Easing mBeepEasing = new Linear();


    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new QuizzModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the original start time first, so a recreated fragment keeps counting from when
        // the question first appeared.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        // Only a fresh instance, or one whose saved state had no time, starts the clock now.
        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero start time is not saved, so a restore falls back to the current time in onCreate.
        if(mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quizz_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the saved start time again here, so the view setup below, and the timer setup in
        // particular, uses the restored value.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        mBackground = (ImageView) view.findViewById(R.id.background);
        mBanner = (ImageView) view.findViewById(R.id.banner);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mMessageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);
        etInput = (EditText) view.findViewById(R.id.et_input);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        mBigScore = (TextView) view.findViewById(R.id.big_score);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        // Listeners are attached before the module check, so the buttons exist and respond even
        // when no module was supplied.
        etInput.setOnEditorActionListener(this);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module there is nothing to show; the view stays unpopulated and the timer
        // never starts.
        if(mModule == null) {
            return;
        }

        playMusic();

        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // Clears any previous image first, so an empty background name leaves the view blank
        // rather than stale.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource background = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        if (!Strings.isNullOrEmpty(mModule.banner)) {
            Resource background = DataProvider.getResource(mModule.banner);
            ResourceLoader.loadPictureResource(getActivity(), background, mBanner);
        }

        MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);

        if(mModule.inputType != null) {
            // Numbers accept a decimal point and a minus sign, so answers like -2.5 can be typed.
            if("number".equals(mModule.inputType)) {
                etInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if("date".equals(mModule.inputType)) {
                // Date answers are not typed: the field cannot take focus, and a tap opens a date
                // dialog whose result onDateSet writes into the field.
                etInput.setInputType(InputType.TYPE_CLASS_DATETIME);
                etInput.setFocusable(false);
                etInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mDatePicker == null) {
                            // The dialog opens on today's date the first time; later taps show the
                            // same dialog again.
                            Calendar initialDate = Calendar.getInstance();
                            mDatePicker =  new DatePickerDialog(getActivity(),
                                    QuizzModuleFragment.this,
                                    initialDate.get(Calendar.YEAR),
                                    initialDate.get(Calendar.MONTH),
                                    initialDate.get(Calendar.DAY_OF_MONTH));
                        }
                        mDatePicker.show();
                    }
                });
            } else {
                // Any other input type is treated like a missing one: plain text without
                // suggestions, using the visible-password variation.
                etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        } else {
            etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        // timeLimit is in seconds; 30 becomes a 30000 ms interval.
        if(mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
            // Passed time comes from mStartTime, so after a restore taken 12 s in, the circle
            // resumes at 12 of 30 s rather than at zero.
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(mModule.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            if (mHandler != null) {
                // Starts the mUpdateTime loop right away; it then reposts itself every 25 ms.
                mHandler.postDelayed(mUpdateTime, 0);
            }
        }
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps only one mUpdateTime loop running; since the runnable
        // reposts itself, a second post would double the ticks and updates.
        if(mModule != null && mModule.timeLimit > 0 && mHandler != null) {
            mHandler.removeCallbacks(mUpdateTime);
            mHandler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // Uses getView(), so it must only run once the view has been created.
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.input_card));
        Theme.getInstance().applyForCardviewText(etInput);
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyAccent(mBigScore);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);

        Theme.loadPictureResource(getContext(), Theme.getInstance().resBanner, mBanner);
    }

    @Override
    public void onDestroy() {
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Continue only checks that an answer is present and opens the confirmation; confirm
        // scores it; cancel or a tap on the overlay backdrop closes the overlay.
        if(view.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            checkAnswer();
        } else if(view.getId() == R.id.fab_confirm) {
            validate();
        } else if(view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if(view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits; other actions return false so the editor handles them
        // normally.
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            checkAnswer();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // monthOfYear is zero-based, like Calendar's month field.
        calendar.set(year, monthOfYear, dayOfMonth);
        // The date is written in the device's short date format, and that text is what validate
        // compares with the answers, so date answers only match in that format.
        String date = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());
        etInput.setText(date);
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        // Picking a date submits immediately, with no separate press of continue.
        checkAnswer();
    }

    /******************************************************************************************
     * User interaction
     */
    private void checkAnswer() {
        String input = etInput.getText().toString();

        // A failure to hide the keyboard is only logged and does not stop the answer check.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Error hiding keyboard", e);
        }

        // Cancels any pending hide of the message card, so an earlier delayed reset cannot cut
        // short the warning shown below.
        if (mHandler != null) {
            mHandler.removeCallbacks(mResetMessage);
        }
        if (!Strings.isNullOrEmpty(input)) {
            // With an answer present, an old warning is hidden at once before the confirmation
            // overlay is shown.
            if (mHandler != null) {
                mHandler.post(mResetMessage);
            }
            showConfirmation();
        } else {
            //Show warning message
            tvMessage.setText(R.string.quizz_answer_required_warning);
            mMessageCard.setVisibility(View.VISIBLE);
            if (mHandler != null) {
                // An empty answer shows the warning for MESSAGE_RESET_DELAY ms and vibrates; the
                // confirmation does not open.
                mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
            }
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    private void validate() {
        if (mHandler != null) {
            // Clears every pending callback on mHandler, which also stops the mUpdateTime loop, so
            // the countdown halts once scoring starts.
            mHandler.removeCallbacksAndMessages(null);
        }
        // A second confirm during the score display skips the remaining TRANSITION_DELAY wait and
        // advances at once.
        if(mValidated) {
            loadNextModule();
        } else {
            mValidated = true;
            // Disables the overlay so a tap on it cannot dismiss the confirmation while the score
            // is shown.
            mModuleConfirmation.setEnabled(false);

            Collator collator = Collator.getInstance();
            // PRIMARY strength compares base letters only, so case and accent differences are
            // ignored: "Paris" matches "paris", and "élan" matches "elan".
            collator.setStrength(Collator.PRIMARY);

            // Scoring is all or nothing: the full points for any matching answer, otherwise 0.
            mModule.score = 0;
            mModule.maxScore = mModule.points;

            String input = etInput.getText().toString();

            boolean correct = false;
            for (String answer : mModule.answers) {
                if (collator.compare(answer, input) == 0) {
                    correct = true;
                    break;
                }
            }

            if(correct) {
                mModule.score = mModule.points;
            }

            // The score is reported before it is shown, so the report does not wait on the
            // animation.
            SessionProvider.reportModuleScoreEvent(mModule);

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
    }


    /******************************************************************************************
     * Confirmation popup
     */
    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
        mModuleConfirmation.setEnabled(true);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    private void showScore(final int score) {
        // Posted on the score view rather than mHandler, so the clearing of mHandler callbacks in
        // validate cannot cancel it.
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreText = getString(R.string.module_score_wasted);
                int soundToPlay = R.raw.buzzer;

                // A score of 0 shows the wasted text with the buzzer; any positive score shows the
                // templated score with the ring sound.
                if(score > 0) {
                    scoreText = getString(R.string.module_score_template, score);
                    soundToPlay = R.raw.score_ring;
                }

                playSound(soundToPlay);

                mScoreAnimator.start(scoreText);
            }
        }, SCORE_DELAY);
    }

    /******************************************************************************************
     * Timer
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // The loop keeps reposting even when the check fails, for example while no module is
            // set, and only does timer work once all three conditions hold.
            if (mStartTime > 0  && mModule != null &&  mModule.timeLimit > 0) {
                final long now = System.currentTimeMillis();
                long totalTime = now - mStartTime;
                long remainingTime = (mModule.timeLimit * 1000) - totalTime;
                // The beep spacing is recomputed on each pass from the elapsed time, with
                // BEEP_INTERVAL_MAX as the start value, the −1800 ms difference to
                // BEEP_INTERVAL_MIN as the change, and the time limit in ms as the duration.
                mBeepInterval = (long) mBeepEasing.easeIn(totalTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);
                // With more than 10 s left, the display updates normally; with 10 s or less, the
                // first setTime flag switches to true.
                if(remainingTime > 10000) {
                    //More than 10 seconds left
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else if(remainingTime <= 0) {
                    //Time's up! Time's up! Time's up!
                    remainingTime = 0;
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                    playSound(R.raw.buzzer);
                    validate();
                    // Returning here skips the repost, and validate has already cleared the
                    // handler, so the loop ends.
                    return;
                } else {
                    // Last 10 seconds
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                }
                // Ticks when the interval has passed since the last tick: with a 2000 ms interval
                // and a last tick at t=1000, the next comes on the first 25 ms pass at or after
                // t=3000.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }
            if (mHandler != null) {
                mHandler.postDelayed(mUpdateTime, 25);
            }
        }
    };

    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            mMessageCard.setVisibility(View.GONE);
        }
    };

    /*****************************************************************************************
     * Left or back navigation prevention
     */
    @Override
    public boolean canGoBack() {
        // A timed question blocks back navigation, so the countdown cannot be escaped.
        if(mModule != null && mModule.timeLimit > 0) {
            return false;
        } else {
            return super.canGoBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the confirmation overlay but is still passed on to the superclass.
            if(mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
