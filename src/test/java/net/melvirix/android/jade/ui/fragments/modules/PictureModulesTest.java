/*
 * Opens the old town fountain scenario's picture modules with ModuleScreens, where each sound
 * decodes as 1 s of audio, and drives them through their buttons and sliders while the main looper
 * runs for set times. The diaporama pages to the picture whose time code the sound has reached,
 * the gallery wraps in both directions, and the picture slider cross-fades two pictures along its
 * bar. The last two tests change the started experience's module objects before opening them, or
 * make sound unavailable, to check that pictures still show. drag() reproduces the listener calls
 * of a finger on a seek bar.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.module;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.open;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.scenario;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs of the picture modules of the old town's fountain scenario: diaporama, gallery and picture
 * slider.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureModulesTest {

    @Test
    public void diaporamaShowsItsPicturesOnTheSoundsTimeCodesWithPlayPauseAndSeek() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-diaporama");
        View screen = shown(a).getView();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        View play = screen.findViewById(R.id.fab_play);

        // Autoplay runs through the 1 s sound once, to the last picture (800 ms), and rewinds.
        advance(1500);
        // Index 2 is the last of the three pictures.
        assertEquals(2, pager.getCurrentItem());
        play.performClick();
        // Play after the sound ended starts it again from the first picture, which gives way to
        // the second within the next 400 ms.
        advance(100);
        assertEquals(0, pager.getCurrentItem());
        advance(400);
        assertEquals(1, pager.getCurrentItem());
        // Pause: the pager keeps picture 1 through a further second.
        play.performClick();
        advance(1000);
        assertEquals(1, pager.getCurrentItem());
        // Seeking to 85 % of the sound while paused, then playing on, shows the last picture.
        SeekBar seekbar = screen.findViewById(R.id.player_seekbar);
        drag(seekbar, seekbar.getMax() * 85 / 100);
        play.performClick();
        advance(100);
        assertEquals(2, pager.getCurrentItem());

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof GalleryModuleFragment);
    }

    @Test
    public void galleryPagesThroughItsPicturesWrappingAroundThenContinues() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-gallery");
        View screen = shown(a).getView();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // From picture 0, Previous wraps to the last index, 2, and Next from 2 wraps back to 0.
        screen.findViewById(R.id.fab_previous).performClick();
        assertEquals(2, pager.getCurrentItem());
        screen.findViewById(R.id.fab_next).performClick();
        assertEquals(0, pager.getCurrentItem());
        screen.findViewById(R.id.fab_next).performClick();
        assertEquals(1, pager.getCurrentItem());

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof PictureSliderModuleFragment);
    }

    @Test
    public void pictureSliderCrossFadesAlongTheSliderThenContinues() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-picture-slider");
        View screen = shown(a).getView();
        SeekBar slider = screen.findViewById(R.id.slider_seekbar);
        TextView caption = screen.findViewById(R.id.caption);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals("The square", caption.getText().toString());

        // At three quarters the second picture leads: the caption switches, its alpha is 0.75 and
        // the first picture's is 1 - 0.75 = 0.25.
        drag(slider, slider.getMax() * 3 / 4);
        assertEquals("The fountain", caption.getText().toString());
        assertEquals(0.25f, screen.findViewById(R.id.primary_picture).getAlpha(), 0.01f);
        assertEquals(0.75f, screen.findViewById(R.id.secondary_picture).getAlpha(), 0.01f);
        // Dragging back to a quarter reverses it: caption of the first picture, first alpha 0.75.
        drag(slider, slider.getMax() / 4);
        assertEquals("The square", caption.getText().toString());
        assertEquals(0.75f, screen.findViewById(R.id.primary_picture).getAlpha(), 0.01f);

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof MCQModuleFragment);
    }

    @Test
    public void aPictureSliderWithOnePictureShowsItWithoutTheSlider() throws Exception {
        // scenario() sets no media info, so the 1 s sound that open() would set is given here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Journey.startExperience("exp-old-town");
        ((PictureSliderModule) module("sc-fountain", "m-picture-slider")).pictures.remove(1);
        View screen = shown(scenario("sc-fountain", "m-picture-slider")).getView();
        assertEquals(View.GONE, screen.findViewById(R.id.slider_seekbar).getVisibility());
        assertEquals("The square", ((TextView) screen.findViewById(R.id.caption)).getText().toString());
        assertEquals(1f, screen.findViewById(R.id.primary_picture).getAlpha(), 0.01f);
    }

    @Test
    public void theSlideshowsKeepTheirPicturesWhenTheirSoundCannotBePrepared() throws Exception {
        Journey.startExperience("exp-old-town");
        // Set after startExperience and before any screen opens: with null media info for every
        // source, the modules' sounds cannot be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        View diaporama = shown(scenario("sc-fountain", "m-diaporama")).getView();
        // The progress indicator is hidden even though the sound failed.
        assertEquals(View.GONE, diaporama.findViewById(R.id.progress).getVisibility());
        View slider = shown(scenario("sc-fountain", "m-picture-slider")).getView();
        assertEquals(View.GONE, slider.findViewById(R.id.progress).getVisibility());
        ((ScoreDiaporamaModule) module("sc-tower", "m-score-diaporama")).sound = "res-music";
        View score = shown(scenario("sc-tower", "m-score-diaporama")).getView();
        score.findViewById(R.id.fab_play).performClick();
        Journey.settle();
        assertEquals(View.GONE, score.findViewById(android.R.id.progress).getVisibility());
        // The three pictures remain after the failed sound.
        assertEquals(3, ((ViewPager) score.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    /** Moves the slider as a finger does: progress changes from the user, then the touch ends. */
    private static void drag(SeekBar slider, int progress) {
        // The test calls the listener the screen registered directly, in the order a touch
        // produces.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        // setProgress moves the bar and reports the change with fromUser false; the explicit call
        // with true after it is what the screen sees from a finger.
        slider.setProgress(progress);
        listener.onProgressChanged(slider, progress, true);
        listener.onStopTrackingTouch(slider);
    }
}
