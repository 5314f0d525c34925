/*
 * Runs the slasher game. The constructor turns the module's entities into types with normal and
 * slashed sprites. update spawns thrown entities while PLAYING, then advances and prunes all
 * actors. touch converts view pixels into scene units, grows the blade trail and slashes entities
 * crossed by each new segment. reset, update and touch synchronize on the model, which guards the
 * actor list between them. Score, state and sounds go out on the EventBus rather than being
 * returned.
 */
package net.melvirix.android.jade.game.slasher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

/**
 * Entities of the module are thrown up from the bottom of a 540x960 scene and fall back under
 * gravity; while PLAYING, swiping across one slashes it for its points. Events sent on the bus:
 * 1 = score (Integer), 7 = state, 8 = sound resource id to play (String).
 */
public class SlasherModel {

    /**
     * Scene size in scene units; touch maps view pixels to it with the largest uniform scale that
     * fits, centring the scene.
     */
    public static final int WIDTH = 540;
    public static final int HEIGHT = 960;

    public enum State {WAITING, PLAYING, GAME_OVER}

    public static final int EVENT_SCORE = 1;
    public static final int EVENT_STATE = 7;
    public static final int EVENT_SOUND = 8;

    /**
     * Drawn width of an entity of scale 1, in scene units.
     */
    private static final float ENTITY_BASE_SIZE = 120;
    /**
     * The launch speed is the entity's speed times this, in units per second; with the default
     * speed (300) and gravity (0.9) an entity climbs about two thirds of the scene.
     */
    private static final float LAUNCH_SCALE = 3.5f;
    /**
     * The largest sideways speed is the entity's speed times this, in units per second.
     */
    private static final float SIDEWAYS_SCALE = 0.4f;
    /**
     * Gravity times this is the fall acceleration, in units per second squared.
     */
    private static final float GRAVITY_SCALE = 1000;
    /**
     * Largest random spin, in degrees per second, used when an entity's rotation is negative.
     */
    private static final float RANDOM_SPIN = 180;
    /**
     * Each spawn delay is drawn between half and one and a half times this, so 300 to 899 ms.
     */
    private static final long SPAWN_INTERVAL = 600;
    /**
     * Time for a slashed entity without slashed frames to fade from alpha 1 to 0.
     */
    private static final long SLASHED_FADE = 500;
    /**
     * Age in ms after which blade points are dropped.
     */
    private static final long BLADE_TRAIL = 150;

    private final EventBus mEventBus;
    private final Random mRandom = new Random();
    private final SlasherModule mModule;
    private final List<EntityType> mTypes = new ArrayList<>();
    private final Blade mBlade = new Blade();

    /**
     * Holds the blade and the live entities. After each update it is sorted by zIndex, so slashed
     * entities (5) come first, then flying ones (10), then the blade (100).
     */
    public final List<Actor> actors = new ArrayList<>();

    private State mState;
    private int mScore;
    /**
     * Counts down in ms; a spawn is due once it reaches 0.
     */
    private long mSpawnTimer;

    /**
     * Builds the sprites of the module's entities from their downloaded frames, on the calling
     * thread, then resets to WAITING with a score of 0 announced on the bus.
     */
    public SlasherModel(Context context, SlasherModule module) {
        mModule = module;
        mEventBus = EventBus.getInstance();
        // Entities whose normal frames all fail to load are skipped; a missing slashed sprite is
        // kept as null, and such an entity fades when slashed.
        if (module != null && module.entities != null) {
            for (SlasherEntity entity : module.entities) {
                AnimatedSprite normal = loadSprite(context, entity.normalFrames, entity.fps);
                if (normal != null) {
                    mTypes.add(new EntityType(entity, normal, loadSprite(context, entity.slashedFrames, entity.fps)));
                }
            }
        }
        // Sends the score and state events from within the constructor, so only listeners
        // registered beforehand hear them.
        reset();
    }

    private static AnimatedSprite loadSprite(Context context, String[] frames, int fps) {
        if (frames == null) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        for (String frame : frames) {
            // Frames with no available URL or no downloaded file are left out, so a sprite may
            // have fewer frames than listed.
            String url = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(frame));
            if (url != null) {
                File file = ResourceLoader.downloadFileSync(context, url);
                if (file != null) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        // fromFrames returns null when no path decodes, which includes an empty path list.
        AnimatedSprite sprite = AnimatedSprite.fromFrames(paths.toArray(new String[0]));
        if (sprite != null) {
            sprite.fps = fps;
        }
        return sprite;
    }

    public synchronized void reset() {
        // The blade is re-added because clear removed it along with every entity.
        actors.clear();
        actors.add(mBlade);
        mBlade.clear();
        mSpawnTimer = 0;
        mScore = 0;
        mEventBus.sendEvent(EVENT_SCORE, mScore);
        setState(State.WAITING);
    }

    public void setState(State state) {
        mState = state;
        mEventBus.sendEvent(EVENT_STATE, state);
    }

    /**
     * Advances the scene by the given time in milliseconds.
     */
    public synchronized void update(long delta) {
        if (mState == State.PLAYING && mModule != null) {
            mSpawnTimer -= delta;
            // If the list is full, the timer stays at or below zero, so a spawn happens on the
            // first update that has room.
            if (mSpawnTimer <= 0 && countFlying() < mModule.maxEntities) {
                spawn();
                mSpawnTimer = SPAWN_INTERVAL / 2 + mRandom.nextInt((int) SPAWN_INTERVAL);
            }
        }

        // Iterates backwards so that removing index i does not shift the actors still to visit.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = actors.get(i);
            actor.update(delta);
            if (actor instanceof EntityActor && ((EntityActor) actor).isGone()) {
                actors.remove(i);
            }
        }
        // Collections.sort is stable, so actors with equal zIndex keep their insertion order.
        Collections.sort(actors);
    }

    private int countFlying() {
        int count = 0;
        for (Actor actor : actors) {
            if (actor instanceof EntityActor && !((EntityActor) actor).slashed) {
                count++;
            }
        }
        return count;
    }

    private void spawn() {
        // Negative probabilities count as 0; with no types or no positive weight, nothing spawns.
        // Example: weights 1 and 3 give a total of 4; a pick of 2.5 becomes 1.5, then -1.5, so the
        // second type is chosen.
        float total = 0;
        for (EntityType type : mTypes) {
            total += Math.max(0, type.entity.probability);
        }
        if (total <= 0) {
            return;
        }
        // Picks a type with a chance proportional to its probability.
        float pick = mRandom.nextFloat() * total;
        // Default used when no subtraction drives pick below zero, which float rounding could
        // allow.
        EntityType chosen = mTypes.get(mTypes.size() - 1);
        for (EntityType type : mTypes) {
            pick -= Math.max(0, type.entity.probability);
            if (pick < 0) {
                chosen = type;
                break;
            }
        }
        actors.add(new EntityActor(chosen));
    }

    /**
     * Follows a finger on the given view; segments swiped while PLAYING slash the entities they
     * cross.
     */
    public synchronized void touch(View view, MotionEvent event) {
        // Example: a 1080x2400 view gives scale min(2, 2.5) = 2, offsetX 0 and offsetY (1200 -
        // 960) / 2 = 120, so a touch at (540, 1200) maps to scene point (270, 480).
        float scale = Math.min((float) view.getWidth() / WIDTH, (float) view.getHeight() / HEIGHT);
        // A view that has not been laid out has zero size, and touches are ignored then.
        if (scale <= 0) {
            return;
        }
        float offsetX = (view.getWidth() / scale - WIDTH) / 2;
        float offsetY = (view.getHeight() / scale - HEIGHT) / 2;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new finger starts a new trail, so no segment joins it to the previous stroke.
                mBlade.clear();
                mBlade.add(event.getX() / scale - offsetX, event.getY() / scale - offsetY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical samples are swiped first, in order, so a fast move is cut as several
                // short segments that follow the finger.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    swipeTo(event.getHistoricalX(h) / scale - offsetX, event.getHistoricalY(h) / scale - offsetY);
                }
                swipeTo(event.getX() / scale - offsetX, event.getY() / scale - offsetY);
                break;
            default:
                break;
        }
    }

    private void swipeTo(float x, float y) {
        Vector2D from = mBlade.last();
        mBlade.add(x, y);
        // The point is recorded even outside PLAYING so the trail still draws, but only swipes
        // made while PLAYING slash; the first point has no segment.
        if (from == null || mState != State.PLAYING) {
            return;
        }
        for (Actor actor : actors) {
            if (actor instanceof EntityActor) {
                EntityActor entity = (EntityActor) actor;
                // An entity is hit when the segment passes within its collision radius of its
                // centre; entities already slashed are skipped.
                if (!entity.slashed && distanceToSegment(entity.position, from.x, from.y, x, y) <= entity.getCollisionRadius()) {
                    slash(entity);
                }
            }
        }
    }

    /**
     * Projects p onto the segment, clamps to its ends and returns the distance; a zero-length
     * segment measures from its start. Example: segment (0,0)-(10,0) and p (15,3) give t = 1.5,
     * clamped to 1, so the distance from (10,0) is sqrt(25 + 9), about 5.83.
     */
    private static float distanceToSegment(Vector2D p, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared > 0 ? ((p.x - x1) * dx + (p.y - y1) * dy) / lengthSquared : 0;
        t = Math.max(0, Math.min(1, t));
        float cx = x1 + t * dx - p.x;
        float cy = y1 + t * dy - p.y;
        return (float) Math.sqrt(cx * cx + cy * cy);
    }

    private void slash(EntityActor entity) {
        entity.slash();
        mScore += entity.type.entity.points;
        mEventBus.sendEvent(EVENT_SCORE, mScore);

        String[] sounds = entity.type.entity.sounds;
        if (sounds != null && sounds.length > 0) {
            // One sound is picked at random; a null or empty entry sends nothing.
            String sound = sounds[mRandom.nextInt(sounds.length)];
            if (!Strings.isNullOrEmpty(sound)) {
                mEventBus.sendEvent(EVENT_SOUND, sound);
            }
        }
    }

    /**
     * An entity of the module with its sprites.
     */
    private static class EntityType {
        final SlasherEntity entity;
        final AnimatedSprite normal;
        final AnimatedSprite slashed;

        EntityType(SlasherEntity entity, AnimatedSprite normal, AnimatedSprite slashed) {
            this.entity = entity;
            this.normal = normal;
            this.slashed = slashed;
        }
    }

    /**
     * A thrown entity: launched from below the scene, it flies until it falls out of it. Slashed
     * without slashed frames, it fades out.
     */
    private class EntityActor extends Actor {
        final EntityType type;
        boolean slashed;
        private final Vector2D mVelocity;
        private final float mGravity;
        private final float mSpin;
        private long mSinceSlash;

        EntityActor(EntityType type) {
            super(type.normal);
            this.type = type;
            SlasherEntity entity = type.entity;
            // Makes the drawn width ENTITY_BASE_SIZE times the entity's scale: a 240-wide sprite
            // at entity scale 1 gets actor scale 0.5, so it is 120 units wide.
            scale = entity.scale * ENTITY_BASE_SIZE / type.normal.getScaledWidth();
            zIndex = 10;
            float x = WIDTH * (0.15f + 0.7f * mRandom.nextFloat());
            // Starts with its whole height below the bottom edge, somewhere between 15% and 85% of
            // the width.
            position.set(x, HEIGHT + getHeight() / 2);
            // Thrown towards the middle of the scene.
            float sideways = entity.speed * SIDEWAYS_SCALE * mRandom.nextFloat() * (x < WIDTH / 2f ? 1 : -1);
            // Negative means upwards, because y grows downwards. A speed of 300 gives 945 to 1155
            // units per second.
            float upwards = -entity.speed * LAUNCH_SCALE * (0.9f + 0.2f * mRandom.nextFloat());
            mVelocity = Vector2D.get(sideways, upwards);
            mGravity = entity.gravity * GRAVITY_SCALE;
            // A negative rotation asks for a random spin within plus or minus 180 degrees per
            // second; otherwise the given value is used.
            mSpin = entity.rotation < 0 ? (mRandom.nextFloat() * 2 - 1) * RANDOM_SPIN : entity.rotation;
            rotation = mRandom.nextFloat() * 360;
        }

        void slash() {
            slashed = true;
            // Drops below flying entities (10), so unslashed ones draw on top of it.
            zIndex = 5;
            if (type.slashed != null) {
                setSprite(type.slashed);
            }
        }

        boolean isGone() {
            // Requires a falling velocity, so an entity just spawned below the edge and still
            // rising is not removed at once.
            boolean fallen = mVelocity.y > 0 && position.y - getHeight() / 2 > HEIGHT;
            return fallen || alpha <= 0;
        }

        @Override
        public void update(long delta) {
            super.update(delta);
            float seconds = delta / 1000f;
            // Gravity is added to the velocity before moving, each step scaled by delta in
            // seconds.
            mVelocity.y += mGravity * seconds;
            position.x += mVelocity.x * seconds;
            position.y += mVelocity.y * seconds;
            rotation += mSpin * seconds;
            if (slashed && type.slashed == null) {
                mSinceSlash += delta;
                // Alpha reaches 0 after 500 ms, for example 0.5 at 250 ms, and isGone then drops
                // the entity.
                alpha = 1 - (float) mSinceSlash / SLASHED_FADE;
            }
        }
    }

    /**
     * The trail of the finger over the last moments.
     */
    private static class Blade extends Actor {
        /**
         * Points and their times are parallel lists, kept in step by add, clear and update.
         */
        private final List<Vector2D> mPoints = new ArrayList<>();
        private final List<Long> mTimes = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        Blade() {
            zIndex = 100;
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(8);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        void clear() {
            mPoints.clear();
            mTimes.clear();
        }

        void add(float x, float y) {
            mPoints.add(Vector2D.get(x, y));
            // Times use the blade's own elapsed clock, which only update advances, so touches
            // between two updates share the same time.
            mTimes.add(elapsed);
        }

        Vector2D last() {
            return mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
        }

        @Override
        public void update(long delta) {
            super.update(delta);
            // Keeps the latest point so the next move still forms a segment.
            while (mPoints.size() > 1 && elapsed - mTimes.get(0) > BLADE_TRAIL) {
                mPoints.remove(0);
                mTimes.remove(0);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // A single point has no segment to draw.
            if (mPoints.size() < 2) {
                return;
            }
            // rewind empties the path and reuses its storage each frame.
            mPath.rewind();
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
            for (int i = 1; i < mPoints.size(); i++) {
                mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
            }
            canvas.drawPath(mPath, mPaint);
        }
    }
}
