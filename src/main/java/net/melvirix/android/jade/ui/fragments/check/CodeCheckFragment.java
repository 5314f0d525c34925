/*
 * Asks the user to type the code that belongs to a map point, and accepts the input when it
 * matches the point's stored code. The point id comes from saved state or from the arguments, and
 * the point itself is loaded once the view exists. Input from the continue button or from the
 * keyboard's done action goes through checkAnswer. A match plays a sound, vibrates and shows a
 * message, then validate reports the check, marks the point checked, stores it, may launch a
 * scenario and pops the back stack. A miss shows a warning that a Handler hides after
 * MESSAGE_RESET_DELAY ms.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.text.Collator;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.util.VibrationUtil;

public class CodeCheckFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final String TAG = "CodeCheckFragment";

	public static final String STATE_POINT = "point";

	/**
	 * Set only when the point has a check, and stays null otherwise; checkAnswer accepts an empty
	 * stored code before it reaches the collator.
	 */
	private Collator mCollator = null;
	
	private String mPointId;
	private MapPoint mPoint;

	private EditText etInput;

	private CardView mMessageCard;
	private TextView tvMessage;

	private SoundPlayer mSoundPlayer;

	private FloatingActionButton mFabContinue;
	private ClickMeAnimator mFabContinueAnimator;

	/**
	 * Set on the first accepted code; checkAnswer returns at once after that, so another tap
	 * cannot repeat the sound, the message or the validation.
	 */
	private Boolean mCodeValidated = false;
	private Handler mHandler;

	/**
	 * Guards validate, so the checked event is reported and the point is stored only once.
	 */
	private boolean mValidated;

	private static final int MESSAGE_RESET_DELAY = 3000;
	/**
	 * Hides the message card. It is posted with MESSAGE_RESET_DELAY (3000 ms) after each message,
	 * so the card disappears three seconds later.
	 */
	private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            mMessageCard.setVisibility(View.GONE);
        }
    };

    public static CodeCheckFragment newInstance(String pointId) {
    	CodeCheckFragment f = new CodeCheckFragment();
    	Bundle b = new Bundle();
    	b.putString(STATE_POINT, pointId);
    	f.setArguments(b);
    	return f;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over the arguments. If the saved state lacks the key, the arguments are
		// read instead.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_POINT)) {
			mPointId = savedInstanceState.getString(STATE_POINT);
		} else if (getArguments() != null && getArguments().containsKey(STATE_POINT)) {
			mPointId = getArguments().getString(STATE_POINT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_code_check, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        mHandler = new Handler();

		mMessageCard = (CardView) view.findViewById(R.id.message_card);
		tvMessage = (TextView) view.findViewById(R.id.message);

		etInput = (EditText) view.findViewById(R.id.et_input);
		mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.start();
		}

		etInput.setOnEditorActionListener(this);

		mFabContinue.setOnClickListener(this);
		// The visible-password variation with no suggestions keeps the keyboard from
		// autocorrecting the typed code or suggesting words for it.
		etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		mSoundPlayer = new SoundPlayer(getActivity().getApplicationContext(), AudioManager.STREAM_MUSIC);
		mSoundPlayer.loadSound(R.raw.shutter);

		// Loaded on each view creation from the id read in onCreate; checkAnswer and validate both
		// read this point.
		mPoint = (MapPoint) DataProvider.getPoint(mPointId);
		if (mPoint == null || mPoint.check == null) {
			// Point missing or without check: nothing more to set up
			return;
		}

        mCollator = Collator.getInstance();
        // PRIMARY strength makes the comparison ignore smaller differences such as letter case and
        // accents, so under most locales "Abc" and "abc" compare as equal.
        mCollator.setStrength(Collator.PRIMARY);

        applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();
		Config.getInstance().fetch();
	}

	private void applyTheme() {
		Theme.loadPictureResource(getContext(), Theme.getInstance().resPointCheckBackground, ((ImageView)getView().findViewById(R.id.background)));

        Theme.getInstance().apply((CardView) getView().findViewById(R.id.instruction_card));
		Theme.getInstance().applyForCardviewText((TextView)getView().findViewById(R.id.instruction));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.input_card));
		Theme.getInstance().applyForCardviewText(etInput);

		Theme.getInstance().apply(mMessageCard);
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mFabContinue);
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			// Drops pending hides, so no queued mResetMessage runs against the views of a
			// destroyed fragment.
			mHandler.removeCallbacksAndMessages(null);
		}
		
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.release();
		}
		if (mSoundPlayer != null) {
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fab_continue:
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}
			checkAnswer();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's done action is consumed (returns true); other actions return false
		// and keep their default handling.
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}
			checkAnswer();
			return true;
		}

		return false;
	}

	private void validate() {
        mHandler.removeCallbacksAndMessages(null);
		if (!mValidated) {
			mValidated = true;
			// The event is reported before the point is marked checked and stored. A non-empty
			// scenario name also launches the scenario activity, and both branches then pop the
			// back stack.
			SessionProvider.reportPointCheckedEvent(mPoint._id, mPoint.name);
			if (!Strings.isNullOrEmpty(mPoint.check.scenario)) {
				mPoint.checked = true;
				DataProvider.updatePoint(mPoint);
				launchScenario(mPoint.check.scenario);
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on this fragment
                // manager's back stack, and does so immediately rather than later.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				mPoint.checked = true;
				DataProvider.updatePoint(mPoint);
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}
	
	private void launchScenario(String scenario) {
		if (Strings.isNullOrEmpty(scenario)) {
			return;
		}
		
		Intent i = ScenarioActivity.getLaunchIntent(getActivity(), scenario);
		// Started from the activity, so the result for request code 3333 goes to the activity's
		// onActivityResult and not to this fragment.
		getActivity().startActivityForResult(i, 3333);
	}

	private void checkAnswer() {
		if (mCodeValidated) {
			return;
		}
		
		String input = etInput.getText().toString();

		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Error hiding keyboard", e);
		}

		// Cancel an earlier hide so the new message stays visible for its full MESSAGE_RESET_DELAY.
		mHandler.removeCallbacks(mResetMessage);
		// Empty input is rejected before any comparison: a warning shows for three seconds and the
		// bad vibration pattern plays.
		if (Strings.isNullOrEmpty(input)) {
			tvMessage.setText(R.string.check_answer_required_warning);
			mMessageCard.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

			VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
			return;
		}

		Collator.getInstance().setStrength(Collator.PRIMARY);

		String code = null;
		// Each link is checked because the point or its check may be absent. The stored code is
		// trimmed, and so is the input below.
		if (mPoint != null && mPoint.check != null && mPoint.check.code != null) {
			code = mPoint.check.code.trim();
		}

		boolean valid = false;
		// A missing or empty stored code accepts any non-empty input. Otherwise both trimmed
		// strings go through the collator: a stored " ABC " and a typed "abc " compare as 0 and
		// pass.
		if (Strings.isNullOrEmpty(code) || mCollator.compare(code, input.trim()) == 0) {
			valid = true;
		}

		if (valid) {
			// Set before the feedback, so later taps are ignored even while the message is still
			// on screen.
			mCodeValidated = true;
			if (mSoundPlayer != null) {
				mSoundPlayer.play(R.raw.shutter, 1.0f);
			}

			VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);

			mHandler.removeCallbacks(mResetMessage);
			mHandler.post(mResetMessage);
			tvMessage.setText(R.string.check_congratulations_message);
			mMessageCard.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
			validate();
		} else {
			if (mCodeValidated) {
				return;
			}
			
			// For a wrong code, the warning replaces any earlier message and its hide timer
			// restarts, so the warning stays on screen for the full delay.
			tvMessage.setText(R.string.check_wrong_code_warning);
			mMessageCard.setVisibility(View.VISIBLE);

			mHandler.removeCallbacks(mResetMessage);
			mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

			VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
		}
	}
}
