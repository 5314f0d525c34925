// Stand-in for the BLE positioning library's Location: a position in degrees with altitude, and
// for a beacon its elevation (height in metres above the floor the player walks on).
package net.melvirix.android.location.bluetooth.location;

/**
 * A position of a beacon or of the player.
 */
public class Location {
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private double mElevation;

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public double getElevation() {
        return mElevation;
    }

    public void setElevation(double elevation) {
        mElevation = elevation;
    }
}
