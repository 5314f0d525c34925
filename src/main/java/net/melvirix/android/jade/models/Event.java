package net.melvirix.android.jade.models;

import java.util.ArrayList;

/**
 * An Event represents an action or set of actions that are triggered when a condition becomes true
 */
public class Event {
    public String _id;
    public String name;

    /**
     * array of conditions that must be true for the event to be triggered
     */
    public ArrayList<Condition> conditions;

    /**
     * array of action to trigger when the event becomes true
     */
    public ArrayList<Action> actions;

    /**
     * can this event be triggered multiple times
     */
    public boolean repeat;

    /**
     * A newly constructed event starts active and not yet triggered.
     */
    public boolean active = true;
    /**
     * Together with repeat, this records whether the event has already fired.
     */
    public boolean triggered;
}
