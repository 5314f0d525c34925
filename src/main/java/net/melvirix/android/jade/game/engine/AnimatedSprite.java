package net.melvirix.android.jade.game.engine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames of an animation, decoded once and shared through a cache. Frames may be decoded at a
 * reduced size ({@link #lastUsedSampleSize}); the scaled size reported is always the size of the
 * original picture.
 */
public class AnimatedSprite {

    public static final float DEFAULT_FPS = 24;

    /**
     * Sample size applied when decoding frames (1 = full size, 2 = half width and height).
     */
    public static int lastUsedSampleSize = 1;

    private static final Map<String, Bitmap> sCache = new HashMap<>();

    public float fps = DEFAULT_FPS;

    private final List<Bitmap> mFrames;
    private final int mSampleSize;

    private AnimatedSprite(List<Bitmap> frames, int sampleSize) {
        mFrames = frames;
        mSampleSize = sampleSize;
    }

    /**
     * Decodes the given picture files, or returns null when none can be decoded.
     */
    public static AnimatedSprite fromFrames(String[] paths) {
        int sampleSize = Math.max(1, lastUsedSampleSize);
        List<Bitmap> frames = new ArrayList<>();
        for (String path : paths) {
            String key = path + "@" + sampleSize;
            Bitmap bitmap;
            synchronized (sCache) {
                bitmap = sCache.get(key);
            }
            if (bitmap == null && path != null) {
                bitmap = BitmapFactory.decodeFile(path, options(sampleSize));
                cache(key, bitmap);
            }
            if (bitmap != null) {
                frames.add(bitmap);
            }
        }
        return frames.isEmpty() ? null : new AnimatedSprite(frames, sampleSize);
    }

    /**
     * Decodes the given drawable resources, or returns null when none can be decoded.
     */
    public static AnimatedSprite fromFrames(Resources resources, int[] resourceIds) {
        int sampleSize = Math.max(1, lastUsedSampleSize);
        List<Bitmap> frames = new ArrayList<>();
        for (int id : resourceIds) {
            String key = "res:" + id + "@" + sampleSize;
            Bitmap bitmap;
            synchronized (sCache) {
                bitmap = sCache.get(key);
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(resources, id, options(sampleSize));
                cache(key, bitmap);
            }
            if (bitmap != null) {
                frames.add(bitmap);
            }
        }
        return frames.isEmpty() ? null : new AnimatedSprite(frames, sampleSize);
    }

    private static BitmapFactory.Options options(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    private static void cache(String key, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (sCache) {
                sCache.put(key, bitmap);
            }
        }
    }

    /**
     * Forgets every cached frame; sprites already built keep theirs.
     */
    public static void clearCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /**
     * Returns the frame shown after the given time, looping over the frames.
     */
    public Bitmap getFrame(long elapsedMs) {
        int index = fps > 0 ? (int) (elapsedMs * fps / 1000) % mFrames.size() : 0;
        return mFrames.get(Math.max(0, index));
    }

    public float getScaledWidth() {
        return mFrames.get(0).getWidth() * mSampleSize;
    }

    public float getScaledHeight() {
        return mFrames.get(0).getHeight() * mSampleSize;
    }
}
