/*
 * Runs a timed QR-code hunt in which each player, in turn, presses start, waits through a
 * three-second countdown, then scans the module's codes with the back camera before the time limit
 * runs out. Loading happens in three passes: a UI pass, a background pass and a final UI pass.
 * Together they fetch the module's assets, build the game model and tilt listener, and then
 * prepare the first turn. Barcode tracker callbacks are posted to the shared handler and matched
 * against the codes still left. Each match removes that code and adds the module reward to the
 * model, whose score events come back through the event bus. Turns chain through handler posts
 * until the last player, when the per-player scores are turned into the module score.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelView;
import net.melvirix.android.jade.game.slasher.SlasherModel;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * The fragment is its own event bus listener, the click listener for both buttons, and the
 * detection listener handed to the tracker factory in createCameraSource.
 */
public class QRCodeHuntLevelModuleFragment extends GameModuleFragment<QRCodeHuntLevelModule> implements EventBus.EventBusListener, View.OnClickListener, BarcodeGraphicTracker.DetectionListener {
	private static final String TAG = QRCodeHuntLevelModuleFragment.class.getSimpleName();

	/**
	 * Request codes passed to requestPermissions and the Play services error dialog;
	 * onRequestPermissionsResult handles only REQUEST_CAMERA itself.
	 */
	private static final int REQUEST_CAMERA = 2222;
	private static final int REQUEST_GMS = 1111;

	/**
	 * Same key for the player count in the arguments bundle and in saved instance state.
	 */
	private static final String STATE_PLAYERS = "players";

	private CameraSource mCameraSource;
	private TextView tvScore;
	private FloatingActionButton mStartButton;
	private FloatingActionButton mFabTorch;
	private CameraSourcePreview mPreview;
	private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
	private TiltListener mTiltListener;
	private QRCodeHuntLevelModel mGameModel;
	private QRCodeHuntLevelView mGameView;
	private ProgressBar mProgress;
	private ViewGroup mContainer;
	private EventBus mEventBus;
	private View mTimerView;
	private CircleTimerView mTimerCircle;
	private CountingTimerView mTimerText;
	private ScoreTextAnimator mScoreAnimator;
	private TextView mBigScore;
	private ClickMeAnimator mFabStartAnimator;

	/**
	 * Wall-clock start of the running turn; zero means no turn is timing, and mUpdateTime then
	 * skips its work.
	 */
	private long mStartTime = 0;
	/**
	 * Zero makes mUpdateTime play the first tick at once.
	 */
	private long mLastBeep = 0;
	/**
	 * Recomputed on every mUpdateTime pass from the elapsed fraction of the time limit.
	 */
	private long mBeepInterval = BEEP_INTERVAL_MAX;
	private Easing mBeepEasing = new Linear();
	private boolean mGameStarted = false;
	/**
	 * Wall-clock end of the start countdown; reset to zero once the countdown hands over to
	 * startTurn.
	 */
	private long mEndTime = 0;
	private int mPlayers = 0;
	private int mCurrentPlayerIndex = 0;
	/**
	 * One score per player, indexed by mCurrentPlayerIndex in endTurn.
	 */
	private int[] mScores;
	private int mCurrentScore = 0;
	/**
	 * Set by the first validate call so that any later call skips scoring and only loads the next
	 * module.
	 */
	private boolean mValidated;
	private Collator mCollator = null;
	/**
	 * Codes not yet found in the current turn; null until the first startTurn, so earlier
	 * detections are ignored.
	 */
	private ArrayList<String> mQRCodes = null;
	/**
	 * Number of codes at turn start; when mCounter reaches it, checkBarcode ends the turn early.
	 */
	private int mTotal = 0;
	private int mCounter = 0;
	/**
	 * Lets requestCameraPermission ask the system directly only once per fragment instance; after
	 * that it falls back to the settings snackbar.
	 */
	private boolean mCameraPermissionRequested = false;

	/**
	 * All timings below are in milliseconds: pause between turns, tick interval range, countdown
	 * length, delay before the next module and delay before the big score.
	 */
	private static final int TURN_INTERVAL = 5000;
	private static final int BEEP_INTERVAL_MAX = 2000;
	private static final int BEEP_INTERVAL_MIN = 200;
	private static final int COUNTDOWN = 3000;
	private static final int TRANSITION_DELAY = 1750;
	private static final int SCORE_DELAY = 250;

	/**
	 * Defaults to a single player.
	 */
	public static ModuleFragment newInstance(Module module) {
		return newInstance(module, 1);
	}

	/**
	 * The module goes under "module" and the player count under STATE_PLAYERS, which onCreate
	 * reads back.
	 */
	public static ModuleFragment newInstance(Module module, int players) {
		ModuleFragment fragment = new QRCodeHuntLevelModuleFragment();
		Bundle args = new Bundle();

		args.putParcelable("module", module);
		args.putInt(STATE_PLAYERS, players);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over arguments so a recreated fragment keeps its count; with neither
		// key present, mPlayers stays 0.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_PLAYERS)) {
				mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
			}
		}
		else if(getArguments() != null && getArguments().containsKey(STATE_PLAYERS)) {
			mPlayers = getArguments().getInt(STATE_PLAYERS);
		}

		mEventBus = EventBus.getInstance();
		// Sized once to the player count; endTurn stores each player's score at that player's
		// index.
		mScores = new int[mPlayers];
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_PLAYERS, mPlayers);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_qrcode_hunt_level_module, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContainer = (ViewGroup) view.findViewById(R.id.container);
		mStartButton = (FloatingActionButton) view.findViewById(R.id.fab_start);
		mFabTorch = (FloatingActionButton) view.findViewById(R.id.fab_torch);
		mPreview = (CameraSourcePreview) view.findViewById(R.id.camera_preview);
		mGraphicOverlay = (GraphicOverlay) view.findViewById(R.id.graphic_overlay);
		mGameView = (QRCodeHuntLevelView) view.findViewById(R.id.game);
		mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
		tvScore = (TextView) view.findViewById(R.id.score);
		mTimerView = view.findViewById(R.id.timer);
		mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
		mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
		mBigScore = (TextView) view.findViewById(R.id.big_score);
		mScoreAnimator = new ScoreTextAnimator(mBigScore);

		mFabStartAnimator = new ClickMeAnimator(mStartButton);

		mStartButton.setOnClickListener(this);
		mFabTorch.setOnClickListener(this);
		// Built now but only registered with the sensor service during the background load pass.
		mTiltListener = new TiltListener(getActivity());

		// Sounds are preloaded so that later playSound calls with these ids can play them.
		mSoundPlayer.loadSound(R.raw.countdown);
		mSoundPlayer.loadSound(R.raw.score_ring);
		mSoundPlayer.loadSound(R.raw.level_module_score_ring);
		mSoundPlayer.loadSound(R.raw.penalty_buzzer);

		// Without a module, the views and sounds are set up but no game, camera source or theme is
		// started.
		if(mModule == null) {
			return;
		}

		playMusic();

		// PRIMARY strength makes comparisons ignore case and accent differences, so checkBarcode
		// accepts "abc" for a listed "ÀBC".
		mCollator = Collator.getInstance();
		mCollator.setStrength(Collator.PRIMARY);

		// The camera source is built only if permission is already held; otherwise
		// onRequestPermissionsResult builds it after a grant.
		if(PermissionUtils.checkCameraPermission(getActivity())) {
			createCameraSource();
		}

		// A missing or non-positive limit becomes 10 seconds, so the timeLimit > 0 test in
		// mUpdateTime holds for any later turn.
		if(mModule.timeLimit <= 0) {
			mModule.timeLimit = 10;
		}

		// These are static flags set through the class, so test mode is shared state rather than
		// per fragment.
		Debug.DRAW_POSITIONS = mModule.testMode;
		Debug.DRAW_COLLISION_BOXES = mModule.testMode;

		updateScore();
		// Posting to the UI thread queue means loadGame runs after onViewCreated returns, so
		// applyTheme below runs first.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QRCodeHuntLevelModuleFragment.this.loadGame();
			}
		});

		applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume either asks for the camera permission or restarts the preview that onPause
		// stopped.
		if(!PermissionUtils.checkCameraPermission(getActivity())) {
			requestCameraPermission();
		}
		else {
			startCameraSource();
		}
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();

		CardView cv = (CardView)getView().findViewById(R.id.score_card);
		Theme.getInstance().apply(cv);
		Theme.getInstance().applyForCardviewText(tvScore);

		Theme.getInstance().apply(mProgress);
		Theme.getInstance().apply(mStartButton);
		Theme.getInstance().applyPrimary(mFabTorch);
		Theme.getInstance().apply(mTimerText);
		Theme.getInstance().apply(mTimerCircle);

		Theme.getInstance().applyAccent(mBigScore);
	}

	@Override
	public void onPause() {
		// Stopping the preview on pause releases the camera while the fragment is not in front;
		// onResume restarts it through startCameraSource.
		if(mPreview != null) {
			mPreview.stop();
		}
		super.onPause();
	}

	@Override
	protected void resume() {
		super.resume();
		// Restarts the refresh handler on the game view each time the base class resumes.
		if(uiRefreshHandler != null) {
			uiRefreshHandler.start(mGameView);
		}
	}

	@Override
	public void onDestroy() {
		// Camera preview and animator are released here; onDestroyHelper handles the tilt listener
		// and model.
		if(mPreview != null) {
			mPreview.release();
		}

		if(mFabStartAnimator != null) {
			mFabStartAnimator.release();
		}

		super.onDestroy();
	}

	@Override
	protected void onDestroyHelper() {
		// Unregisters the sensors, detaches the view and drops the model, after which update and
		// the tilt callback do nothing.
		if(mTiltListener != null) {
			mTiltListener.deactivate();
		}

		if(mGameView != null) {
			mGameView.setModel(null);
		}

		mGameModel = null;
	}

	@Override
	public void update(float delta) {
		if(!isPaused && mGameModel != null) {
			// Delta is truncated to a whole long before the model sees it.
			mGameModel.update((long)delta);
		}
	}

	@Override
	protected void firstPassLoadOnUiThread() {
		mProgress.setVisibility(View.VISIBLE);
	}

	@Override
	protected void secondPassLoadOnBackgroundThread() {
		super.secondPassLoadOnBackgroundThread();

		// Each asset name present is resolved to its best resource and downloaded synchronously
		// before the model is built.
		if(!Strings.isNullOrEmpty(mModule.background)) {
			String url = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.background));
			ResourceLoader.downloadFileSync(getActivity(), url);
		}

		if(!Strings.isNullOrEmpty(mModule.music)) {
			String url = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.music));
			ResourceLoader.downloadFileSync(getActivity(), url);
		}

		if(!Strings.isNullOrEmpty(mModule.levelBackground)) {
			String url = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.levelBackground));
			ResourceLoader.downloadFileSync(getActivity(), url);
		}

		if(!Strings.isNullOrEmpty(mModule.marble)) {
			String url = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.marble));
			ResourceLoader.downloadFileSync(getActivity(), url);
		}

		// Clearing first leaves this fragment as the bus's only listener, so model events reach
		// only the current fragment.
		mEventBus.clearListeners();
		mEventBus.register(this);
		mGameModel = new QRCodeHuntLevelModel(getActivity().getApplicationContext(), mModule);
		mGameView.setModel(mGameModel);

		// The callback writes into the model's tilt vector; its null check covers sensor events
		// that arrive after onDestroyHelper clears the model.
		mTiltListener.setOnTiltListener(new OnTiltListener() {
			@Override
			public void onTilt(float x, float y) {
				if(mGameModel != null) {
					mGameModel.tilt.set(x, y);
				}
			}
		});

		if(mTiltListener != null) {
			mTiltListener.activate();
		}
	}

	@Override
	protected void finalPassLoadOnUiThread() {
		// Hides the progress bar, restarts from the first player and starts the handlers before
		// the first turn is prepared.
		onFinishedLoading();
		mProgress.setVisibility(View.GONE);
		mCurrentPlayerIndex = 0;
		startHandlers();
		resume();

		prepareTurn();
	}

	/**
	 * Stops detection and hides the overlay so scans between turns do nothing, then either readies
	 * the next player or finishes the module.
	 */
	private void prepareTurn() {
		if(mCameraSource != null) {
			mCameraSource.stopDetector();
		}

		if(mGraphicOverlay != null) {
			mGraphicOverlay.setVisibility(View.GONE);
		}

		if(mGameModel != null) {
			mGameModel.reset();
		}

		// More players are left, so the score shows zero and the pulsing start button waits for a
		// press.
		if(mCurrentPlayerIndex < mPlayers) {
			mCurrentScore = 0;
			updateScore();

			if(mModule.multiplayer) {
				tvScore.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
			}
			else {
				tvScore.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
			}
			mTimerView.setVisibility(View.INVISIBLE);
			mStartButton.setVisibility(View.VISIBLE);
			if(mFabStartAnimator != null) {
				mFabStartAnimator.start();
			}
		}
		else {
			// All players are done, so pending turn and timer posts are dropped before scoring.
			if(mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}

			if(mModule.multiplayer) {
				// The module score is the players' mean divided by the objective, times points,
				// clamped to 0..points. For example, scores 3 and 5 with objective 4 and 100
				// points give a mean of 4, a ratio of 1.0 and a score of 100, while scores 1 and 2
				// give 1.5/4 = 0.375, which becomes 37.
				float score = 0;
				for(int i = 0; i < mScores.length; i++) {
					score += (float)mScores[i];
				}

				score = score / (float)mScores.length;

				score = score / mModule.objective;

				mModule.maxScore = mModule.points;
				mModule.score = (int)(score * (float)mModule.maxScore);
				mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);

				// Sound and audio players are released before handing the screen to the
				// multiplayer score fragment.
				releaseSoundPlayer();
				releaseAudioPlayer();

				SessionProvider.reportModuleScoreEvent(mModule);

				try {
					// commitAllowingStateLoss lets the replace go through even after state was
					// saved; any exception is only logged.
					getFragmentManager().beginTransaction()
							.replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(mModule, mScores))
							.addToBackStack(null).commitAllowingStateLoss();
				}
				catch(Exception e) {
					Log.e(TAG, "Error loading module fragment", e);
				}
			}
			else {
				// Solo play is scored and ended by validate.
				validate();
			}
		}
	}

	/**
	 * Shows the instruction or a ready message, marks the game as started, which blocks going back
	 * in multiplayer, and runs the COUNTDOWN ring and text. mUpdateStartTimer then calls startTurn
	 * when it reaches zero.
	 */
	private void launchStartTimer() {
		if(!Strings.isNullOrEmpty(mModule.instruction)) {
			MarkdownUtils.applyMarkdown(tvScore, mModule.instruction);
		}
		else {
			tvScore.setText(R.string.slasher_message_ready);
		}
		mStartButton.setVisibility(View.INVISIBLE);
		mGameStarted = true;

		mTimerCircle.setTimerMode(true);
		mTimerCircle.setIntervalTime(COUNTDOWN);
		mTimerCircle.setPassedTime(0, true);

		mTimerText.setTime(COUNTDOWN, false, true);
		mTimerText.elapsedTimeStr(true, true);
		mTimerText.showTime(true);

		mTimerView.setVisibility(View.VISIBLE);

		// Deadline that mUpdateStartTimer polls against.
		mEndTime = System.currentTimeMillis() + COUNTDOWN;
		mTimerCircle.startIntervalAnimation();
		if(mHandler != null)	mHandler.post(mUpdateStartTimer);

		playSound(R.raw.countdown);
	}

	/**
	 * Each turn restores the full code list, resets the counters and starts a timeLimit × 1000 ms
	 * timer, the detector and the ambiance music.
	 */
	private void startTurn() {
		updateScore();

		mQRCodes = new ArrayList<String>();
		if(mModule != null && mModule.codes != null) {
			// Copying means removals in checkBarcode never touch the module's own list, so every
			// player hunts all codes.
			mQRCodes.addAll((ArrayList<String>)mModule.codes.clone());
		}
		mCounter = 0;
		// With no codes, mTotal is 0 but no scan can match, so the turn ends only when time runs
		// out.
		mTotal = mQRCodes.size();

		mStartTime = System.currentTimeMillis();
		mTimerCircle.setTimerMode(true);
		mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
		mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

		mTimerText.setTime(mModule.timeLimit * 1000, false, true);
		mTimerCircle.startIntervalAnimation();
		mTimerText.elapsedTimeStr(true, true);
		mTimerText.showTime(true);

		mStartButton.setVisibility(View.INVISIBLE);
		mTimerView.setVisibility(View.VISIBLE);

		if(mHandler != null) {
			// The time loop starts at once; it keeps itself going every 25 ms.
			mHandler.postDelayed(mUpdateTime, 0);
		}

		if(mCameraSource != null) {
			// Detection is switched on only now, so codes scanned during the countdown are not
			// counted.
			mCameraSource.startDetector();
		}

		if(mGraphicOverlay != null) {
			mGraphicOverlay.setVisibility(View.VISIBLE);
		}

		if(mGameModel != null) {
			mGameModel.reset();
			mGameModel.setState(QRCodeHuntLevelModel.State.PLAYING);
		}

		if(!Strings.isNullOrEmpty(mModule.music)) {
			String musicUrl = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.music));

			// The downloaded track plays only if mAudioStopCount still equals the value captured
			// here when the download completes.
			final int stopCount = mAudioStopCount;
			ResourceLoader.downloadFile(getActivity(), musicUrl).setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File result) {
					if(result != null && stopCount == mAudioStopCount) {
						try {
							mAudioPlayer.playTrack("ambiance_music", Uri.fromFile(result), true);
						}
						catch(Exception ex) {
							Log.e(TAG, "Error loading music", ex);
						}
					}
				}
			});
		}
	}

	/**
	 * Stops the timer, detection, overlay and music, stores the player's score, shows a rating,
	 * and after TURN_INTERVAL prepares the next turn or the end.
	 */
	private void endTurn() {
		mHandler.removeCallbacks(mUpdateTime);
		int score = mCurrentScore;

		if(mGameModel != null) {
			mGameModel.reset();
		}

		if(mCameraSource != null) {
			mCameraSource.stopDetector();
		}

		if(mGraphicOverlay != null) {
			mGraphicOverlay.setVisibility(View.GONE);
		}

		if(mAudioPlayer != null) {
			mAudioPlayer.stop("ambiance_music");
		}

		playSound(R.raw.buzzer);
		VibrationUtil.vibratePattern(getActivity(), 0, 100);

		mScores[mCurrentPlayerIndex] = score;

		// Objective is clamped to at least 1. With objective 8, a score of 6 gives 0.75, rated
		// good, and a score of 2 gives 0.25, rated bad.
		float ratio = (float)score / (float)Math.max(mModule.objective, 1);

		int message;
		if(ratio >= 1) {
			message = R.string.multiplayer_module_result_perfect;
		}
		else if(ratio >= 0.75f) {
			message = R.string.multiplayer_module_result_good;
		}
		else if(ratio >= 0.33f) {
			message = R.string.multiplayer_module_result_average;
		}
		else {
			message = R.string.multiplayer_module_result_bad;
		}

		tvScore.setText(message);

		// Advanced before the delayed prepareTurn, so that call sees the next player or the end of
		// the list.
		mCurrentPlayerIndex += 1;
		if(mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					prepareTurn();
				}
			}, TURN_INTERVAL);
		}
	}

	@Override
	public void onClick(View v) {
		// The torch button switches the flash; the start button stops its pulse and begins the
		// countdown.
		if (v.getId() == R.id.fab_torch) {
			toggleTorch();
		}
		else if(v.getId() == R.id.fab_start) {
			if(mFabStartAnimator != null) {
				mFabStartAnimator.stop();
			}
			launchStartTimer();
		}
	}

	@Override
	public void onEventReceived(int type, Object data) {
		// Events can still arrive from the shared bus after destruction; they are dropped here.
		if(isDestroyed) {
			return;
		}

		// 1: score changed, 8: sound to play, 7: game state changed
		if(type == 1) {
			mCurrentScore = (int)data;
			// The score view is updated through runOnUiThread because views must be touched on the
			// UI thread.
			getActivity().runOnUiThread(() -> QRCodeHuntLevelModuleFragment.this.updateScore());
		}
		else if(type == 8) {
			playSound((int)data);
		}
		else if(type == 7) {
			if((SlasherModel.State)data != SlasherModel.State.WAITING) {
				if((SlasherModel.State) data == SlasherModel.State.GAME_OVER) {
					//ending test does not apply here
				}
			}
		}
	}

	/**
	 * Polls every 25 ms, updating the countdown text. When the deadline passes, it clears
	 * mEndTime, calls startTurn and returns without reposting, which ends this loop.
	 */
	private Runnable mUpdateStartTimer = new Runnable() {
		@Override
		public void run() {
			if(mEndTime > 0) {
				long now = System.currentTimeMillis();
				long remaining = mEndTime - now;
				if(remaining <= 0) {
					mEndTime = 0;
					if(mTimerText != null) {
						mTimerText.setTime(0, false, true);
					}
					startTurn();
					return;
				}
				else {
					if(mTimerText != null) {
						mTimerText.setTime(remaining, false, true);
					}
				}
			}

			if(mHandler != null) {
				mHandler.postDelayed(this, 25);
			}
		}
	};

	/**
	 * Polls every 25 ms while a turn is timing. It computes the remaining time, eases the tick
	 * interval from BEEP_INTERVAL_MAX by −1800 ms across the whole limit, and on reaching zero
	 * calls endTurn and stops reposting.
	 */
	private Runnable mUpdateTime = new Runnable() {
		@Override
		public void run() {
			if(mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
				long now = System.currentTimeMillis();
				long elapsed = now - mStartTime;
				long remaining = (mModule.timeLimit * 1000) - elapsed;
				mBeepInterval = (long)mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, (mModule.timeLimit * 1000));

				// Above 10 seconds remaining the text is set with false as its second argument,
				// and below that with true.
				if(remaining > 10 * 1000) {
					if(mTimerText != null) {
						mTimerText.setTime(remaining, false, true);
					}
				}
				else if(remaining > 0) {
					if(mTimerText != null) {
						mTimerText.setTime(remaining, true, true);
					}
				}
				else {
					mStartTime = 0;
					if(mTimerText != null) {
						mTimerText.setTime(0, false, true);
					}
					endTurn();

					return;
				}

				// A tick plays whenever the current interval has passed since the last one; as the
				// interval shrinks toward 200 ms, the ticks speed up.
				if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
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
	 * Pauses updates, marks the model game over and drops pending posts. The first call scores the
	 * solo run and schedules loadNextModule; later calls load the next module at once.
	 */
	private void validate() {
		isPaused = true;

		if(mGameModel != null) {
			mGameModel.setState(QRCodeHuntLevelModel.State.GAME_OVER);
		}

		if(mHandler != null)	mHandler.removeCallbacksAndMessages(null);

		if(mValidated) {
			loadNextModule();
			return;
		}
		mValidated = true;

		// Solo score is the first player's score, floored at 0, divided by the objective, times
		// points, and capped at points. For example, 6 found with objective 8 and 100 points gives
		// 75.
		float score = mScores[0];
		score = Math.max(score, 0);
		mModule.maxScore = mModule.points;
		mModule.score = (int)(score / mModule.objective * mModule.points);
		mModule.score = Math.min(mModule.score, mModule.maxScore);

		SessionProvider.reportModuleScoreEvent(mModule);

		if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
		// The big score appears after SCORE_DELAY, and the next module loads after
		// TRANSITION_DELAY.
		showScore(mModule.score);
		if(mHandler != null) mHandler.postDelayed(new Runnable() {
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
	 * After SCORE_DELAY, plays the ring and shows the score template for a positive score;
	 * otherwise plays the buzzer and shows the wasted message.
	 */
	private void showScore(int score) {
		mBigScore.postDelayed(new Runnable() {
			@Override
			public void run() {
				String points = getString(R.string.module_score_wasted);

				int sound;
				if(score > 0) {
					sound = R.raw.score_ring;
					points = getString(R.string.module_score_template, score);
				}
				else {
					sound = R.raw.buzzer;
				}

				playSound(sound);
				mScoreAnimator.start(points);
			}
		}, SCORE_DELAY);
	}

	private void toggleTorch() {
		// Any flash mode other than "torch", including null, counts as off, so the next press
		// turns the torch on.
		if(mCameraSource == null)return;

		if("torch".equals(mCameraSource.getFlashMode())) {
			mCameraSource.setFlashMode("off");
		}
		else {
			mCameraSource.setFlashMode("torch");
		}

		updateFlashButton();
	}

	/**
	 * Reads mCameraSource without a check, so callers call it only after a source exists.
	 */
	private void updateFlashButton() {
		if("torch".equals(mCameraSource.getFlashMode())) {
			mFabTorch.setImageResource(R.drawable.ic_flash_on);
		}
		else {
			mFabTorch.setImageResource(R.drawable.ic_flash_off);
		}
	}

	/**
	 * Three paths when permission is missing: a rationale snackbar that asks again, a direct
	 * request made once, or a snackbar that opens the app settings.
	 */
	private void requestCameraPermission() {
		if(PermissionUtils.checkCameraPermission(getActivity())) {
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)) {
			// Provide an additional rationale to the user. This would happen if the user denied the
			// request previously, but didn't check the "Don't ask again" checkbox.
			Snackbar.make(mContainer, R.string.permission_camera_rationale,
					Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Request the permission
							requestPermissions(new String[]{Manifest.permission.CAMERA},
									REQUEST_CAMERA);
						}
					})
					.show();
		} else if (!mCameraPermissionRequested) {
			// No rationale is needed yet, so the permission is asked for directly once.
			mCameraPermissionRequested = true;
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		} else {

			// Otherwise, send the user to the application settings.
			Snackbar.make(mContainer, R.string.permission_camera_denied_explanation,
					Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.action_settings, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Opens this app's details screen in settings, where the camera
							// permission can be granted by hand.
							Intent intent = new Intent();
							intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
							intent.setData(uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					})
					.show();
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CAMERA) {
			// Check the result of each requested permission.
			for(int i = 0; i < permissions.length; ++i) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					Log.i(TAG, "Camera permission denied");
				}
				else {
					createCameraSource();
					startCameraSource();
				}
			}

		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// If permission is still missing, this asks again; since mCameraPermissionRequested is now
		// set, the user gets one of the snackbars rather than another direct request.
		if(!PermissionUtils.checkCameraPermission(getActivity())) {
			requestCameraPermission();
		}
	}


	/**
	 * Shows the Play services error dialog when services are unavailable but still goes on. It
	 * then starts the preview if a source exists; an IOException releases the source and nulls it,
	 * so later calls skip the start.
	 */
	protected void startCameraSource() throws SecurityException {
		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				getActivity().getApplicationContext());
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg =
					GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
			dlg.show();
		}

		if (mCameraSource != null) {
			try {
				mPreview.start(mCameraSource, mGraphicOverlay);
			} catch (IOException e) {
				Log.e(TAG, "Unable to start camera source", e);
				mCameraSource.release();
				mCameraSource = null;
			}
		}
	}

	private void createCameraSource() {
		Context context = getActivity().getApplicationContext();

		// A barcode detector is created to track barcodes.  An associated multi-processor instance
		// is set to receive the barcode detection results, track the barcodes, and maintain
		// graphics for each barcode on screen.  The factory is used by the multi-processor to
		// create a separate tracker instance for each barcode.
		BarcodeDetector barcodeDetector =	new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
		// Each tracked code starts in the error colour; checkBarcode recolours a match with the
		// confirm colour.
		BarcodeGraphic barcodeGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorError);
		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, barcodeGraphic);
		barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

		if (!barcodeDetector.isOperational()) {
			// Note: The first time that an app using the barcode or face API is installed on a
			// device, GMS will download a native libraries to the device in order to do detection.
			// Usually this completes before the app is run for the first time.  But if that
			// download has not yet completed, then the above call will not detect any barcodes
			// and/or faces.
			//
			// isOperational() can be used to check if the required native libraries are currently
			// available.  The detectors will automatically become operational once the library
			// downloads complete on device.
			Log.w(TAG, "Detector dependencies are not yet available");

			// Check for low storage.  If there is low storage, the native library will not be
			// downloaded, so detection will not become operational.
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// Registering a null receiver returns the current sticky broadcast, so a non-null
			// result means the low-storage state is active.
			boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

			if (hasLowStorage) {
				Log.w(TAG, "Low storage error");
			}
		}

		// Creates the back camera (facing 0) at a high resolution so that small barcodes
		// can be detected at long distances.
		CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector)
				.setFacing(0).setRequestedPreviewSize(1600, 1024)
				.setRequestedPictureSize(2048, 1536)
				.setRequestedFps(15.0f);

		// Continuous picture focus keeps codes at changing distances sharp without tap-to-focus.
		builder = builder.setFocusMode(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		mCameraSource = builder.build();

		// Detection stays off and the overlay hidden until startTurn, so the preview runs without
		// scoring before a turn.
		mCameraSource.stopDetector();
		if(mGraphicOverlay != null) {
			mGraphicOverlay.setVisibility(View.GONE);
		}

		// Syncs the torch icon with the new source's flash mode.
		updateFlashButton();
	}

	@Override
	public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {
		// New and updated detections are both checked. A code scanned once matches and is removed,
		// and the tracker's later updates for the same code then find no match and recolour it
		// with the error colour.
		checkBarcode(item, graphic);
	}

	@Override
	public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode item, BarcodeGraphic graphic) {
		checkBarcode(item, graphic);
	}

	@Override
	public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic) {}

	/**
	 * Posts the check to the handler so that the code list and counters are changed from one
	 * thread rather than from the detector's callback thread.
	 */
	private void checkBarcode(Barcode item, BarcodeGraphic graphic) {
		if(mHandler == null) {
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mQRCodes == null) {
					return;
				}

				boolean valid = false;
				Iterator<String> i = mQRCodes.iterator();
				while(i.hasNext()) {
					String code = i.next();
					// Both sides are trimmed and compared by the primary collator, so " abc "
					// matches a listed "ABC".
					if(mCollator.compare(code.trim(), item.rawValue.trim()) == 0) {
						valid = true;
						// Only the first matching entry is removed, so a code listed twice is
						// consumed by two separate detection callbacks.
						i.remove();
						break;
					}
				}

				if(valid) {
					graphic.setColor(Theme.getInstance().colorConfirm);
					playSound(R.raw.level_module_score_ring);
					mCounter += 1;

					// A positive reward is added to the model, whose score events come back as
					// type 1 and update mCurrentScore.
					if(mGameModel != null && mModule.reward > 0) {
						mGameModel.addPoints(mModule.reward);
					}

					// Finding every code ends the turn before the timer runs out.
					if(mCounter >= mTotal) {
						if(mHandler != null) {
							mHandler.removeCallbacks(mUpdateTime);
						}
						endTurn();
					}
				}
				else {
					graphic.setColor(Theme.getInstance().colorError);
				}
			}
		});
	}

	@Override
	public boolean canGoBack() {
		if(mModule != null && mModule.multiplayer) {
			return !mGameStarted;
		}

		return false;
	}


	/**
	 * Turns accelerometer readings into screen-relative tilt for the game model, remapping the
	 * axes for the current display rotation.
	 */
	public static class TiltListener implements SensorEventListener {
		private OnTiltListener mTiltListener;
		private SensorManager mSensorManager;
		private Activity mActivity;
		private int mRotation;

		public TiltListener(Activity activity) {
			mActivity = activity;
			mRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		}

		public void setOnTiltListener(OnTiltListener listener) {
			mTiltListener = listener;
		}

		/**
		 * Throws if there is no sensor service; otherwise registers for the default accelerometer
		 * at game rate until deactivate is called.
		 */
		public void activate() {
			mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			if(mSensorManager == null) {
				throw new UnsupportedOperationException("Sensors not supported");
			}

			Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}

		public void deactivate() {
			if(mSensorManager != null) {
				mSensorManager.unregisterListener(this);
				mSensorManager = null;
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
				return;
			}

			float x;
			float y;

			if(mActivity != null) {
				// Rotation is re-read on every event so that turning the device mid-game keeps the
				// axes right.
				mRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
			}

			// At ROTATION_0 only x is negated; at ROTATION_90 the axes swap, so values (2, 5) give
			// x = 5, y = 2; at ROTATION_180 y is negated; any other rotation swaps and negates
			// both.
			if(mRotation == Surface.ROTATION_0) {
				x = -event.values[0];
				y = event.values[1];
			}
			else if(mRotation == Surface.ROTATION_90) {
				x = event.values[1];
				y = event.values[0];
			}
			else if(mRotation == Surface.ROTATION_180) {
				x = event.values[0];
				y = -event.values[1];
			}
			else {
				x = -event.values[1];
				y = -event.values[0];
			}

			if(mTiltListener != null) {
				mTiltListener.onTilt(x, y);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}

	/**
	 * Receives remapped tilt values from TiltListener on each accelerometer event.
	 */
	public interface OnTiltListener {
		public void onTilt(float x, float y);
	}
}
