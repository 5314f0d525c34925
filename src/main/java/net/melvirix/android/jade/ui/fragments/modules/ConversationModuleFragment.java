/*
 * Shows a module's dialogs one at a time over a background picture, moving forward on taps and
 * back on the back key. mIndex picks the current dialog. onResume and every index change reload
 * the background, but only when the resolved picture file differs, and rebuild the dialog view
 * inside the dialog container. onPause and teardown cancel pending loads, clear those views and
 * release the media player. Each dialog inflates a small or large layout, places it by gravity,
 * can download and play a sound, loads an icon with a bounce animation and fades in its text
 * bubble; a tap past the last dialog calls loadNextModule.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ConversationBounceAnimator;
import net.melvirix.android.jade.anim.FadeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ConversationModule;
import net.melvirix.android.jade.models.modules.Dialog;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Both the root view and each dialog's text view register this fragment as their click listener,
 * so a tap on either advances the conversation.
 */
public class ConversationModuleFragment extends ModuleFragment<ConversationModule> implements View.OnClickListener {

    private static final String TAG = ConversationModuleFragment.class.getSimpleName();
    /**
     * Position in mModule.dialogs. It is reset to 0 when the view is created and moved by onClick
     * and the back key; reads through get are wrapped in try/catch, so an out-of-range value shows
     * no dialog instead of crashing.
     */
    private int mIndex;
    /**
     * Path of the picture last requested for the background, used to skip reloading when the next
     * dialog resolves to the same file; releaseBackground nulls it so the next load always runs.
     */
    private String mBackground;
    /**
     * Player for the current dialog's sound, created in the download callback and released
     * whenever the dialog is replaced.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The three futures are kept only so that a newer request or a release can cancel them.
     */
    private Future mBackgroundRequest;
    private Future mSoundRequest;
    private Future mIconRequest;
    private FadeAnimator mFadeAnimator;
    private ConversationBounceAnimator mBounceAnimator;

    /**
     * The module travels in the arguments bundle under the key "module", so it is still there when
     * the fragment is recreated.
     */
    public static ModuleFragment newInstance(Module module) {
        ConversationModuleFragment fragment = new ConversationModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("module", module);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
        // A freshly created view always starts again at the first dialog.
        mIndex = 0;
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A background, music and dialog shown before a pause are torn down in onPause, so all of
        // them are rebuilt here from the current mIndex.
        loadBackground();
        playMusic();
        loadDialog();
    }

    @Override
    public void onPause() {
        releaseBackground();
        releaseDialog();
        releaseAudioPlayer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each release step checks for a null view or field, so running it again after onPause
        // does not fail.
        releaseBackground();
        releaseDialog();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        releaseBackground();
        releaseDialog();
        super.onDetach();
    }

    /**
     * Picks the current dialog's background if it names one, otherwise the module's. For example,
     * with module background "a", a dialog with background "b" gives resource b, and the next
     * dialog with an empty background falls back to a.
     */
    private void loadBackground() {
        ImageView background = null;
        Dialog current = null;
        try {
            // Throws if dialogs is null or mIndex is out of range; the catch leaves current null,
            // which selects the module background.
            current = mModule.dialogs.get(mIndex);
        }
        catch (Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }
        Resource resource = DataProvider.getResource(mModule.background);
        if(current != null && !Strings.isNullOrEmpty(current.background)) {
            resource = DataProvider.getResource(current.background);
        }

        String pictureFile = ResourceLoader.getBestAvailableResource(getContext(), resource);
        // The earlier request is cancelled before the new one starts, so a slow old load cannot
        // replace the newer picture.
        if(Strings.isNullOrEmpty(mBackground) || !mBackground.equals(pictureFile)) {
            if(mBackgroundRequest != null) {
                mBackgroundRequest.cancel(true);
            }
            // mBackground is updated even when no view or resource is available, so the same file
            // is not retried until releaseBackground clears it.
            mBackground = pictureFile;
            if(getView() != null) {
                background = (ImageView) getView().findViewById(R.id.background);
            }
            if (background != null && resource != null) {
                try {
                    mBackgroundRequest = ResourceLoader.loadPictureResource(getContext(), resource, background);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error loading background", e);
                }
            }
        }
    }

    /**
     * Cancels any in-flight load and blanks the image, then clears mBackground so the next
     * loadBackground reloads even an unchanged file.
     */
    private void releaseBackground() {
        if(mBackgroundRequest != null) {
            mBackgroundRequest.cancel(true);
        }
        ImageView background = null;
        if(getView() != null) {
            background = (ImageView) getView().findViewById(R.id.background);
        }
        if(background != null) {
            background.setImageBitmap(null);
        }
        mBackground = null;
    }

    private void loadDialog() {
        // Clearing first keeps at most one dialog view in the container and stops the previous
        // dialog's sound and animations.
        releaseDialog();
        if(mModule == null || mModule.dialogs == null) {
            return;
        }
        Dialog current = null;
        try {
            current = mModule.dialogs.get(mIndex);
        } catch(Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }
        if(current == null) {
            return;
        }
        // Only the exact string "large" picks the large layout; any other size, including null,
        // gets the small one.
        if ("large".equals(current.size)) {
            loadLargeDialog(current);
        }
        else {
            loadSmallDialog(current);
        }
    }

    /**
     * Needs the fragment view to exist, since getView() is dereferenced without a null check.
     */
    private void loadSmallDialog(Dialog dialog) {
        if(dialog == null) {
            return;
        }

        int dialogAlignment = dialog.getAlignment();
        // A missing part of the gravity is filled with START or TOP. For example, an alignment of
        // just BOTTOM has no horizontal bits, so it becomes BOTTOM|START, while LEFT already
        // matches the relative mask and is kept.
        if((dialogAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            dialogAlignment |= Gravity.START;
        }
        if((dialogAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            dialogAlignment |= Gravity.TOP;
        }
        int dialogPosition = dialog.getPosition();
        if((dialogPosition & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            dialogPosition |= Gravity.START;
        }
        if((dialogPosition & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            dialogPosition |= Gravity.TOP;
        }

        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        // Resolves the position's START/END against the fragment's layout direction, so START
        // becomes RIGHT in a right-to-left layout; this value chooses the side, not the text
        // alignment.
        int absoluteDialogAlignment = GravityCompat.getAbsoluteGravity(dialogPosition, layoutDirection);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout container = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
        // Inflating with the container but without attaching gives the view CoordinatorLayout
        // params, which the cast below relies on.
        View layout = inflater.inflate(R.layout.dialog_small, container, false);
        ImageView icon = (ImageView) layout.findViewById(R.id.dialog_icon);
        TextView text = (TextView) layout.findViewById(R.id.dialog_text);
        CardView bubble = (CardView) layout.findViewById(R.id.dialog_bubble);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.gravity = dialogPosition;
        layout.setLayoutParams(layoutParams);
        container.addView(layout);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        // On the right side the row is mirrored so the icon sits at the right edge and the dialog
        // slides in from the right; every other value keeps left-to-right with the left slide.
        switch (absoluteDialogAlignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
            case Gravity.END:
                ViewCompat.setLayoutDirection(layout, ViewCompat.LAYOUT_DIRECTION_RTL);
                icon.setScaleType(ImageView.ScaleType.FIT_END);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                break;
            case Gravity.LEFT:
            case Gravity.START:
            default:
                ViewCompat.setLayoutDirection(layout, ViewCompat.LAYOUT_DIRECTION_LTR);
                icon.setScaleType(ImageView.ScaleType.FIT_START);
                break;
        }
        // The text keeps the fragment's own direction, so mirroring the row does not reverse how
        // the text reads.
        ViewCompat.setLayoutDirection(text, layoutDirection);

        LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        // Only TOP keeps the icon at the top; BOTTOM, CENTER_VERTICAL and any other value pin it
        // to the bottom.
        switch (absoluteDialogAlignment & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                iconLayoutParams.gravity = Gravity.TOP;
                break;
            case Gravity.BOTTOM:
            default:
                iconLayoutParams.gravity = Gravity.BOTTOM;
                break;
        }
        icon.setLayoutParams(iconLayoutParams);

        if(!Strings.isNullOrEmpty(dialog.sound)) {
            // The previous player is released before the download starts; the callback ignores the
            // exception, so a failed download simply leaves no player.
            releaseMediaPlayer();
            final String src = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), src).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                if(result != null) {
                    // MediaPlayer.create returns null when it cannot open the file, and
                    // startPlayer skips a null player.
                    mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
                    startPlayer();
                }
                }});
        }

        // The earlier bounce animator is released before a new one may be created for this icon.
        releaseAnimator();

        if(!Strings.isNullOrEmpty(dialog.icon)) {
            final String src = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));
            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), src, icon);
            icon.setVisibility(View.VISIBLE);
            mBounceAnimator = new ConversationBounceAnimator(icon);
            mBounceAnimator.start();
        }
        else {
            icon.setVisibility(View.GONE);
        }
        // The bubble stays hidden unless the dialog has text; it is shown further down, just
        // before the fade starts.
        bubble.setVisibility(View.GONE);

        Theme theme = Theme.getInstance();
        theme.apply(text);
        MarkdownUtils.applyMarkdown(text, dialog.text);
        text.setMovementMethod(LinkMovementMethod.getInstance());

        int textColor = theme.colorDialogText;
        if(!Strings.isNullOrEmpty(dialog.textColor)) {
            // Color.parseColor throws IllegalArgumentException for an unknown string, so an
            // invalid value is logged and the theme color stays; "#FF0000" would give red.
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        text.setTextColor(textColor);
        text.setGravity(dialogAlignment);
        text.setOnClickListener(this);

        int backgroundColor = theme.colorDialogBackground;
        if(!Strings.isNullOrEmpty(dialog.backgroundColor)) {
            try {
                backgroundColor = Color.parseColor(dialog.backgroundColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        bubble.setCardBackgroundColor(backgroundColor);
        // Uses the left or right slide chosen above by side.
        if(dialog.animate) {
            layout.startAnimation(animation);
        }
        if(!Strings.isNullOrEmpty(dialog.text)) {
            bubble.setVisibility(View.VISIBLE);
        }

        // The running fade is stopped before its replacement starts on the new bubble.
        if(mFadeAnimator != null) {
            mFadeAnimator.stop();
        }
        mFadeAnimator = new FadeAnimator(bubble);
        mFadeAnimator.fadeIn();
    }

    /**
     * Follows the same steps as loadSmallDialog, but the large layout places the icon in a
     * FrameLayout corner instead of mirroring the row's direction.
     */
    private void loadLargeDialog(Dialog dialog) {
        if(dialog == null) {
            return;
        }

        int dialogAlignment = dialog.getAlignment();
        if((dialogAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            dialogAlignment |= Gravity.START;
        }
        if((dialogAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            dialogAlignment |= Gravity.TOP;
        }
        int dialogPosition = dialog.getPosition();
        if((dialogPosition & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            dialogPosition |= Gravity.START;
        }
        if((dialogPosition & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            dialogPosition |= Gravity.TOP;
        }

        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        int absoluteDialogAlignment = GravityCompat.getAbsoluteGravity(dialogPosition, layoutDirection);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout container = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
        View layout = inflater.inflate(R.layout.dialog_large, container, false);
        ImageView icon = (ImageView) layout.findViewById(R.id.dialog_icon);
        TextView text = (TextView) layout.findViewById(R.id.dialog_text);
        CardView bubble = (CardView) layout.findViewById(R.id.dialog_bubble);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.gravity = dialogPosition;
        layout.setLayoutParams(layoutParams);
        container.addView(layout);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
        // The icon is always pinned to the bottom and to the left or right edge by side; right
        // also selects the slide from the right.
        switch(absoluteDialogAlignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
            case Gravity.END:
                iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                break;
            case Gravity.LEFT:
            case Gravity.START:
            default:
                iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
        }
        icon.setLayoutParams(iconLayoutParams);
        ViewCompat.setLayoutDirection(text, layoutDirection);

        if(!Strings.isNullOrEmpty(dialog.sound)) {
            releaseMediaPlayer();
            final String src = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), src).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    if(result != null) {
                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
                        startPlayer();
                    }
                }});
        }

        releaseAnimator();

        if(!Strings.isNullOrEmpty(dialog.icon)) {
            final String src = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));
            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), src, icon);
            icon.setVisibility(View.VISIBLE);
            mBounceAnimator = new ConversationBounceAnimator(icon);
            mBounceAnimator.start();
        }
        else {
            icon.setVisibility(View.GONE);
        }
        bubble.setVisibility(View.GONE);

        Theme theme = Theme.getInstance();
        theme.apply(text);
        MarkdownUtils.applyMarkdown(text, dialog.text);
        text.setMovementMethod(LinkMovementMethod.getInstance());

        int textColor = theme.colorDialogText;
        if(!Strings.isNullOrEmpty(dialog.textColor)) {
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        text.setTextColor(textColor);
        text.setGravity(dialogAlignment);
        text.setOnClickListener(this);

        int backgroundColor = theme.colorDialogBackground;
        if(!Strings.isNullOrEmpty(dialog.backgroundColor)) {
            try {
                backgroundColor = Color.parseColor(dialog.backgroundColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        bubble.setCardBackgroundColor(backgroundColor);
        if(dialog.animate) {
            layout.startAnimation(animation);
        }
        if(!Strings.isNullOrEmpty(dialog.text)) {
            bubble.setVisibility(View.VISIBLE);
        }

        if(mFadeAnimator != null) {
            mFadeAnimator.stop();
        }
        mFadeAnimator = new FadeAnimator(bubble);
        mFadeAnimator.fadeIn();
    }

    private void releaseDialog() {
        // Pending sound and icon loads are cancelled before their views are removed from the
        // container.
        cancelPendingRequests();
        releaseAnimator();
        ViewGroup container = null;
        if(getView() != null) {
            container = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
        }
        if(container != null) {
            container.removeAllViews();
        }
        releaseMediaPlayer();
    }

    /**
     * Nulls the field after releasing it, so a second call does nothing.
     */
    private void releaseAnimator() {
        if(mBounceAnimator != null) {
            mBounceAnimator.release();
            mBounceAnimator = null;
        }
    }

    private void cancelPendingRequests() {
        if(mSoundRequest != null) {
            mSoundRequest.cancel(true);
        }
        if(mIconRequest != null) {
            mIconRequest.cancel(true);
        }
    }

    private void startPlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private void pausePlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * The player is stopped, released and nulled, so a later startPlayer or pausePlayer does
     * nothing.
     */
    private void releaseMediaPlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {
        // At or past the last index the module ends. With three dialogs, mIndex 2 satisfies 2 >= 2
        // and moves to the next module, while mIndex 1 advances to dialog 2; an empty list gives 0
        // >= -1 and also ends.
        if(mModule == null || mModule.dialogs == null || mIndex >= mModule.dialogs.size() - 1) {
            loadNextModule();
            return;
        }
        mIndex++;
        // The background is reloaded before the dialog, and only changes if the new dialog
        // resolves to a different file.
        loadBackground();
        loadDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key steps to the previous dialog and consumes the event; at the first
                // dialog it falls out of the switch to the superclass.
                if (mIndex > 0) {
                    mIndex--;
                    loadBackground();
                    loadDialog();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A long press on back behaves like a single press, stepping back one dialog and
                // consuming the event.
                if(mIndex > 0) {
                    mIndex--;
                    loadBackground();
                    loadDialog();
                    return true;
                }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
