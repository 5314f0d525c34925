package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.activities.ExperienceTOSActivity;
import net.melvirix.android.jade.ui.activities.ExperiencesActivity;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;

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

    /**
     * Opens the experience list with the intent given (the launcher's, or a deep link), the app's
     * terms, permissions and download warning being accepted already.
     */
    public static ExperiencesActivity openExperiences(Intent intent) throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setAcceptedTOSVersion(app, 1);
        shadowOf(app).grantPermissions(PermissionUtils.MANDATORY_PERMISSIONS);
        PrefUtils.markDownloadWarningDisplayed(app, true);
        return (ExperiencesActivity) launch(intent);
    }

    /** The fragment of the given type an activity holds (pages of a pager included). */
    public static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The experience names on the cards a fragment's list shows, in order. */
    public static List<String> cardNames(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.experience_name)).getText().toString());
        }
        return names;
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
