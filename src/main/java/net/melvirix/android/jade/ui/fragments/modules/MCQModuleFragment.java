/*
 * Runs one multiple-choice question, with an optional time limit. After the view is built it shows
 * the background and instruction and posts mLoadPropositions, which lays out the propositions in
 * shuffled order as items the user can select. When the module has a time limit, mUpdateTime polls
 * a countdown every 25 ms, ticks faster and faster, and forces validate() when time runs out.
 * Selected items live in mAnswers, and each item's tag is its proposition text. Continue asks for
 * confirmation, and confirming (or the timeout) replaces this fragment with
 * MCQModuleValidationFragment, passing the shuffled order and the chosen texts.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class MCQModuleFragment extends ModuleFragment<MCQModule> implements View.OnClickListener {
	private static final String TAG = "MCQModuleFragment";

	/**
	 * Bundle key that keeps mStartTime across recreation, so the countdown continues instead of
	 * restarting.
	 */
	private static final String STATE_START_TIME = "start_time";
	/**
	 * Tick interval range in milliseconds: ticks begin 2000 ms apart and are eased toward 200 ms
	 * as the limit approaches.
	 */
	private static final int BEEP_INTERVAL_MAX = 2000;
	private static final int BEEP_INTERVAL_MIN = 200;
	/**
	 * Milliseconds the "answer required" warning stays visible before mResetMessage hides it.
	 */
	private static final int MESSAGE_RESET_DELAY = 3000;

	private ImageView mBackground;
	private CardView mInstructionCard;
	private TextView tvInstruction;
	private FloatingActionButton mFabContinue;
	private CardView messageCard;
	private TextView tvMessage;
	private CountingTimerView mTimerText;
	private CircleTimerView mTimerCircle;
	private ViewGroup mExtraUI;
	private ViewGroup mPropositionContainer;
	private View mModuleConfirmation;

	/**
	 * Propositions in the shuffled order on screen, handed to the validation fragment so it shows
	 * the same order.
	 */
	private ArrayList<String> mPropositions = new ArrayList<>();
	/**
	 * Selected proposition views in the order they were chosen; their tags carry the proposition
	 * text that validate() collects.
	 */
	private ArrayList<View> mAnswers = new ArrayList<>();
	
	private ClickMeAnimator mFabContinueAnimator;

	/**
	 * Wall-clock millis when the question started; 0 means not yet set.
	 */
	private long mStartTime = 0;

	/**
	 * Time of the last tick sound; 0 makes the first poll tick at once.
	 */
	private long mLastBeep = 0;
	private long mBeepInterval = BEEP_INTERVAL_MAX;

	private Easing mBeepEasing = new Linear();

	/**
	 * Countdown loop, reposted every 25 ms while mHandler exists; the timeout branch returns
	 * before reposting, which ends the loop.
	 */
	private Runnable mUpdateTime = new Runnable() {
		@Override
		public void run() {
			if(mStartTime > 0
					&& mModule != null
					&& mModule.timeLimit > 0) {
				long now = System.currentTimeMillis();
				long elapsed = now - mStartTime;
				// timeLimit is in seconds, so it is converted to ms: with a 30 s limit and 25000
				// ms elapsed, remaining is 5000 and the last-ten-seconds branch runs.
				long remaining = mModule.timeLimit * 1000 - elapsed;

				// Eases the tick interval over the whole limit, starting at BEEP_INTERVAL_MAX with
				// a change of BEEP_INTERVAL_MIN minus BEEP_INTERVAL_MAX (-1800).
				mBeepInterval = (long) mBeepEasing.easeIn(elapsed,
						BEEP_INTERVAL_MAX,
						BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX,
						mModule.timeLimit * 1000);

				// Above ten seconds the time is shown with the second flag false; within the last
				// ten seconds it is set true.
				if(remaining > 10 * 1000) {
					if(mTimerText != null) {
						mTimerText.setTime(remaining, false, true);
					}
				} else if(remaining <= 0) {
					if(mTimerText != null) {
						mTimerText.setTime(0, false, true);
					}
					//Play sound
					playSound(R.raw.buzzer);
					//Validate
					validate();
					return;
				} else {
					if(mTimerText != null) {
						mTimerText.setTime(remaining, true, true);
					}
				}
				// Ticks when no tick has played yet or the current eased interval has passed since
				// the last one.
				if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
					mLastBeep = now;
					playSound(R.raw.timer_tick);
				}
			}
			if (mHandler != null) {
				mHandler.postDelayed(this, 25);
			}
		}
	};

	private Runnable mResetMessage = new Runnable() {
		@Override
		public void run() {
			messageCard.setVisibility(View.GONE);
		}
	};

	/**
	 * Stores the module under "module" in the arguments.
	 */
	public static ModuleFragment newInstance(Module module) {
		MCQModuleFragment fragment = new MCQModuleFragment();
		Bundle args = new Bundle();
		args.putParcelable("module", module);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved start time wins; only a first creation stamps the current time, so time already
		// spent still counts after recreation.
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
		// Saves the start time only once it has been set.
		if(mStartTime != 0) {
			outState.putLong(STATE_START_TIME, mStartTime);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mcq_module, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (savedInstanceState != null 
				&& savedInstanceState.containsKey(STATE_START_TIME)) {
			mStartTime = savedInstanceState.getLong(STATE_START_TIME);
		}
		
		mBackground = view.findViewById(R.id.background);
		mInstructionCard = view.findViewById(R.id.instruction_card);
		tvInstruction = view.findViewById(R.id.instruction);
		mFabContinue = view.findViewById(R.id.fab_continue);
		messageCard = view.findViewById(R.id.message_card);
		tvMessage = view.findViewById(R.id.message);
		mTimerText = view.findViewById(R.id.timer_text);
		mTimerCircle = view.findViewById(R.id.timer_circle);
		mExtraUI = view.findViewById(R.id.extra_ui);
		mPropositionContainer = view.findViewById(R.id.propositions);
		mModuleConfirmation = view.findViewById(R.id.module_confirmation);
		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
		mFabContinue.setOnClickListener(this);
		mModuleConfirmation.setOnClickListener(this);

		view.findViewById(R.id.fab_confirm).setOnClickListener(this);
		view.findViewById(R.id.fab_cancel).setOnClickListener(this);

		// Without a module the buttons are wired, but no content, music or timer is started.
		if (mModule == null) {
			return;
		}
		
		playMusic();
		
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.start();
		}
		
		mBackground.setImageBitmap(null);
		if(!Strings.isNullOrEmpty(mModule.background)) {
			Resource res = DataProvider.getResource(mModule.background);
			ResourceLoader.loadPictureResource(getActivity(), res, mBackground);
		}
		if(!Strings.isNullOrEmpty(mModule.instruction)) {
			MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
			mInstructionCard.setVisibility(View.VISIBLE);
		}
		
		// Builds the propositions 300 ms after the view is created.
		if(mHandler != null) {
			mHandler.postDelayed(mLoadPropositions, 300);
		}
		
		if(mModule.timeLimit > 0) {
			mTimerCircle.setTimerMode(true);
			mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
			// Seeds the circle with the time already elapsed, so a recreated fragment resumes its
			// progress.
			mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
			mTimerText.setTime(mModule.timeLimit * 1000, false, true);
			mTimerCircle.startIntervalAnimation();
			mTimerText.elapsedTimeStr(true, true);
			mTimerText.showTime(true);
			view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
			mExtraUI.setVisibility(View.VISIBLE);
			if(mHandler != null) {
				mHandler.postDelayed(mUpdateTime, 0);
			}
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply(mInstructionCard);
		Theme.getInstance().applyForCardviewText(tvInstruction);
		// extra_ui is cast to CardView, so the layout must declare it as one.
		Theme.getInstance().apply((CardView) mExtraUI);
		Theme.getInstance().apply(messageCard);
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().apply(mTimerText);
		Theme.getInstance().apply(mTimerCircle);
		Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing the callback before posting keeps only one loop queued; onViewCreated already
		// posted one, and a second would double the polling.
		if(mModule != null && mModule.timeLimit > 0 && mHandler != null) {
			mHandler.removeCallbacks(mUpdateTime);
			mHandler.postDelayed(mUpdateTime, 0);
		}
	}

	@Override
	public void onDestroy() {
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.release();
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the proposition views, reshuffling on each run. It first saves the selected texts,
	 * so selections are restored by matching text. It clones the module's list so the shuffle
	 * leaves the module's own order untouched.
	 */
	private Runnable mLoadPropositions = new Runnable() {
		@Override
		public void run() {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			mPropositionContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_wave_scale));

			ArrayList<String> selectedTag = new ArrayList<>();
			for(View v: mAnswers) {
				selectedTag.add((String) v.getTag());
			}
			// Starts a fresh list because checkView re-adds each restored item.
			mAnswers = new ArrayList<>();
			mPropositionContainer.removeAllViews();
			mPropositions = (ArrayList<String>) mModule.propositions.clone();
			Collections.shuffle(mPropositions);
			for(String prop: mPropositions) {
				View v = inflater.inflate(R.layout.mcq_proposition_item, mPropositionContainer, false);
				Theme.getInstance().applyCheckStates(v);
				TextView tv = v.findViewById(android.R.id.title);
				tv.setText(prop);
				if(selectedTag.contains(prop)) {
					checkView(v);
				}
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkView(v);
					}
				});
				v.setTag(prop);
				mPropositionContainer.addView(v);
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Continue stops the attention animation and checks for a selection; confirm validates;
		// cancel or a tap on the overlay closes the overlay.
		if(view.getId() == R.id.fab_continue) {
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}
			checkAnswers();
		} else if ((view.getId() == R.id.fab_confirm)) {
			validate();
		} else if (view.getId() == R.id.fab_cancel || view.getId() == R.id.module_confirmation) {
			dismissConfirmation();
		}
	}
	
	/**
	 * Clears every selection, removing through the iterator so the list can shrink during the
	 * loop.
	 */
	private void uncheckAll() {
		Iterator<View> it = mAnswers.iterator();
		while(it.hasNext()) {
			View v = it.next();
			v.setSelected(false);
			it.remove();
		}
	}
	
	/**
	 * Deselects and drops only the first entry equal to the view.
	 */
	private void uncheckView(View view) {
		Iterator<View> it = mAnswers.iterator();
		while(it.hasNext()) {
			View v = it.next();
			if(v.equals(view)) {
				v.setSelected(false);
				it.remove();
				break;
			}
		}
	}
	
	/**
	 * Toggles a proposition. When the module has exactly one correct answer, selecting one clears
	 * the others like a radio group; otherwise several may be selected. Calling uncheckView before
	 * add keeps a view from being listed twice.
	 */
	private void checkView(View view) {
		if (mModule == null) return;
		if(view.isSelected()) {
			uncheckView(view);
		} else {
			if (mModule.answers != null && mModule.answers.size() == 1) {
				uncheckAll();
			}
			uncheckView(view);
			view.setSelected(true);
			mAnswers.add(view);
		}
	}
	
	/**
	 * Cancels any pending hide so a repeated warning gets its full 3 s. With a selection, the
	 * warning is hidden at once and the overlay is shown instead.
	 */
	private void checkAnswers() {
		if(mHandler != null) mHandler.removeCallbacks(mResetMessage);
		if(mAnswers != null && mAnswers.size() > 0) {
			if(mHandler != null) mHandler.post(mResetMessage);
			showConfirmation();
		} else {
			tvMessage.setText(R.string.quizz_answer_required_warning);
			messageCard.setVisibility(View.VISIBLE);
			if(mHandler != null) mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
			VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
		}
	}
	
	/**
	 * Clears all handler work (countdown, pending proposition load, message hide), then collects
	 * the selected tags in selection order. This gives an empty list on a timeout with no
	 * selection.
	 */
	private void validate() {
		if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
		ArrayList<String> answers = new ArrayList<>();
		if (mAnswers != null && mAnswers.size() > 0) {
			for (View v : mAnswers) {
				answers.add((String) v.getTag());
			}
		}
		releaseSoundPlayer();
		releaseAudioPlayer();
		try {
			// commitAllowingStateLoss lets the timeout switch screens even after state was saved;
			// if the switch throws, it is logged and the question stays.
			getFragmentManager().beginTransaction()
					.replace(R.id.container, MCQModuleValidationFragment.newInstance(mModule, mPropositions, answers))
					.addToBackStack(null)
					.commitAllowingStateLoss();
		} catch(Exception e) {
			Log.e(TAG, "Error loading validation fragment", e);
		}
	}

	private void showConfirmation() {
		mModuleConfirmation.setVisibility(View.VISIBLE);
	}

	private void dismissConfirmation() {
		mModuleConfirmation.setVisibility(View.GONE);
	}

	@Override
	public boolean canGoBack() {
		// Timed questions refuse back navigation; untimed ones defer to the parent.
		return mModule == null || mModule.timeLimit <= 0 ? super.canGoBack() : false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open confirmation overlay, and the key is still passed to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
			dismissConfirmation();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press of back also closes an open overlay before deferring to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
			dismissConfirmation();
		}
		return super.onKeyLongPress(keyCode, event);
	}
}
