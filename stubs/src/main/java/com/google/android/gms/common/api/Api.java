// Stand-in for Google Play services' Api: the name of an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Identifies an API added to a {@link GoogleApiClient}.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
