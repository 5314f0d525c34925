/*
 * Opens reading modules of the old town's welcome and tower scenarios with ModuleScreens and
 * checks what each shows, how taps, back and continue move through it, and which fragment follows.
 * The compass test registers shadow accelerometer and magnetometer sensors before opening its
 * screen and feeds them readings through the shadow SensorManager. The tool-button test puts a
 * button with a load_scenario action on a module before its screen is built, then catches the
 * activity it starts.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.open;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.modules.ModuleToolButton;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Jobs of the reading modules of the old town's welcome and tower scenarios: markdown,
 * conversation, compass and augmented reality, and the tool button every module can have.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingModulesTest {

    /**
     * A key-down of the back key for onKeyDown; a true result means the screen consumed back.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void markdownShowsItsStyledTextThenContinues() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-welcome", "m-markdown");
        View screen = shown(a).getView();
        TextView text = screen.findViewById(R.id.text);

        assertTrue(text.getText().toString().contains("Welcome to the old town."));
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        // Gravity.CENTER sets both the vertical and horizontal centre bits, so masking with it and
        // comparing checks centring both ways whatever other gravity bits are set.
        assertEquals(Gravity.CENTER, text.getGravity() & Gravity.CENTER);
        CardView card = screen.findViewById(R.id.text_container);
        // The card's background must be exactly this ARGB value, and the card itself is centred in
        // its CoordinatorLayout.
        assertEquals(0x80000000, card.getCardBackgroundColor().getDefaultColor());
        assertEquals(Gravity.CENTER, ((CoordinatorLayout.LayoutParams) card.getLayoutParams()).gravity);
        assertEquals("Welcome", ModuleScreens.title(a));

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof ConversationModuleFragment);
    }

    @Test
    public void conversationStepsThroughDialogsBackAndOnToTheNextModule() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-welcome", "m-conversation");
        assertEquals("Hi, I am your guide.", dialogText(a));

        // A tap on the fragment's root view moves to the next dialog, and back returns to the
        // previous one, consumed rather than leaving the module.
        shown(a).getView().performClick();
        assertEquals("Follow the map!", dialogText(a));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals("Hi, I am your guide.", dialogText(a));

        // From the first dialog, one tap reaches the second and the next leaves the conversation
        // for the compass module.
        shown(a).getView().performClick();
        shown(a).getView().performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof CompassModuleFragment);
    }

    @Test
    public void compassNeedlePointsNorthAndAsksForCalibrationWhenInaccurate() throws Exception {
        Journey.startExperience("exp-old-town");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before the scenario opens so the compass screen finds them when
        // it starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        AppCompatActivity a = ModuleScreens.scenario("sc-welcome", "m-compass");
        View screen = shown(a).getView();
        View calibration = screen.findViewById(R.id.compass_calibration_fragment);
        assertEquals("Turn until the needle points up.", ((TextView) screen.findViewById(R.id.instruction)).getText().toString());

        // Lying flat, top towards the east: north is to the left.
        feed(sensors, accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0, 0, 9.81f);
        feed(sensors, magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, -20, 0, -40);
        // Worked example: the top points east, an azimuth of 90 degrees, so north lies a quarter
        // turn to the left and the needle sits at 270, that is -90, within half a degree.
        assertEquals(270, screen.findViewById(R.id.needle).getRotation(), 0.5);
        // A low-accuracy reading shows the calibration card.
        assertEquals(View.VISIBLE, calibration.getVisibility());
        // The card plays the app's calibration video.
        Uri video = Uri.parse(shadowOf((VideoView) calibration.findViewById(R.id.calibration_video)).getVideoURIString());
        // The video URI ends in a resource id; turning it back into its entry name checks which
        // video the card plays.
        assertEquals("compass_calibration", a.getResources().getResourceEntryName(Integer.parseInt(video.getLastPathSegment())));

        // Pending work runs first; a high-accuracy magnetometer reading then hides the card.
        Journey.settle();
        feed(sensors, magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, -20, 0, -40);
        assertEquals(View.GONE, calibration.getVisibility());

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof SatellitesModuleFragment);
    }

    @Test
    public void augmentedRealityShowsItsInstructionKeepsBackAndContinues() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-tower", "m-augmented-reality");
        View screen = shown(a).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.instruction_card).getVisibility());
        assertEquals("Aim at the plaque.", ((TextView) screen.findViewById(R.id.instruction)).getText().toString());

        // Back is consumed and the augmented reality module stays shown.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertTrue(shown(a) instanceof AugmentedRealityModuleFragment);

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof ScoreConversationModuleFragment);
    }

    @Test
    public void aToolButtonRunsItsActionThroughTheScenario() throws Exception {
        // Started by hand so the tool button can be put on the module before
        // ModuleScreens.scenario builds its screen.
        Journey.startExperience("exp-old-town");
        ModuleToolButton tool = new ModuleToolButton();
        tool.action = new Action();
        tool.action.type = "load_scenario";
        tool.action.scenario = "sc-end";
        ModuleScreens.module("sc-tower", "m-augmented-reality").toolButton = tool;
        AppCompatActivity a = ModuleScreens.scenario("sc-tower", "m-augmented-reality");
        View fab = shown(a).getView().findViewById(R.id.fab_tool);
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // The click starts a ScenarioActivity for sc-end, caught by the shadow as the next started
        // activity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sc-end", next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
    }

    /**
     * Text of the dialog the conversation fragment currently shows.
     */
    private static String dialogText(AppCompatActivity a) {
        return ((TextView) shown(a).getView().findViewById(R.id.dialog_text)).getText().toString();
    }

    private static void feed(SensorManager sensors, Sensor sensor, int accuracy, float x, float y, float z) {
        // Delivers one event with the given accuracy, the x, y and z values and a fixed timestamp
        // of 1 to the listeners registered on the shadow SensorManager.
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setAccuracy(accuracy).setValues(new float[] {x, y, z}).setTimestamp(1).build());
    }
}
