/*
 * Base fragment for every module screen. It recovers the module from saved state or arguments,
 * locks orientation and owns a Handler, a SoundPlayer and an AudioPlayer across the view
 * lifecycle. Navigation and queued actions go to the host through Callbacks; a shared no-op
 * implementation stands in whenever the host does not provide one. Subclasses inflate their own
 * layout, call super.onViewCreated first so the players and tool button exist, and finish through
 * loadNextModule. Delayed audio downloads are tied to a stop counter, so a release makes any
 * download still in flight play nothing.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ModuleFragment<E extends Module> extends Fragment {

    private static final String TAG = "ModuleFragment";

    public static final String STATE_MODULE = "module";


    /**
     * Null until onCreate restores it; several members, such as canGoBack and playMusic,
     * dereference it without a check.
     */
    public E mModule = null;

    protected SoundPlayer mSoundPlayer;
    protected AudioPlayer mAudioPlayer;

    protected FloatingActionButton mFabTool;
    protected ClickMeAnimator mFabToolAnimator;
    protected Handler mHandler;
    protected Callbacks mCallbacks;
    /**
     * Kept from the configuration in onCreate and updated in onConfigurationChanged.
     */
    protected boolean mIsLandscape;
    /**
     * A generation counter that releaseAudioPlayer bumps on each release. playAudio captures it
     * before downloading and plays only if it is unchanged. For example, with 3 captured, a
     * release that moves it to 4 before the file arrives makes the finished download play nothing.
     */
    protected int mAudioStopCount;

    /**
     * A no-op host with zero scores, so code calling mCallbacks never needs a null check before
     * attachment, after detachment, or when the activity does not implement Callbacks.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void loadNextModule() {
        }

        @Override
        public void handlePendingActions() {
        }

        @Override
        public Pair<Integer, Integer> getScore() {
            return new Pair<>(0, 0);
        }

        @Override
        public Pair<Integer, Integer> getTotalScore() {
            return new Pair<>(0, 0);
        }
    };

    /**
     * The module is put into the arguments rather than passed to a constructor, so the framework
     * can recreate the fragment and onCreate can read it back.
     */
    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new ModuleFragment();

        Bundle args = new Bundle();
        args.putParcelable(STATE_MODULE, module);
        fragment.setArguments(args);
        return fragment;
    }

    public ModuleFragment() {
        mCallbacks = sCallbacks;
    }

    /**
     * Saved state has priority: once a saved bundle exists, the arguments are not consulted, even
     * if the bundle lacks the module key.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_MODULE)) {
                mModule = savedInstanceState.getParcelable(STATE_MODULE);
            }
        }
        else if (getArguments() != null && getArguments().containsKey(STATE_MODULE)) {
            mModule = getArguments().getParcelable(STATE_MODULE);
        }

        // Makes the hardware volume keys control the music stream used by both players.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Runs on every creation; the base version locks portrait, and subclasses may override
        // setOrientation.
        setOrientation();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler and sound player are recreated each time the view is created, and the audio
        // player is created once. They are released in loadNextModule(), onDetach() and onDestroy().
        mHandler = new Handler();
        // Any sound player left from an earlier view is released before a new one replaces it. The
        // audio player is kept if it already exists, because releaseAudioPlayer only stops it and
        // never clears the field.
        releaseSoundPlayer();
        mSoundPlayer = new SoundPlayer(getActivity().getApplicationContext(), AudioManager.STREAM_MUSIC, 10);
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(getActivity().getApplicationContext());
        }

        updateActionBar();

        mFabTool = view.findViewById(R.id.fab_tool);

        // Layouts without a fab_tool view skip the button; the first click stops its attention
        // animation before running the tool action.
        if (mFabTool != null) {
            mFabToolAnimator = new ClickMeAnimator(mFabTool);
            mFabTool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mFabToolAnimator != null) {
                        mFabToolAnimator.release();
                    }
                    onToolButtonClick();
                }
            });
        }
        if (mFabToolAnimator != null) {
            mFabToolAnimator.start();
        }

        // The tool button needs module data, so it is skipped when no module was restored.
        if (mModule != null) {
            loadToolButton();
        }

        // These sounds are loaded in advance; playSound also loads any other sound on first use.
        mSoundPlayer.loadSound(R.raw.timer_tick);
        mSoundPlayer.loadSound(R.raw.buzzer);
        mSoundPlayer.loadSound(R.raw.score_ring);
    }

    protected void applyTheme() {
        Theme.getInstance().apply(mFabTool);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the flag and the title are refreshed here; setActionBarTitle reads the current
        // configuration itself rather than this flag.
        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateActionBar();
    }

    protected void setOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onSaveInstanceState(Bundle newState) {
        super.onSaveInstanceState(newState);

        if (mModule != null) {
            newState.putParcelable(STATE_MODULE, mModule);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
        else {
            mCallbacks = sCallbacks;
        }
    }

    @Override
    public void onDetach() {
        releaseSoundPlayer();
        releaseAudioPlayer();
        mCallbacks = sCallbacks;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        releaseSoundPlayer();
        releaseAudioPlayer();
        if (mFabToolAnimator != null) {
            mFabToolAnimator.release();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();

        System.gc();
    }

    protected void updateActionBar() {
        setActionBarTitle(mModule != null ? mModule.title : null);
    }

    /**
     * The title appears only in portrait and only when it is non-empty, rendered from Markdown.
     * Landscape or an empty title hides the bar. Failures, such as an activity without a support
     * action bar, are logged instead of thrown.
     */
    protected void setActionBarTitle(String title) {
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        int orientation = getResources().getConfiguration().orientation;

        try {
            if (orientation == Configuration.ORIENTATION_PORTRAIT && !Strings.isNullOrEmpty(title)) {
                activity.getSupportActionBar().setTitle(MarkdownUtils.parseMarkdownToSpan(title));
                activity.getSupportActionBar().show();
            }
            else {
                activity.getSupportActionBar().hide();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Error while handling toolbar", ex);
        }
    }

    /**
     * The button is shown as soon as the module defines a tool button. Its icon arrives
     * asynchronously and is applied only if the bitmap loads, so a failed load leaves the default
     * image.
     */
    private void loadToolButton() {
        if (mFabTool != null && mModule.toolButton != null) {
            if (!Strings.isNullOrEmpty(mModule.toolButton.icon)) {
                Resource toolIcon = DataProvider.getResource(mModule.toolButton.icon);
                String iconPath = ResourceLoader.getBestAvailableResource(getActivity(), toolIcon);
                ResourceLoader.loadBitmap(getActivity(), iconPath).setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (result != null) {
                            mFabTool.setImageBitmap(result);
                        }
                    }
                });
            }
            displayToolButton();
        }
    }

    private void displayToolButton() {
        mFabTool.show();

        // extra_ui is optional in the layout, and it is revealed together with the tool button.
        View view = getView().findViewById(R.id.extra_ui);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tool button's single action is wrapped in a list and passed to handleActions; a tool
     * button without an action does nothing.
     */
    private void onToolButtonClick() {
        ArrayList<Action> actionsToExecute;
        if (mModule.toolButton != null) {
            actionsToExecute = new ArrayList<>();
            if (mModule.toolButton.action != null) {
                actionsToExecute.add(mModule.toolButton.action);
                handleActions(actionsToExecute);
            }
        }
    }

    /**
     * The resource id is resolved to the best available path. With no path nothing plays;
     * otherwise the file is downloaded and then played, subject to the stop-counter check.
     */
    protected void playAudio(String soundId, final boolean loop) {

        final Resource sound = DataProvider.getResource(soundId);
        String bestAudioPath = ResourceLoader.getBestAvailableResource(getActivity(), sound);
        if (bestAudioPath != null) {
            final int stopCount = mAudioStopCount;
            ResourceLoader.downloadFile(getActivity(), bestAudioPath).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    if (e != null) {
                        Log.e(TAG, "Error loading sound", e);
                    }
                    if (result != null && stopCount == mAudioStopCount) {
                        try {
                            mAudioPlayer.playTrack(Uri.fromFile(result), loop);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Error playing sound", ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Plays a bundled raw resource directly, without a download or a stop-counter check.
     */
    protected void playAudio(int soundId, final boolean loop) {
        try {
            mAudioPlayer.playTrack(soundId, loop);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error playing sound", ex);
        }
    }

    protected void playSound(int soundId) {
        playSound(soundId, 1);
    }

    /**
     * The sound player is null between a release and the next onViewCreated; that case, like any
     * other failure, is logged rather than thrown.
     */
    protected void playSound(int soundId, float volume) {
        try {
            if (!mSoundPlayer.isSoundLoaded(soundId)) {
                mSoundPlayer.loadSound(soundId);
            }
            mSoundPlayer.play(soundId, volume);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error playing sound", ex);
        }
    }

    protected void playMusic() {
        if (!Strings.isNullOrEmpty(mModule.music)) {
            playAudio(mModule.music, true);
        }
    }

    protected void releaseSoundPlayer() {
        if (mSoundPlayer != null) {
            try {
                mSoundPlayer.release();
            }
            catch (Exception ex) {
                Log.e(TAG, "Error releasing sound player", ex);
            }
            mSoundPlayer = null;
        }
    }

    /**
     * The counter is bumped before stopping, so downloads still pending are also dropped. The
     * player instance stays alive for reuse.
     */
    protected void releaseAudioPlayer() {
        mAudioStopCount++;
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.stopAll();
            }
            catch (Exception ex) {
                Log.e(TAG, "Error releasing audio player", ex);
            }
        }
    }

    /**
     * Pending handler posts are cancelled and both players are stopped before the host switches
     * modules, so nothing from this module fires afterwards.
     */
    public void loadNextModule() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        releaseSoundPlayer();
        releaseAudioPlayer();

        mCallbacks.loadNextModule();
    }

    /**
     * New actions are inserted at the head of the shared queue, so they run before older pending
     * ones; for example, pending [A, B] with new [C] becomes [C, A, B]. The queue is stored,
     * filtered, stored again and then handed to the host.
     */
    protected void handleActions(ArrayList<Action> actions) {

        // Add new actions to queue
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        pendingActions.addAll(0, actions);
        // Save actions to provider
        DataProvider.setPendingActions(pendingActions);

        // Handle actions that can be handled at the module level
        // Remove actions handled locally
        Iterator<Action> actionIterator = pendingActions.iterator();
        while (actionIterator.hasNext()) {
            Action action = actionIterator.next();
            // Null entries are dropped. play_sound actions play their sound once, without looping,
            // and are consumed here. Every other action type stays queued for the host's
            // handlePendingActions.
            if (action == null) {
                actionIterator.remove();
            }
            else if ("play_sound".equals(action.type)) {
                if (!Strings.isNullOrEmpty(action.sound)) {
                    playAudio(action.sound, false);
                }
                actionIterator.remove();
            }
        }

        // Save actions to provider
        DataProvider.setPendingActions(pendingActions);

        // Pass on actions to the player activity
        mCallbacks.handlePendingActions();
    }

    public boolean canGoBack() {
        return mModule.canGoBack;
    }

    /**
     * Returning true consumes the back key when the module forbids going back; false lets the host
     * handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !canGoBack()) {
            return true;
        }
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !canGoBack()) {
            return true;
        }
        return false;
    }


    /**
     * Implemented by the hosting activity; onAttach uses it only when the context implements this
     * interface.
     */
    public interface Callbacks {

        void loadNextModule();

        void handlePendingActions();

        Pair<Integer, Integer> getScore();

        Pair<Integer, Integer> getTotalScore();
    }

}
