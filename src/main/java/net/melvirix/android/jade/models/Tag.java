package net.melvirix.android.jade.models;

/**
 * A point tag of an experience. Points name tags by _id.
 */
public class Tag {
    public String _id;
    public String name;
}
