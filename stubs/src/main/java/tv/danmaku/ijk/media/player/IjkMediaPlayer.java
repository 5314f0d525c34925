// Stand-in for ijkplayer's IjkMediaPlayer: the same interface, played through Android's own
// MediaPlayer instead of the native ffmpeg player, with ijkplayer's tolerance of queries in any state.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * An {@link IMediaPlayer} backed by {@link MediaPlayer}; the listeners receive this player. Where
 * Android's player turns a call into a new error (the duration asked before it is prepared, any
 * call after an error), this one behaves as ijkplayer: the duration is asked only once prepared,
 * and after an error, until {@link #reset()}, the queries answer the last known values while the
 * playback calls throw IllegalStateException.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mPlayer = new MediaPlayer();
    private boolean mPrepared;
    private boolean mInError;
    private long mPosition;
    private long mDuration;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public IjkMediaPlayer() {
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
        });
        // As in ijkplayer, completion follows an error the app leaves unhandled; Android's player is
        // told the error was handled, so that it leaves alone a player the app reset meanwhile.
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mInError = true;
            if ((mOnErrorListener == null || !mOnErrorListener.onError(this, what, extra)) && mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
            return true;
        });
        // Android's MediaPlayer reports square pixels, hence a 1:1 sample aspect ratio.
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        });
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    @Override
    public void prepareAsync() {
        mPrepared = false;
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        checkNotInError();
        mPlayer.start();
    }

    @Override
    public void pause() {
        checkNotInError();
        mPlayer.pause();
    }

    @Override
    public void stop() {
        checkNotInError();
        mPrepared = false;
        mPlayer.stop();
    }

    @Override
    public void reset() {
        mInError = false;
        mPrepared = false;
        mPlayer.reset();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return !mInError && mPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        checkNotInError();
        mPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        if (!mInError) {
            mPosition = mPlayer.getCurrentPosition();
        }
        return mPosition;
    }

    @Override
    public long getDuration() {
        if (mPrepared && !mInError) {
            mDuration = mPlayer.getDuration();
        }
        return mDuration;
    }

    @Override
    public int getVideoWidth() {
        return mInError ? 0 : mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mInError ? 0 : mPlayer.getVideoHeight();
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    private void checkNotInError() {
        if (mInError) {
            throw new IllegalStateException("The player is in its error state");
        }
    }
}
