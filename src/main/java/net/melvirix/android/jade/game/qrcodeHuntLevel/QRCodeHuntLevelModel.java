/*
 * Runs a tilt-controlled marble game in a fixed 540 by 960 coordinate space: the constructor
 * builds a camera shake, an arena and a marble, then resets to WAITING with a zero score. Each
 * update advances tweens, updates every actor, moves the marble by the current tilt and clamps it
 * inside the arena's navigation circle. While PLAYING, touching that circle deducts a penalty at
 * most once per penalty interval. Score, state and sound changes go out on the shared event bus,
 * and the view draws the public actors list offset by the camera shake.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.ActorTween;
import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.Interpolator;
import net.melvirix.android.jade.game.engine.TweenManager;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.engine.actors.CameraShake;
import net.melvirix.android.jade.game.engine.actors.TextActor;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

/**
 * A marble is tilted around a circular arena; touching the edge of the navigation zone costs points.
 */
public class QRCodeHuntLevelModel {

    private static final String TAG = QRCodeHuntLevelModel.class.getSimpleName();

    /**
     * Logical canvas size that every position here uses; the view scales this rectangle to fit the
     * real screen.
     */
    public static final int WIDTH = 540;
    public static final int HEIGHT = 960;

    /**
     * Arena sprite width in logical units; the radii below are fractions of this, so 0.4 means a
     * 160-unit circle.
     */
    private static final int ARENA_SIZE = 400;
    private static final float ARENA_DEFAULT_NAVZONE_RADIUS = 0.4f;
    private static final int ARENA_BOTTOM_MARGIN = 25;
    /**
     * Marble displacement per update is tilt times delta times this, e.g. tilt.x 2 and delta 16
     * move it 3.2 units.
     */
    private static final float MARBLE_VELOCITY_SCALE = 0.1f;
    private static final float MARBLE_DEFAULT_RADIUS = 0.1f;

    private static final int POINT_MINUS_TEXT_RGB = 0xFFD61E1E;
    private static final int POINT_PLUS_TEXT_RGB = 0xFF4DAB1F;
    private static final float POINT_TEXT_ANIMATION_TIME = 1.6f;

    /**
     * Minimum number of delta units between two penalties while the marble stays on the edge.
     */
    private static final long PENALTY_INTERVAL = 1000;
    private static final int PENALTY_DEFAULT = 1;

    private static final int VIBRATION_SMALL = 40;

    private static final float SHAKE_FREQUENCY = 33;
    private static final float SHAKE_MAGNITUDE = 40;
    private static final float SHAKE_FALLOFF = 0.9f;

    public enum State {INSTRUCTIONS, WAITING, PLAYING, GAME_OVER}

    //Context object
    private Context context;

    //Event bus
    private EventBus eventBus;

    //Vibrator
    private final Vibrator vibrator;

    //Module configuration
    private QRCodeHuntLevelModule module;

    //Tilt coordinates
    public Vector2D tilt;

    //Actors and effects
    public List<Actor> actors;
    /**
     * Score texts currently on screen; each is also in actors, and this list lets reset remove
     * them before their tweens finish.
     */
    private List<Actor> effects;

    //Camera shake effect
    public CameraShake cameraShake;

    //Penalty value
    private int penalty = PENALTY_DEFAULT;

    //Animations
    private TweenManager tweenManager;

    //Game variables
    private int score;
    private State state;
    /**
     * Counts down by delta each update, and a penalty fires only once it reaches zero or below.
     */
    private long penaltyTimer;
    private MarbleActor marble;
    private ArenaActor arena;

    //Update control
    private boolean didReset;

    public QRCodeHuntLevelModel(Context context, QRCodeHuntLevelModule module) {
        this.context = context;
        this.module = module;
        this.tilt = Vector2D.get(0, 0);
        this.actors = new ArrayList<>();
        this.effects = new ArrayList<>();
        this.eventBus = EventBus.getInstance();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        tweenManager = new TweenManager();

        // Module values override the defaults; with no module, the penalty stays 1.
        if (module != null) {
            this.penalty = module.penalty;
        }
        // Actors must exist before reset, which sends the initial score and state events.
        createActors();
        reset();
    }

    public void createActors() {

        //Camera shake
        cameraShake = new CameraShake();
        // Added first so it is updated and sorted along with the other actors, while the view
        // reads its position as the screen offset.
        actors.add(cameraShake);

        AnimatedSprite arenaSprite = null;
        if (module != null && !Strings.isNullOrEmpty(module.levelBackground)) {
            //Arena background
            String resourceUrl = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(this.module.levelBackground));
            // The download is synchronous and blocks the calling thread; a null file falls through
            // to the bundled drawable below.
            File arenaFile = ResourceLoader.downloadFileSync(context, resourceUrl);
            if (arenaFile != null) {
                arenaSprite = AnimatedSprite.fromFrames(new String[]{arenaFile.getAbsolutePath()});
            }
        }
        if (arenaSprite == null) {
            arenaSprite = AnimatedSprite.fromFrames(context.getResources(), new int[]{R.drawable.qrcodehunt_level_background});
        }

        float navZoneRadius = ARENA_DEFAULT_NAVZONE_RADIUS;
        if (module != null) {
            navZoneRadius = module.navZoneRadius;
        }
        this.arena = new ArenaActor(arenaSprite);
        // Scales the sprite so it is 400 units wide whatever its pixel size.
        this.arena.scale = ((float) ARENA_SIZE) / arenaSprite.getScaledWidth();
        this.arena.radius = navZoneRadius;
        // Centers the arena horizontally and rests it 25 units above the bottom, which puts its
        // center at (270, 735).
        this.arena.position.set(WIDTH / 2, HEIGHT - ARENA_SIZE / 2 - ARENA_BOTTOM_MARGIN);
        this.arena.zIndex = 18;
        actors.add(arena);

        AnimatedSprite marbleSprite = null;
        if (module != null && !Strings.isNullOrEmpty(module.marble)) {
            //Marble sprite
            String resourceUrl = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(this.module.marble));
            File marbleFile = ResourceLoader.downloadFileSync(context, resourceUrl);
            if (marbleFile != null) {
                marbleSprite = AnimatedSprite.fromFrames(new String[]{marbleFile.getAbsolutePath()});
            }
        }
        if (marbleSprite == null) {
            marbleSprite = AnimatedSprite.fromFrames(context.getResources(), new int[]{R.drawable.qrcodehunt_level_marble});
        }
        float marbleRadius = MARBLE_DEFAULT_RADIUS;
        if (module != null) {
            marbleRadius = module.marbleRadius;
        }
        this.marble = new MarbleActor(marbleSprite);
        this.marble.radius = marbleRadius;
        // Sizes the sprite to the marble's diameter in arena units, e.g. radius 0.1 gives 0.1 ×
        // 400 × 2 = 80 units across.
        this.marble.scale = marbleRadius * ((float) ARENA_SIZE) * 2 / marbleSprite.getScaledWidth();
        // The marble starts at the arena center, inside the navigation circle.
        this.marble.position.set(this.arena.position);
        this.marble.zIndex = 20;
        actors.add(marble);
    }

    public void reset() {
        // Tweens are dropped first so no pending onFinish callback runs against texts that the
        // loop below removes.
        tweenManager.removeAll();
        setState(State.WAITING);

        // Walks backwards so removing entries does not shift the ones still to visit.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Actor effect = effects.get(i);
            actors.remove(effect);
            effects.remove(effect);
        }

        penaltyTimer = 0;
        score = 0;
        //Score update event
        eventBus.sendEvent(1, score);

        didReset = true;
    }

    /**
     * Shows a green "+N" at the screen center, raises the score and triggers the same shake and
     * vibration as a penalty.
     */
    public void addPoints(int points) {
        addPointText(WIDTH / 2, HEIGHT / 2, String.format("+%d", points), POINT_PLUS_TEXT_RGB, 8);
        newScore(score + points);
        shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
    }

    public void update(long delta) {
        didReset = false;
        // Tween callbacks run here and may remove finished score texts from actors before the
        // actor loop starts.
        tweenManager.update(delta);
        if (didReset) {
            return;
        }
        try {
            // Iterates in reverse so an actor removed during its own update does not cause another
            // to be skipped; any exception ends the loop for this frame but not the marble step.
            for (int i = actors.size() - 1; i >= 0; i--) {
                Actor actor = actors.get(i);
                actor.update(delta);
                if (didReset) { return; }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating actors", e);
        }
        try {
            updateMarble(delta);
        } catch (Exception e) {
            Log.e(TAG, "Error updating actors", e);
        }
        try {
            // The sort runs after all updates so the order the view draws in reflects this frame's
            // changes.
            Collections.sort(actors);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred sorting actors", e);
        }
    }

    private void updateMarble(long delta) {
        penaltyTimer-= delta;

        marble.position.x += tilt.x * delta * MARBLE_VELOCITY_SCALE;
        marble.position.y += tilt.y * delta * MARBLE_VELOCITY_SCALE;
        float distanceToCenter = marble.position.distanceTo(arena.position);
        // The allowed distance is the navigation radius minus the marble radius, scaled to arena
        // units: (0.4 - 0.1) × 400 = 120 with the defaults, so the marble's edge never leaves the
        // circle.
        if (distanceToCenter >= (arena.radius - marble.radius) * ARENA_SIZE) {
            // Projects the marble back onto the boundary along its line from the center, and then
            // updates it with zero elapsed time.
            marble.position.set(nearestArenaNavPoint(marble.position, arena.position, (arena.radius - marble.radius) * ARENA_SIZE));
            marble.update(0);
            // Clamping applies in every state, but points are lost only while PLAYING.
            if (state != State.PLAYING) {
                return;
            }
            if (penaltyTimer <= 0) {
                // Restarting the timer means holding the marble on the edge costs one penalty per
                // interval rather than one per frame.
                penaltyTimer = PENALTY_INTERVAL;
                addPointText(marble.position.x, marble.position.y, String.format("-%d", Math.abs(penalty)), POINT_MINUS_TEXT_RGB, 5);

                // Math.abs makes a negative configured penalty still subtract, e.g. -3 or 3 both
                // take 3 points.
                newScore(score - Math.abs(penalty));
                //Play sound event
                eventBus.sendEvent(8, R.raw.penalty_buzzer);
                shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
            }
        }
    }

    private Vector2D nearestArenaNavPoint(Vector2D marblePosition, Vector2D arenaPosition, float boundsRadius) {
        double dist = Math.sqrt(Math.pow(marblePosition.x - arenaPosition.x, 2) + Math.pow(marblePosition.y - arenaPosition.y, 2));
        // Scales the unit direction from the center by boundsRadius, e.g. center (270, 735),
        // marble (470, 735) and radius 120 give (390, 735).
        double x = arenaPosition.x + (marblePosition.x - arenaPosition.x) / dist * boundsRadius;
        double y = arenaPosition.y + (marblePosition.y - arenaPosition.y) / dist * boundsRadius;
        return Vector2D.get((float) x, (float) y);
    }

    private void addPointText(float x, float y, String pointString, int pointsTextRGB, float scale) {
        TextActor pointTextActor = new TextActor(pointString);
        // The text starts 70 units above the given point and 30 units left of it, then the tween
        // lifts it 80 more while fading alpha from 1 to 0.
        float targetY = y - 70;
        pointTextActor.setColor(pointsTextRGB);
        pointTextActor.setBold(true);
        pointTextActor.position.set(x - 30, targetY);
        pointTextActor.scale = scale;
        pointTextActor.zIndex = 1000;
        actors.add(pointTextActor);
        effects.add(pointTextActor);
        tweenManager.add(new ActorTween(pointTextActor) {
            @Override
            protected void onFinish() {
                // Removes the text from both lists once its fade ends, so it is neither drawn
                // again nor removed twice by reset.
                actors.remove(pointTextActor);
                effects.remove(pointTextActor);
            }
        }.withDuration(POINT_TEXT_ANIMATION_TIME)
                .withAlpha(1, 0)
                .toY(targetY - 80)
                .withInterpolator(Interpolator.FAST_IN));
    }

    private void newScore(int value) {
        score = value;
        //Score update event
        eventBus.sendEvent(1, score);
    }

    private void shake(float magnitude, long milliseconds) {
        // Vibration always runs, while the camera shake runs only for a positive magnitude.
        vibrator.vibrate(milliseconds);
        if (magnitude > 0) {
            cameraShake.shake(SHAKE_FREQUENCY, magnitude, SHAKE_FALLOFF);
        }
    }

    public void setState(State state) {
        this.state = state;
        //State update event
        eventBus.sendEvent(7, state);
    }
}
