// Stand-in for Google Play services' RoundCap: a round end of a polyline.
package com.google.android.gms.maps.model;

/**
 * A semicircle cap on a polyline end.
 */
public final class RoundCap {
}
