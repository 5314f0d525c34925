package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.ObjectivePoint;

/**
 * A chase: the player must catch an entity moving along a segment before it reaches the
 * objective or the time limit (seconds) runs out; failure names the scenario opened then.
 */
public class ChaseTrack extends Track {
    public String instruction;
    public int timeLimit;
    public boolean timerTick;
    public int maxScore;
    public String failure;
    public String music;
    public ArrayList<ObjectivePoint> points;
    public ArrayList<ChaseEntity> entities;

    /**
     * The chased entity: it follows segment at speed (m/s) and is caught within distance (m).
     */
    public static class ChaseEntity {
        public String segment;
        public MapMarker marker;
        public String sound;
        public float speed;
        public float distance;

        // STATE
        public android.location.Location location;
        public int progression;
        public long lastMove;
    }
}
