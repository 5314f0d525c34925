/*
 * Sets up process-wide services when the app starts: crash handling, a file-based cache, remote
 * configuration, four cached data Stores for experience lists and single experiences, markdown,
 * Paper storage, the theme and, on Android 8.0 and later, a low-importance download notification
 * channel. Each Store pairs a fetcher with the shared persister and a Gson parser. The fetcher
 * calls the Retrofit Api at the remote-config base URL and returns the raw response body, the
 * persister keeps those bytes on disk, and the parser turns them into Experience objects. Three of
 * the Stores are exposed through getters.
 */
package net.melvirix.android.jade;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nytimes.android.external.fs3.SourcePersisterFactory;
import com.nytimes.android.external.store3.base.Persister;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;
import com.nytimes.android.external.store3.base.impl.StoreBuilder;
import com.nytimes.android.external.store3.middleware.GsonParserFactory;

import io.paperdb.Paper;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.Api;
import net.melvirix.android.jade.provider.gson.DateAdapter;
import net.melvirix.android.jade.provider.gson.LocationAdapter;
import net.melvirix.android.jade.provider.gson.ModuleTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.PhotosphereWidgetTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.PointAdapter;
import net.melvirix.android.jade.provider.gson.PointFAdapter;
import net.melvirix.android.jade.provider.gson.TrackTypeAdapterFactory;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.ExceptionHandler;
import net.melvirix.android.jade.util.MarkdownUtils;

import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class JADEApplication extends MultiDexApplication {

    /**
     * Channel id used when the channel is created below; notifications posted to this channel must
     * use the same id.
     */
    public static final String NOTIFICATION_CHANNEL_DOWNLOAD = "channel_download";
    /**
     * One disk persister is shared by all four Stores, so their entries are told apart only by
     * BarCode, and callers must use distinct BarCode types or keys across Stores.
     */
    private Persister<BufferedSource, BarCode> persister;
    private Store<List<Experience>, BarCode> wildExperiencesStore;
    private Store<List<Experience>, BarCode> experiencesStore;
    private Store<List<Experience>, BarCode> siteExperiencesStore;
    private Store<Experience, BarCode> experienceStore;

    @Override
    public void onCreate() {
        super.onCreate();
        new ExceptionHandler(this);
        CrashlyticsManager.setTestMode(BuildConfig.DEBUG);

        // Must run before the provide*Store calls, which read the persister field and would
        // otherwise receive null.
        initPersister();
        // Creating the Config singleton here starts the first remote-config fetch early, before
        // any fetcher reads the base URL from it.
        Config.getInstance();

        wildExperiencesStore = provideWildExperiencesStore();
        experiencesStore = provideExperiencesStore();
        siteExperiencesStore = provideSiteExperiencesStore();
        experienceStore = provideExperienceStore();

        MarkdownUtils.init(this);

        Paper.init(this);

        Theme.getInstance().init(this);

        // Notification channels exist only from API 26; creating an existing channel id again on
        // later starts does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.download_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD, name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initPersister() {
        try {
            // Cached records older than 30 days count as stale.
            persister = SourcePersisterFactory.create(getApplicationContext().getFilesDir(), 30, TimeUnit.DAYS);
        } catch (IOException e) {
            // A persister failure aborts startup rather than leaving the Stores without disk
            // storage.
            throw new RuntimeException(e);
        }
    }

    public Store<List<Experience>, BarCode> getExperiencesStore() {
        return experiencesStore;
    }

    public Store<List<Experience>, BarCode> getSiteExperiencesStore() {
        return siteExperiencesStore;
    }

    public Store<Experience, BarCode> getExperienceStore() {
        return experienceStore;
    }

    /**
     * In each builder, BufferedSource is the raw form the persister writes and the third type is
     * what the parser produces. networkBeforeStale makes a stale record trigger a network fetch
     * first, and the stale copy is used only if that fetch fails.
     */
    private Store<List<Experience>, BarCode> provideWildExperiencesStore() {
        return StoreBuilder.<BarCode, BufferedSource, List<Experience>>parsedWithKey()
                .fetcher(this::wildExperiencesFetcher)
                .persister(persister)
                .parser(GsonParserFactory.createSourceParser(provideGson(), new TypeToken<List<Experience>>() {}.getType()))
                .networkBeforeStale()
                .open();
    }

    private Store<List<Experience>, BarCode> provideExperiencesStore() {
        return StoreBuilder.<BarCode, BufferedSource, List<Experience>>parsedWithKey()
                .fetcher(this::experiencesFetcher)
                .persister(persister)
                .parser(GsonParserFactory.createSourceParser(provideGson(), new TypeToken<List<Experience>>() {}.getType()))
                .networkBeforeStale()
                .open();
    }

    private Store<List<Experience>, BarCode> provideSiteExperiencesStore() {
        return StoreBuilder.<BarCode, BufferedSource, List<Experience>>parsedWithKey()
                .fetcher(this::siteExperiencesFetcher)
                .persister(persister)
                .parser(GsonParserFactory.createSourceParser(provideGson(), new TypeToken<List<Experience>>() {}.getType()))
                .networkBeforeStale()
                .open();
    }

    /**
     * Differs from the list Stores only in parsing a single Experience object instead of a list.
     */
    private Store<Experience, BarCode> provideExperienceStore() {
        return StoreBuilder.<BarCode, BufferedSource, Experience>parsedWithKey()
                .fetcher(this::experienceFetcher)
                .persister(persister)
                .parser(GsonParserFactory.createSourceParser(provideGson(), Experience.class))
                .networkBeforeStale()
                .open();
    }

    /**
     * Each fetcher passes the BarCode key straight to the Api and maps the HTTP body to its byte
     * source. Parsing is left to the Store, so the persister can save the unparsed bytes.
     */
    @NonNull
    private Single<BufferedSource> wildExperiencesFetcher(BarCode barCode) {
        return provideRetrofit()
                .fetchReleasesForPersister(barCode.getKey())
                .map(ResponseBody::source);
    }

    @NonNull
    private Single<BufferedSource> experiencesFetcher(BarCode barCode) {
        return provideRetrofit()
                .fetchReleasesForPersister(barCode.getKey(), "0")
                .map(ResponseBody::source);
    }

    @NonNull
    private Single<BufferedSource> siteExperiencesFetcher(BarCode barCode) {
        // Unlike the two list fetchers above, the site fetcher and the single-experience fetcher
        // also send the environment string.
        return provideRetrofit()
                .fetchSiteReleasesForPersister(getEnvironment(), barCode.getKey(), "0")
                .map(ResponseBody::source);
    }

    @NonNull
    private Single<BufferedSource> experienceFetcher(BarCode barCode) {
        return provideRetrofit()
                .fetchReleaseForPersister(getEnvironment(), barCode.getKey())
                .map(ResponseBody::source);
    }

    /**
     * Builds a fresh Retrofit client on every fetch, so a base URL changed by remote config takes
     * effect on the next network call; validateEagerly(false) defers checking each Api method
     * declaration until that method is first called.
     */
    private Api provideRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(Config.getInstance().getDataBaseURL())
                .addConverterFactory(GsonConverterFactory.create(provideGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .validateEagerly(false)
                .build()
                .create(Api.class);
    }

    /**
     * Returns a new Gson on each call, with the project's type adapter factories and adapters for
     * Location, Date, Point and PointF; the same setup serves the Retrofit converter and all the
     * Store parsers.
     */
    Gson provideGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new TrackTypeAdapterFactory())
                .registerTypeAdapterFactory(new ModuleTypeAdapterFactory())
                .registerTypeAdapterFactory(new PhotosphereWidgetTypeAdapterFactory())
                .registerTypeAdapter(Location.class, new LocationAdapter())
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(Point.class, new PointAdapter())
                .registerTypeAdapter(PointF.class, new PointFAdapter())
                .create();
    }

    /**
     * A fixed value, sent only by the site fetcher and the single-experience fetcher.
     */
    public String getEnvironment() {
        return "prod";
    }

}
