/*
 * Shows the name and figures of a session in a themed card, and each setter formats its value into
 * a string resource template. Setters write only once onViewCreated has bound the TextViews;
 * values set before that are dropped, not kept. onViewCreated themes every text and resets each
 * figure to zero, leaving the name as the layout sets it.
 */
package net.melvirix.android.jade.ui.fragments.map;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.TimeUtils;

/**
 * A card with the figures of the running fitness session: name, elapsed time, distance (given in
 * meters), current and average speed (given in meters per second) and calories (kcal).
 */
public class SessionInfoFragment extends Fragment {

    /**
     * All six stay null until onViewCreated, which is why every setter checks its view first.
     */
    private TextView mName;
    private TextView mTime;
    private TextView mDistance;
    private TextView mSpeed;
    private TextView mAvgSpeed;
    private TextView mCalories;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mName = view.findViewById(R.id.session_name);
        mTime = view.findViewById(R.id.session_time);
        mDistance = view.findViewById(R.id.session_distance);
        mSpeed = view.findViewById(R.id.session_speed);
        mAvgSpeed = view.findViewById(R.id.session_avg_speed);
        mCalories = view.findViewById(R.id.session_calories);

        Theme theme = Theme.getInstance();
        // The root view must be a CardView for this cast.
        theme.apply((CardView) view);
        for (TextView textView : new TextView[]{mName, mTime, mDistance, mSpeed, mAvgSpeed, mCalories}) {
            theme.applyForCardviewText(textView);
        }
        // Fills the figures with formatted zeros, so the card never shows the layout's own text
        // for them.
        setTime(0);
        setDistance(0);
        setSpeed(0);
        setAvgSpeed(0);
        setCalories(0);
    }

    public void setName(String name) {
        if (mName != null) mName.setText(name);
    }

    public void setTime(long millis) {
        if (mTime != null) mTime.setText(TimeUtils.formatElapsed(millis));
    }

    public void setDistance(float meters) {
        // Meters become kilometres before formatting: 2500 m is passed as 2.5.
        if (mDistance != null) mDistance.setText(getString(R.string.session_distance_template, meters / 1000f));
    }

    public void setSpeed(float metersPerSecond) {
        // Multiplying meters per second by 3.6 gives kilometres per hour: 5 m/s is passed as 18.0.
        if (mSpeed != null) mSpeed.setText(getString(R.string.session_speed_template, metersPerSecond * 3.6f));
    }

    public void setAvgSpeed(float metersPerSecond) {
        if (mAvgSpeed != null) mAvgSpeed.setText(getString(R.string.session_avg_speed_template, metersPerSecond * 3.6f));
    }

    public void setCalories(float calories) {
        if (mCalories != null) mCalories.setText(getString(R.string.session_calories_template, calories));
    }
}
