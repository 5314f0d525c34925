/*
 * Shows a screen for resuming or restarting the current experience, and routes the user into the
 * matching track screen. onCreate reads the experience id from the intent, wires the views, and
 * leaves for the experiences list when DataProvider has no current experience. onResume gets the
 * experience from the Store, first cached and then fresh, and showExperience renders each result
 * that has the requested id. Continue resumes the current session; restart goes through a
 * confirmation, an optional terms screen and then launchNewExperience, which resets the session
 * and progression. Both paths run the shared pending-action queue, which may detour through
 * ScenarioActivity and resume in onActivityResult, before launchCurrentTrack picks the track
 * activity by type.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.TermsOfService;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.experience.InfoCardFragment;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.SystemUtils;

/**
 * A single onClick dispatches on view id for every button in the layout, and pull-to-refresh
 * reloads the same experience id.
 */
public class ExperienceContinueActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ExperienceContinueActivity";

    /**
     * Request codes let onActivityResult tell a terms-of-service result from a scenario result.
     */
    private static final int REQ_TOS = 1111;
    private static final int REQ_SCENARIO = 2222;

    /**
     * Extra key shared by getLaunchIntent, launch and onCreate, so all three must use the same
     * constant.
     */
    private static final String EXTRA_EXPERIENCE = "experience";

    /**
     * Id requested by the launcher; showExperience ignores any loaded experience whose _id differs
     * from it.
     */
    private String mExperienceId;
    private Experience mExperience;

    private TextView mExperienceNameView;
    private ImageView mExperiencePictureView;
    private View mLowEndDeviceCard;

    private TextView mScore;
    private InfoCardFragment mInformationFragment;

    private Button mBtnContinue;
    private Button mBtnRestart;
    private View mRestartConfirmation;

    /**
     * Picture last handed to ResourceLoader, kept so repeated emissions of the same experience do
     * not reload the image.
     */
    private Resource mPictureResource;

    private Handler mHandler;

    private ClickMeAnimator mBtnContinueAnimator;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Store<Experience, BarCode> mExperienceStore;
    /**
     * Holds the Store subscriptions; each loadExperience call adds one, and onDestroy clears them
     * all so no result is delivered after the activity is gone.
     */
    private final CompositeDisposable mExperienceDisposables = new CompositeDisposable();

    /**
     * Blocks a second launch from repeated taps on continue or confirm; onResume sets it back to
     * false, so coming back from a track, scenario or terms screen allows a new tap.
     */
    private boolean mLaunched = false;

    /**
     * Returns the intent without starting it, unlike launch, so callers can add flags or start it
     * themselves.
     */
    public static Intent getLaunchIntent(Context context, String experience) {
        Intent intent = new Intent(context, ExperienceContinueActivity.class);
        intent.putExtra(EXTRA_EXPERIENCE, experience);
        return intent;
    }

    public static void launch(Activity from, String experience) {
        Intent intent = new Intent(from, ExperienceContinueActivity.class);
        intent.putExtra(EXTRA_EXPERIENCE, experience);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_continue);
        // Created before the early return below so that onDestroy can still call
        // removeCallbacksAndMessages when the activity finishes at once.
        mHandler = new Handler();

        Theme.getInstance().init(this);
        mExperienceId = getIntent().getStringExtra(EXTRA_EXPERIENCE);
        // Starts as DataProvider's current experience; showExperience later replaces it with what
        // the Store returns.
        mExperience = DataProvider.getCurrentExperience();

        // Without a current experience there is nothing to continue, so the user goes to the
        // experiences list; views stay unbound, which is why onDestroy checks the animator for
        // null.
        if (mExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(Theme.getInstance().colorAccentDark, Theme.getInstance().colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);


        mExperiencePictureView = (ImageView) findViewById(R.id.experience_picture);
        mExperienceNameView = (TextView) findViewById(R.id.experience_name);
        mLowEndDeviceCard = findViewById(R.id.low_end_device_card);
        mScore = (TextView) findViewById(R.id.score);

        mBtnContinue = (Button) findViewById(R.id.btn_continue);
        mBtnRestart = (Button) findViewById(R.id.btn_restart);
        mRestartConfirmation = findViewById(R.id.restart_confirmation);

        // The attention animation runs until the continue button is first tapped or the activity
        // is destroyed.
        mBtnContinueAnimator = new ClickMeAnimator(mBtnContinue);
        mBtnContinueAnimator.start();

        mInformationFragment = (InfoCardFragment) getSupportFragmentManager().findFragmentById(R.id.information_fragment);
        // The low-end device card stays in its layout-defined visibility unless the device reports
        // low RAM.
        if (SystemUtils.isLowRamDevice(this)) {
            mLowEndDeviceCard.setVisibility(View.VISIBLE);
        }

        mBtnContinue.setOnClickListener(this);
        mBtnRestart.setOnClickListener(this);
        mRestartConfirmation.setOnClickListener(this);
        findViewById(R.id.fab_confirm).setOnClickListener(this);
        findViewById(R.id.fab_cancel).setOnClickListener(this);
    }

    private void initStore() {
        // The Store comes from the application once and is reused, since onResume calls this on
        // every return to the screen.
        if (mExperienceStore == null) {
            JADEApplication application = (JADEApplication) getApplicationContext();
            mExperienceStore = application.getExperienceStore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.getInstance().fetch();
        // Reset on every resume so the user can launch again after coming back from another
        // screen.
        mLaunched = false;
        initStore();
        loadExperience(mExperienceId);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mExperienceDisposables.clear();
        if (mBtnContinueAnimator != null) mBtnContinueAnimator.release();
        super.onDestroy();
    }

    private void loadExperience(String experienceId) {
        // The spinner is switched off again either in showExperience or in the error handler of
        // the subscription below.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);

        // Load the cached experience, then fetch a fresh one
        BarCode barcode = new BarCode("Experience", experienceId);
        ExperienceContinueActivity activity = ExperienceContinueActivity.this;
        // get yields the cached value and fetch forces a fresh one; concatWith runs them in that
        // order and distinct drops the fresh one when it equals the cached one, so showExperience
        // runs once or twice. Work runs on the IO scheduler, and results arrive on the main
        // thread.
        mExperienceDisposables.add(mExperienceStore.get(barcode).concatWith(mExperienceStore.fetch(barcode))
                .distinct()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::showExperience,
                        e -> {
                            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
                            Log.e(TAG, "Error loading experience: " + e.getMessage(), e);
                        }));

        // Manage download
        DownloadProgress downloadProgress = DataProvider.getDownloads().get(experienceId);
        // DownloadService is asked to pin this experience only when DataProvider already tracks
        // download progress for this id.
        if (downloadProgress != null) {
            DownloadService.pinExperience(this, experienceId);
        }
    }

    @Override
    public void onRefresh() {
        loadExperience(mExperienceId);
    }

    private void showExperience(Experience experience) {
        // The spinner stops before the id check, so a mismatched result still ends the refresh
        // indicator.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);

        Experience currentExperience = DataProvider.getCurrentExperience();
        // A null emission falls back to the current experience; if neither matches mExperienceId,
        // nothing is rendered.
        mExperience = experience != null ? experience : currentExperience;
        if (mExperience == null || !mExperience._id.equals(mExperienceId)) return;
        Theme.getInstance().init(this);
        if (this.mExperience.theme != null) {
            // Experience colors and assets are loaded into the theme only when the theme has not
            // already been initialized with them.
            if (!Theme.getInstance().colorsInitialized) Theme.getInstance().loadColors(this.mExperience.theme.colors);
            if (!Theme.getInstance().resInitialized) Theme.getInstance().loadRes(this.mExperience.theme.assets);
        }
        applyTheme();

        mExperienceNameView.setText(mExperience.name);
        // For example, a first emission with picture P loads P; a second emission whose picture
        // equals P skips the load, while a different picture Q replaces it.
        if (mPictureResource == null || !mPictureResource.equals(this.mExperience.picture)) {
            mPictureResource = mExperience.picture;
            if (mPictureResource != null) {
                ResourceLoader.loadPictureResource(this, mPictureResource, mExperiencePictureView);
            }
        }

        if (mInformationFragment != null) mInformationFragment.loadExperience(mExperience);

        // The score comes from DataProvider, not from the experience object, so it reflects
        // progression already saved.
        mScore.setText(getString(R.string.experience_progression_score_template, DataProvider.getScore()));
    }

    @Override
    protected void applyTheme() {
        Theme theme = Theme.getInstance();
        theme.apply(this);

        if (mExperienceNameView != null) {
            mExperienceNameView.setBackgroundColor(theme.colorPrimary);
        }

        theme.apply((CardView) findViewById(R.id.card));
        theme.apply((CardView) findViewById(R.id.confirmation_card));
        theme.applyForCardviewText(mScore);
        theme.applyForCardviewText((TextView) findViewById(R.id.progression_message));
        theme.applyForCardviewText((TextView) findViewById(R.id.confirmation_message));

        theme.applyOnBackground(mBtnContinue);
        if (mBtnRestart != null) {
            // The restart button gets the theme's error color as its background tint, multiplied
            // over the button's own background.
            ViewCompat.setBackgroundTintList(mBtnRestart, ColorStateList.valueOf(Theme.getInstance().colorError));
            ViewCompat.setBackgroundTintMode(mBtnRestart, PorterDuff.Mode.MULTIPLY);
        }

        theme.applyColor((FloatingActionButton) findViewById(R.id.fab_cancel), theme.colorError);
        theme.applyColor((FloatingActionButton) findViewById(R.id.fab_confirm), theme.colorConfirm);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            // The animator is released on the first tap even when a launch is already under way.
            if (mBtnContinueAnimator != null) mBtnContinueAnimator.release();

            if (mLaunched) return;
            mLaunched = true;
            continueExperience();
        } else if (v.getId() == R.id.btn_restart) {
            showConfirmation();
        } else if (v.getId() == R.id.fab_confirm) {

            if (mLaunched) return;
            mLaunched = true;
            // The terms screen is skipped only when the experience has no terms and the device is
            // not device owner; otherwise the restart resumes in onActivityResult with REQ_TOS.
            if (mExperience.tos == null && !AdminUtils.isDeviceOwner(this)) {
                launchNewExperience();
            } else {
                loadTOS();
            }
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.restart_confirmation) {
            dismissConfirmation();
        }
    }

    private void loadTOS() {
        // When the experience has no terms of its own, default terms are built from a raw HTML
        // resource plus two acceptance checkboxes.
        TermsOfService termsOfService = mExperience != null ? mExperience.tos : null;
        if (termsOfService == null) {
            termsOfService = new TermsOfService();
            termsOfService.text = getTermsOfServiceHTML();
            termsOfService.checkboxes = new ArrayList<>();
            termsOfService.checkboxes.add(getString(R.string.accept_tos_label));
            termsOfService.checkboxes.add(getString(R.string.accept_personal_data_processing_label));
        }

        startActivityForResult(ExperienceTOSActivity.getLaunchIntent(this, termsOfService, mExperience.picture), REQ_TOS);
    }

    private String getTermsOfServiceHTML() {
        // Reads the raw resource line by line and appends a newline to each line; on an
        // IOException it logs and returns whatever was read before the failure, possibly an empty
        // string.
        InputStream inputStream = getResources().openRawResource(R.raw.terms_of_service);

        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String str;
            while ((str = in.readLine()) != null) {
                builder.append(str).append("\n");
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error loading text from raw", e);
        }
        return builder.toString();
    }

    // Launch the current track
    private void continueExperience() {
        // Resuming reuses DataProvider's current experience and session rather than the shown
        // copy; a new session is created only when loadSession leaves none.
        DataProvider.markShouldContinue(true);
        MapUtils.clearDiskCache(this);

        mExperience = DataProvider.getCurrentExperience();
        SessionProvider.loadSession();
        if (SessionProvider.getInstance() == null) {
            SessionProvider.initSession(ExperienceContinueActivity.this, mExperience);
        }

        CrashlyticsManager.setSessionId(SessionProvider.getInstance().id);
        CrashlyticsManager.setExperienceId(mExperience._id);
        Theme.getInstance().init(this);
        if (this.mExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized) Theme.getInstance().loadColors(mExperience.theme.colors);
            if (!Theme.getInstance().resInitialized) Theme.getInstance().loadRes(mExperience.theme.assets);
        }

        // onLoad actions are put in front of the pending queue in their own order: pending [A]
        // with onLoad [X, Y] becomes [X, Y, A].
        if (mExperience.onLoad != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) actions = new LinkedList<>();
            actions.addAll(0, mExperience.onLoad);
            DataProvider.setPendingActions(actions);
        }

        // The track starts only when the queue has drained; otherwise a scenario has been opened
        // and onActivityResult continues from there.
        if (handlePendingActions()) {
            launchCurrentTrack();
        }
    }

    private void launchNewExperience() {
        // The old session and progression are reset before the new session is created, so the new
        // session starts from the shown experience with a fresh start time.
        DataProvider.markShouldContinue(true);
        MapUtils.clearDiskCache(this);

        // Reset old session
        SessionProvider.resetSession();

        DataProvider.resetProgression();

        mExperience.startTime = System.currentTimeMillis();

        SessionProvider.initSession(ExperienceContinueActivity.this, mExperience);

        // Init the experience
        DataProvider.setCurrentExperience(mExperience);
        CrashlyticsManager.setSessionId(SessionProvider.getInstance().id);
        CrashlyticsManager.setExperienceId(mExperience._id);

        SessionProvider.reportSession();

        // Start loading experience stuff
        DataProvider.loadResources();
        // Resource and scenario loading is started before the track map and pending actions are
        // set up below.
        DataProvider.loadScenarios();

        // Process tracks
        if (mExperience.tracks != null && mExperience.tracks.size() > 0) {
            // Tracks are keyed by _id in list order; a duplicate id keeps the later track.
            LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
            for (Track track : mExperience.tracks) tracks.put(track._id, track);
            DataProvider.setTracks(tracks);

            String currentTrack = DataProvider.getCurrentTrack();
            // Track choice falls through three steps: DataProvider's current track, then
            // startTrack, then the track with the lowest order after sorting the experience's own
            // list in place.
            if (Strings.isNullOrEmpty(currentTrack)) {
                currentTrack = mExperience != null ? mExperience.startTrack : null;
            }
            if (Strings.isNullOrEmpty(currentTrack)) {
                Collections.sort(mExperience.tracks, (t1, t2) -> t1.order - t2.order);
                currentTrack = mExperience.tracks.get(0)._id;
            }
            DataProvider.setCurrentTrack(currentTrack);
        }

        // Pin experience if it has no download progress yet
        if (mExperience.downloadProgress == null) {
            DownloadService.pinExperience(this, mExperience._id);
        }

        // onStart is put in front first and onLoad afterwards, so pending [A] with onStart [S] and
        // onLoad [L] ends up as [L, S, A].
        if (mExperience.onStart != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) actions = new LinkedList<>();
            actions.addAll(0, mExperience.onStart);
            DataProvider.setPendingActions(actions);
        }

        Theme.getInstance().init(this);
        if (this.mExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized) Theme.getInstance().loadColors(mExperience.theme.colors);
            if (!Theme.getInstance().resInitialized) Theme.getInstance().loadRes(mExperience.theme.assets);
        }

        if (mExperience.onLoad != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) actions = new LinkedList<>();
            actions.addAll(0, mExperience.onLoad);
            DataProvider.setPendingActions(actions);
        }

        if (handlePendingActions()) {
            launchCurrentTrack();
        }
    }

    /**
     * Runs pending actions in queue order and removes each one as it runs. A load_scenario action
     * without a scenario is dropped; one with a scenario stops the loop: the remaining queue is
     * saved first, then the scenario opens, and onActivityResult resumes the queue. Returns true only when the queue is empty, meaning the
     * track may be launched.
     */
    private boolean handlePendingActions() {
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) actions = new LinkedList<>();

        Iterator<Action> actionIterator = actions.iterator();
        while (actionIterator.hasNext()) {
            Action action = actionIterator.next();
            // Each handled action is removed as it runs, so the saved queue holds only what is
            // still to run.
            if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                actionIterator.remove();
            } else if ("load_scenario".equals(action.type)) {
                actionIterator.remove();
                if (Strings.isNullOrEmpty(action.scenario)) continue;
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario);
                return false;
            } else if ("load_track".equals(action.type)) {
                // load_track only records the track; launching it waits until the whole queue has
                // run.
                DataProvider.setCurrentTrack(action.track);
                actionIterator.remove();
            } else {
                // Unknown action, just go to next one
                actionIterator.remove();
            }
        }
        // Saved even when empty, so actions that already ran are not replayed on a later call.
        DataProvider.setPendingActions(actions);
        return actions.size() == 0;
    }

    private void launchScenario(String scenario) {
        // An empty scenario id opens nothing.
        if (Strings.isNullOrEmpty(scenario)) return;

        Intent intent = ScenarioActivity.getLaunchIntent(this, scenario);
        startActivityForResult(intent, REQ_SCENARIO);
    }

    private void launchCurrentTrack() {
        // Only a null current track falls back to startTrack; an empty string goes straight to the
        // lowest-order track of the experience.
        String currentTrack = DataProvider.getCurrentTrack();
        if (currentTrack == null) currentTrack = mExperience.startTrack;
        Track track = null;
        if (!Strings.isNullOrEmpty(currentTrack)) {
            track = DataProvider.getTrack(currentTrack);
        } else if (mExperience != null && mExperience.tracks != null && mExperience.tracks.size() > 0) {
            Collections.sort(mExperience.tracks, (t1, t2) -> t1.order - t2.order);
            track = mExperience.tracks.get(0);
        }

        // When DataProvider has no track for the id, nothing is launched and the screen stays
        // open.
        if (track != null) launchTrack(track);
    }

    // Launch the new track
    private void launchTrack(Track newTrack) {
        // The current track and the load event are recorded before dispatch, even for a type that
        // matches none of the branches and opens no screen.
        DataProvider.setCurrentTrack(newTrack._id);
        SessionProvider.reportTrackLoadedEvent(newTrack);
        if ("normal".equals(newTrack.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(newTrack.type)) {
            QRCodeVisitTrackActivity.launch(this);
        } else if ("adventure".equals(newTrack.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(newTrack.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(newTrack.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(newTrack.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(newTrack.type)) {
            PhotoHuntTrackActivity.launch(this);
        }
    }

    private void showConfirmation() {
        mRestartConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mRestartConfirmation.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scenario's result code is ignored: the queue resumes whether the scenario finished or
        // was cancelled.
        if (requestCode == REQ_SCENARIO) {
            if (handlePendingActions()) {
                launchCurrentTrack();
            }
        } else if (requestCode == REQ_TOS) {
            // A cancelled terms screen leaves the restart undone, and onResume clears mLaunched so
            // confirm can be tapped again.
            if (resultCode == RESULT_OK) {
                launchNewExperience();
            }
        }
    }
}
