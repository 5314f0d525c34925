/*
 * Plays the old town tower scenario's video modules over Robolectric's media player, where setUp
 * gives every data source the same 3 s media description (3000 ms long, 100 ms to prepare) and
 * records each player created. The tests click the screens' buttons, run the main looper with
 * ModuleScreens.advance, and read playback from the newest player. A test that adds an error
 * schedule to that shared description before opening changes what the module's player meets.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The video modules over Robolectric's media player, where every file holds 3 s of media and a
 * call in a state the player does not allow turns into an error, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaModulesTest {

    private static final String INVALID_STATE_BEHAVIOR = "robolectric.shadowMediaPlayer.invalidStateBehavior";

    private final ShadowMediaPlayer.MediaInfo mMedia = new ShadowMediaPlayer.MediaInfo(3000, 100);
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before any module opens, so the players the modules create are checked against the
        // states they allow; tearDown clears it so other test classes keep the default.
        System.setProperty(INVALID_STATE_BEHAVIOR, "EMULATE");
        // The provider hands out the one mMedia object for every source, which is why a schedule
        // added to mMedia inside a test reaches the video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> mMedia);
        // Players are appended in creation order; player() relies on this to take the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        System.clearProperty(INVALID_STATE_BEHAVIOR);
    }

    @Test
    public void videoPlaysToItsEndThenContinueLoadsTheNextModule() throws Exception {
        AppCompatActivity activity = open("m-video");
        View view = shown(activity).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.player).getVisibility());

        view.findViewById(R.id.fab_play).performClick();
        advance(1000);
        assertTrue(player().isPlaying());
        // After 1000 + 2500 = 3500 ms of looper time, the 100 ms preparation and the 3000 ms of
        // media are both behind, so playback has stopped at the end.
        advance(2500);
        assertFalse(player().isPlaying());
        SeekBar seekBar = view.findViewById(R.id.player_seekbar);
        assertEquals(seekBar.getMax(), seekBar.getProgress());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fullscreen_end_controls).getVisibility());

        view.findViewById(R.id.fab_continue).performClick();
        advance(100);
        assertTrue(shown(activity) instanceof VideosphereModuleFragment);
    }

    @Test
    public void afterAPlaybackErrorPlayStartsTheVideoAgain() throws Exception {
        // The error fires 1000 ms into playback, so by the 2000 ms below the player has stopped
        // and the end controls are up before the video reaches its end.
        mMedia.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        View view = shown(open("m-video")).getView();
        view.findViewById(R.id.fab_play).performClick();
        advance(2000);
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fullscreen_end_controls).getVisibility());

        // Play after the error must bring playback back; 500 ms leaves room for the 100 ms
        // preparation.
        view.findViewById(R.id.fab_play).performClick();
        advance(500);
        assertTrue(player().isPlaying());
    }

    @Test
    public void videosphereStartsItsVideoOnceDownloaded() throws Exception {
        // No play click here: the videosphere starts once its download finishes and its progress
        // view is gone.
        AppCompatActivity activity = open("m-videosphere");
        View view = shown(activity).getView();
        advance(500);
        assertEquals(View.GONE, view.findViewById(android.R.id.progress).getVisibility());
        assertTrue(player().isPlaying());

        view.findViewById(R.id.fab_continue).performClick();
        advance(100);
        assertTrue(shown(activity) instanceof PhotosphereModuleFragment);
    }

    /**
     * Throws IndexOutOfBoundsException if no player has been created yet.
     */
    private MediaPlayer player() {
        return mPlayers.get(mPlayers.size() - 1);
    }

    /**
     * Starts the experience without ModuleScreens.open, which would replace setUp's 3 s media
     * provider with its 1 s one.
     */
    private static AppCompatActivity open(String moduleId) throws Exception {
        Journey.startExperience("exp-old-town");
        return ModuleScreens.scenario("sc-tower", moduleId);
    }
}
