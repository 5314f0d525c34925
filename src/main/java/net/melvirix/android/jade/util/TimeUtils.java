package net.melvirix.android.jade.util;

import android.content.Context;

import net.melvirix.android.jade.R;

/**
 * Formats durations for display.
 */
public class TimeUtils {

    /**
     * Formats a duration in minutes: "45 min", "2 h" or "1 h 30".
     */
    public static String formatDuration(Context context, int minutes) {
        int hours = minutes / 60;
        int rest = minutes % 60;
        if (hours == 0) {
            return context.getString(R.string.duration_template_minutes, rest);
        }
        if (rest == 0) {
            return context.getString(R.string.duration_template_hours, hours);
        }
        return context.getString(R.string.duration_template_hours_minutes, hours, rest);
    }

    /**
     * Formats elapsed milliseconds as "h:mm:ss", or "mm:ss" under an hour.
     */
    public static String formatElapsed(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
