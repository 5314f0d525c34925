package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.PhotoHuntPoint;

/**
 * A photo hunt: the player finds the place of each picture within timeLimit seconds; scenario is
 * opened at the end.
 */
public class PhotoHuntTrack extends Track {
    public int timeLimit;
    public boolean allowNavigation;
    public boolean shufflePoints;
    public String background;
    public String scenario;
    public ArrayList<PhotoHuntPoint> points;

    // STATE
    public long pauseTime;
}
