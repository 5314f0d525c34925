package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.HordeEntity;
import net.melvirix.android.jade.models.ObjectivePoint;

/**
 * An escape: the player must reach an objective while entities chase them. The score is maxScore
 * scaled by the share of time spent without aggro; after enrageTime seconds every entity chases.
 */
public class HordeTrack extends Track {
    public String instruction;
    public int maxScore;
    public int enrageTime;
    public android.location.Location spawnLocation;
    public String music;
    public String aggroMusic;
    public String enrageMusic;
    public ArrayList<ObjectivePoint> points;
    public ArrayList<HordeEntity> entities;

    // STATE
    public String state;
    public long lastStateCheck;
    public long aggroDuration;
}
