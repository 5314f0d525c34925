/*
 * Holds one experience: its catalogue details, such as name, difficulty, length and tags, and the
 * content it runs, including segments, routes, resources, timers, scenarios, maps and the actions
 * for load and start. Static tables translate tag strings into Android string and drawable
 * resource ids for display. The keyed collections are LinkedHashMaps, so iterating them follows
 * the order in which entries were added.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.service.download.DownloadProgress;

/**
 * An experience is a set of related points on a map
 * The experience defines the various scenarios/story/facts that will be available to the user as they
 * discover the different points that are part of the experience
 */
public class Experience
{
    /**
     * Tag values that may appear in tags; each one is a key in both TAGS_MAP and TAGS_ICONS_MAP.
     */
    public final static String TAG_WALK = "walk";
    public final static String TAG_TRAIL = "trail";
    public final static String TAG_BIKE = "bike";
    public final static String TAG_HANDICAP = "handicap";
    public final static String TAG_PHYSICAL_DISABILITY = "physical disability";
    public final static String TAG_INTELLECTUAL_DISABILITY = "intellectual disability";
    public final static String TAG_HEARING_IMPAIRMENT= "hearing impairment";
    public final static String TAG_VISUAL_IMPAIRMENT = "visual impairment";

    /**
     * Builds the tag-to-label table; it runs once, while the class initialises TAGS_MAP.
     */
    private static HashMap<String, Integer> loadTags(){
        HashMap<String, Integer> tagsMap = new HashMap<>();
        tagsMap.put(TAG_WALK, R.string.tag_walking);
        tagsMap.put(TAG_TRAIL, R.string.tag_trail);
        tagsMap.put(TAG_BIKE, R.string.tag_bike);
        tagsMap.put(TAG_HANDICAP, R.string.tag_handicap);
        tagsMap.put(TAG_PHYSICAL_DISABILITY, R.string.tag_physical_disability);
        tagsMap.put(TAG_INTELLECTUAL_DISABILITY, R.string.tag_intellectual_disability);
        tagsMap.put(TAG_HEARING_IMPAIRMENT, R.string.tag_hearing_impairment);
        tagsMap.put(TAG_VISUAL_IMPAIRMENT, R.string.tag_visual_impairment);
        return tagsMap;
    }

    /**
     * Lookup from a tag string to its string resource id; get returns null for any tag other than
     * the eight constants.
     */
    public final static HashMap<String, Integer> TAGS_MAP = loadTags();

    /**
     * Uses the same eight keys as loadTags but maps them to drawable ids; TAG_TRAIL takes the
     * running icon.
     */
    private static HashMap<String, Integer> loadTagsIcons(){
        HashMap<String, Integer> tagsMap = new HashMap<>();
        tagsMap.put(TAG_WALK, R.drawable.ic_walking);
        tagsMap.put(TAG_TRAIL, R.drawable.ic_running);
        tagsMap.put(TAG_BIKE, R.drawable.ic_bike);
        tagsMap.put(TAG_HANDICAP, R.drawable.ic_handicap);
        tagsMap.put(TAG_PHYSICAL_DISABILITY, R.drawable.ic_physical_disability);
        tagsMap.put(TAG_INTELLECTUAL_DISABILITY, R.drawable.ic_intellectual_disability);
        tagsMap.put(TAG_HEARING_IMPAIRMENT, R.drawable.ic_hearing_impairment);
        tagsMap.put(TAG_VISUAL_IMPAIRMENT, R.drawable.ic_visual_impairment);
        return tagsMap;
    }

    public final static HashMap<String, Integer> TAGS_ICONS_MAP = loadTagsIcons();

    public final static String ENVIRONMENT_PROD = "prod";
    public final static String ENVIRONMENT_TEST = "test";
    public final static String ENVIRONMENT_STAGING = "staging";

    // experience bundle
    public String _id;
    public String name;
    public int order;
    public Date updatedAt;
    public String description;
    public Resource picture;
    public int difficulty;
    public int duration;
    public float length;
    public int elevationGain;
    public int elevationLoss;
    public ArrayList<String> tags;
    public String locale;
    public String siteId;
    /**
     * Marked transient, so serializers that honour the modifier skip it and it keeps its default
     * 0.0 until code assigns it.
     */
    public transient double distance;

    // experience data
    public String startTrack;
    public LinkedHashMap<String, Segment> segments;
    public ArrayList<Route> routes;
    public LinkedHashMap<String, Resource> resources;
    public LinkedHashMap<String, Timer> timers;
    public LinkedHashMap<String, Scenario> scenarios;
    public ArrayList<Action> onLoad;
    public ArrayList<Action> onStart;
    public LinkedHashMap<String, Map> maps;
    public LinkedHashMap<String, Tag> availableTags;
    public Theme theme;
    public ArrayList<Beacon> beacons;
    public ArrayList<Track> tracks;
    public boolean useProgression;
    public boolean waitForDownload;
    public TermsOfService tos;

    /**
     * Also transient, so after deserialization it stays null until assigned.
     */
    public transient DownloadProgress downloadProgress;

    public long startTime;
    public android.location.Location startLocation;
    public android.location.Location location;

    /**
     * Theme settings held as two string-to-string maps, one for colors and one for assets.
     */
    public static class Theme
    {
        public HashMap<String, String> colors;
        public HashMap<String, String> assets;
    }
}
