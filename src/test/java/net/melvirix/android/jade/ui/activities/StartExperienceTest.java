/*
 * Checks, under Robolectric, that starting the game pack experience through Journey returns the
 * photo hunt activity and records both the experience and its start track as current in
 * DataProvider.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExperienceTest {

    @Test
    public void continueOnDetailsStartsTheExperienceOnItsStartTrack() throws Exception {
        Activity track = Journey.startExperience("exp-game-pack");

        assertTrue(track instanceof PhotoHuntTrackActivity);
        assertEquals("exp-game-pack", DataProvider.getCurrentExperience()._id);
        // The current track is held as a plain id string, not as a model object.
        assertEquals("t-photo", DataProvider.getCurrentTrack());
    }
}
