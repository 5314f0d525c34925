package net.melvirix.android.jade.models;

import java.util.ArrayList;

import net.melvirix.android.jade.models.modules.Module;

/**
 * A sequence of modules played in order, with the actions run when it ends.
 */
public class Scenario {
    public String _id;
    public String name;
    public ArrayList<Module> modules;
    public ArrayList<Action> onEnd;
}
