package net.melvirix.android.jade.provider;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit description of the experience backend. Every call returns the raw body, which the
 * Stores persist before parsing.
 */
public interface Api {

    /**
     * Every experience released in an environment.
     */
    @GET("experiences/{environment}")
    Single<ResponseBody> fetchReleasesForPersister(@Path("environment") String environment);

    /**
     * The experiences of an environment, from the given position of the list on ("0" for all).
     */
    @GET("experiences/{environment}")
    Single<ResponseBody> fetchReleasesForPersister(@Path("environment") String environment, @Query("offset") String offset);

    /**
     * The experiences of a site, from the given position of the list on ("0" for all).
     */
    @GET("experiences/{environment}/site/{site}")
    Single<ResponseBody> fetchSiteReleasesForPersister(@Path("environment") String environment, @Path("site") String site, @Query("offset") String offset);

    /**
     * One experience by its id.
     */
    @GET("experiences/{environment}/id/{id}")
    Single<ResponseBody> fetchReleaseForPersister(@Path("environment") String environment, @Path("id") String id);
}
