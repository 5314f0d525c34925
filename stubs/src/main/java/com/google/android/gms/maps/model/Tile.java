// Stand-in for Google Play services' Tile: the encoded image of one map tile.
package com.google.android.gms.maps.model;

/**
 * A tile image (PNG or JPEG bytes) and its size in pixels.
 */
public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
