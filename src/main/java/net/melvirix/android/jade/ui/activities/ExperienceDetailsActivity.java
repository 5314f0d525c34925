/*
 * Shows the details of one experience, identified by an id passed as an intent extra, and starts
 * it when the user taps continue. loadExperience streams the experience from the application's
 * Store into showExperience. showExperience renders it and calls updateDownloadProgress, which
 * local download broadcasts also call while the screen is resumed. The continue tap goes through
 * launchExperience to the terms screen, the continue screen or launchNewExperience.
 * launchNewExperience resets the session and builds the pending action queue, which
 * handlePendingActions drains. Scenario results come back through onActivityResult and resume the
 * queue until a track activity is launched.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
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
import net.melvirix.android.jade.ui.fragments.experience.MapCardFragment;
import net.melvirix.android.jade.ui.fragments.experience.TextViewCardFragment;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.SystemUtils;

/**
 * Serves as the click listener for both floating buttons and as the pull-to-refresh listener. The
 * mLaunched field, declared lower down, guards against starting the experience twice.
 */
public class ExperienceDetailsActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra key for the experience id; getLaunchIntent writes it, and onCreate and
     * onNewIntent read it.
     */
    private static final String EXTRA_EXPERIENCE = "experience";

    /**
     * Continue button opacity: 1 when it can be used, 0.6 while the experience must wait for a
     * download that has not finished.
     */
    private static final float DEFAULT_ALPHA = 1f;
    private static final float WAITING_FOR_DOWNLOAD_ALPHA = 0.6f;

    private static final String TAG = ExperienceDetailsActivity.class.getSimpleName();

    /**
     * Request codes for onActivityResult: a scenario result resumes the action queue whatever its
     * result code, while a terms result starts the experience only on RESULT_OK.
     */
    private static final int REQ_TOS = 1111;
    private static final int REQ_SCENARIO = 2222;

    /**
     * Null when the intent lacks the extra; loadExperience then returns without loading anything.
     */
    private String mExperienceId;
    /**
     * Latest experience emitted by the store; null until the first emission, and most handlers
     * return early while it is null.
     */
    private Experience mExperience;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView mExperiencePictureView;
    private TextView mExperienceNameView;
    private FloatingActionButton mFabDownload;
    private FloatingActionButton mFabContinue;
    private InfoCardFragment mInformationFragment;
    private MapCardFragment mMapFragment;
    private TextViewCardFragment mDescriptionFragment;
    private ClickMeAnimator mFabContinueAnimator;
    /**
     * Picture currently displayed; showExperience compares it with equals so an unchanged picture
     * is not reloaded on every emission.
     */
    private Resource mPictureResource;
    private View mOverlay;
    private View mLowEndDeviceCard;
    /**
     * Lock task mode flag, read again in onResume; while it is set, the download button is hidden
     * once a non-cancelled download exists.
     */
    private boolean mLockedMode;
    private Handler mHandler;

    private Store<Experience, BarCode> mExperienceStore;
    /**
     * Subscription for the current load, disposed and replaced on each loadExperience call and
     * disposed in onDestroy.
     */
    private Disposable mExperienceDisposable;

    public static Intent getLaunchIntent(Context context, String experienceId) {
        Intent intent = new Intent(context, ExperienceDetailsActivity.class);
        intent.putExtra(EXTRA_EXPERIENCE, experienceId);
        return intent;
    }

    public static void launch(Activity activity, String experienceId) {
        activity.startActivity(getLaunchIntent(activity, experienceId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_experience_details);

        mHandler = new Handler();
        Theme.getInstance().init(this);

        // Nothing is loaded here; onResume, which follows onCreate, calls loadExperience.
        initStore();

        CrashlyticsManager.resetMeta();

        mLockedMode = AdminUtils.isLockTaskModeEnabled(this);

        mExperienceId = getIntent().getStringExtra(EXTRA_EXPERIENCE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(Theme.getInstance().colorAccentDark, Theme.getInstance().colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mExperiencePictureView = (ImageView) findViewById(R.id.experience_picture);

        mOverlay = findViewById(R.id.card_overlay);

        mLowEndDeviceCard = findViewById(R.id.low_end_device_card);

        mExperienceNameView = (TextView) findViewById(R.id.experience_name);

        mFabDownload = findViewById(R.id.fab_download);
        mFabDownload.setOnClickListener(this);

        mFabContinue = findViewById(R.id.fab_continue);
        mFabContinue.setOnClickListener(this);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mInformationFragment = (InfoCardFragment) getSupportFragmentManager().findFragmentById(R.id.information_fragment);

        mMapFragment = (MapCardFragment) getSupportFragmentManager().findFragmentById(R.id.segment_fragment);

        mDescriptionFragment = (TextViewCardFragment) getSupportFragmentManager().findFragmentById(R.id.description_fragment);

        // Nothing in this class hides the low-RAM card again once it is shown.
        if (SystemUtils.isLowRamDevice(this)) {
            mLowEndDeviceCard.setVisibility(View.VISIBLE);
        }

        // The continue button starts dimmed and pulsing until an emitted experience sets its real
        // opacity.
        mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
        mFabContinueAnimator.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused instance receives a new id here. The load below is repeated by the onResume
        // that follows, and that second call disposes this subscription first.
        initStore();

        CrashlyticsManager.resetMeta();

        mExperienceId = intent.getStringExtra(EXTRA_EXPERIENCE);

        if (SystemUtils.isLowRamDevice(this)) {
            mLowEndDeviceCard.setVisibility(View.VISIBLE);
        }

        mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
        mFabContinueAnimator.start();

        loadExperience(mExperienceId);
    }

    private void initStore() {
        if (mExperienceStore == null) {
            mExperienceStore = ((JADEApplication) getApplicationContext()).getExperienceStore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Config.getInstance().fetch();

        mLockedMode = AdminUtils.isLockTaskModeEnabled(this);

        // Clears the double-launch guard so continue works again after returning from a launched
        // screen or a cancelled terms screen.
        mLaunched = false;

        // The same receiver is registered under two filters, so the single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDataUpdatedIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDownloadProgressIntentFilter());

        initStore();

        loadExperience(mExperienceId);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadUpdatesReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the handler's queue, stops the pulse animation and ends the store subscription so
        // no callback reaches a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        if (mFabContinueAnimator != null) mFabContinueAnimator.release();

        if (mExperienceDisposable != null) mExperienceDisposable.dispose();

        super.onDestroy();
    }

    /**
     * Does nothing for a null id. get emits the stored or cached copy, and fetch then forces a
     * fresh one. distinct drops a fresh copy equal, by Experience's equals, to one already
     * emitted, so an unchanged copy is not rendered twice. Work runs on the io scheduler and
     * results arrive on the main thread. showExperience stops the refresh spinner on success, and
     * the error handler stops it on failure.
     */
    private void loadExperience(String experienceId) {
        if (experienceId == null) return;

        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);

        // reload using store
        initStore();

        final BarCode barcode = new BarCode("Experience", experienceId);

        if (mExperienceDisposable != null) mExperienceDisposable.dispose();
        mExperienceDisposable = mExperienceStore.get(barcode)
                .concatWith(mExperienceStore.fetch(barcode))
                .distinct()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((experience) -> {
                            showExperience(experience);
                        }, (error) -> {
                            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
                            Log.e(TAG, "Error loading experience: " + error.getMessage(), error);
                        }
                );

        // When the download registry already holds a record for this id, the experience is pinned
        // again through the download service.
        DownloadProgress progress = DataProvider.getDownloads().get(experienceId);
        if (progress != null) {
            DownloadService.pinExperience(this, experienceId);
        }
    }

    @Override
    public void onRefresh() {
        loadExperience(mExperienceId);
    }

    private void showExperience(Experience experience) {
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);

        mExperience = experience;

        // A null emission only stops the spinner and clears mExperience.
        if (mExperience == null) return;

        Theme.getInstance().init(this);

        // The experience's colors and assets are loaded only while the Theme flags report them
        // uninitialized; once set, later experiences do not replace them here.
        if (mExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized) Theme.getInstance().loadColors(mExperience.theme.colors);
            if (!Theme.getInstance().resInitialized) Theme.getInstance().loadRes(mExperience.theme.assets);
        }

        applyTheme();

        // Download state always comes from DataProvider's registry rather than from the emitted
        // object.
        mExperience.downloadProgress = DataProvider.getDownloads().get(mExperience._id);

        mExperienceNameView.setText(mExperience.name);

        if (mPictureResource == null || !mPictureResource.equals(mExperience.picture)) {
            mPictureResource = mExperience.picture;
            if (mPictureResource != null) ResourceLoader.loadPictureResource(this, mPictureResource, mExperiencePictureView);
        }

        if (mLockedMode && mExperience.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) mFabDownload.hide();
        else mFabDownload.show();

        if (mExperience.waitForDownload) mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
        else mFabContinue.setAlpha(DEFAULT_ALPHA);

        if (mInformationFragment != null) mInformationFragment.loadExperience(mExperience);

        if (mMapFragment != null) {
            // The map card is shown when the experience has a location, a start location or at
            // least one route, and hidden otherwise.
            if (mExperience.location != null || mExperience.startLocation != null || (mExperience.routes != null && mExperience.routes.size() > 0)) {
                mMapFragment.loadExperience(mExperience);
                try {
                    // This runs from an asynchronous emission that may come after state was saved,
                    // hence commitAllowingStateLoss. Any failure is logged rather than thrown.
                    getSupportFragmentManager().beginTransaction().show(mMapFragment).commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e(TAG, "Error showing map fragment", e);
                }
            }
            else {
                try {
                    getSupportFragmentManager().beginTransaction().hide(mMapFragment).commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e(TAG, "Error hiding map fragment", e);
                }
            }
        }

        if (mDescriptionFragment != null) {
            if (Strings.isNullOrEmpty(mExperience.description)) {
                try {
                    getSupportFragmentManager().beginTransaction().hide(mDescriptionFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error hiding description fragment", e);
                }
            }
            else {
                mDescriptionFragment.setText(mExperience.description);
                mDescriptionFragment.applyTheme();
                try {
                    getSupportFragmentManager().beginTransaction().show(mDescriptionFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing description fragment", e);
                }
            }
        }

        updateDownloadProgress();
    }

    @Override
    protected void applyTheme() {
        final Theme theme = Theme.getInstance();

        theme.apply(this);

        theme.applyPrimary(mFabDownload);
        theme.apply(mFabContinue);
        if (mExperienceNameView != null) mExperienceNameView.setBackgroundColor(theme.colorPrimary);
        if (mOverlay != null) mOverlay.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
    }

    /**
     * Download button: a record that is non-null and not CANCELLED means downloaded or in
     * progress, so the tap unpins. A null or CANCELLED record pins. The refresh afterwards returns
     * at once if no experience is loaded.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_download) {
            if (mExperience != null) {
                if (mExperience.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) DownloadService.unpinExperience(this, mExperience._id);
                else DownloadService.pinExperience(this, mExperience._id);
            }
            // update progress in all cases
            updateDownloadProgress();
        }
        else if (v.getId() == R.id.fab_continue) {
            // The pulse stops on the first tap, even when the launch is then refused.
            if (mFabContinueAnimator != null) mFabContinueAnimator.release();

            if (mLaunched || mExperience == null) return;
            mLaunched = true;

            if (mExperience != null) {
                DownloadService.pinExperience(this, mExperience._id);
                updateDownloadProgress();
                // Pinning comes first, so a tap on a waiting experience also starts its download.
                // For example, with waitForDownload set and the state DOWNLOADING, a toast appears
                // and the guard is reset so the user can tap again later.
                if (mExperience.waitForDownload && (mExperience.downloadProgress == null || !DownloadProgress.State.DOWNLOADED.equals(mExperience.downloadProgress.state))) {
                    Toast.makeText(this, R.string.experience_waiting_for_download_message, Toast.LENGTH_SHORT).show();
                    mLaunched = false;
                }
                else launchExperience();
            }
        }
    }

    /**
     * Resuming is chosen only when the stored current experience has the same id and this
     * experience uses progression. Otherwise a terms screen is shown if the experience has its own
     * terms or the device is device owner, and the experience starts directly only when neither
     * holds.
     */
    private void launchExperience() {
        MapUtils.clearDiskCache(this);

        Experience current = DataProvider.getCurrentExperience();
        if (current != null && current._id.equals(mExperience._id) && mExperience.useProgression) {
            ExperienceContinueActivity.launch(this, mExperience._id);
        } else {
            if (mExperience.tos != null || AdminUtils.isDeviceOwner(this)) loadTOS();
            else launchNewExperience();
        }
    }

    /**
     * Set on a continue tap that proceeds to launch. It is cleared in onResume and when the tap is
     * refused for a pending download.
     */
    private boolean mLaunched;
    /**
     * Order matters: the old session and progression are reset before the new session is created
     * and the experience becomes current. The session id and experience id are then given to crash
     * reporting. Tracks are registered, a start track is chosen, the action queue is built and
     * then drained.
     */
    private void launchNewExperience() {
        DataProvider.markShouldContinue(true);

        MapUtils.clearDiskCache(this);

        SessionProvider.resetSession();
        DataProvider.resetProgression();

        mExperience.startTime = System.currentTimeMillis();
        SessionProvider.initSession(this, mExperience);
        DataProvider.setCurrentExperience(mExperience);
        CrashlyticsManager.setSessionId(SessionProvider.getInstance().id);
        CrashlyticsManager.setExperienceId(mExperience._id);

        // report beginning of session
        SessionProvider.reportSession();

        DataProvider.loadResources();
        DataProvider.loadScenarios();

        if (mExperience.tracks != null && mExperience.tracks.size() > 0) {
            // LinkedHashMap keeps the tracks in list order; a duplicate _id keeps its first
            // position but takes the later track.
            final LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();

            for (Track track : mExperience.tracks) {
                tracks.put(track._id, track);
            }

            DataProvider.setTracks(tracks);
            String currentTrackId = DataProvider.getCurrentTrack();

            // A saved current track wins, then the experience's startTrack, then the track with
            // the lowest order.
            if (Strings.isNullOrEmpty(currentTrackId) && mExperience != null) currentTrackId = mExperience.startTrack;
            if (Strings.isNullOrEmpty(currentTrackId)) {
                // Sorts mExperience.tracks in place by ascending order; orders 3, 1 and 2 give the
                // track with order 1.
                Collections.sort(mExperience.tracks, (Track t1, Track t2) -> t1.order - t2.order);
                currentTrackId = mExperience.tracks.get(0)._id;
            }

            DataProvider.setCurrentTrack(currentTrackId);
        }

        // Pins only when no download record exists yet.
        if (mExperience.downloadProgress == null) DownloadService.pinExperience(this, mExperience._id);

        // Both blocks insert at the head of the queue, so onLoad ends up ahead of onStart. For
        // example, existing queue [X] with onStart [A, B] and onLoad [C] becomes [C, A, B, X].
        if (mExperience.onStart != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) actions = new LinkedList<Action>();
            actions.addAll(0, mExperience.onStart);

            DataProvider.setPendingActions(actions);
        }

        Theme.getInstance().init(this);
        if (mExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized) Theme.getInstance().loadColors(mExperience.theme.colors);
            if (!Theme.getInstance().resInitialized) Theme.getInstance().loadRes(mExperience.theme.assets);
        }

        if (mExperience.onLoad != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) actions = new LinkedList<Action>();
            actions.addAll(0, mExperience.onLoad);

            DataProvider.setPendingActions(actions);
        }

        // The track is launched only when the queue drained completely; otherwise a scenario was
        // opened and onActivityResult continues the work.
        if (handlePendingActions()) launchCurrentTrack();
    }

    /**
     * A broadcast without a progress extra rereads this experience's record from DataProvider. One
     * with progress updates the screen only when its _id matches this experience, and other ids
     * are ignored.
     */
    private BroadcastReceiver mDownloadUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadProgress progress = null;
            if (intent.hasExtra("download_progress")) progress = intent.getParcelableExtra("download_progress");

            if (progress == null || mExperience == null) {
                if (mExperience != null) mExperience.downloadProgress = DataProvider.getDownloads().get(mExperience._id);
                updateDownloadProgress();
            }
            else {
                if (progress._id.equals(mExperience._id)) {
                    mExperience.downloadProgress = progress;
                    updateDownloadProgress();
                }
            }
        }
    };

    /**
     * A non-null, non-CANCELLED record hides the "not downloaded" overlay and shows the delete
     * icon. Otherwise the overlay and the download icon are shown. Continue stays dimmed while
     * waitForDownload is set and the state is not DOWNLOADED.
     */
    private void updateDownloadProgress() {
        if (mExperience == null) return;

        if (mLockedMode && mExperience.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) mFabDownload.hide();
        else mFabDownload.show();

        if (mExperience.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) {
            mOverlay.setVisibility(View.GONE);
            mFabDownload.setImageResource(R.drawable.ic_delete);
        }
        else {
            mOverlay.setVisibility(View.VISIBLE);
            mFabDownload.setImageResource(R.drawable.ic_download);
        }

        if (mExperience.waitForDownload && (mExperience.downloadProgress == null || !DownloadProgress.State.DOWNLOADED.equals(mExperience.downloadProgress.state))) mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
        else mFabContinue.setAlpha(DEFAULT_ALPHA);

        if (mInformationFragment != null) mInformationFragment.loadExperience(mExperience);
    }

    /**
     * Without experience-specific terms, a default is built from the raw HTML resource with two
     * checkboxes, for terms acceptance and personal data processing.
     */
    private void loadTOS() {
        TermsOfService tos = mExperience != null ? mExperience.tos : null;
        if (tos == null) {
            tos = new TermsOfService();
            tos.text = getTermsOfServiceHTML();
            tos.checkboxes = new ArrayList<>();
            tos.checkboxes.add(getString(R.string.accept_tos_label));
            tos.checkboxes.add(getString(R.string.accept_personal_data_processing_label));
        }

        startActivityForResult(ExperienceTOSActivity.getLaunchIntent(this, tos, mExperience.picture), REQ_TOS);
    }

    /**
     * Reads the raw resource line by line and appends a newline after each line, so lines "x" and
     * "y" give "x\ny\n". On IOException the text read so far is returned.
     */
    private String getTermsOfServiceHTML() {
        InputStream is = getResources().openRawResource(R.raw.terms_of_service);
        StringBuilder text = new StringBuilder();
        String str;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            while ((str = reader.readLine()) != null) {
                text.append(str).append("\n");
            }

            is.close();

        } catch (IOException e) {
            Log.e(TAG, "Error loading text from raw", e);
        }
        return text.toString();
    }

    /**
     * Runs queued actions front to back. Scores and track switches are applied and removed on the
     * spot, and unknown types are dropped. A "load_scenario" action without a scenario is dropped;
     * one with a scenario stops the loop: the rest of the queue is saved, the scenario opens, and
     * false is returned. Processing resumes from onActivityResult once the scenario returns.
     * Returns true only when the queue ends up empty.
     */
    private boolean handlePendingActions() {
        // A null queue is treated as empty and saved back as an empty list.
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) actions = new LinkedList<>();

        final Iterator<Action> actionsIterator = actions.iterator();
        while (actionsIterator.hasNext()) {
            final Action action = actionsIterator.next();
            if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                // remove action
                actionsIterator.remove();
            }
            else if ("load_scenario".equals(action.type)) {
                // remove action
                actionsIterator.remove();
                // A scenario action with no scenario is already removed, so the loop moves on to
                // the next action.
                if (Strings.isNullOrEmpty(action.scenario)) continue;

                // save pending actions
                DataProvider.setPendingActions(actions);

                // launch scenario
                launchScenario(action.scenario);

                return false;
            }
            else if ("load_track".equals(action.type)) {
                DataProvider.setCurrentTrack(action.track);
                // remove action
                actionsIterator.remove();
            }
            else {
                actionsIterator.remove();
            }
        }

        // Saves the remainder, which is empty unless the loop ended early, because every other
        // branch removes its action.
        DataProvider.setPendingActions(actions);

        return actions.size() == 0;
    }

    private void launchScenario(String scenario) {
        if (Strings.isNullOrEmpty(scenario)) return;

        // launch activity
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenario), REQ_SCENARIO);
    }

    /**
     * Only a null track id falls back to startTrack. An empty id, including an empty startTrack,
     * leads to the experience's track with the lowest order. When a non-empty id is not known to
     * DataProvider, or there are no tracks, nothing is launched.
     */
    private void launchCurrentTrack() {
        String currentTrackId = DataProvider.getCurrentTrack();
        if (currentTrackId == null && mExperience != null) currentTrackId = mExperience.startTrack;

        Track currentTrack = null;
        if (!Strings.isNullOrEmpty(currentTrackId)) {
            currentTrack = DataProvider.getTrack(currentTrackId);
        }
        else if (mExperience != null && mExperience.tracks != null && mExperience.tracks.size() > 0) {
            Collections.sort(mExperience.tracks, (Track t1, Track t2) -> t1.order - t2.order);
            currentTrack = mExperience.tracks.get(0);
        }

        if (currentTrack != null) loadTrack(currentTrack);
    }

    /**
     * The track is recorded as current and reported to the session before dispatching on its type;
     * an unrecognised type launches no activity.
     */
    private void loadTrack(Track track) {
        DataProvider.setCurrentTrack(track._id);
        SessionProvider.reportTrackLoadedEvent(track);

        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        }
        else if ("qrcode_visit".equals(track.type)) {
            QRCodeVisitTrackActivity.launch(this);
        }
        else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        }
        else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        }
        else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        }
        else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        }
        else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }
    }

    /**
     * A cancelled terms screen starts nothing and leaves the double-launch guard set until
     * onResume clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SCENARIO) {
            if (handlePendingActions()) launchCurrentTrack();
        }
        else if (requestCode == REQ_TOS && resultCode == Activity.RESULT_OK) {
            launchNewExperience();
        }
    }
}
