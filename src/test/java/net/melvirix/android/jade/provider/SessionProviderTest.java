/*
 * Checks that a session started for the first sample experience is written to Firestore with
 * fields taken from the experience, the app, the device and the locale. setUp publishes the sample
 * catalog so the site experiences store can load from the local content server. The test then
 * resets the session, initialises and reports it, and reads the stored document back under the
 * session's id.
 */
package net.melvirix.android.jade.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nytimes.android.external.store3.base.impl.BarCode;

import java.io.IOException;
import java.util.Locale;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.SampleContent;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.session.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionProviderTest {

    @Before
    public void setUp() throws IOException {
        // publish starts the content server and fetches the published config before any test reads
        // the store or Config.
        SampleContent.publish();
    }

    @Test
    public void newSessionLandsInFirestoreWithItsFields() {
        JADEApplication app = (JADEApplication) RuntimeEnvironment.getApplication();
        // blockingGet waits for the store's load, and get(0) takes the site's first experience, so
        // the sample catalog must list at least one.
        Experience experience = app.getSiteExperiencesStore()
                .get(new BarCode("Site", Config.getInstance().getDataSite())).blockingGet().get(0);

        // Resetting first means the session read back is the one initSession builds here, not one
        // left in the static provider.
        SessionProvider.resetSession();
        SessionProvider.initSession(app, experience);
        SessionProvider.reportSession();
        Session session = SessionProvider.getInstance();

        // get().getResult() reads the task's result at once, without waiting on it, so the write
        // and the read must already have completed.
        DocumentSnapshot document = FirebaseFirestore.getInstance()
                .collection("prod_sessions").document(session.id).get().getResult();
        assertTrue(document.exists());
        assertEquals(experience._id, document.get("experienceId"));
        assertEquals(experience.siteId, document.get("siteId"));
        assertEquals(Locale.getDefault().getLanguage(), document.get("locale"));
        assertEquals(app.getPackageName(), document.get("applicationPackage"));
        // Firestore returns whole numbers as Long, so the score is compared with 0L; an int 0
        // would not be equal.
        assertEquals(0L, document.get("score"));
        // metadata.systemVersion is a dotted path into a nested map, and the SDK level is stored
        // there as text, not as a number.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), document.get("metadata.systemVersion"));
        assertEquals(Build.MANUFACTURER, document.get("metadata.manufacturer"));
        assertTrue(document.get("creationTime") instanceof Timestamp);
        assertNotNull(session.creationTime);
    }
}
