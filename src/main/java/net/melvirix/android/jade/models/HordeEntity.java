package net.melvirix.android.jade.models;

/**
 * A chaser of a horde track. It spawns at a random point in a disc around the spawn location,
 * whose radius (m) lies between spawnDistanceMin and spawnDistanceMax, so it may spawn nearer
 * than spawnDistanceMin. It walks at speed (m/s) towards the player once within aggroDistance (m),
 * or at random when the roll passes moveRandomness.
 */
public class HordeEntity {
    public String _id;
    public MapMarker marker;
    public String sound;
    public float speed;
    public float aggroDistance;
    public float moveRandomness;
    public float spawnDistanceMin;
    public float spawnDistanceMax;

    public android.location.Location location;
    public long lastMove;
}
