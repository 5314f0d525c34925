package net.melvirix.android.jade.ui.widgets.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.melvirix.android.jade.R;

/**
 * The platform number picker with its range read from layout attributes (npMinValue and
 * npMaxValue, 1 to 10 by default) and no wrapping. Values set outside the range are clamped.
 */
public class NumberPicker extends android.widget.NumberPicker {

    private static final int DEFAULT_MIN = 1;
    private static final int DEFAULT_MAX = 10;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = DEFAULT_MIN;
        int max = DEFAULT_MAX;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
            min = a.getInt(R.styleable.NumberPicker_npMinValue, DEFAULT_MIN);
            max = a.getInt(R.styleable.NumberPicker_npMaxValue, DEFAULT_MAX);
            a.recycle();
        }
        setMinValue(min);
        setMaxValue(Math.max(min, max));
        setWrapSelectorWheel(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
