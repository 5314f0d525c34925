/*
 * Plays audio through one MediaPlayer per tag, held in a map that is locked whenever it is read or
 * changed. playTrack registers the player before its asynchronous prepare, which starts playback
 * when it finishes; completion of a non-looping track or an error removes and releases it. remove
 * only unmaps the player still registered, so a late callback from a replaced player cannot evict
 * the newer one. Release always stops and frees the player.
 */
package net.melvirix.android.jade.media;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays music and longer sounds, several at once, each under a tag (by default its URI). A
 * finished track that does not loop is released and no longer counts as playing.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    private Context mContext;
    /**
     * Maps each tag to its current player; every access locks the map.
     */
    private final Map<String, MediaPlayer> mPlayers = new HashMap<>();

    public AudioPlayer(Context context) {
        mContext = context;
    }

    public void playTrack(Uri uri, boolean loop) {
        // The URI's text serves as the tag.
        playTrack(uri.toString(), uri, loop);
    }

    public void playTrack(int resId, boolean loop) {
        Uri uri = getResourceUri(resId);
        playTrack(uri.toString(), uri, loop);
    }

    public void playTrack(String tag, int resId, boolean loop) {
        playTrack(tag, getResourceUri(resId), loop);
    }

    /**
     * Starts the track under the tag, replacing any track playing under the same tag.
     */
    public void playTrack(final String tag, Uri uri, boolean loop) {
        // Releases any earlier player under this tag before the new one is mapped.
        stop(tag);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(mContext, uri);
            player.setLooping(loop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only once the asynchronous prepare completes.
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Looping players stay registered until stop or stopAll.
                    if (!mp.isLooping()) {
                        remove(tag, mp);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "Error " + what + " playing " + tag);
                    remove(tag, mp);
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // Mapped before prepareAsync, so isPlaying is true while preparing and stop can cancel
            // a track that has not started yet.
            synchronized (mPlayers) {
                mPlayers.put(tag, player);
            }
            player.prepareAsync();
        }
        catch (Exception ex) {
            Log.e(TAG, "Error playing " + uri, ex);
            // Releases the half-built player; unmaps it only if it was already registered.
            remove(tag, player);
        }
    }

    /**
     * Stops every other track, then plays this one.
     */
    public void playTrackExclusive(String tag, Uri uri, boolean loop) {
        stopAll();
        playTrack(tag, uri, loop);
    }

    public void playTrackExclusive(Uri uri, boolean loop) {
        playTrackExclusive(uri.toString(), uri, loop);
    }

    /**
     * True while a track under the tag is preparing or playing.
     */
    public boolean isPlaying(String tag) {
        synchronized (mPlayers) {
            return mPlayers.containsKey(tag);
        }
    }

    public void stop(String tag) {
        MediaPlayer player;
        synchronized (mPlayers) {
            player = mPlayers.remove(tag);
        }
        release(player);
    }

    public void stopAll() {
        ArrayList<MediaPlayer> players;
        synchronized (mPlayers) {
            players = new ArrayList<>(mPlayers.values());
            // Copies the players and clears the map under the lock, then releases them outside it.
            mPlayers.clear();
        }
        for (MediaPlayer player : players) {
            release(player);
        }
    }

    private void remove(String tag, MediaPlayer player) {
        synchronized (mPlayers) {
            // Identity check: a newer player under the same tag stays mapped.
            if (mPlayers.get(tag) == player) {
                mPlayers.remove(tag);
            }
        }
        release(player);
    }

    private Uri getResourceUri(int resId) {
        // Builds an android.resource URI from the package name and numeric resource id.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName() + "/" + resId);
    }

    private static void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            // isPlaying and stop throw IllegalStateException in some player states, so the failure
            // is logged and release still runs.
            if (player.isPlaying()) {
                player.stop();
            }
        }
        catch (IllegalStateException ex) {
            Log.w(TAG, "Stopping a player that was not started", ex);
        }
        player.release();
    }
}
