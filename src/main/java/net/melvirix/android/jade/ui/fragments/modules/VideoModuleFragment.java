/*
 * Plays one video module inside a fragment, next to optional Markdown text, using an inline and a
 * fullscreen TextureView that share a single media player wrapper. onViewCreated wires views and
 * listeners, builds the wrapper and then calls initPlayer, which downloads the video once, keeps
 * it in mVideo, opens it and then prepares or resumes the player. switchFullscreen moves the
 * player's output Surface between the two texture views and re-registers the surface texture
 * listener on the one that is now current. A self-reposting task on mHandler polls the player to
 * drive both seek bars and the play/pause icons, and a second task hides the fullscreen controls
 * after a delay. releasePlayer clears the wrapper, the file reference, the polling and any pending
 * download together, and initPlayer rebuilds the wrapper when it is gone.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.media.MediaPlayerWrapper;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.VideoModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoModuleFragment extends ModuleFragment<VideoModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoModuleFragment";

    /**
     * Milliseconds the fullscreen controls stay visible after the last interaction; each
     * showControls call restarts this countdown.
     */
    private static final int AUTO_HIDE_CONTROLS_DELAY = 2000;

    /**
     * The texture view that currently gets the player's Surface and the surface texture callbacks;
     * only switchFullscreen assigns it.
     */
    private TextureView mCurrentTextureView;
    private TextureView mVideoView;
    private TextureView mFullscreenVideoView;
    private ImageView mThumbnailView;
    private ProgressBar mProgress;
    private TextView mTextView;
    private FloatingActionButton mFabPlay;
    private FloatingActionButton mFullscreenFabPlay;
    private FloatingActionButton mFullscreenEndFabPlay;
    private SeekBar mPlayerSeekbar;
    private SeekBar mFullscreenPlayerSeekbar;
    private View mFullscreenUI;
    private View mFullscreenControls;
    private View mFullscreenEndControls;

    private ClickMeAnimator mPlayAnimator;
    private ClickMeAnimator mFullscreenPlayAnimator;
    private ClickMeAnimator mFullscreenEndPlayAnimator;

    /**
     * Resource looked up for the module's video; while it is null the player container stays
     * hidden and initPlayer returns at once.
     */
    private Resource mVideoResource;
    /**
     * Pending download of the video file, cancelled before a new download starts and when the
     * player is released.
     */
    private Future mRequest;

    /**
     * Downloaded video file; once set, initPlayer skips the download and reuses the already opened
     * player. It is cleared together with the wrapper in releasePlayer.
     */
    private File mVideo;
    private MediaPlayerWrapper mMediaPlayerWrapper;

    /**
     * Last play state shown on the buttons, so updatePlayButton only swaps icons and end controls
     * when the state really changes.
     */
    private boolean mIsPlaying;

    /**
     * Rescales the video whenever either texture view is laid out again, for example after
     * rotation, because the letterbox transform depends on the view's current width and height.
     */
    private View.OnLayoutChangeListener mSurfaceLayoutListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(mMediaPlayerWrapper != null && mMediaPlayerWrapper.getPlayer() != null) {
                scaleVideoSize((TextureView) v, mMediaPlayerWrapper.getPlayer().getVideoWidth(), mMediaPlayerWrapper.getPlayer().getVideoHeight());
            }
        }
    };

    /**
     * Runs every 200 ms for as long as mHandler exists, pushing position and duration into both
     * seek bars and refreshing the play buttons. It reposts itself even while the wrapper is null,
     * so only removing the callback ends the loop.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if(mMediaPlayerWrapper != null) {
                updateProgress(getPlayerPosition(), getMediaDuration());
                updatePlayButton();
            }

            if(mHandler != null)
                mHandler.postDelayed(mUpdateTimeTask, 200);
        }
    };

    /**
     * Posted by showControls; it hides only the fullscreen control card, while the end-of-video
     * controls are shown and hidden by updatePlayButton.
     */
    private Runnable mHideControlsTask = new Runnable() {
        @Override
        public void run() {
            mFullscreenControls.setVisibility(View.GONE);
        }
    };

    public VideoModuleFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the module in the arguments Bundle under the key "module", so the platform restores
     * it along with the fragment when it recreates it.
     */
    public static ModuleFragment newInstance(Module module) {
        VideoModuleFragment fragment = new VideoModuleFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("module", module);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFullscreenUI = view.findViewById(R.id.fullscreen);
        mFullscreenControls = view.findViewById(R.id.fullscreen_controls);
        mFullscreenEndControls = view.findViewById(R.id.fullscreen_end_controls);
        mVideoView = (TextureView) view.findViewById(R.id.video);
        mFullscreenVideoView = (TextureView) view.findViewById(R.id.fullscreen_video);
        mThumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        mTextView = (TextView) view.findViewById(R.id.text);
        mFabPlay = (FloatingActionButton) view.findViewById(R.id.fab_play);
        mFullscreenFabPlay = (FloatingActionButton) view.findViewById(R.id.fullscreen_fab_play);
        mFullscreenEndFabPlay = (FloatingActionButton) view.findViewById(R.id.fullscreen_end_fab_play);
        mPlayerSeekbar = (SeekBar) view.findViewById(R.id.player_seekbar);
        mFullscreenPlayerSeekbar = (SeekBar) view.findViewById(R.id.fullscreen_player_seekbar);

        mPlayAnimator = new ClickMeAnimator(mFabPlay);
        mFullscreenPlayAnimator = new ClickMeAnimator(mFullscreenFabPlay);
        mFullscreenEndPlayAnimator = new ClickMeAnimator(mFullscreenEndFabPlay);

        // The play and continue buttons of both layouts share this fragment as their click
        // listener; onClick tells them apart by view id.
        mFabPlay.setOnClickListener(this);
        view.findViewById(R.id.fab_continue).setOnClickListener(this);
        mFullscreenFabPlay.setOnClickListener(this);
        view.findViewById(R.id.fullscreen_fab_continue).setOnClickListener(this);
        mFullscreenEndFabPlay.setOnClickListener(this);
        view.findViewById(R.id.fullscreen_end_fab_continue).setOnClickListener(this);

        // Any touch on the fullscreen layer shows the controls and restarts the hide timer;
        // returning false leaves the event unconsumed.
        mFullscreenUI.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showControls();
                return false;
            }
        });

        mVideoView.addOnLayoutChangeListener(mSurfaceLayoutListener);
        mFullscreenVideoView.addOnLayoutChangeListener(mSurfaceLayoutListener);

        // The wrapper is built before switchFullscreen runs so that call has a player to attach
        // the texture view's surface to; the size listener lets onVideoSizeChanged rescale both
        // views.
        mMediaPlayerWrapper = new MediaPlayerWrapper();
        mMediaPlayerWrapper.init();
        mMediaPlayerWrapper.getPlayer().setOnVideoSizeChangedListener(this);

        // Starts in inline mode, which also registers the surface texture listener on mVideoView
        // and hides the fullscreen layer until the module decides otherwise below.
        switchFullscreen(false);

        mPlayerSeekbar.setOnSeekBarChangeListener(this);
        mFullscreenPlayerSeekbar.setOnSeekBarChangeListener(this);

        // Without a module only the empty player shell is set up, and no text, resource or theme
        // is applied.
        if(mModule == null)
            return;

        // Text is rendered as Markdown with clickable links in its own card; a module with no text
        // goes straight to fullscreen so the video fills the screen.
        if (!Strings.isNullOrEmpty(mModule.text)) {
            MarkdownUtils.applyMarkdown(mTextView, mModule.text);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
        } else {
            switchFullscreen(true);
        }

        mVideoResource = DataProvider.getResource(mModule.video);
        if(mVideoResource != null) {
            view.findViewById(R.id.player).setVisibility(View.VISIBLE);
            // Autoplay downloads and starts at once. Otherwise the file is still fetched and its
            // thumbnail shown, and all three play buttons are animated to invite a tap.
            if (mModule.autoplay) {
                initPlayer(true);
            } else {
                initPlayer(false);
                mPlayAnimator.start();
                mFullscreenPlayAnimator.start();
                mFullscreenEndPlayAnimator.start();
            }
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        // Each lookup goes through getView(), so this must run only while the fragment's view
        // exists; switchFullscreen also calls it after every mode change.
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fab_play));
        Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_play));
        Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fullscreen_end_fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_end_fab_play));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply((CardView) mFullscreenControls);
        Theme.getInstance().apply((SeekBar) getView().findViewById(R.id.player_seekbar));
        Theme.getInstance().apply((SeekBar) getView().findViewById(R.id.fullscreen_player_seekbar));
    }

    @Override
    protected void setOrientation() {
        // Allows every sensor-driven orientation, including reverse portrait and both landscapes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A module without text stays fullscreen after a configuration change; switchFullscreen
        // rebinds the surface to the fullscreen view and reissues the current position.
        if(Strings.isNullOrEmpty(mModule.text)) {
            switchFullscreen(true);
        }
    }

    /**
     * With no file yet, it cancels any older download and runs the open-and-play steps inside the
     * download callback. With a file, it reuses the opened player, shows the thumbnail and, when
     * play is true, resumes or prepares it.
     */
    private void initPlayer(final boolean play) {
        if(mVideoResource == null) {
            return;
        }

        if(mVideo == null) {
            if(mRequest != null) {
                mRequest.cancel(true);
            }

            mProgress.setVisibility(View.VISIBLE);

            // ResourceLoader picks which URL of the resource to fetch for this activity.
            String url = ResourceLoader.getBestAvailableResource(getActivity(), mVideoResource);

            mRequest = ResourceLoader.downloadFile(getActivity(), url).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File video) {
                    // A null file means the download failed. In that case the spinner is hidden
                    // and the player is not opened.
                    if (video == null) {
                        Log.e(TAG, "Error occurred downloading video", e);
                        mProgress.setVisibility(View.GONE);
                    } else {
                        mVideo = video;

                        mThumbnailView.setVisibility(View.GONE);
                        mProgress.setVisibility(View.GONE);

                        // loadThumbnail makes the thumbnail visible again right after it was
                        // hidden, so with play false the first frame stays on screen until the
                        // user taps play.
                        loadThumbnail();

                        // releasePlayer may have run before this download started, so a
                        // fresh wrapper is created with the size listener attached again.
                        if(mMediaPlayerWrapper == null) {
                            mMediaPlayerWrapper = new MediaPlayerWrapper();
                            mMediaPlayerWrapper.init();
                            mMediaPlayerWrapper.getPlayer().setOnVideoSizeChangedListener(VideoModuleFragment.this);
                        }
                        // The error and completion listeners are attached after each open, on
                        // whichever wrapper is current.
                        mMediaPlayerWrapper.openRemoteFile(mVideo.getAbsolutePath());
                        mMediaPlayerWrapper.getPlayer().setOnErrorListener(VideoModuleFragment.this);
                        mMediaPlayerWrapper.getPlayer().setOnCompletionListener(VideoModuleFragment.this);

                        if (play) {
                            mThumbnailView.setVisibility(View.GONE);
                            // For a prepared player, a position at or past the duration means the
                            // last run finished, so it rewinds before resuming: duration 30000 and
                            // position 30000 leads to seekTo(0). An unprepared player is prepared
                            // instead, and a failure there is only logged.
                            if (mMediaPlayerWrapper.isReadyToPlay()) {
                                if (getPlayerPosition() >= getMediaDuration()) {
                                    seekTo(0);
                                }
                                mMediaPlayerWrapper.resume();
                            } else {
                                try {
                                    mMediaPlayerWrapper.prepare();
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error occurred preparing media player", ex);
                                }
                            }
                            // Removing before posting keeps repeated plays from stacking more than
                            // one polling loop.
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpdateTimeTask);
                                mHandler.post(mUpdateTimeTask);
                            }
                        }
                    }
                }
            });
        } else {
            // The player already holds this file, so there is no new download or open here.
            loadThumbnail();

            if(play) {
                mThumbnailView.setVisibility(View.GONE);
                if(mMediaPlayerWrapper.isReadyToPlay()) {
                    if(getPlayerPosition() >= getMediaDuration()) {
                        seekTo(0);
                    }
                    mMediaPlayerWrapper.resume();
                } else {
                    try {
                        mMediaPlayerWrapper.prepare();
                    } catch (Exception e) {
                        Log.e(TAG, "Error occurred preparing media player", e);
                    }
                }
                if (mHandler != null) {
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mHandler.post(mUpdateTimeTask);
                }

                // Refreshes the icons at once instead of waiting up to 200 ms for the next poll.
                updatePlayButton();
            }
        }
    }

    /**
     * Builds a MINI_KIND frame from the downloaded file. When no bitmap comes back, the view still
     * becomes visible with whatever image it already held, and an exception leaves its visibility
     * unchanged.
     */
    private void loadThumbnail() {
        if(mVideo == null)
            return;

        try {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mVideo.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if(thumbnail != null) {
                mThumbnailView.setImageBitmap(thumbnail);
            }
            mThumbnailView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e(TAG, "Error occurred generating video thumbnail", ex);
        }
    }

    /**
     * The old surface is detached and the old view's listener cleared first, so callbacks from the
     * view being left can no longer reattach or clear the player's surface.
     */
    private void switchFullscreen(boolean fullscreen) {
        if(mMediaPlayerWrapper != null)
            mMediaPlayerWrapper.setSurface(null);

        if(mCurrentTextureView != null)
            mCurrentTextureView.setSurfaceTextureListener(null);

        if(fullscreen) {
            mCurrentTextureView = mFullscreenVideoView;
            mFullscreenUI.setVisibility(View.VISIBLE);
            showControls();
        } else {
            mCurrentTextureView = mVideoView;
            mFullscreenUI.setVisibility(View.INVISIBLE);
            if (mHandler != null) {
                mHandler.removeCallbacks(mHideControlsTask);
            }
            mFullscreenControls.setVisibility(View.GONE);
        }

        // If the chosen view has no surface texture yet, the Surface constructor throws and the
        // error is logged; onSurfaceTextureAvailable attaches the surface once it exists.
        try {
            Surface surface = new Surface(mCurrentTextureView.getSurfaceTexture());
            mMediaPlayerWrapper.setSurface(surface);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred changing video player texture", e);
        }

        if(mMediaPlayerWrapper != null && mMediaPlayerWrapper.getPlayer() != null) {
            try {
                // Reissues the player's current position right after the surface swap; seekTo also
                // refreshes both seek bars.
                seekTo(getPlayerPosition());
            } catch (Exception e) {
                Log.e(TAG, "Error occurred seeking to current position", e);
            }
        }

        // Registered last, so availability and destruction of this view's texture now drive the
        // player's surface.
        mCurrentTextureView.setSurfaceTextureListener(this);

        applyTheme();
    }

    private void showControls() {
        mFullscreenControls.setVisibility(View.VISIBLE);

        // Removing the pending hide before reposting makes the delay count from the latest call
        // instead of the first.
        if(mHandler != null) {
            mHandler.removeCallbacks(mHideControlsTask);
            mHandler.postDelayed(mHideControlsTask, AUTO_HIDE_CONTROLS_DELAY);
        }
    }

    private void pausePlayer() {
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.pause();
        }
    }

    /**
     * The player only moves when it is prepared, but the seek bars are always set to the requested
     * position.
     */
    private void seekTo(long position) {
        if(mMediaPlayerWrapper != null && mMediaPlayerWrapper.getPlayer() != null && mMediaPlayerWrapper.isReadyToPlay()) {
            mMediaPlayerWrapper.getPlayer().seekTo(position);
        }

        updateProgress(position, getMediaDuration());
    }

    private void stopPlayer() {
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.stop();
        }
    }

    /**
     * mVideo is cleared with the wrapper so the next initPlayer downloads and opens again rather
     * than resuming through a wrapper that no longer exists.
     */
    private void releasePlayer() {
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.destroy();
            mMediaPlayerWrapper = null;
            mVideo = null;
        }
        if(mHandler != null)
            mHandler.removeCallbacks(mUpdateTimeTask);
        if(mRequest != null) {
            mRequest.cancel(true);
            mRequest = null;
        }
    }

    /**
     * Returns -1 while there is no wrapper or no player; getMediaDuration below follows the same
     * rule.
     */
    private long getPlayerPosition() {
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.getPlayer() != null) {
            return mMediaPlayerWrapper.getPlayer().getCurrentPosition();
        }
        return -1;
    }

    private long getMediaDuration() {
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.getPlayer() != null) {
            return mMediaPlayerWrapper.getPlayer().getDuration();
        }
        return -1;
    }

    /**
     * Stops playback and returns false, so the error is not reported as handled to the player.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        stopPlayer();
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        pausePlayer();
    }

    /**
     * Attaches the newly available texture; autoplay modules call initPlayer(true) again, which
     * reuses the file when it is already downloaded.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            mMediaPlayerWrapper.setSurface(new Surface(surface));
            if (mModule.autoplay) {
                initPlayer(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occurred initializing video player texture", e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once the player no
     * longer renders to it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            mMediaPlayerWrapper.setSurface(null);
        } catch (Exception e) {
            Log.e(TAG, "Error destroying player surface texture", e);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }

    /**
     * Both views are rescaled, so whichever one becomes current later already has the right
     * transform.
     */
    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        scaleVideoSize(mVideoView, width, height);
        scaleVideoSize(mFullscreenVideoView, width, height);
    }

    /**
     * Fits the video inside the view at its own aspect ratio, centered. With a 1080x600 view and a
     * 1920x1080 video, the ratios are 0.5625 and 0.5556, the smaller wins, so scaleX is
     * 0.5556/0.5625 ≈ 0.988 and scaleY is 1, narrowing the picture slightly with bars at the
     * sides. Zero video sizes are skipped to avoid dividing by zero.
     */
    private void scaleVideoSize(TextureView surface, int videoWidth, int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0 || surface == null)
            return;

        int surfaceViewWidth = surface.getWidth();
        int surfaceViewHeight = surface.getHeight();

        float videoWidthToSurfaceWidth = (float) surfaceViewWidth / (float) videoWidth;
        float videoHeightToSurfaceHeight = (float) surfaceViewHeight / (float) videoHeight;
        float bestScaleRatio = Math.min(videoWidthToSurfaceWidth, videoHeightToSurfaceHeight);

        float scaleX = bestScaleRatio / videoWidthToSurfaceWidth;
        float scaleY = bestScaleRatio / videoHeightToSurfaceHeight;

        Matrix matrix = getMatrix(scaleX, scaleY, surfaceViewWidth / 2.f, surfaceViewHeight / 2.f);
        if (matrix != null) {
            surface.setTransform(matrix);
        }
    }

    /**
     * Scales around the pivot point, which scaleVideoSize sets to the view's center so any bars
     * come out equal on both sides.
     */
    private Matrix getMatrix(float scaleX, float scaleY, float px, float py) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);
        return matrix;
    }

    private void updatePlayButton() {
        boolean wasPlaying = mIsPlaying;
        // Counts as playing only when the wrapper exists, is prepared and reports playing.
        mIsPlaying = mMediaPlayerWrapper != null && mMediaPlayerWrapper.isReadyToPlay() && mMediaPlayerWrapper.isPlaying();

        // Playing shows pause icons and hides the end controls; any other state, paused midway
        // included, shows play icons and the end controls.
        if(wasPlaying != mIsPlaying) {
            if(mIsPlaying) {
                mFabPlay.setImageResource(R.drawable.ic_pause);
                mFullscreenFabPlay.setImageResource(R.drawable.ic_pause);
                if(mFullscreenEndControls.getVisibility() != View.GONE)
                    mFullscreenEndControls.setVisibility(View.GONE);
            } else {
                mFabPlay.setImageResource(R.drawable.ic_play);
                mFullscreenFabPlay.setImageResource(R.drawable.ic_play);
                if(mFullscreenEndControls.getVisibility() != View.VISIBLE)
                    mFullscreenEndControls.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        // Playback pauses whenever the fragment leaves the foreground; the player and file are
        // kept so play can resume without downloading again.
        pausePlayer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releasing also cancels any pending download and stops the polling task.
        releasePlayer();
        if(mPlayAnimator != null)
            mPlayAnimator.release();
        if(mFullscreenPlayAnimator != null)
            mFullscreenPlayAnimator.release();
        if(mFullscreenEndPlayAnimator != null)
            mFullscreenEndPlayAnimator.release();

        super.onDestroy();
    }

    /* Ui handling callbacks */

    @Override
    public void onClick(View v) {
        // A tap on any play button stops all three attention animations, shows the controls and
        // then toggles between pausing and initPlayer(true).
        if (v.getId() == R.id.fab_play || v.getId() == R.id.fullscreen_fab_play || v.getId() == R.id.fullscreen_end_fab_play) {
            if(mPlayAnimator != null)
                mPlayAnimator.release();
            if(mFullscreenPlayAnimator != null)
                mFullscreenPlayAnimator.release();
            if(mFullscreenEndPlayAnimator != null)
                mFullscreenEndPlayAnimator.release();
            showControls();

            if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
                pausePlayer();
            } else {
                initPlayer(true);
            }
        } else if (v.getId() == R.id.fab_continue || v.getId() == R.id.fullscreen_fab_continue || v.getId() == R.id.fullscreen_end_fab_continue) {
            // The player is torn down before moving on to the next module.
            releasePlayer();
            loadNextModule();
        }
    }

    /* SeekBar callbacks */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user keep the controls visible; the progress set by the polling task
        // does not.
        if(fromUser) {
            showControls();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Maps seek bar progress to milliseconds in long arithmetic: progress 500 with a max of
        // 1000 and a duration of 60000 gives 500 * 60000 / 1000 = 30000.
        if(mMediaPlayerWrapper != null && mPlayerSeekbar != null)
            seekTo(seekBar.getProgress() * mMediaPlayerWrapper.getPlayer().getDuration() / mPlayerSeekbar.getMax());

        showControls();
    }

    /**
     * Sets each seek bar to position divided by duration times its maximum: position 15000,
     * duration 60000 and a max of 1000 give progress 250.
     */
    private void updateProgress(long position, long duration) {
        if(mPlayerSeekbar != null) {
            int progress = (int) (((float) position) / (float) duration * mPlayerSeekbar.getMax());
            mPlayerSeekbar.setProgress(progress);
        }

        if(mFullscreenPlayerSeekbar != null) {
            int progress = (int) (((float) position) / (float) duration * mFullscreenPlayerSeekbar.getMax());
            mFullscreenPlayerSeekbar.setProgress(progress);
        }
    }
    
}
