package net.melvirix.android.jade.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A Condition is set on an event to enable the action when the condition is fulfilled
 */
public class Condition {
    /**
     * This is the only condition type. number is the member it uses.
     */
    public static final String CONDITION_POINTS_CHECKED = "points_checked";
    // [int] number of points to check in an experience

    /**
     * Condition type
     */
    public @ConditionType
    String type;


    // Condition specific members
    public int number;

    /**
     * A new condition type needs its constant listed here too. Source retention means unlisted
     * strings still pass at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CONDITION_POINTS_CHECKED})
    public @interface ConditionType {}
}
