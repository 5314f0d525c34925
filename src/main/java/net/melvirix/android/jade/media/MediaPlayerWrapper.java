package net.melvirix.android.jade.media;

import android.util.Log;
import android.view.Surface;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Drives an {@link IMediaPlayer} through its states, so callers can open, prepare, resume and
 * pause without caring whether the player is ready yet. Playback starts once preparing ends,
 * unless {@link #pause()} was called meanwhile. The surface is kept and given again to the player
 * whenever it is reset for a new file.
 */
public class MediaPlayerWrapper implements IMediaPlayer.OnPreparedListener {

    private static final String TAG = "MediaPlayerWrapper";

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STOPPED = 4;

    private IMediaPlayer mPlayer;
    private IMediaPlayer.OnPreparedListener mPreparedListener;
    private Surface mSurface;
    private String mPath;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;

    /**
     * Creates the player. Every other call does nothing until this has run.
     */
    public void init() {
        if (mPlayer != null) {
            return;
        }
        mPlayer = new IjkMediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mState = STATE_IDLE;
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    /**
     * The player, or null before {@link #init()} and after {@link #destroy()}.
     */
    public IMediaPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Called after the wrapper has handled the end of preparing.
     */
    public void setPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * Sets the video output; null detaches it.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    /**
     * Opens a file path or URL. A player already holding a file is reset first, which stops what
     * it was playing; {@link #prepare()} must be called again.
     */
    public void openRemoteFile(String path) {
        if (mPlayer == null) {
            init();
        }
        mPath = path;
        try {
            if (mState != STATE_IDLE) {
                mPlayer.reset();
                mState = STATE_IDLE;
                if (mSurface != null) {
                    mPlayer.setSurface(mSurface);
                }
            }
            mPlayer.setDataSource(path);
            mState = STATE_INITIALIZED;
        } catch (Exception e) {
            Log.e(TAG, "Error opening " + path, e);
        }
    }

    /**
     * Starts preparing asynchronously; playback starts when it is done. Does nothing while already
     * preparing or prepared, and throws when no file was opened.
     */
    public void prepare() {
        mPlayWhenReady = true;
        if (mPlayer == null || mState == STATE_PREPARING || mState == STATE_PREPARED) {
            return;
        }
        mPlayer.prepareAsync();
        mState = STATE_PREPARING;
    }

    public boolean isReadyToPlay() {
        return mPlayer != null && mState == STATE_PREPARED;
    }

    public boolean isPlaying() {
        try {
            return isReadyToPlay() && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Starts or continues playback when prepared; while preparing, playback starts once ready.
     */
    public void resume() {
        mPlayWhenReady = true;
        if (isReadyToPlay() && !isPlaying()) {
            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error resuming playback", e);
            }
        }
    }

    /**
     * Pauses playback; while preparing, keeps playback from starting once ready.
     */
    public void pause() {
        mPlayWhenReady = false;
        if (isPlaying()) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error pausing playback", e);
            }
        }
    }

    /**
     * Stops playback; the next {@link #prepare()} prepares the same file again. A player left in
     * error is reset and given its file again instead.
     */
    public void stop() {
        mPlayWhenReady = false;
        if (mPlayer == null || mState == STATE_IDLE || mState == STATE_INITIALIZED) {
            return;
        }
        try {
            mPlayer.stop();
            mState = STATE_STOPPED;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Player in error, reopening " + mPath);
            mState = STATE_STOPPED;
            openRemoteFile(mPath);
        }
    }

    /**
     * Releases the player. {@link #init()} creates a new one.
     */
    public void destroy() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing player", e);
            }
            mPlayer = null;
        }
        mState = STATE_IDLE;
        mPlayWhenReady = false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        mState = STATE_PREPARED;
        if (mPlayWhenReady) {
            mp.start();
        }
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(mp);
        }
    }
}
