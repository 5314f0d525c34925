package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.activities.ExperienceTOSActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: takes the sample catalog's experiences through the app's own screens.
 */
public final class Journey {

    private Journey() {
    }

    /**
     * Opens an experience's details screen and starts it with Continue, as the user does (its
     * terms, when it has some, are accepted), and returns the track screen that opens.
     */
    public static Activity startExperience(String experienceId) throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        Activity details = launch(ExperienceDetailsActivity.getLaunchIntent(app, experienceId));
        details.findViewById(R.id.fab_continue).performClick();
        settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(ExperienceTOSActivity.class.getName())) {
            shadowOf(details).receiveResult(next, Activity.RESULT_OK, null);
            settle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return launch(next);
    }

    /** Starts the activity an intent names and lets the main looper and the network settle. */
    public static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Idles the main looper for about two seconds, so background loads can post their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
