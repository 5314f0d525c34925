package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.Route;

/**
 * A track is one playable part of an experience. Its "type" names the kind (normal, adventure,
 * qrcode_visit, fitness, horde, chase, photo_hunt), which TrackTypeAdapterFactory decodes to the
 * matching subclass. The map settings serve the map based kinds.
 */
public class Track {
    public String _id;
    public String type;
    public String name;
    public int order;

    // STATE
    public int score;
    public long startTime;

    // MAP
    public ArrayList<Route> routes;
    /**
     * Map ids of the experience, each with the z-index of its layer.
     */
    public LinkedHashMap<String, Integer> maps;
    public float minZoom;
    public float maxZoom;
    public android.location.Location northEastBound;
    public android.location.Location southWestBound;
    public boolean showScale;
    public MapMarker locationMarker;
}
