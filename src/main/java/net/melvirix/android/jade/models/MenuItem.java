package net.melvirix.android.jade.models;

/**
 * An entry of a track's menu: a label, an icon resource and the action it runs.
 */
public class MenuItem {
    public String label;
    public String icon;
    public Action action;
}
