/*
 * Holds a beacon's MAC address together with its location and elevation.
 */
package net.melvirix.android.jade.models;

public class Beacon {

    public String macAddress;
    public android.location.Location location;
    public double elevation;
}
