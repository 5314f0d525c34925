package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Text view showing a time as "m:ss", or as "s.hh" with hundredths (used for the last seconds of
 * a countdown). In round-up mode whole seconds are rounded up, so a countdown reads 0:00 only
 * when it is over.
 */
public class CountingTimerView extends AppCompatTextView {

    private long mTime;
    private boolean mShowHundredths;
    private boolean mRoundUp;

    public CountingTimerView(Context context) {
        this(context, null);
    }

    public CountingTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountingTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param time           the time in ms (negative values show as 0)
     * @param showHundredths whether to show seconds with hundredths
     * @param update         whether to refresh the text now
     */
    public void setTime(long time, boolean showHundredths, boolean update) {
        mTime = Math.max(0, time);
        mShowHundredths = showHundredths;
        if (update) {
            setText(getTimeString());
        }
    }

    /**
     * Sets whether whole seconds are rounded up, as a countdown shows them.
     */
    public void elapsedTimeStr(boolean roundUp, boolean update) {
        mRoundUp = roundUp;
        if (update) {
            setText(getTimeString());
        }
    }

    public void showTime(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private String getTimeString() {
        if (mShowHundredths) {
            long hundredths = mRoundUp ? (mTime + 9) / 10 : mTime / 10;
            return String.format(Locale.US, "%d.%02d", hundredths / 100, hundredths % 100);
        }
        long seconds = mRoundUp ? (mTime + 999) / 1000 : mTime / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
