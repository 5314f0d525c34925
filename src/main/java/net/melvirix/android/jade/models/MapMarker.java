/*
 * Describes a marker drawn for a point, either an icon or a text label, with a resource, a size,
 * an anchor and a tint.
 */
package net.melvirix.android.jade.models;

import android.graphics.PointF;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MapMarker
{
    public final static String MARKER_TYPE_ICON = "icon";
    public final static String MARKER_TYPE_LABEL = "label";

    /**
     * Defaults to an icon drawn at size 1.
     */
    public @MarkerType String type ="icon";
    public String resource;
    public float size = 1;
    public String label;
    public PointF anchor;
    public String tint;

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MARKER_TYPE_ICON, MARKER_TYPE_LABEL})
    public @interface MarkerType {}

    public static final String MARKER_STATUS_NORMAL = "normal";
    public static final String MARKER_STATUS_CHECKED = "checked";
}
