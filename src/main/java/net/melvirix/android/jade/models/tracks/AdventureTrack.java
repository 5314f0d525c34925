package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Event;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;

/**
 * A map tour with a header (score, timer, progress) and a footer of points. timer names the
 * experience timer the header shows; the three icons are resource ids.
 */
public class AdventureTrack extends Track {
    public ArrayList<MapPoint> points;
    public ArrayList<Event> events;
    public ArrayList<MenuItem> menu;
    public String timer;
    public String progressBackground;
    public String timerIcon;
    public String scoreIcon;
}
