/*
 * Extends Point with what a map point needs: markers and icons keyed by string, an optional check
 * and info card, visibility and checked flags, and the triggers and actions used when it is
 * triggered. The three has...Trigger methods scan triggers for one type each, so callers can tell
 * which detection paths apply to the point.
 */
package net.melvirix.android.jade.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * a map point is a point of interest displayed on a map
 *
 * A point gets triggered manually, when reaching a given range to its location (based on geolocation), or
 * when getting in range with a given beacon
 */
public class MapPoint extends Point {
    public static final String ICON_STATUS_NORMAL = "normal";
    public static final String ICON_STATUS_INACTIVE = "inactive";
    public static final String ICON_STATUS_CHECKED = "checked";

    public static final String TRIGGER_TYPE_LOCATION = "location";
    public static final String TRIGGER_TYPE_MANUAL = "manual";
    public static final String TRIGGER_TYPE_BEACON = "beacon";

    // CONTENT & TRIGGER
    public LinkedHashMap<String, MapMarker> markers;
    public Check check;
    public CardInfo card;

    // VISUAL
    public boolean visible = true;
    public boolean checked;

    // LOGIC
    public boolean triggered;
    public ArrayList<Trigger> triggers;
    public ArrayList<Action> onTrigger;
    public ArrayList<String> tags;

    /**
     * A null or empty triggers list counts as manual; otherwise a trigger of manual type is
     * needed. Each trigger must have a non-null type, because equals is called on it.
     */
    public boolean hasManualTrigger()
    {
        if(triggers == null || triggers.size() == 0)
        {
            return true;
        }
        for(Trigger trigger : triggers)
        {
            if(trigger.type.equals(TRIGGER_TYPE_MANUAL))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasManualTrigger, a null or empty list returns false here.
     */
    public boolean hasLocationTrigger()
    {
        if(triggers == null || triggers.size() == 0)
        {
            return false;
        }
        for(Trigger trigger : triggers)
        {
            if(trigger.type.equals(TRIGGER_TYPE_LOCATION))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasLocationTrigger, but for beacon triggers; macAddress is not compared here.
     */
    public boolean hasBeaconTrigger()
    {
        if(triggers == null || triggers.size() == 0)
        {
            return false;
        }
        for(Trigger trigger : triggers)
        {
            if(trigger.type.equals(TRIGGER_TYPE_BEACON))
            {
                return true;
            }
        }
        return false;
    }

    public LinkedHashMap<String, String> icons;

    public static class CardInfo{
        public String title;
        public String text;
        public String picture;
    }

    /**
     * One detection rule: distance defaults to 10, and macAddress names the beacon for beacon
     * triggers.
     */
    public static class Trigger
    {
        public @TriggerType String type;
        public int distance = 10;
        public String macAddress;
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TRIGGER_TYPE_MANUAL, TRIGGER_TYPE_LOCATION, TRIGGER_TYPE_BEACON})
    public @interface TriggerType {}
}
