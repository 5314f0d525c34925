package net.melvirix.android.jade.models;

/**
 * A map point the player must reach in horde and chase tracks: reaching it within distance
 * (metres) ends the track and opens its scenario.
 */
public class ObjectivePoint extends MapPoint {
    public float distance = 10;
}
