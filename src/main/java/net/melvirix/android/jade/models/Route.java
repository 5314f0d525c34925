package net.melvirix.android.jade.models;

/**
 * A drawn route: a reference to an experience segment, with an optional colour and width that
 * override the segment's own.
 */
public class Route {
    public String segment;
    public String color;
    public int width;
    public int zIndex;
}
