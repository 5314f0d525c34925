/*
 * A mutable point whose setters return the same instance for chaining; get always allocates a new
 * vector.
 */
package net.melvirix.android.jade.game.engine;

/**
 * A mutable 2D point or vector in scene units.
 */
public class Vector2D {

    public float x;
    public float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2D get(float x, float y) {
        return new Vector2D(x, y);
    }

    public Vector2D set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2D set(Vector2D other) {
        return set(other.x, other.y);
    }

    /**
     * Euclidean distance: from (0,0) to (3,4) it gives 5.
     */
    public float distanceTo(Vector2D other) {
        float dx = other.x - x;
        float dy = other.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
