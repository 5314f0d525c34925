/*
 * Summarises the fitness session that FitnessService reports as the last one. It themes the card,
 * the button and the six text fields, then fills the fields from FitnessService.getLastSession.
 * With no session, only the name field gets a message. Continue opens the experience list and
 * closes this screen.
 */
package net.melvirix.android.jade.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.service.FitnessService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.TimeUtils;

/**
 * Shows the figures of the fitness session FitnessService finished last; Continue returns to the
 * experiences.
 */
public class FitnessSessionActivity extends BaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, FitnessSessionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_session);

        FloatingActionButton fabContinue = findViewById(R.id.fab_continue);
        fabContinue.setOnClickListener(v -> {
            ExperiencesActivity.launch(this, false);
            // finish removes this screen, so Back from the experience list does not come back to
            // the summary.
            finish();
        });

        Theme theme = Theme.getInstance();
        theme.apply((CardView) findViewById(R.id.card));
        theme.apply(fabContinue);

        FitnessService.SessionSummary session = FitnessService.getLastSession(this);
        TextView name = findViewById(R.id.session_name);
        TextView date = findViewById(R.id.session_date);
        TextView time = findViewById(R.id.session_time);
        TextView distance = findViewById(R.id.session_distance);
        TextView avgSpeed = findViewById(R.id.session_avg_speed);
        TextView calories = findViewById(R.id.session_calories);
        // The texts are themed before the null check, so the "no session" message is shown in the
        // card's text colour as well.
        for (TextView textView : new TextView[]{name, date, time, distance, avgSpeed, calories}) {
            theme.applyForCardviewText(textView);
        }
        if (session == null) {
            name.setText(R.string.fitness_session_none_message);
            // The other five fields keep whatever text the layout gives them.
            return;
        }
        name.setText(session.name);
        date.setText(DateUtils.formatDateTime(this, session.startTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // The elapsed time is the end time minus the start time, formatted by TimeUtils.
        time.setText(TimeUtils.formatElapsed(session.endTime - session.startTime));
        // The distance is divided by 1000 before formatting, so 2500 is shown as 2.5.
        distance.setText(getString(R.string.session_distance_template, session.distance / 1000f));
        // The average speed is multiplied by 3.6, so 2.5 is shown as 9.0.
        avgSpeed.setText(getString(R.string.session_avg_speed_template, session.averageSpeed * 3.6f));
        calories.setText(getString(R.string.session_calories_template, session.calories));
    }
}
