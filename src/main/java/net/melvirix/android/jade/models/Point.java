package net.melvirix.android.jade.models;

/**
 * Base of every located point of a track: an id, a name, a position and the scenario it opens.
 */
public class Point {
    public String _id;
    public String name;
    public int order;
    public boolean active = true;
    public android.location.Location location;
    public String scenario;
}
