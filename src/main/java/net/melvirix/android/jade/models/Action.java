/*
 * Describes one triggerable action as a type string plus the optional target fields that type
 * uses, and flattens it into an Android Parcel so it can pass between components. The type comes
 * from the string constants below, which the ActionType annotation groups for lint. The Parcel
 * constructor and writeToParcel must move the fields in the same order, and CREATOR rebuilds
 * instances through that constructor.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An Action is an event that will happen when triggered
 */
public class Action implements Parcelable {
    public static final String ACTION_STOP_ALL_TIMERS = "stop_all_timers";

    public static final String ACTION_SHOW_POINT = "show_point";
    public static final String ACTION_SHOW_ALL_POINTS = "show_all_points";
    public static final String ACTION_HIDE_POINT = "hide_point";
    public static final String ACTION_HIDE_ALL_POINTS = "hide_all_points";
    public static final String ACTION_ALERT_POINT = "alert_point";


    public static final String ACTION_ENABLE_POINT = "enable_point";
    public static final String ACTION_ENABLE_ALL_POINTS = "enable_all_points";
    public static final String ACTION_DISABLE_POINT = "disable_point";
    public static final String ACTION_DISABLE_ALL_POINTS = "disable_all_points";

    public static final String ACTION_UNLOCK_POINT = "unlock_point";
    public static final String ACTION_LOCK_POINT = "lock_point";


    public static final String ACTION_LOAD_SCENARIO = "load_scenario";
    public static final String ACTION_LOAD_TRACK = "load_track";
    // [scenario]

    public static final String ACTION_START_TIMER = "start_timer";
    public static final String ACTION_STOP_TIMER = "stop_timer";
    // [timer]

    public static final String ACTION_PLAY_SOUND = "play_sound";
    // [resource]

    public static final String ACTION_ADD_SCORE = "add_score";
    // [score]

    /**
     * Action type
     */
    public @ActionType
    String type;

    // Action specific members [string]
    public String scenario;
    public String point;
    public String track;
    public String sound;
    public String timer;

    // Action specific members [int]
    public int score;

    /**
     * No-argument constructor that leaves every string null and score at 0, for code that fills
     * the public fields directly.
     */
    public Action()
    {

    }

    /**
     * Reads six strings and then the int, in exactly the order writeToParcel writes them; changing
     * the order on one side only would shift every later field into the wrong member.
     */
    protected Action(Parcel in) {
        this.type = in.readString();
        this.scenario = in.readString();
        this.point = in.readString();
        this.track = in.readString();
        this.sound = in.readString();
        this.timer = in.readString();
        this.score = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the contract the Parcel constructor depends on: type, scenario,
        // point, track, sound, timer, then score.
        dest.writeString(this.type);
        dest.writeString(this.scenario);
        dest.writeString(this.point);
        dest.writeString(this.track);
        dest.writeString(this.sound);
        dest.writeString(this.timer);
        dest.writeInt(this.score);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and an int, and no file descriptors.
        return 0;
    }

    /**
     * SOURCE retention means only lint checks that a listed constant is assigned to type; nothing
     * checks the value at runtime, so any string read from a Parcel is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ACTION_STOP_ALL_TIMERS, ACTION_SHOW_POINT, ACTION_SHOW_ALL_POINTS, ACTION_HIDE_POINT, ACTION_HIDE_ALL_POINTS, ACTION_ALERT_POINT, ACTION_ENABLE_POINT, ACTION_ENABLE_ALL_POINTS, ACTION_DISABLE_POINT,
            ACTION_DISABLE_ALL_POINTS, ACTION_UNLOCK_POINT, ACTION_LOCK_POINT, ACTION_LOAD_SCENARIO, ACTION_LOAD_TRACK, ACTION_START_TIMER, ACTION_STOP_TIMER,
            ACTION_PLAY_SOUND, ACTION_ADD_SCORE})
    public @interface ActionType {}

    /**
     * Parcelable requires this field so the platform can rebuild Actions; createFromParcel
     * delegates to the Parcel constructor and newArray returns an array of null slots.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
