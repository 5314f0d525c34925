package net.melvirix.android.jade.models;

import java.util.ArrayList;

/**
 * A polyline of the experience, referenced by routes and chase entities.
 */
public class Segment {
    public String _id;
    public ArrayList<android.location.Location> points;
    public String color;
    public int width;
}
