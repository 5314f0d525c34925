package net.melvirix.android.jade.models;

import java.util.ArrayList;

/**
 * A countdown of an experience. Once started (startTime in ms), it runs its actions after
 * duration seconds and is marked triggered.
 */
public class Timer {
    public String _id;
    public String name;
    public int duration;
    public long startTime;
    public boolean triggered;
    public ArrayList<Action> actions;
}
