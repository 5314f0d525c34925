/*
 * Runs a scenario as an ordered series of modules, showing each one as a module fragment inside
 * the container view. onCreate and onNewIntent read the scenario and optional module id from the
 * intent, sort the modules by order and load the requested or first module. loadNextModule then
 * moves forward through the sorted list using mModuleId and skips module types that have no
 * fragment. When the list runs out, it credits the score, runs the scenario's end actions and
 * finishes. Pending actions can start a nested ScenarioActivity for a result or a track activity,
 * and onActivityResult resumes the remaining actions. Between resume and pause, location fixes go
 * to SessionProvider, but only when fine location permission is granted.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.support.v4.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.modules.AugmentedRealityModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ChoiceModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.CompassModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ConversationModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DiaporamaModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesPhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DragDropModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.EndModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.GalleryModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ImageMCQModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MCQModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MarkdownModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MultiplayerModulePlayerFragment;
import net.melvirix.android.jade.ui.fragments.modules.Object3DModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PictureSliderModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PuzzleModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QuizzModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.RatingModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SatellitesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScoreConversationModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScoreDiaporamaModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScratchModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SelfieModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SessionModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ShakeContestModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SlasherModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.VideoModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.VideosphereModuleFragment;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.LocationUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.location.kalman.KalmanLocationManager;

public class ScenarioActivity extends BaseActivity implements ModuleFragment.Callbacks, LocationListener {
    private static final String TAG = "ScenarioActivity";

    /**
     * Intent extra keys read by onCreate and onNewIntent; the module extra is optional and is only
     * added when non-empty.
     */
    public static final String EXTRA_SCENARIO = "scenario";
    public static final String EXTRA_MODULE = "module";

    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    /**
     * Request code used when a load_scenario action starts a nested scenario; onActivityResult
     * matches it to continue the pending actions.
     */
    private static final int REQ_SCENARIO = 3333;

    /**
     * Anchor view for the permission snackbars; both snackbar methods return early while it is
     * still null.
     */
    private ViewGroup mContainer;

    /**
     * Its modules are sorted in place by order on create and on new intent, and every index-based
     * walk below relies on that sorted order.
     */
    private Scenario mScenario;
    /**
     * Id of the module most recently passed to loadModule, set even when that module has no
     * fragment. It anchors loadNextModule and the score sums; null means nothing has been loaded
     * yet.
     */
    private String mModuleId;

    /**
     * Created in onCreate; startLocationUpdates and stopLocationUpdates return early while it is
     * null.
     */
    private KalmanLocationManager mKalmanLocationManager;
    private Location mCurrentLocation = null;

    /**
     * Makes sure the end-of-scenario scoring and the end event run once; loadTrack also sets it,
     * which keeps them from running after a track switch.
     */
    private boolean ended = false;

    // Set while a module with no fragment is skipped, so that it stays the starting point.
    private boolean mSkipping = false;

    // Set once the location permission has been denied, so that resuming does not ask again.
    private boolean mLocationPermissionDenied = false;

    public static Intent getLaunchIntent(Context context, String scenarioId) {
        return getLaunchIntent(context, scenarioId, null);
    }

    /**
     * With a null or empty moduleId the extra is left out, and the activity starts at the first
     * sorted module.
     */
    public static Intent getLaunchIntent(Context context, String scenarioId, String moduleId) {
        Intent intent = new Intent(context, ScenarioActivity.class);
        intent.putExtra(EXTRA_SCENARIO, scenarioId);

        if (!Strings.isNullOrEmpty(moduleId)) {
            intent.putExtra(EXTRA_MODULE, moduleId);
        }

        return intent;
    }

    public static void launch(Context context, String scenarioId) {
        context.startActivity(getLaunchIntent(context, scenarioId));
    }

    public static void launch(Context context, String scenarioId, String moduleId) {
        context.startActivity(getLaunchIntent(context, scenarioId, moduleId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the display awake while modules run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContainer = (ViewGroup) findViewById(R.id.container);

        System.gc();

        mKalmanLocationManager = new KalmanLocationManager(this);

        Intent intent = getIntent();

        String moduleId = null;
        // Without the scenario extra, mScenario stays null and the activity finishes below.
        if (intent != null && intent.hasExtra(EXTRA_SCENARIO)) {
            String scenarioId = intent.getStringExtra(EXTRA_SCENARIO);
            mScenario = DataProvider.getScenario(scenarioId);
            moduleId = intent.getStringExtra(EXTRA_MODULE);
            CrashlyticsManager.setScenarioId(scenarioId);
            CrashlyticsManager.setModuleId(moduleId);

            SessionProvider.reportScenarioStartedEvent(mScenario);

            if (mScenario == null) {
                CrashlyticsManager.logException(new Throwable("Scenario not found: " + scenarioId).fillInStackTrace());
            }
        }

        // Handles both a missing extra and an id that DataProvider could not resolve.
        if (mScenario == null) {
            // no scenario passed or scenario not found
            finish();
            return;
        }

        ended = false;

        Experience experience = DataProvider.getCurrentExperience();
        // The theme is loaded only when the current experience defines one and either its colors
        // or its resources are not yet initialized, so an already initialized theme is not
        // reloaded.
        if (experience != null && experience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);

            Theme.getInstance().loadColors(experience.theme.colors);
            Theme.getInstance().loadRes(experience.theme.assets);
        }

        if (mScenario.modules != null) {
            // Sorts by ascending order, for example orders 3, 1, 2 become 1, 2, 3; all later
            // navigation depends on this order.
            Collections.sort(mScenario.modules, (Module m1, Module m2) -> m1.order - m2.order);
        }

        // Suppose the requested id matches a module whose type has no fragment. loadModule still
        // sets mModuleId to that id, so loadNextModule continues with the module after it. If no
        // id matches, mModuleId stays null and the first module loads.
        if (!Strings.isNullOrEmpty(moduleId)) {
            // populate current module from passed module
            Module module = null;
            if (mScenario.modules != null && mScenario.modules.size() > 0) {
                for (int i = 0; i < mScenario.modules.size(); i++) {
                    Module candidate = mScenario.modules.get(i);
                    if (candidate._id.equals(moduleId)) {
                        module = candidate;
                        break;
                    }
                }
            }

            if (module != null && loadModule(module)) {
                return;
            }
        }

        Log.i(TAG, "loadNextModule from create");
        // Reached with no requested module, an unknown id or a module that could not be shown.
        loadNextModule();
    }

    /**
     * Reuses this activity for a new scenario: it clears the displayed modules and restarts from
     * the requested module or the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        System.gc();

        // pop module fragment from back stack
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // remove current fragment
        ModuleFragment fragment = getCurrentFragment();
        // Popping only undoes stacked transactions, and the first module of a scenario is
        // committed without a back stack entry, so it has to be removed explicitly.
        if (fragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(fragment);
                // Allows the removal even after the instance state has been saved; failures are
                // only logged.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error removing module fragment", e);
            }
        }

        // populate current scenario from passed scenario
        String moduleId = null;
        // When the new intent has no scenario extra, the scenario already held is kept and
        // restarts from its first module.
        if (intent != null && intent.hasExtra(EXTRA_SCENARIO)) {
            String scenarioId = intent.getStringExtra(EXTRA_SCENARIO);
            mScenario = DataProvider.getScenario(scenarioId);
            moduleId = intent.getStringExtra(EXTRA_MODULE);

            SessionProvider.reportScenarioStartedEvent(mScenario);

            if (mScenario == null) {
                CrashlyticsManager.logException(new Throwable("Scenario not found: " + scenarioId).fillInStackTrace());
            }
        }

        if (mScenario == null) {
            // no scenario passed or scenario not found
            finish();
            return;
        }

        Experience experience = DataProvider.getCurrentExperience();
        if (experience != null && experience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);

            Theme.getInstance().loadColors(experience.theme.colors);
            Theme.getInstance().loadRes(experience.theme.assets);
        }

        if (mScenario.modules != null && mScenario.modules.size() > 0) {
            Collections.sort(mScenario.modules, (Module m1, Module m2) -> m1.order - m2.order);

            // Unlike onCreate, a missing module id resolves directly to the first sorted module.
            if (Strings.isNullOrEmpty(moduleId)) {
                // populate current module from first module
                moduleId = mScenario.modules.get(0)._id;
            }


            // populate current module from passed module
            Module module = null;
            if (mScenario.modules != null && mScenario.modules.size() > 0) {
                for (int i = 0; i < mScenario.modules.size(); i++) {
                    Module candidate = mScenario.modules.get(i);
                    if (candidate._id.equals(moduleId)) {
                        module = candidate;
                        break;
                    }
                }
            }

            // If the module is not found or its type has no fragment, control falls through to
            // finish instead of skipping ahead as onCreate does.
            if (module != null && loadModule(module)) {
                return;
            }
        }

        // Also reached when the scenario has no modules.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the Config values that startLocationUpdates reads for its request intervals.
        Config.getInstance().fetch();

        // Restores the crash-report keys, since finishing or switching scenarios elsewhere clears
        // them.
        CrashlyticsManager.setScenarioId(mScenario != null ? mScenario._id : null);
        CrashlyticsManager.setModuleId(mModuleId);

        // Starts updates when permission is held; otherwise asks once, unless an earlier answer in
        // this activity was a denial.
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!mLocationPermissionDenied) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the start in onResume, so the listener is only registered while the activity
        // is in the foreground.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code is handled; other codes are ignored.
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION: {
                // One permission is requested, so this normally loops once. An empty result, as
                // when the request is interrupted, changes nothing, and the next resume asks
                // again.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        mLocationPermissionDenied = true;
                        // If a rationale may be shown, the user can be asked again from the
                        // snackbar. Otherwise the request would not be shown again, so the
                        // snackbar links to the app's settings page.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            // Permission denied without 'NEVER ASK AGAIN': Prompt the user for permission.
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            // Permission denied with 'NEVER ASK AGAIN':
                            // Show a snackbar to tell the user which permissions are needed and why.
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        // Starts updates immediately instead of waiting for the next resume.
                        startLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location is checked, the same permission that requestPermissions asks for.
        return PermissionUtils.checkFineLocationPermission(this);
    }

    /**
     * Requests the fine location permission.
     */
    private void requestPermissions() {
        // The answer arrives in onRequestPermissionsResult with REQ_PERMISSIONS_LOCATION.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Shows a {@link Snackbar} with a button to launch the app settings.
     */
    private void showLinkToSettingsSnackbar() {
        // Permission results can arrive before the layout exists, in which case no snackbar is
        // shown.
        if (mContainer == null) {
            // Not ready yet
            return;
        }

        // LENGTH_INDEFINITE keeps the message visible until the user acts on it or dismisses it.
        Snackbar.make(mContainer,
                R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package-scheme URI built from this app's package name selects this
                        // app's details screen in system settings.
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);
                        intent.setData(uri);
                        // The settings screen opens as a separate task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shows a {@link Snackbar}.
     */
    private void showRequestPermissionsSnackbar() {
        // Shown after a denial that can still be asked again; its action re-requests the
        // permission with the same code, so the answer comes back through
        // onRequestPermissionsResult.
        if (mContainer == null) {
            // Not ready yet
            return;
        }

        Snackbar.make(mContainer,
                R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request permission
                        ActivityCompat.requestPermissions(ScenarioActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped, so the stored location and the session are only updated with
        // real values.
        if (location == null) return;

        mCurrentLocation = location;

        // Each fix, including the preloaded last known one, is forwarded to SessionProvider.
        SessionProvider.updateLocation(mCurrentLocation);
    }

    /**
     * Feeds a cached fix first so the session has a position before the first live update, then
     * registers this activity for GPS and network updates. The timing values come from Config.
     */
    private void startLocationUpdates() {
        if (mKalmanLocationManager == null) return;

        // try to preload last known location
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Any exception here, such as a refused location access, is logged and the live
            // request still goes ahead.
            Location lastLocation = LocationUtils.getLastKnownLocation(locationManager, 1);
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }

        mKalmanLocationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS_AND_NET,
                Config.getInstance().getLocationRequestAccurateIntervalFastest(),
                Config.getInstance().getLocationRequestAccurateInterval(),
                Config.getInstance().getLocationRequestAccurateInterval(),
                this, true);
    }

    private void stopLocationUpdates() {
        if (mKalmanLocationManager == null) return;
        // Removes this activity as listener; it is called from both onPause and onDestroy.
        mKalmanLocationManager.removeUpdates(this);
    }

    /**
     * The LocationListener interface requires these status callbacks; none of them changes state
     * here.
     */
    @Override
    public void onStatusChanged(String provider, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Sums score and maxScore from the start of the sorted list up to and including the current
     * module, and resets both after every score module passed before it. Example: A 2/5,
     * score_conversation S 1/1, B 3/4 with current B gives A 2/5, S 3/6 reset to 0/0, B 3/4, so
     * the result is (3,4). With current S the loop breaks before the reset and gives (3,6).
     */
    @Override
    public Pair<Integer, Integer> getScore() {
        int scenarioScore = 0;
        int scenarioMaxScore = 0;
        // With no module loaded yet, the result is (0,0).
        if (mScenario != null && mScenario.modules != null && mModuleId != null) {
            for (int i = 0; i < mScenario.modules.size(); i++) {
                Module module = mScenario.modules.get(i);
                scenarioScore += module.score;
                scenarioMaxScore += module.maxScore;

                // The break comes before the reset, so a current score module counts the modules
                // before it.
                if (module._id.equals(mModuleId)) {
                    break;
                }

                // score modules reset the running score
                if ("score_conversation".equals(module.type) || "score_diaporama".equals(module.type)) {
                    scenarioScore = 0;
                    scenarioMaxScore = 0;
                }
            }
        }

        return new Pair<>(scenarioScore, scenarioMaxScore);
    }

    /**
     * Same running sum as getScore but without the resets; for the A, S, B example with current B
     * it gives (6,10). handleScenarioEnd credits this total.
     */
    @Override
    public Pair<Integer, Integer> getTotalScore() {
        int scenarioScore = 0;
        int scenarioMaxScore = 0;
        if (mScenario != null && mScenario.modules != null && mModuleId != null) {
            for (int i = 0; i < mScenario.modules.size(); i++) {
                Module module = mScenario.modules.get(i);
                scenarioScore += module.score;
                scenarioMaxScore += module.maxScore;

                if (module._id.equals(mModuleId)) {
                    break;
                }
            }
        }

        return new Pair<>(scenarioScore, scenarioMaxScore);
    }

    @Override
    public void loadNextModule() {
        ModuleFragment currentFragment = getCurrentFragment();
        // While skipping, the container still shows the previous module. Reading its id would
        // rewind mModuleId to before the module that failed, and the same failing module would be
        // picked again on every call.
        if (currentFragment != null && currentFragment.mModule != null && !mSkipping) {
            mModuleId = currentFragment.mModule._id;
        }

        Module module = null;
        if (mScenario.modules != null && mScenario.modules.size() > 0) {
            // Null means no module has been loaded, so the scenario starts at its first module.
            if (mModuleId == null) {
                // if we don't have a current module, load the first
                module = mScenario.modules.get(0);
            } else {
                // Example: sorted ids a, b, c with mModuleId b loads c; with mModuleId c, or an id
                // not in the list, module stays null and the scenario ends.
                for (int i = 0; i < mScenario.modules.size(); i++) {
                    Module candidate = mScenario.modules.get(i);
                    if (candidate._id.equals(mModuleId)) {
                        if (i < mScenario.modules.size() - 1) {
                            // if we have a next module, load it
                            module = mScenario.modules.get(i + 1);
                            break;
                        }
                    }
                }
            }
        }

        if (module != null) {
            // Each module in a row with no fragment adds one level of recursion until a module
            // loads or the list ends.
            if (!loadModule(module)) {
                // we couldn't load the module, load next one
                mSkipping = true;
                loadNextModule();
                mSkipping = false;
            }
        } else {
            // no more modules to load, finish activity with result
            setResult(RESULT_OK);

            CrashlyticsManager.setScenarioId(null);
            CrashlyticsManager.setModuleId(null);

            // Makes sure scoring, end actions and the end event run once, even if loadNextModule
            // is called again after the end.
            if (!ended) {
                ended = true;
                handleScenarioEnd();

                SessionProvider.reportScenarioEndedEvent(mScenario);
            }

            // handleScenarioEnd may already have finished the activity through loadTrack.
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Maps the module's type string to its fragment and shows it. It returns false only for a null
     * module or an unknown type. mModuleId is set before the type is checked, so even a module
     * that fails becomes the position loadNextModule moves on from.
     */
    protected boolean loadModule(Module module) {
        if (module == null) return false;

        mModuleId = module._id;
        CrashlyticsManager.setScenarioId(mScenario != null ? mScenario._id : null);
        CrashlyticsManager.setModuleId(mModuleId);

        ModuleFragment fragment = null;
        if ("augmented_reality".equals(module.type)) {
            fragment = AugmentedRealityModuleFragment.newInstance(module);
        } else if ("choice".equals(module.type)) {
            fragment = ChoiceModuleFragment.newInstance(module);
        } else if ("compass".equals(module.type)) {
            fragment = CompassModuleFragment.newInstance(module);
        } else if ("conversation".equals(module.type)) {
            fragment = ConversationModuleFragment.newInstance(module);
        } else if ("differences".equals(module.type)) {
            fragment = DifferencesModuleFragment.newInstance(module);
        } else if ("dragdrop".equals(module.type)) {
            fragment = DragDropModuleFragment.newInstance(module);
        } else if ("markdown".equals(module.type)) {
            fragment = MarkdownModuleFragment.newInstance(module);
        } else if ("end".equals(module.type)) {
            fragment = EndModuleFragment.newInstance(module);
        } else if ("gallery".equals(module.type)) {
            fragment = GalleryModuleFragment.newInstance(module);
        } else if ("diaporama".equals(module.type)) {
            fragment = DiaporamaModuleFragment.newInstance(module);
        } else if ("video".equals(module.type)) {
            fragment = VideoModuleFragment.newInstance(module);
        } else if ("image_mcq".equals(module.type)) {
            fragment = ImageMCQModuleFragment.newInstance(module);
        } else if ("mcq".equals(module.type)) {
            fragment = MCQModuleFragment.newInstance(module);
        } else if ("object3d".equals(module.type)) {
            fragment = Object3DModuleFragment.newInstance(module);
        } else if ("picture_slider".equals(module.type)) {
            fragment = PictureSliderModuleFragment.newInstance(module);
        } else if ("photosphere".equals(module.type)) {
            fragment = PhotosphereModuleFragment.newInstance(module);
        } else if ("puzzle".equals(module.type)) {
            fragment = PuzzleModuleFragment.newInstance(module);
        } else if ("differences_photosphere".equals(module.type)) {
            fragment = DifferencesPhotosphereModuleFragment.newInstance(module);
        } else if ("qrcode_hunt".equals(module.type)) {
            fragment = QRCodeHuntModuleFragment.newInstance(module);
        } else if ("level".equals(module.type)) {
            // These types are cast to MultiplayerModule, and its multiplayer flag chooses between
            // the shared multiplayer player fragment and the single-player one.
            if (((MultiplayerModule) module).multiplayer) {
                fragment = MultiplayerModulePlayerFragment.newInstance(module);
            } else {
                fragment = QRCodeHuntLevelModuleFragment.newInstance(module);
            }
        } else if ("quizz".equals(module.type)) {
            fragment = QuizzModuleFragment.newInstance(module);
        } else if ("rating".equals(module.type)) {
            fragment = RatingModuleFragment.newInstance(module);
        } else if ("satellites".equals(module.type)) {
            fragment = SatellitesModuleFragment.newInstance(module);
        } else if ("score_conversation".equals(module.type)) {
            fragment = ScoreConversationModuleFragment.newInstance(module);
        } else if ("score_diaporama".equals(module.type)) {
            fragment = ScoreDiaporamaModuleFragment.newInstance(module);
        } else if ("scratch".equals(module.type)) {
            fragment = ScratchModuleFragment.newInstance(module);
        } else if ("selfie".equals(module.type)) {
            fragment = SelfieModuleFragment.newInstance(module);
        } else if ("session".equals(module.type)) {
            fragment = SessionModuleFragment.newInstance(module);
        } else if ("shake_contest".equals(module.type)) {
            if (((MultiplayerModule) module).multiplayer) {
                fragment = MultiplayerModulePlayerFragment.newInstance(module);
            } else {
                fragment = ShakeContestModuleFragment.newInstance(module);
            }
        } else if ("slasher".equals(module.type)) {
            if (((MultiplayerModule) module).multiplayer) {
                fragment = MultiplayerModulePlayerFragment.newInstance(module);
            } else {
                fragment = SlasherModuleFragment.newInstance(module);
            }
        } else if ("videosphere".equals(module.type)) {
            fragment = VideosphereModuleFragment.newInstance(module);
        }

        if (fragment == null) {
            return false;
        }

        // Only modules after the first are put on the back stack; onNewIntent's explicit removal
        // relies on that.
        boolean addToStack = getCurrentFragment() != null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToStack) {
            transaction.addToBackStack(null);
        }
        try {
            // Allows the switch after the instance state has been saved. A failure is only logged,
            // and the method still returns true, so no skip happens.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading module fragment", e);
        }

        return true;
    }

    /**
     * Adds the unreset total score to the current track, when one is found, and to the global
     * score. It then appends the scenario's end actions and runs them.
     */
    private void handleScenarioEnd() {
        Pair<Integer, Integer> totalScore = getTotalScore();
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null) {
            track.score += totalScore.first;
            DataProvider.updateTrack(track);
        }
        DataProvider.setScore(DataProvider.getScore() + totalScore.first);

        if (mScenario.onEnd != null) {
            DataProvider.addPendingActions(mScenario.onEnd);

            handlePendingActions();
        }
    }

    /**
     * Works through the stored queue from front to back and removes each action as it is handled.
     * Null entries and unknown types are dropped, and most actions act directly on DataProvider.
     * load_scenario and load_track stop the loop after storing what remains. Example with no end
     * actions in X: add_score 10, load_scenario X, enable_point P adds 10, stores [enable_point P]
     * and starts X; when X returns OK, onActivityResult finds P and enables it.
     */
    @Override
    public void handlePendingActions() {
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) {
            actions = new LinkedList<>();
        }

        Iterator<Action> iterator = actions.iterator();
        while (iterator.hasNext()) {
            Action action = iterator.next();
            if (action == null) {
                iterator.remove();
            } else if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                iterator.remove();
            } else if ("load_scenario".equals(action.type)) {
                iterator.remove();
                // A load_scenario action with an empty id is dropped and the loop continues.
                if (Strings.isNullOrEmpty(action.scenario)) continue;
                // The remaining actions are stored before the launch so that the result handler
                // can resume them.
                DataProvider.setPendingActions(actions);

                launchScenario(action.scenario);
                return;
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                iterator.remove();
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                iterator.remove();
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                iterator.remove();
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                iterator.remove();
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                iterator.remove();
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                iterator.remove();
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                iterator.remove();
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                iterator.remove();
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                iterator.remove();
            } else if ("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                iterator.remove();
            } else if ("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                iterator.remove();
            } else if ("load_track".equals(action.type)) {
                DataProvider.setCurrentTrack(action.track);
                iterator.remove();
                // The remainder is stored before the track loads. If no track matches the id, the
                // method still returns and the activity stays on its current module.
                DataProvider.setPendingActions(actions);

                Track track = DataProvider.getTrack(action.track);

                if (track != null) {
                    loadTrack(track);
                }

                return;
            } else {
                iterator.remove();
            }
        }

        // Stores what is left, which is an empty list once every action has been consumed.
        DataProvider.setPendingActions(actions);
    }

    private void launchScenario(String scenarioId) {
        if (Strings.isNullOrEmpty(scenarioId)) return;

        // Started for a result, so that its RESULT_OK comes back through onActivityResult.
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenarioId), REQ_SCENARIO);
    }

    /**
     * Setting ended first stops a later loadNextModule from crediting scores or running end
     * actions. A track type not listed below launches nothing, but the activity still reports the
     * end and finishes.
     */
    private void loadTrack(Track track) {
        ended = true;

        DataProvider.setCurrentTrack(track._id);

        SessionProvider.reportTrackLoadedEvent(track);

        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(track.type)) {
            QRCodeVisitTrackActivity.launch(this);
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }

        CrashlyticsManager.setScenarioId(null);
        CrashlyticsManager.setModuleId(null);

        SessionProvider.reportScenarioEndedEvent(mScenario);

        setResult(RESULT_OK);
        finish();
    }

    private ModuleFragment getCurrentFragment() {
        // Returns null while the container holds no fragment.
        return ((ModuleFragment) getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the current module first; only when the module does not consume it does the
        // default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ModuleFragment fragment = getCurrentFragment();
            if (fragment != null && fragment.onKeyDown(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long-press back follows the same rule: the module gets it first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ModuleFragment fragment = getCurrentFragment();
            if (fragment != null && fragment.onKeyLongPress(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a nested scenario that finished with RESULT_OK is handled. Any other result, such
        // as backing out, leaves this activity on its current module.
        if (REQ_SCENARIO == requestCode) {
            if (resultCode == RESULT_OK) {
                LinkedList<Action> actions = DataProvider.getPendingActions();
                if (actions == null) {
                    actions = new LinkedList<>();
                }

                // With nothing left to do, it only passes RESULT_OK up the chain, so a parent
                // scenario can resume its own actions once this activity finishes.
                if (actions.size() == 0) {
                    setResult(RESULT_OK);
                } else {
                    handlePendingActions();
                }
            }
        }
    }
}
