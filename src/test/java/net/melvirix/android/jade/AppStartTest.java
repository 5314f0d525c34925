/*
 * Runs two checks on the sample catalog, which is published again before each test. The first
 * fetches the site's experiences through the application's store and checks that exactly the
 * catalog's experiences for that site arrive, and that every track and module type decodes to a
 * subclass, the same one each time it appears. The second launches the app to the experience list,
 * draws the first card's picture into a bitmap and checks that it shows something other than the
 * placeholder color.
 */
package net.melvirix.android.jade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nytimes.android.external.store3.base.impl.BarCode;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each starts with the catalog in place.
        SampleContent.publish();
    }

    @Test
    public void siteStoreDeliversSampleCatalogWithEveryTypeDecoded() throws IOException {
        JADEApplication app = (JADEApplication) RuntimeEnvironment.getApplication();
        // The configured data site picks which catalog files are expected.
        String site = Config.getInstance().getDataSite();

        // blockingGet waits for the store's single result, so the checks below see the whole list.
        List<Experience> experiences = app.getSiteExperiencesStore().get(new BarCode("Site", site)).blockingGet();

        Set<String> delivered = new HashSet<>();
        Map<String, Class<?>> trackClasses = new HashMap<>();
        Map<String, Class<?>> moduleClasses = new HashMap<>();
        for (Experience experience : experiences) {
            delivered.add(experience._id);
            for (Track track : experience.tracks) {
                // The base class means the type was not mapped to a subclass; the type is the
                // failure message.
                assertNotEquals(track.type, Track.class, track.getClass());
                // put returns the class seen before for this type, so a type decoded to two
                // classes fails here.
                Class<?> known = trackClasses.put(track.type, track.getClass());
                assertTrue(track.type, known == null || known == track.getClass());
            }
            for (Scenario scenario : experience.scenarios.values()) {
                for (Module module : scenario.modules) {
                    assertNotEquals(module.type, Module.class, module.getClass());
                    Class<?> known = moduleClasses.put(module.type, module.getClass());
                    assertTrue(module.type, known == null || known == module.getClass());
                }
            }
        }
        // Compared as sets: missing or extra experiences fail, repeated ids collapse.
        assertEquals(catalogIds(site), delivered);
        // Every track kind and every module kind, each to a class of its own.
        assertEquals(7, new HashSet<>(trackClasses.values()).size());
        // Distinct classes are counted, so only kinds present in the sample catalog add to these
        // totals.
        assertEquals(32, new HashSet<>(moduleClasses.values()).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStartShowsTheCoverPictureOnTheFirstCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Fragment list = Journey.fragment(Journey.openExperiences(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())),
                ExperienceListFragment.class);
        // The card is drawn only after settle, so its picture has time to be set.
        Journey.settle();

        View picture = ((RecyclerView) list.getView().findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.experience_picture);
        // createBitmap rejects a zero width or height, so this also needs the card laid out.
        Bitmap shown = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(shown));
        // The placeholder is a solid GradientDrawable; its default color is the one a card shows
        // with no picture.
        int placeholder = ((GradientDrawable) ContextCompat.getDrawable(app, R.drawable.placeholder)).getColor().getDefaultColor();
        // One pixel a quarter in from the corner, away from the edges, is compared.
        assertNotEquals(placeholder, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 4));
    }

    /**
     * Reads every experience file of the catalog and keeps the ids whose siteId equals the given
     * site.
     */
    private static Set<String> catalogIds(String site) throws IOException {
        Set<String> ids = new HashSet<>();
        for (File file : new File(SampleContent.CATALOG, "experiences").listFiles()) {
            try (Reader reader = new FileReader(file)) {
                JsonObject experience = JsonParser.parseReader(reader).getAsJsonObject();
                // The has check skips files without a siteId, where get would return null.
                if (experience.has("siteId") && site.equals(experience.get("siteId").getAsString())) {
                    ids.add(experience.get("_id").getAsString());
                }
            }
        }
        return ids;
    }
}
