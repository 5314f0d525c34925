/*
 * Describes one map an experience can show: its id and name, the north-east and south-west corner
 * locations of its bounds, a display type from the constants, and a resource name.
 */
package net.melvirix.android.jade.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Map
{
    public final static String MAP_TYPE_TILES = "tiles";
    public final static String MAP_TYPE_NORMAL = "normal";
    public final static String MAP_TYPE_SATELLITE = "satellite";
    public final static String MAP_TYPE_TERRAIN = "terrain";
    public final static String MAP_TYPE_HYBRID = "hybrid";
    public final static String MAP_TYPE_GROUND = "ground";

    public String _id;
    public String name;
    public android.location.Location northEastBound;
    public android.location.Location southWestBound;

    public @MapType String type;


    public String resource;

    /**
     * SOURCE retention means only lint checks that type is one of the six listed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MAP_TYPE_TILES, MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE, MAP_TYPE_TERRAIN, MAP_TYPE_HYBRID, MAP_TYPE_GROUND})
    public @interface MapType {}
}
