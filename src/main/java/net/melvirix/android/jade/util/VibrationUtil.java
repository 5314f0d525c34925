package net.melvirix.android.jade.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Plays vibration patterns: alternating off and on durations in ms, starting with a delay.
 */
public class VibrationUtil {

    private static final String TAG = "VibrationUtil";

    public static final long[] PATTERN_GOOD = {0, 100};
    public static final long[] PATTERN_BAD = {0, 150, 100, 150, 100, 150};

    /**
     * Plays the pattern once. Devices without a vibrator, or a missing permission, only log.
     */
    public static void vibratePattern(Context context, long... pattern) {
        if (context == null || pattern == null || pattern.length == 0) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
            else {
                vibrator.vibrate(pattern, -1);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Error while vibrating", ex);
        }
    }
}
