/*
 * Drives a download of the harbour experience from its details screen and checks the result end to
 * end. The test clicks Download and then builds the DownloadService the click asked for by hand.
 * It polls until the stored DownloadProgress leaves PENDING. It then compares the saved file with
 * the catalog's copy, checks the last progress broadcast, and checks which screen Continue opens
 * afterwards.
 */
package net.melvirix.android.jade.service.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.SampleContent;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.activities.NormalTrackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void aPinnedExperienceIsDownloadedIntoTheResourcesAndMayThenStart() throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        // Journey.launch settles the looper, so the details screen has loaded its experience
        // before its buttons are clicked.
        Activity details = Journey.launch(ExperienceDetailsActivity.getLaunchIntent(app, "exp-harbour"));
        List<DownloadProgress> broadcasts = new ArrayList<>();
        // The receiver keeps every progress broadcast in arrival order; only the last one is
        // checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getParcelableExtra(DownloadService.EXTRA_DOWNLOAD_PROGRESS));
            }
        }, DownloadService.getDownloadProgressIntentFilter());

        details.findViewById(R.id.fab_download).performClick();
        // Android lists a started service among the running ones (Ion checks it before loading).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Under Robolectric, startService only records the intent, so the recorded intent is taken
        // and the service is built, created and given it with start id 1.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls at most 300 times at 100 ms, about 30 seconds, idling the main looper each round
        // so results posted from download threads are delivered. The loop stops as soon as the
        // state leaves PENDING. The "exp-harbour" entry must exist at the first check, or the call
        // fails with a NullPointerException.
        for (int i = 0; i < 300 && DataProvider.getDownloads().get("exp-harbour").state == DownloadProgress.State.PENDING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // settle lets work posted after the state change, such as the final broadcast, arrive
        // before the asserts run.
        Journey.settle();

        DownloadProgress progress = DataProvider.getDownloads().get("exp-harbour");
        assertEquals(DownloadProgress.State.DOWNLOADED, progress.state);
        // The experience has exactly one resource here, so both counts are 1 once it is done.
        assertEquals(1, progress.downloadedFiles);
        assertEquals(1, progress.totalFiles);
        // The file lands in the app's private "resources" directory under its catalog name; only
        // the lengths are compared, not the bytes.
        File photo = new File(app.getDir("resources", Context.MODE_PRIVATE), "photo_3.jpg");
        assertEquals(new File(SampleContent.CATALOG, "resources/photo_3.jpg").length(), photo.length());
        assertEquals(DownloadProgress.State.DOWNLOADED, broadcasts.get(broadcasts.size() - 1).state);

        // Once the experience is downloaded, Continue starts NormalTrackActivity straight away.
        details.findViewById(R.id.fab_continue).performClick();
        assertEquals(NormalTrackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
