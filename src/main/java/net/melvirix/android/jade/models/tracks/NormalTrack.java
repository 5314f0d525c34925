package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Event;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;

/**
 * A map tour: points are triggered by location, beacon or hand and open their scenarios.
 */
public class NormalTrack extends Track {
    public ArrayList<MapPoint> points;
    public ArrayList<Event> events;
    public ArrayList<MenuItem> menu;
}
