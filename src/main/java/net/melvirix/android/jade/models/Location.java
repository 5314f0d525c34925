/*
 * Copies a platform location's latitude and longitude into two plain fields.
 */
package net.melvirix.android.jade.models;

/**
 * A plain latitude/longitude pair, kept in the session.
 */
public class Location {
    public double latitude;
    public double longitude;

    /**
     * Reads both coordinates once, so later changes to the given location are not seen here; a
     * null argument throws NullPointerException.
     */
    public Location(android.location.Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
