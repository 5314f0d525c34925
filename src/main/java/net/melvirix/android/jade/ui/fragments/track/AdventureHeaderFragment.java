/*
 * A header banner showing a running timer, a score and an objective count for an adventure.
 * Setters store a value and refresh the matching text, which only changes once the views exist
 * after onViewCreated. A Runnable reposts itself every 100 ms on a Handler created in
 * onViewCreated and redraws the timer. The timer counts down when a time limit is set and counts
 * up otherwise; the time is split into days, hours, minutes and seconds and shown with the
 * template for the largest non-zero unit. onDetach removes every pending post, which stops the
 * loop. Image setters load resources into their views once those exist.
 */
package net.melvirix.android.jade.ui.fragments.track;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class AdventureHeaderFragment extends Fragment {

    /**
     * 10 × 24 × 3600 × 1000 = 864,000,000 ms, which still fits in an int before widening to long.
     * It is used only when there is no time limit.
     */
    private static final long MAX_ELAPSED_TIME = 10 * 24 * 3600 * 1000; // 10 days before we show a "-"

    private ImageView background;
    private ImageView timerIcon;
    private TextView timerText;
    private ImageView scoreIcon;
    private TextView scoreText;
    private ImageView progressBackground;
    private TextView progressText;

    private int score;
    /**
     * Time limit in seconds; updateTime multiplies it by 1000, and 0 or less means the timer
     * counts up instead.
     */
    private long timeLimit;
    private int objectives;
    /**
     * Start time in epoch milliseconds, compared with System.currentTimeMillis; 0 or less blanks
     * the timer.
     */
    private long startTime;

    /**
     * Redraws the timer and reposts itself every 100 ms until onDetach clears the handler.
     */
    private Runnable mUpdateTime = new Runnable() {
        public void run() {
            updateTime();

            handler.postDelayed(this, 100);
        }
    };

    private Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_adventure_header, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created on the main thread, so the handler posts to the main looper where views may be
        // touched.
        handler = new Handler();

        background = (ImageView)view.findViewById(R.id.background);

        timerIcon = (ImageView)view.findViewById(R.id.timer_icon);
        timerText = (TextView)view.findViewById(R.id.timer_text);

        scoreIcon = (ImageView)view.findViewById(R.id.score_icon);
        scoreText = (TextView)view.findViewById(R.id.score_text);

        progressBackground = (ImageView)view.findViewById(R.id.progress_background);
        progressText = (TextView)view.findViewById(R.id.progress_text);

        // Starts the timer loop; it runs once the view exists and keeps going until onDetach.
        handler.post(mUpdateTime);

        view.findViewById(R.id.banner).setBackgroundColor(Theme.getInstance().colorAdventureBackground);

        Theme.loadPictureResource(getContext(), Theme.getInstance().resAdventureTimerIcon, timerIcon);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resAdventureProgressBackground, progressBackground);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resAdventureScoreIcon, scoreIcon);
    }

    @Override
    public void onDetach() {
        if(handler != null) {
            // A null token removes every pending post, including mUpdateTime, which ends the loop.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetach();
    }

    /**
     * Expects epoch milliseconds; a value of 0 or less clears the timer text.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        updateTime();
    }

    /**
     * Expects seconds; the int widens into the long field.
     */
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
        updateTime();
    }

    public void setScore(int score) {
        this.score = score;
        updateScore();
    }

    public void setObjectives(int objectives) {

        this.objectives = objectives;

        updateProgress();
    }

    public void setBackground(Resource background) {
        if(this.background != null) {
            // Skipped before onViewCreated, because the image views are still null then.
            ResourceLoader.loadPictureResource(getActivity(), background, this.background);
        }
    }

    public void setTimerIcon(Resource timer) {
        if(this.timerIcon != null) {
            ResourceLoader.loadPictureResource(getActivity(), timer, this.timerIcon);
        }
    }

    public void setScoreIcon(Resource score) {
        if(this.timerIcon != null) {
            ResourceLoader.loadPictureResource(getActivity(), score, this.scoreIcon);
        }
    }

    public void setProgressBackground(Resource progress) {
        if(this.progressBackground != null) {
            ResourceLoader.loadPictureResource(getActivity(), progress, this.progressBackground);
        }
    }

    private void updateScore() {
        if(scoreText != null) {
            // Score and objective counts go through string templates; before the view exists the
            // value is only stored.
            scoreText.setText(getString(R.string.adventure_score_template, score));
        }
    }

    private void updateProgress() {
        if(progressText != null) {
            progressText.setText(getString(R.string.adventure_objectives_template, objectives));
        }
    }

    private void updateTime() {
        // Called both from the loop and from the setters, so it must cope with views that don't
        // exist yet.
        if(timerText == null) {
            return;
        }

        if(startTime <= 0) {
            timerText.setText(null);
            return;
        }

        // Example with a limit of 300 s and 120,000 ms elapsed: 300,000 − 120,000 = 180,000 ms
        // remaining, shown as 3 minutes 0 seconds. Once the limit has passed, the timer stays at
        // 0.
        long elapsed = System.currentTimeMillis() - startTime;

        if (timeLimit > 0) {
            // Count down the remaining time
            elapsed = timeLimit * 1000 - elapsed;
            if(elapsed > 0) {
                timerText.setText(formatTime(elapsed));
            } else {
                timerText.setText(formatTime(0));
            }
        } else {
            // Without a limit, anything past ten days is shown as "-".
            if(elapsed > MAX_ELAPSED_TIME) {
                timerText.setText("-");
            } else {
                timerText.setText(formatTime(elapsed));
            }
        }
    }

    /**
     * Example: 90,061,000 ms gives 90,061 s, then 1,501 min, then 25 h. The remainders are 1 min,
     * 1 s and 1 h, with 1 day, so the days template shows 1, 1, 1, 1.
     */
    private String formatTime(long time) {
        long seconds = time / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        long days = hours / 24;
        hours = hours % 24;
        seconds = seconds % 60;

        String display;
        if(days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    display = getString(R.string.adventure_timer_seconds_template, seconds);
                } else {
                    display = getString(R.string.adventure_timer_minutes_seconds_template, minutes, seconds);
                }
            } else {
                display = getString(R.string.adventure_timer_hours_minutes_seconds_template, hours, minutes, seconds);
            }
        } else {
            display = getString(R.string.adventure_timer_days_hours_minutes_seconds_template, days, hours, minutes, seconds);
        }

        return display;
    }
}
