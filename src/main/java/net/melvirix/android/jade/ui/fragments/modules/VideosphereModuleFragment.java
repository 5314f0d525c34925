/*
 * Plays a module's video mapped onto a sphere, drawn on a GLSurfaceView by an Oculus renderer and
 * fed by a media player wrapper. Once a module is present, onViewCreated themes the views, builds
 * the renderer, initialises the player, attaches its listeners and then loads the video. The
 * renderer hands its Surface to the player through a callback. When the player reports it is
 * prepared, the progress bar hides and the renderer is cycled. A cached file is played directly;
 * otherwise the lowest and best qualities download at the same time, and the best one replaces the
 * lowest when it arrives. Lifecycle callbacks forward pause, resume and destroy to the renderer
 * and player, and onDestroyView cancels pending downloads.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.media.MediaPlayerWrapper;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.VideosphereModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.oculus.Oculus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A {@link ModuleFragment} allowing to play a video as a sphere.
 */
public class VideosphereModuleFragment extends ModuleFragment<VideosphereModule> {

    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = VideosphereModuleFragment.class.getSimpleName();

    /**
     * Built in initOculus and stays null when there is no module, which is why every lifecycle
     * method checks it for null.
     */
    private Oculus mOculus;
    private GLSurfaceView mGlView;

    private Resource mVideo;

    /**
     * Created with the fragment so the field is never null; init() runs only in onViewCreated and
     * only when a module is present.
     */
    private MediaPlayerWrapper mMediaPlayerWrapper = new MediaPlayerWrapper();
    private ProgressBar mProgress;
    private FloatingActionButton mFabContinue;

    /**
     * Pending downloads are kept here so onDestroyView can cancel them.
     */
    private Future mDownloadLowestFuture;
    private Future mDownloadBestFuture;

    /**
     * Stores the module as a parcelable argument under the key "module".
     */
    public static ModuleFragment newInstance(Module module) {
        VideosphereModuleFragment fragment = new VideosphereModuleFragment();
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
        // The inflated view is not attached here; the container attaches it.
        return inflater.inflate(R.layout.fragment_videosphere_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGlView = (GLSurfaceView) view.findViewById(R.id.glview);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);

        // Wired before the module check, so the continue button works even when there is no module
        // to play.
        mFabContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextModule();
            }
        });

        // Without a module, no renderer is built, the player is not initialised and no video is
        // loaded.
        if(mModule == null) {
            return;
        }

        applyTheme();

        initOculus();

        // Must run before the listeners below are set and before getPlayer() is called.
        mMediaPlayerWrapper.init();

        mMediaPlayerWrapper.setPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                // The progress bar shown by loadVideo stays visible until the player is prepared.
                mProgress.setVisibility(View.GONE);
                resumeOculus();
            }
        });
        // Errors are only logged; returning true reports them as handled.
        mMediaPlayerWrapper.getPlayer().setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.e(TAG, String.format("Play Error what=%d extra=%d", what, extra));
                return true;
            }
        });
        mMediaPlayerWrapper.getPlayer().setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {
                if (mOculus != null) {
                    // The first two ints are the video's width and height, passed on so the sphere
                    // texture matches the frame size.
                    mOculus.onTextureResize(i, i1);
                }
            }
        });

        // The video is looked up by its id in the module; if the lookup gives null, loadVideo only
        // shows the progress bar.
        mVideo = DataProvider.getResource(mModule.video);
        loadVideo(mVideo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renderer and player are resumed after super.onResume, the reverse of the order used in
        // onPause.
        if (mOculus != null) {
            mOculus.onResume(getActivity());
        }
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.resume();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onPause() {
        // Renderer and player are paused before super.onPause runs.
        if (mOculus != null) {
            mOculus.onPause(getActivity());
        }
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the download callbacks from opening files into the player after the
        // view is gone; the fields are cleared so a second call is a no-op.
        if (mDownloadLowestFuture != null) {
            mDownloadLowestFuture.cancel(true);
            mDownloadLowestFuture = null;
        }
        if (mDownloadBestFuture != null) {
            mDownloadBestFuture.cancel(true);
            mDownloadBestFuture = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The renderer and player are released here rather than in onDestroyView, so they outlive
        // a view teardown while the fragment still exists.
        if (mOculus != null) {
            mOculus.onDestroy();
        }
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOculus != null) {
            // Passes the orientation change to the renderer with the current activity.
            mOculus.onOrientationChanged(getActivity());
        }
    }

    private void initOculus() {
        // The asVideo callback hands over the Surface the renderer draws video from; passing it to
        // the player connects decoded frames to the sphere.
        mOculus = Oculus.with(getActivity())
                .displayMode(101)
                .interactiveMode(1)
                .asVideo(new Oculus.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        mMediaPlayerWrapper.setSurface(surface);
                    }
                })
                .build(mGlView);

        // Anti-distortion is switched on right after building, before any video is prepared.
        mOculus.setAntiDistortionEnabled(true);
    }

    /**
     * Called from the prepared listener: it cycles the renderer through pause and resume so
     * rendering restarts with the prepared video.
     */
    private void resumeOculus() {
        if (mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.onResume(getActivity());
        }
    }

    private void loadVideo(Resource video) {
        // The progress bar is shown first; with a null video it stays visible and nothing is
        // loaded.
        mProgress.setVisibility(View.VISIBLE);

        final FragmentActivity activity = getActivity();

        if(video != null) {
            // The best URL is needed only by the download branch, but it is resolved up front
            // alongside the cached-file lookup.
            String bestVideoUrl = ResourceLoader.getBestAvailableResource(getActivity(), video);
            File videoFile = ResourceLoader.getBestAvailableResourceFile(getActivity(), video);
            // A best-quality file already on disk is played directly and no download starts.
            if(videoFile != null && videoFile.exists()) {
                mMediaPlayerWrapper.openRemoteFile(videoFile.getAbsolutePath());
                try {
                    // A prepare failure is only logged, so the prepared listener never fires and
                    // the progress bar stays visible.
                    mMediaPlayerWrapper.prepare();
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred preparing media player", e);
                }
            } else {
                // Start with the lowest quality, cancelled once the best available one is downloaded
                final Future downloadLowestVideoFuture = mDownloadLowestFuture = ResourceLoader.downloadFile(activity, ResourceLoader.getLowestAvailableResource(video)).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        // A null result means the download failed or was cancelled, and the player
                        // is left alone.
                        if (result != null) {
                            mMediaPlayerWrapper.openRemoteFile(result.getAbsolutePath());
                            try {
                                mMediaPlayerWrapper.prepare();
                            } catch (Exception ex) {
                                Log.e(TAG, "Error occurred preparing media player", ex);
                            }
                        }
                    }
                });
                // Runs at the same time as the lowest-quality download. For example, if the low
                // file finishes first it plays; when the best file arrives, the low download is
                // cancelled (a no-op by then) and the player reopens on the best file.
                mDownloadBestFuture = ResourceLoader.downloadFile(activity, bestVideoUrl).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (result != null) {
                            // Uses the captured local Future because onDestroyView may already
                            // have cleared mDownloadLowestFuture.
                            downloadLowestVideoFuture.cancel(true);

                            mMediaPlayerWrapper.openRemoteFile(result.getAbsolutePath());
                            try {
                                mMediaPlayerWrapper.prepare();
                            } catch (Exception ex) {
                                Log.e(TAG, "Error occurred preparing media player", ex);
                            }
                        }
                    }
                });
            }
        }
    }
}
