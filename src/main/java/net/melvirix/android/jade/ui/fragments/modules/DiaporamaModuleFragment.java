/*
 * Shows a module's pictures in a pager, either in their set order with previous and next buttons,
 * or by time code when every picture has one, in which case a Timer picks the page. If the module
 * has a sound, it is downloaded on the first play and played through a MediaPlayer, and the Timer
 * is then rebuilt to the sound's length. A Runnable re-posted every 200 ms on the inherited
 * handler moves the seekbar and, in time-code mode, the page. Two sets of views exist, a regular
 * one and a fullscreen one. switchFullscreen points the shared view fields at one set, so the
 * other methods work on whichever set is current.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DiaporamaModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;
import net.melvirix.android.jade.ui.widgets.ViewPager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.Timer;

public class DiaporamaModuleFragment extends ModuleFragment<DiaporamaModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = DiaporamaModuleFragment.class.getSimpleName();
    /**
     * This field and the view fields below it up to mPlayerSeekbar point at either the regular or
     * the fullscreen views, and switchFullscreen reassigns them on each orientation change.
     */
    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;
    private ProgressBar mProgress;
    private FloatingActionButton mFabPlay;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabContinue;
    private TextView mTextView;
    /**
     * The adapter lives across orientation switches, and each switch only re-attaches it to the
     * pager of the new view set.
     */
    private PicturePagerAdapter mAdapter;
    /**
     * The module's pictures with nulls removed, sorted by time code in time-code mode or by their
     * order field otherwise.
     */
    private ArrayList<Picture> mPictures;
    /**
     * The index last chosen by loadPicture, so the pager is moved only when the timed picture
     * changes and not on every tick.
     */
    private int mPictureIndex;
    private View mFullscreen;
    private SeekBar mPlayerSeekbar;
    /**
     * The animators on the regular and the fullscreen play buttons run until the user first
     * presses play, and are released at that point or in onDestroy.
     */
    private ClickMeAnimator mPlayAnimator;
    private ClickMeAnimator mFullscreenPlayAnimator;
    /**
     * This is the playing state the play icon last showed, and it lets updatePlayButton skip
     * redrawing when nothing changed.
     */
    private boolean mIsPlaying;
    /**
     * This is the pending sound download, kept so it can be cancelled when a new one starts or
     * when the view is destroyed.
     */
    private Future mRequest;

    private MediaPlayer mMediaPlayer;
    /**
     * The timer exists only in time-code mode. Its methods return the timer to keep, so each
     * call's result is stored back into this field.
     */
    private Timer mTimer;

    /**
     * Polls the playback clock. In time-code mode the timer drives both the seekbar and the page,
     * otherwise the media player drives only the seekbar. It re-posts itself every 200 ms until
     * pausePlayer, stopPlayer or releasePlayer removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mTimer != null) {
                updateProgress(mTimer.getElapsedTime(), mTimer.getLength());
                loadPicture(mTimer.getElapsedTime());
            }
            else if (mMediaPlayer != null ) {
                updateProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
                updatePlayButton(false);
            }
            if (mHandler != null) mHandler.postDelayed(this, 200);
        }
    };

    /**
     * The module travels as a Parcelable in the arguments, which the platform keeps when it
     * re-creates the fragment.
     */
    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new DiaporamaModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diaporama_module, container, false);
    }

    /**
     * Builds the picture list from the module, chooses between time-code and order mode, shows the
     * controls only when there is a timer or a sound, and either autoplays or runs the play button
     * animation.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list and adapter must exist before switchFullscreen, which attaches the adapter to
        // the pager and sorts the list. At that point the list is still empty, so the sort there
        // does nothing.
        mPictures = new ArrayList<>();
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);

        mFullscreen = view.findViewById(R.id.fullscreen);

        // This call must come first because it assigns mViewPager, mViewPagerIndicator and the
        // buttons that the following lines use.
        switchFullscreen(mIsLandscape);

        mPlayAnimator = new ClickMeAnimator(getView().findViewById(R.id.fab_play));
        mFullscreenPlayAnimator = new ClickMeAnimator(getView().findViewById(R.id.fullscreen_fab_play));

        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        if (mModule != null) {
            if (mModule.pictures != null) {
                // The list is cloned so that sorting and null removal here leave the module's own
                // list untouched. If the module has no pictures, the empty list from above stays
                // in place.
                mPictures = (ArrayList) mModule.pictures.clone();
            }
            mPictures.removeAll(Collections.singleton(null));

            // Time-code mode needs every picture to have a time code of at least 0, and the
            // largest one must be above 0. For example, times 0, 3000 and 7000 give a length of
            // 7000, while times 0 and 0, or 2000 and -1, fall back to order mode.
            boolean hasTimings = true;
            long length = 0;
            for (Picture picture: mPictures) {
                if (picture.time < 0) {
                    hasTimings = false;
                    break;
                }
                else if (picture.time > length) {
                    length = picture.time;
                }
            }
            // Whether we have to order by time codes or simple ordering
            if (hasTimings && length > 0) {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture p1, Picture p2) {
                        if (p1.time > p2.time) {
                            return 1;
                        } else if (p1.time < p2.time) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                if (mPictures.size() > 0) {
                    length = mPictures.get(mPictures.size() - 1).time;
                }
                // The timer covers the span up to the last picture's time code. startPlayer
                // replaces it with one sized to the sound once the sound has loaded.
                mTimer = new Timer(Timer.State.RESET, length, length, Long.MIN_VALUE, length);
                // The clock chooses the page, so manual swiping is turned off.
                mViewPager.setSwipeable(false);
            }
            else {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture p1, Picture p2) {
                        return p1.order - p2.order;
                    }
                });
                if (mPictures.size() > 1) {
                    mFabPrevious.show();
                    mFabNext.show();
                }
            }
            // The adapter still holds the empty list created earlier, because mPictures was
            // reassigned to the clone, so the sorted list is handed over here before the adapter
            // is notified.
            mAdapter.mPictures = mPictures;

            if (mPictures != null && mPictures.size() > 1) {
                mViewPagerIndicator.setVisibility(View.VISIBLE);
            }
            else {
                mViewPagerIndicator.setVisibility(View.GONE);
            }

            mAdapter.notifyDataSetChanged();

            // The play controls appear only when there is something to play: a timer, a sound, or
            // both. The single fullscreen continue button is hidden in favour of the one inside
            // the fullscreen controls.
            if (mTimer != null || mModule.sound != null) {
                view.findViewById(R.id.controls).setVisibility(View.VISIBLE);
                view.findViewById(R.id.fullscreen_controls).setVisibility(View.VISIBLE);
                view.findViewById(R.id.fullscreen_fab_continue).setVisibility(View.GONE);
                if (mModule.autoplay) {
                    startPlayer();
                }
                else {
                    mPlayAnimator.start();
                    mFullscreenPlayAnimator.start();
                }
            }

            if (!Strings.isNullOrEmpty(mModule.text)) {
                MarkdownUtils.applyMarkdown(mTextView, mModule.text);
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
            }
            else {
                // A module without text has nothing to show beside the pictures, so landscape is
                // requested. On rotation, onConfigurationChanged then switches to the fullscreen
                // views.
                try {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                catch(Exception e) {
                    Log.e(TAG, "Error setting screen orientation", e);
                }
            }
        }

        applyTheme();
    }

    /**
     * Styles the buttons, seekbars and cards of both view sets, whichever set is showing.
     * switchFullscreen calls this again after each swap.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();
        if (mFullscreen != null) {
            mFullscreen.setBackgroundColor(Theme.getInstance().colorPrimaryLight);
        }
        Theme.getInstance().apply(((FloatingActionButton)getView().findViewById(R.id.fab_continue)));
        Theme.getInstance().applyPrimary(((FloatingActionButton)getView().findViewById(R.id.fab_play)));
        Theme.getInstance().applyPrimary(((FloatingActionButton)getView().findViewById(R.id.fab_previous)));
        Theme.getInstance().applyPrimary(((FloatingActionButton)getView().findViewById(R.id.fab_next)));
        Theme.getInstance().apply(((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_continue)));
        Theme.getInstance().applyPrimary(((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_play)));
        Theme.getInstance().apply(((FloatingActionButton)getView().findViewById(R.id.fullscreen_controls_fab_continue)));
        Theme.getInstance().applyPrimary(((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_previous)));
        Theme.getInstance().applyPrimary(((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_next)));
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(((CardView)getView().findViewById(R.id.player_card)));
        Theme.getInstance().apply(((CardView)getView().findViewById(R.id.text_container)));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply(((SeekBar)getView().findViewById(R.id.player_seekbar)));
        Theme.getInstance().apply(((SeekBar)getView().findViewById(R.id.fullscreen_player_seekbar)));
    }

    @Override
    protected void setOrientation() {
        try {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        catch(Exception e) {
            Log.e(TAG, "Error setting screen orientation", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The flag is read before and after the superclass handles the change, so the views are
        // swapped only when the orientation actually flipped.
        boolean old = mIsLandscape;
        super.onConfigurationChanged(newConfig);
        if (old != mIsLandscape) {
            switchFullscreen(mIsLandscape);
        }
    }

    /**
     * This method runs in two steps. The first call with a sound and no player downloads the file,
     * builds the player and then calls itself again. That second call, or any call once a player
     * exists or when the module has only a timer, takes the else branch and starts playback and
     * polling.
     */
    private void startPlayer() {
        if (mMediaPlayer == null && mModule.sound != null) {
            // A play press while a download is pending starts a fresh download, so the older one
            // is cancelled first.
            if (mRequest != null) {
                mRequest.cancel(true);
            }
            mProgress.setVisibility(View.VISIBLE);
            String soundUrl = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.sound));
            mRequest = ResourceLoader.downloadFile(getActivity(), soundUrl)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (file != null) {
                            mProgress.setVisibility(View.GONE);
                            mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                            // A sound the media framework cannot prepare gives no player.
                            if (mMediaPlayer == null) {
                                return;
                            }
                            if (mTimer != null) {
                                // The sound's duration becomes the timer's length, so the time
                                // codes are measured on the same clock as the audio.
                                long length = mMediaPlayer.getDuration();
                                mTimer = new Timer(Timer.State.RESET, length, length, Long.MIN_VALUE, length);
                            }
                            mMediaPlayer.setOnErrorListener(DiaporamaModuleFragment.this);
                            mMediaPlayer.setOnCompletionListener(DiaporamaModuleFragment.this);
                            // The recursive call finds mMediaPlayer set, so it goes to the else
                            // branch and starts both the player and the timer.
                            startPlayer();
                        }
                    }
                });
        }
        else {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
            if (mTimer != null) {
                // An expired timer, such as one left by stopPlayer, is reset first so that playing
                // again starts from the beginning.
                if (mTimer.isExpired()) {
                    mTimer.reset();
                }
                mTimer = mTimer.start();
            }
            if (mHandler != null) {
                // Posting the task straight away updates the seekbar and page now instead of 200
                // ms later.
                mHandler.post(mUpdateTimeTask);
            }
            updatePlayButton(true);
        }

    }

    /**
     * Pausing stops the polling task along with the player and timer, so the seekbar and page stay
     * where they are until the next start.
     */
    private void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        if (mTimer != null) {
            mTimer = mTimer.pause();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        updatePlayButton(true);
    }

    /**
     * The player takes an int, so the millisecond position is cast down. When both a player and a
     * timer exist, the timer's length is the one used for the seekbar.
     */
    private void seekTo(long ms) {
        long length = 0;
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) ms);
            length = mMediaPlayer.getDuration();
        }
        if (mTimer != null) {
            mTimer = mTimer.seekTo(ms);
            length = mTimer.getLength();
        }
        updateProgress(ms, length);
    }

    /**
     * The player is stopped but kept, and the timer is expired, which makes the next startPlayer
     * reset the timer before running it.
     */
    private void stopPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        if (mTimer != null) {
            mTimer = mTimer.expire();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        updatePlayButton(true);
    }

    /**
     * Clearing mMediaPlayer means a later startPlayer would download and build the player again.
     * The completion listener is removed before release so that no callback reaches the fragment.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTimer != null) {
            mTimer = mTimer.expire();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        stopPlayer();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        pausePlayer();
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        seekTo(0);
    }

    /**
     * The playing state comes only from the media player, so a running timer without a sound
     * leaves the flag false. force redraws the icon even when the state is unchanged, which
     * switchFullscreen needs because mFabPlay may have just been pointed at the other view set's
     * button.
     */
    private void updatePlayButton(boolean force) {
        boolean old = mIsPlaying;
        mIsPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
        if (old != mIsPlaying || force) {
            if (mIsPlaying) {
                mFabPlay.setImageResource(R.drawable.ic_pause);
            } else {
                mFabPlay.setImageResource(R.drawable.ic_play);
            }
        }
    }

    @Override
    public void onPause() {
        pausePlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A sound still downloading must not start a player once the module has been left.
        if (mRequest != null) {
            mRequest.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (mPlayAnimator != null) {
            mPlayAnimator.release();
        }
        if (mFullscreenPlayAnimator != null) {
            mFullscreenPlayAnimator.release();
        }
        super.onDestroy();
    }

    /**
     * Points the shared view fields at one view set, hides or shows the fullscreen overlay, and
     * re-binds the click, seekbar and adapter links. It then re-sorts the current pictures by the
     * same time-code rule as onViewCreated.
     */
    private void switchFullscreen(boolean fullscreen) {
        if (fullscreen) {
            mFullscreen.setVisibility(View.VISIBLE);
            mViewPager = (ViewPager) getView().findViewById(R.id.fullscreen_viewpager);
            mViewPagerIndicator = (CirclePageIndicator) getView().findViewById(R.id.fullscreen_viewpager_indicator);
            mProgress = (ProgressBar) getView().findViewById(R.id.fullscreen_progress);
            mFabPlay = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_play);
            mFabPrevious = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_previous);
            mFabNext = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_next);
            mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fullscreen_controls_fab_continue);
            mPlayerSeekbar = (SeekBar) getView().findViewById(R.id.fullscreen_player_seekbar);
        } else {
            mFullscreen.setVisibility(View.INVISIBLE);
            mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
            mViewPagerIndicator = (CirclePageIndicator) getView().findViewById(R.id.viewpager_indicator);
            mProgress = (ProgressBar) getView().findViewById(R.id.progress);
            mFabPlay = (FloatingActionButton) getView().findViewById(R.id.fab_play);
            mFabPrevious = (FloatingActionButton) getView().findViewById(R.id.fab_previous);
            mFabNext = (FloatingActionButton) getView().findViewById(R.id.fab_next);
            mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fab_continue);
            mPlayerSeekbar = (SeekBar) getView().findViewById(R.id.player_seekbar);
        }
        mTextView = (TextView) getView().findViewById(R.id.text);

        mFabPlay.setOnClickListener(this);
        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        // The fullscreen continue button outside the controls is not tracked by a field, so it is
        // bound here directly.
        getView().findViewById(R.id.fullscreen_fab_continue).setOnClickListener(this);
        mPlayerSeekbar.setOnSeekBarChangeListener(this);

        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        if (mPictures != null) {

            boolean hasTimings = true;
            long length = 0;
            for (Picture picture: mPictures) {
                if (picture.time < 0) {
                    hasTimings = false;
                    break;
                }
                else if (picture.time > length) {
                    length = picture.time;
                }
            }
            // Whether we have to order by time codes or simple ordering
            if (hasTimings && length > 0) {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture p1, Picture p2) {
                        if (p1.time > p2.time) {
                            return 1;
                        } else if (p1.time < p2.time) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                // As in onViewCreated, the length is taken from the last picture in time order.
                if (mPictures.size() > 0) {
                    length = mPictures.get(mPictures.size() - 1).time;
                }
                // A running timer is kept, so the pictures stay on the clock of the sound that
                // plays on.
                if (mTimer == null) {
                    mTimer = new Timer(Timer.State.RESET, length, length, Long.MIN_VALUE, length);
                }
                mViewPager.setSwipeable(false);
            } else {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture p1, Picture p2) {
                        return p1.order - p2.order;
                    }
                });
                if (mPictures.size() > 1) {
                    // The buttons are shown by visibility rather than show(), so they appear at
                    // once on the newly bound view set.
                    mFabPrevious.setVisibility(View.VISIBLE);
                    mFabNext.setVisibility(View.VISIBLE);
                }
            }
        }
        mAdapter.mPictures = mPictures;

        if (mPictures != null && mPictures.size() > 1) {
            mViewPagerIndicator.setVisibility(View.VISIBLE);
        }
        else {
            mViewPagerIndicator.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();
        updatePlayButton(true);
        applyTheme();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_play || view.getId() == R.id.fullscreen_fab_play) {
            // The first press on either play button stops both attention animations for good.
            if (mPlayAnimator != null) {
                mPlayAnimator.release();
            }
            if (mFullscreenPlayAnimator != null) {
                mFullscreenPlayAnimator.release();
            }
            // Playback counts as running if either the player plays or the timer runs, so a
            // timer-only module also pauses here.
            if ((mMediaPlayer != null && mMediaPlayer.isPlaying()) || (mTimer != null && mTimer.isRunning())) {
                pausePlayer();
            }
            else {
                startPlayer();
            }
        }
        else if (view.getId() == R.id.fab_previous || view.getId() == R.id.fullscreen_fab_previous) {
            loadPreviousPicture();
        }
        else if (view.getId() == R.id.fab_next || view.getId() == R.id.fullscreen_fab_next) {
            loadNextPicture();
        }
        else if (view.getId() == R.id.fab_continue || view.getId() == R.id.fullscreen_controls_fab_continue || view.getId() == R.id.fullscreen_fab_continue) {
            pausePlayer();
            loadNextModule();
        }
    }

    /**
     * Steps one page back and wraps around. With 4 pictures, going back from index 0 lands on
     * index 3.
     */
    private void loadPreviousPicture() {
        if (mAdapter == null || mViewPager == null) {
            return;
        }
        int index = mViewPager.getCurrentItem();
        if (index <= 0) {
            index = mAdapter.getCount() - 1;
        }
        else {
            index--;
        }

        mViewPager.setCurrentItem(index);
    }

    /**
     * Steps one page forward and wraps around. With 4 pictures, going forward from index 3 lands
     * on index 0.
     */
    private void loadNextPicture() {
        if (mAdapter == null || mViewPager == null) {
            return;
        }
        int index = mViewPager.getCurrentItem();
        if (index >= mAdapter.getCount() -1) {
            index = 0;
        }
        else {
            index++;
        }
        mViewPager.setCurrentItem(index);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Seeking happens only when the thumb is released. The seekbar position is scaled to
     * milliseconds, with the timer preferred over the player. For example, progress 25 of a max of
     * 100 on an 8000 ms timer seeks to 2000 ms.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mPlayerSeekbar == null) return;
        if (mTimer != null) {
            seekTo(seekBar.getProgress() * mTimer.getLength() / mPlayerSeekbar.getMax());
        }
        else if (mMediaPlayer != null) {
            seekTo(seekBar.getProgress() * mMediaPlayer.getDuration() / mPlayerSeekbar.getMax());
        }
    }

    /**
     * Scales the position into the seekbar's range using float arithmetic. For example, 3000 of
     * 12000 ms on a max of 1000 gives 250. A max of 0 gives a float NaN or infinity instead of
     * throwing.
     */
    private void updateProgress(long position, long max) {
        updatePlayButton(false);
        if (mPlayerSeekbar != null) {
            int seekbarTime = (int)((float)position / (float)max * mPlayerSeekbar.getMax());
            mPlayerSeekbar.setProgress(seekbarTime);
        }
    }

    /**
     * The lookup assumes the list is sorted by time code. That holds because a timer, and
     * therefore this call from the polling task, exists only in time-code mode.
     */
    private void loadPicture(long elapsedTime) {
        if (elapsedTime < 0 || mPictures == null) {
            return;
        }
        Picture found = null;
        int index = -1;
        for (int i = 0; i < mPictures.size(); i++) {
            Picture pic = mPictures.get(i);
            // Pictures are sorted by time codes, and we want pictures that have a time code smaller
            // than elapsed time and that is the closest from elapsed time
            if (found == null || (elapsedTime >= pic.time && pic.time >= found.time)) {
                found = pic;
                index = i;
            }
        }
        // Moving the pager only when the index changes avoids re-setting the same page every 200
        // ms.
        if (index >= 0 && index != mPictureIndex) {
            mPictureIndex = index;
            mViewPager.setCurrentItem(mPictureIndex);
        }
    }

    /**
     * Each page is the inflated view itself, which is also the key the pager keeps for that page.
     * That is why isViewFromObject compares by identity and destroyItem removes the key as a view.
     * The fragment replaces mPictures directly and then calls notifyDataSetChanged.
     */
    public static class PicturePagerAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        public List<Picture> mPictures;

        public PicturePagerAdapter(Context context, ArrayList<Picture> pictures) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Builds one page from its picture. The image loads only if the picture's file resolves to
         * a resource, and the caption and credits are shown only when they are non-empty.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mLayoutInflater.inflate(R.layout.pager_picture_item, container, false);
            Picture picture = mPictures.get(position);
            TextView caption = (TextView) view.findViewById(R.id.caption);
            TextView credits = (TextView) view.findViewById(R.id.credits);
            ImageView image = (ImageView) view.findViewById(R.id.picture);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Resource resource = DataProvider.getResource(picture.file);
            if (resource != null) {
                ResourceLoader.loadPictureResource(mContext, resource, image);
            }
            if (!Strings.isNullOrEmpty(picture.caption)) {
                caption.setText(picture.caption);
                caption.setVisibility(View.VISIBLE);
                caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
            }
            if (!Strings.isNullOrEmpty(picture.credits)) {
                credits.setText(picture.credits);
                credits.setVisibility(View.VISIBLE);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
