package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

/**
 * Plays short raw sound resources through a SoundPool. Sounds are loaded by resource id; a sound
 * played before its load has finished starts once the load completes.
 */
public class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    private static final int DEFAULT_MAX_STREAMS = 5;

    private Context mContext;
    private SoundPool mSoundPool;
    /** Resource id to sound pool id. */
    private SparseArray<Integer> mSounds = new SparseArray<>();
    /** Sound pool ids whose load has completed. */
    private SparseBooleanArray mLoaded = new SparseBooleanArray();
    /** Sound pool ids waiting for their load to play, with their volume. */
    private SparseArray<Float> mPending = new SparseArray<>();

    public SoundPlayer(Context context) {
        this(context, AudioManager.STREAM_MUSIC);
    }

    public SoundPlayer(Context context, int streamType) {
        this(context, streamType, DEFAULT_MAX_STREAMS);
    }

    @SuppressWarnings("deprecation")
    public SoundPlayer(Context context, int streamType, int maxStreams) {
        mContext = context;
        mSoundPool = new SoundPool(maxStreams, streamType, 0);
        mSoundPool.setOnLoadCompleteListener(this);
    }

    public synchronized void loadSound(int resId) {
        if (mSoundPool != null && mSounds.get(resId) == null) {
            mSounds.put(resId, mSoundPool.load(mContext, resId, 1));
        }
    }

    public synchronized void unloadSound(int resId) {
        Integer soundId = mSounds.get(resId);
        if (soundId != null) {
            mSounds.remove(resId);
            mLoaded.delete(soundId);
            mPending.remove(soundId);
            if (mSoundPool != null) {
                mSoundPool.unload(soundId);
            }
        }
    }

    /**
     * True once loadSound was called for the resource (its load may still be running).
     */
    public synchronized boolean isSoundLoaded(int resId) {
        return mSounds.get(resId) != null;
    }

    /**
     * Plays a sound given to loadSound before, at a volume from 0 to 1.
     */
    public synchronized void play(int resId, float volume) {
        Integer soundId = mSounds.get(resId);
        if (soundId == null || mSoundPool == null) {
            return;
        }
        int streamId = mSoundPool.play(soundId, volume, volume, 1, 0, 1F);
        if (streamId == 0 && !mLoaded.get(soundId)) {
            mPending.put(soundId, volume);
        }
    }

    @Override
    public synchronized void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        if (status != 0) {
            return;
        }
        mLoaded.put(soundId, true);
        Float volume = mPending.get(soundId);
        if (volume != null) {
            mPending.remove(soundId);
            soundPool.play(soundId, volume, volume, 1, 0, 1F);
        }
    }

    public synchronized void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mSounds.clear();
        mLoaded.clear();
        mPending.clear();
    }
}
