package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import contentserver.ContentServer;

import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.robolectric.RuntimeEnvironment;

/**
 * Serves the sample catalog (stubs/catalog) from the content server on a free loopback port and
 * publishes its URLs as the remote config, once per test JVM: Config and the remote config keep
 * their values for the whole JVM, so every test that needs the content must use this one server.
 */
public final class SampleContent {

    public static final File CATALOG = new File("stubs/catalog");

    private static ContentServer sServer;
    private static Application sApp;

    /**
     * Call once the app is created: fetches and activates the published values.
     */
    public static synchronized void publish() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) {
            // A new test starts as a fresh install. Robolectric keeps static fields from test to
            // test, and Paper keeps its books where the first test's app put them: the run, the
            // downloads, the continue flag and the session an earlier test left are cleared.
            sApp = app;
            DataProvider.resetProgression();
            DataProvider.markShouldContinue(false);
            DataProvider.setDownloads(new LinkedHashMap<>());
            SessionProvider.resetSession();
            // Ion's instances are static too: a load still queued when an earlier test ended
            // stays marked as loading, and would hold every later load of its URL.
            freshIon();
            // Under native graphics, the native runtime sets up its JNI constants once, on the
            // first thread that needs them, and two of Ion's decoding threads doing it at once
            // abort the JVM ("Class not found: java/nio/..."): set them up on the test thread.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        }
        if (sServer == null) {
            sServer = ContentServer.start(CATALOG, 0);
            String base = "http://localhost:" + sServer.getPort() + "/";
            Properties values = new Properties();
            values.setProperty("data_base_url", base);
            values.setProperty("resource_base_url", base + "files/resources/");
            // The sample site holds two experiences: enough for the list's filter and text filter.
            values.setProperty("experience_filter_min_items", "2");
            values.setProperty("experience_textfilter_min_items", "2");
            File published = File.createTempFile("remoteconfig", ".properties");
            published.deleteOnExit();
            try (OutputStream out = new FileOutputStream(published)) {
                values.store(out, null);
            }
            System.setProperty("remoteconfig.published", published.getPath());
        }
        Config.getInstance().fetch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void freshIon() {
        try {
            Field instances = Ion.class.getDeclaredField("instances");
            instances.setAccessible(true);
            ((Map<?, ?>) instances.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
