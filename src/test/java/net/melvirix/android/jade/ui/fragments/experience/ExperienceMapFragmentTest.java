/*
 * Checks that tapping an experience's marker on the map tab scrolls the card list so that
 * experience's card is the first fully visible one and centres the camera near the marker. The
 * GoogleMap is obtained from the SupportMapFragment callback and clicked at each experience's
 * coordinates in turn.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.activities.ExperiencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceMapFragmentTest {

    @Test
    public void tappingAnExperienceMarkerFocusesTheMapAndItsCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExperiencesActivity activity = Journey.openExperiences(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Journey.settle();
        ExperienceMapFragment map = Journey.fragment(activity, ExperienceMapFragment.class);
        assertEquals(Arrays.asList("Old town walk", "Game pack"), Journey.cardNames(map));
        // A one-slot array lets the lambda hand the map back, as a lambda cannot assign a local
        // variable.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        // The map may be delivered asynchronously, so the slot is only read after settling.
        Journey.settle();
        RecyclerView cards = map.getView().findViewById(android.R.id.list);
        LinearLayoutManager layout = (LinearLayoutManager) cards.getLayoutManager();

        // A click at Game pack's coordinates brings card 1 fully into view first.
        googleMap[0].performClick(new LatLng(48.8566, 2.3522));
        Journey.settle();
        assertEquals(1, layout.findFirstCompletelyVisibleItemPosition());
        // A 0.01 degree tolerance allows for the camera target not being exactly on the marker.
        assertEquals(48.857, googleMap[0].getCameraPosition().target.latitude, 0.01);

        // Clicking the old town's coordinates scrolls back so card 0 is first again.
        googleMap[0].performClick(new LatLng(45.19, 5.72));
        Journey.settle();
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals(45.19, googleMap[0].getCameraPosition().target.latitude, 0.01);
    }
}
