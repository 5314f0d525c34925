/*
 * Hosts the experience browser screen: a two-page pager with a list and a map, fed by a
 * cached-then-fetched experience list, and a filter panel whose options come from the loaded data.
 * On create or on a new intent it reads a site id from a view deep link. It then sends the user to
 * the terms, permissions or download-warning screen if that step is unmet; otherwise it
 * initializes AR and may resume the current experience. Loads come from pull to refresh, filter
 * changes, refresh requests, download broadcasts and location fixes. Each load ends in
 * showExperiences, which attaches download progress, filters, computes distances and hands the
 * list to the visible page.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Strings;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.ar.VuforiaInitializerWrapper;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.ExperienceFilter;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceFilterFragment;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceListFragment;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceMapFragment;
import net.melvirix.android.jade.ui.fragments.experience.ExperiencesFragment;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;

/**
 * Implements the filter, page-fragment and swipe callbacks so that each of them can start a reload
 * through loadExperiences.
 */
public class ExperiencesActivity extends BaseActivity implements ExperienceFilterFragment.Callbacks, ExperiencesFragment.Callbacks, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = ExperiencesActivity.class.getSimpleName();
	/**
	 * 2 * 60 * 1000 = 120000 ms; a location fix triggers a reload only when at least this long has
	 * passed since the previous fix arrived.
	 */
	private static final int MAX_LOCATION_AGE = 2 * 60 * 1000;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Store keyed by environment, used when no site id is known; filled lazily from the
	 * application by initStore.
	 */
	private Store<List<Experience>, BarCode> mExperiencesStore;
	/**
	 * Store keyed by site id, used whenever a site id comes from preferences or config.
	 */
	private Store<List<Experience>, BarCode> mSiteExperiencesStore;
	/**
	 * Last list handed to the pages, after any filtering; the download receiver searches it by id.
	 */
	private List<Experience> mExperiences;
	private Handler mHandler;
	private VuforiaInitializerWrapper mVuforiaInitializer;
	private Location mLatestLocation;
	/**
	 * Starts at 0, so the first successful fix gives a huge delay, passes the MAX_LOCATION_AGE
	 * check and triggers a load.
	 */
	private long mLastLocationTime;
	private ViewPager mViewPager;
	private ExperienceFilterFragment mFilterFragment;
	private ViewGroup mContainer;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ExperienceFilter mFilter;
	/**
	 * Download progress per experience id, as returned by DataProvider.getDownloads().
	 */
	private HashMap<String, DownloadProgress> mDownloads;
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Kept so that requestLastLocation does not start a second lookup while one is still pending.
	 */
	private Task<Location> mLocationTask;
	private AlertDialog mEnvironmentDialog;
	private ShakeListener mShakeListener;
	/**
	 * Every load subscription is added here; clearing it in onDestroy disposes them so results
	 * stop reaching a destroyed activity.
	 */
	private final CompositeDisposable mLoadDisposables = new CompositeDisposable();

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top of the task, which then
	 * gets the intent in onNewIntent instead of onCreate.
	 */
	public static void launch(Activity parent, boolean useTransitions) {
		Intent i = new Intent(parent, ExperiencesActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (useTransitions) {
			ActivityCompat.startActivity(parent, i, ActivityOptionsCompat.makeSceneTransitionAnimation(parent).toBundle());
		} else {
			parent.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_experiences);

		mHandler = new Handler();
		mVuforiaInitializer = new VuforiaInitializerWrapper(this);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// Runs before anything can trigger a load, so the stores are set by then.
		initStore();

		CrashlyticsManager.resetMeta();

		Intent intent = getIntent();
		String action = intent.getAction();
		// Deep link handling: find() looks for "site/" anywhere in the URI, ignoring case, and
		// captures up to the next slash. For example, a path such as /Site/abc/info stores "abc".
		// A bare "site/" stores an empty string, which loadExperiences treats as having no site.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			String regex = "/?site/([^/]*)";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(data.toString());
			if (m.find()) {
				String site = m.group(1);
				PrefUtils.setSite(this, site);
			}
		}

		// Set up the action bar.
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeColors(Theme.getInstance().colorAccentDark, Theme.getInstance().colorPrimary);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mContainer = findViewById(R.id.container);
		mViewPager = findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tabs);

		tabLayout.setSelectedTabIndicatorColor(Theme.getInstance().colorAccent);

		mContainer.setBackgroundColor(Theme.getInstance().colorPrimaryLight);

		// The filter panel starts hidden; showExperiences shows it only when the loaded data
		// offers real choices.
		mFilterFragment = (ExperienceFilterFragment)getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
		try {
			// commitAllowingStateLoss lets the hide go through even if the state was already
			// saved; any failure is only logged.
			getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, "Error hiding filter fragment", e);
		}

		// When swiping between different sections, select the corresponding tab.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		// Reselecting the current tab refreshes its content
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				super.onTabReselected(tab);
				// Calling onResume directly on the visible page is how a reselected tab reloads
				// its content.
				Fragment currentFragment = mSectionsPagerAdapter.getCurrentFragment();
				if (currentFragment != null) {
					currentFragment.onResume();
				}
			}
		});

		// Again, changing tabs should refresh the content of the active one
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				Fragment currentFragment = mSectionsPagerAdapter.getCurrentFragment();
				// Pull to refresh is enabled only on page 0, the list page built by getItem; page
				// 1, the map, disables it.
				if (position == 0) {
					mSwipeRefreshLayout.setEnabled(true);
				} else {
					mSwipeRefreshLayout.setEnabled(false);
				}
				if (currentFragment != null) {
					currentFragment.onResume();
				}
			}
		});

		// The entry steps are checked in order: terms version, mandatory permissions, then the
		// download warning. The first unmet one opens its screen and finishes this activity, so
		// nothing below runs.
		if( PrefUtils.getAcceptedTOSVersion( this ) != ApplicationTOSActivity.TOS_VERSION ) {
			ApplicationTOSActivity.launch( this, false );
			finish();
		}
		else if(!PermissionUtils.checkMandatoryPermissions( this )) {
			PermissionsActivity.launch( this, false );
			finish();
		}
		else if(!PrefUtils.hasDisplayedDownloadWarning( this )) {
			DownloadWarningActivity.launch( this, false );
			finish();
		}
		else {
			// Only reached when every step is met: it prompts for Play services, starts AR setup
			// and resumes a progression experience if DataProvider says to continue.
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
			mVuforiaInitializer.initVuforia();
			Experience currentExperience = DataProvider.getCurrentExperience();
			if (currentExperience != null && currentExperience.useProgression && DataProvider.shouldContinue()) {
				loadCurrentExperience();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Repeats the onCreate handling of the delivered intent, because a reused instance started
		// through launch receives the intent here.
		initStore();

		CrashlyticsManager.resetMeta();

		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			String regex = "/?site/([^/]*)";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(data.toString());
			if (m.find()) {
				String site = m.group(1);
				PrefUtils.setSite(this, site);
			}
		}

		if( PrefUtils.getAcceptedTOSVersion( this ) != ApplicationTOSActivity.TOS_VERSION ) {
			ApplicationTOSActivity.launch( this, false );
			finish();
		}
		else if(!PermissionUtils.checkMandatoryPermissions( this )) {
			PermissionsActivity.launch( this, false );
			finish();
		}
		else if(!PrefUtils.hasDisplayedDownloadWarning( this )) {
			DownloadWarningActivity.launch( this, false );
			finish();
		}
		else {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable( this );
			mVuforiaInitializer.initVuforia();
			Experience currentExperience = DataProvider.getCurrentExperience();
			if (currentExperience != null && currentExperience.useProgression && DataProvider.shouldContinue()) {
				loadCurrentExperience();
			}
		}
	}

	/**
	 * Fetches each store from the application only while its field is still null; it is called
	 * from several entry points so that a load always finds both set.
	 */
	private void initStore() {
		if (mExperiencesStore == null) {
			mExperiencesStore = ((JADEApplication)getApplicationContext()).getExperiencesStore();
		}

		if (mSiteExperiencesStore == null) {
			mSiteExperiencesStore = ((JADEApplication)getApplicationContext()).getSiteExperiencesStore();
		}
	}

	@Override
	protected void onResume() {
		// The theme is initialized before super.onResume.
		Theme.getInstance().init(this);
		super.onResume();

		Config.getInstance().fetch();

		refreshActionbar();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering.
		registerReceiver(mBatteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		initStore();

		// The same receiver is registered for two filters; the single unregister in onPause
		// removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDataUpdatedIntentFilter());
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDownloadProgressIntentFilter());

		if (mShakeListener != null) {
			mShakeListener.activate();
		}

		// Each resume asks for a location, which reloads the experiences if the fix is stale
		// enough.
		requestLastLocation();
	}

	private void onEnvironmentRequested() {
		displayEnvironmentDialog();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

	@Override
	protected void onPause() {
		// Undoes, in turn, everything onResume registered, so register and unregister stay paired
		// across the lifecycle.
		if (mShakeListener != null) {
			mShakeListener.deactivate();
		}

		unregisterReceiver(mBatteryStatusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadUpdatesReceiver);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A null token removes every pending callback and message on this handler.
		mHandler.removeCallbacksAndMessages( null );
		mLoadDisposables.clear();
		// An exception from super.onDestroy is reported to crash logging instead of crashing the
		// app.
		try {
			super.onDestroy();
		}
		catch (Exception e) {
			CrashlyticsManager.logException(new Throwable("Exception calling onDestroy, probably due to Google Play Services update: " + e.getMessage()).fillInStackTrace());
		}
	}

	/**
	 * Returns early when there is no client or when a lookup is still running. Otherwise it asks
	 * for the last known location; a null result is ignored.
	 */
	private void requestLastLocation() {
		if (mFusedLocationClient == null) {
			return;
		}
		if (mLocationTask != null && !mLocationTask.isComplete()) {
			return;
		}

		mLocationTask = mFusedLocationClient.getLastLocation();
		mLocationTask.addOnSuccessListener(this, new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				if (location != null) {
					mLatestLocation = location;
					// The delay is measured from the previous fix, not from the previous load. For
					// example, with fixes at 100000 and 250000 ms the delay is 150000 ≥ 120000, so
					// the list reloads; a fix 60000 ms later only updates the stored location and
					// time.
					long delay = System.currentTimeMillis() - mLastLocationTime;
					mLastLocationTime = System.currentTimeMillis();
					if (delay >= MAX_LOCATION_AGE) {
						loadExperiences();
					}
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Reloads right away; the location request may cause a second load if the stored fix has
		// aged past MAX_LOCATION_AGE.
		loadExperiences();
		requestLastLocation();
	}

	private void displayEnvironmentDialog() {
		// Dismisses any earlier dialog so that two are never stacked.
		if (mEnvironmentDialog != null) {
			mEnvironmentDialog.dismiss();
		}

		final Activity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.environment_dialog_title)
			.setItems(R.array.environments, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String environment = "";
					String label = "";
					// Item 0 maps to "test", item 1 to "staging", and any other index to "prod".
					// The choice is saved to preferences, announced in a toast and followed by a
					// reload.
					switch(which) {
						case 0:
							environment = "test";
							label = getString(R.string.environments_test);
							break;
						case 1:
							environment = "staging";
							label = getString(R.string.environments_staging);
							break;
						default:
							environment = "prod";
							label = getString(R.string.environments_prod);
							break;
					}
					PrefUtils.setEnvironment( activity, environment);
					Toast.makeText(activity, getString(R.string.environment_toast_template, label), Toast.LENGTH_SHORT).show();

					loadExperiences();
				}

			});
		mEnvironmentDialog = builder.create();
		mEnvironmentDialog.show();
	}

	/**
	 * Shows the refresh spinner, then picks a key. The site comes from preferences, or else from
	 * config; if both are empty, the environment store is queried instead of the site store.
	 */
	private void loadExperiences() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}

		String site = PrefUtils.getSite(this);
		if (Strings.isNullOrEmpty(site)) {
			site = Config.getInstance().getDataSite();
		}

		CrashlyticsManager.setSiteId(site);

		initStore();

		if (Strings.isNullOrEmpty(site)) {
			BarCode key = new BarCode("Environment", ((JADEApplication) getApplicationContext()).getEnvironment());
			final ExperiencesActivity activity = this;
			// get yields the cached list and concatWith then appends a fresh fetch, so the cached
			// data shows first. distinct drops a fetched list equal to one already emitted. Work
			// runs on the io scheduler and results arrive on the main thread; on error the spinner
			// stops and the failure is logged.
			mLoadDisposables.add(mExperiencesStore.get(key).concatWith(mExperiencesStore.fetch(key))
			.distinct()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(experiences -> activity.showExperiences(experiences), throwable -> {
				if (mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				Log.e(TAG, "Error loading experiences: " + throwable.getMessage(), throwable);
			}));
		} else {
			BarCode key = new BarCode("Site", site);
			final ExperiencesActivity activity = this;
			mLoadDisposables.add(mSiteExperiencesStore.get(key).concatWith(mSiteExperiencesStore.fetch(key))
			.distinct()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(experiences -> activity.showExperiences(experiences), throwable -> {
				if (mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				Log.e(TAG, "Error loading experiences: " + throwable.getMessage(), throwable);
			}));
		}
	}

	/**
	 * Stops the spinner, attaches download progress, sets up the filter panel from the data,
	 * applies the stored filter, adds distances and passes the result to the visible page.
	 */
	private void showExperiences(List<Experience> experiences) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		mExperiences = experiences;

		mDownloads = DataProvider.getDownloads();
		for (Experience exp : mExperiences) {
			// An experience with no entry in the downloads map gets null progress.
			exp.downloadProgress = mDownloads.get(exp._id);
		}

		// Below the configured minimum count, the filter panel is hidden, the action bar is shown,
		// and mFilter is not applied, so small lists appear unfiltered.
		if (mExperiences != null && mExperiences.size() < Config.getInstance().getExperienceFilterMinItems()) {
			getSupportActionBar().show();
			if (mFilterFragment != null && mFilterFragment.isVisible()) {
				try {
					getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
				} catch (Exception e) {
					Log.e(TAG, "Error hiding filter fragment", e);
				}
			}
		} else {
			if (mFilterFragment != null) {
				// Gathers filter options: distinct locales, distinct difficulties above 0, the
				// largest length rounded up, and the largest duration. For example, lengths 2.3
				// and 1.0 give maxLength 3.
				ArrayList<String> locales = new ArrayList<>();
				ArrayList<Integer> levels = new ArrayList<>();
				int maxLength = 0;
				int maxDuration = 0;
				int total = 0;
				if (mExperiences != null) {
					total = mExperiences.size();
					for (Experience exp : mExperiences) {
						if (exp.length > maxLength) {
							maxLength = (int) Math.ceil(exp.length);
						}
						if (exp.duration > maxDuration) {
							maxDuration = exp.duration;
						}
						if (!locales.contains(exp.locale)) {
							locales.add(exp.locale);
						}
						if (exp.difficulty > 0 && !levels.contains(exp.difficulty)) {
							levels.add(exp.difficulty);
						}
					}
				}

				Locale locale = null;
				String currentLanguage = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Android N and better support language lists
					LocaleList list = getResources().getConfiguration().getLocales();
					// take the first one, as it is the default system language / app configuration
					locale = list.get(0);
					currentLanguage = locale.getLanguage();
				} else {
					currentLanguage = getResources().getConfiguration().locale.getLanguage();
				}

				// Only preselect the current language when experiences exist in it
				if (!Strings.isNullOrEmpty(currentLanguage) && !locales.contains(currentLanguage)) {
					currentLanguage = null;
				}

				mFilterFragment.setLocales(locales, currentLanguage);
				mFilterFragment.setDifficulties(levels);
				mFilterFragment.setLimits(maxLength, maxDuration);
				// The free-text filter appears only when the total before filtering reaches the
				// configured minimum.
				boolean useTextFilter = total >= Config.getInstance().getExperienceTextFilterMinItems();
				mFilterFragment.displayTextFilter(useTextFilter);
				// Nothing to choose means at most one locale, at most one difficulty, and no
				// length or duration; then the panel is hidden if visible.
				if (locales.size() <= 1 && levels.size() <= 1 && maxLength <= 0 && maxDuration <= 0) {
					if (mFilterFragment.isVisible()) {
						getSupportActionBar().show();
						try {
							getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
						} catch (Exception e) {
							Log.e(TAG, "Error hiding filter fragment", e);
						}
					}
				} else {
					// On a device-owner device the action bar stays, since it carries the battery
					// title set by updateBatteryStatus.
					if (!AdminUtils.isDeviceOwner(this)) {
						getSupportActionBar().hide();
					}
					try {
						getSupportFragmentManager().beginTransaction().show(mFilterFragment).commitAllowingStateLoss();
					} catch (Exception e) {
						Log.e(TAG, "Error showing filter fragment", e);
					}
				}
			}
			if (mFilter != null) {
				mExperiences = mFilter.filterExperiences(mExperiences);
			}
		}

		// Distance in metres to the latest fix, from the experience location or else its start
		// location; experiences with neither keep their previous value.
		if (mLatestLocation != null) {
			for (Experience exp : mExperiences) {
				Location location = exp.location != null ? exp.location : exp.startLocation;
				if (location != null) {
					exp.distance = location.distanceTo(mLatestLocation);
				}
			}
		}

		// Only the page the adapter last made primary receives the list, and only if it is an
		// ExperiencesFragment.
		Fragment currentFragment = mSectionsPagerAdapter.getCurrentFragment();
		if (currentFragment != null) {
			if (currentFragment instanceof ExperiencesFragment) {
				((ExperiencesFragment) currentFragment).loadExperiences(mExperiences);
			}
		}
	}

	@Override
	public void onFilterChanged(ExperienceFilter filter) {
		// The new filter takes effect in showExperiences when the reload finishes.
		mFilter = filter;
		loadExperiences();
		requestLastLocation();
	}

	@Override
	public void onExperienceRefreshRequested() {
		loadExperiences();
		requestLastLocation();
	}

	private void loadCurrentExperience() {
		// Callers check that a current experience exists before calling this.
		ExperienceContinueActivity.launch(this, DataProvider.getCurrentExperience()._id);
	}

	/**
	 * Two pages: position 1 is the map and any other position the list. setPrimaryItem records the
	 * visible page through a weak reference; getCurrentFragment returns null before the first call
	 * or once that fragment is collected.
	 */
	public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		private WeakReference<Fragment> mCurrentFragmentRef;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 1) {
				return ExperienceMapFragment.newInstance();
			}
			return ExperienceListFragment.newInstance();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);

			if (object instanceof Fragment) {
				mCurrentFragmentRef = new WeakReference<>((Fragment)object);
			}
		}

		public Fragment getCurrentFragment() {
			return mCurrentFragmentRef != null ? mCurrentFragmentRef.get() : null;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	private BroadcastReceiver mBatteryStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only changes the title on device-owner devices; see updateBatteryStatus.
			updateBatteryStatus(intent);
		}
	};

	private void refreshActionbar() {
		// Device owners get the battery title from the sticky intent returned when
		// registerReceiver is passed a null receiver; other devices get the plain title.
		if (AdminUtils.isDeviceOwner(this)) {
			Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			updateBatteryStatus(intent);
		} else {
			try {
				getSupportActionBar().setTitle(R.string.title_activity_experiences);
			} catch (Exception e) {
				Log.e(TAG, "Error while handling toolbar", e);
			}
		}
	}

	private void updateBatteryStatus(Intent intent) {
		if (!AdminUtils.isDeviceOwner(this)) {
			return;
		}

		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging, so it uses the charging template.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Percentage of level over scale; for example, level 45 with scale 100 gives 45.
		int pct = (int)((float)(level * 100) / scale);

		String header = getString(R.string.title_activity_experiences);
		String text = null;
		if (isCharging) {
			text = getString(R.string.battery_charging_template, pct);
		} else {
			text = getString(R.string.battery_template, pct);
		}

		try {
			getSupportActionBar().setTitle(header + " - " + text);
			getSupportActionBar().show();
		} catch (Exception e) {
			Log.e(TAG, "Error while handling toolbar", e);
		}
	}

	/**
	 * A broadcast with a progress extra updates only the matching experience in mExperiences and
	 * the visible page; ids not in the shown list are ignored. Any other broadcast triggers a full
	 * reload and a location request.
	 */
	private BroadcastReceiver mDownloadUpdatesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadProgress progress = null;
			if (intent.hasExtra("download_progress")) {
				progress = (DownloadProgress) intent.getParcelableExtra("download_progress");
			}

			if (progress != null) {
				Experience exp = null;
				if (mExperiences != null) {
					for (Experience e : mExperiences) {
						if (progress._id.equals(e._id)) {
							exp = e;
							break;
						}
					}
				}
				if (exp == null) {
					return;
				}

				exp.downloadProgress = progress;

				Fragment currentFragment = mSectionsPagerAdapter.getCurrentFragment();

				if (currentFragment != null) {
					if (currentFragment instanceof ExperiencesFragment) {
						((ExperiencesFragment) currentFragment).updateExperience(exp);
					}
				}
			} else {
				loadExperiences();
				requestLastLocation();
			}
		}
	};

	public interface OnShakeListener {
		public void onShake();
	}

	/**
	 * Detects shakes from accelerometer samples and calls the registered OnShakeListener. activate
	 * must run before events arrive, and deactivate stops them.
	 */
	public static class ShakeListener implements SensorEventListener {
		private static final int FORCE_THRESHOLD = 2000;
		private static final int TIME_THRESHOLD = 50;
		private static final int SHAKE_TIMEOUT = 500;
		private static final int SHAKE_DURATION = 1000;
		private static final int SHAKE_COUNT = 5;

		private SensorManager mSensorManager;
		private OnShakeListener mShakeListener;
		private Context mContext;
		private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
		private long mLastTime;
		private int mShakeCount;
		private long mLastShake;
		private long mLastForce;

		public ShakeListener(Context context) {
			mContext = context;
		}

		public void setOnShakeListener(OnShakeListener listener) {
			mShakeListener = listener;
		}

		/**
		 * Throws when there is no sensor service; otherwise it registers this listener at game
		 * rate.
		 */
		public void activate() {
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager == null) {
				throw new UnsupportedOperationException("Sensors not supported");
			}
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}

		public void deactivate() {
			// Clearing the manager makes repeated deactivate calls do nothing.
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
				mSensorManager = null;
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
				return;
			}

			long time = System.currentTimeMillis();
			// More than 500 ms since the last strong movement restarts the shake count.
			if ((time - mLastForce) > SHAKE_TIMEOUT) {
				mShakeCount = 0;
			}

			if ((time - mLastTime) > TIME_THRESHOLD) {
				long diff = time - mLastTime;
				// A sample is used only when more than 50 ms have passed. Speed is the sum of
				// absolute axis changes divided by the elapsed ms, times 10000. For example, a
				// total change of 15 over 60 ms gives 2500, which is above 2000 and counts; a
				// change of 6 over 60 ms gives 1000 and does not.
				float speed = (float) ((Math.abs(event.values[0] - mLastX) + Math.abs(event.values[1] - mLastY) + Math.abs(event.values[2] - mLastZ)) / diff * 10000);
				if (speed > FORCE_THRESHOLD) {
					// Fires after five strong samples in a row, provided more than 1000 ms have
					// passed since the last shake; the count then restarts.
					if ((++mShakeCount >= SHAKE_COUNT) && (time - mLastShake > SHAKE_DURATION)) {
						mLastShake = time;
						mShakeCount = 0;
						if (mShakeListener != null) {
							mShakeListener.onShake();
						}
					}
					mLastForce = time;
				}
				mLastTime = time;
				mLastX = event.values[0];
				mLastY = event.values[1];
				mLastZ = event.values[2];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
