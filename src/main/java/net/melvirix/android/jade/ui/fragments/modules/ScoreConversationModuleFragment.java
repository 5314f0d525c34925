/*
 * Shows a result screen at the end of a module: when the view is created it works out a score
 * headline and result sound from the module's score type. On each resume it loads a background,
 * calls playMusic and shows the dialog at mIndex from the module's dialog list. Taps on the root
 * view or on the dialog text move mIndex forward and reload background and dialog; after the last
 * dialog they call loadNextModule, and the back key steps back. The download futures, animators
 * and media player are fields shared by the load and release methods, so every load first releases
 * what the previous dialog left behind.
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
import android.util.Pair;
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
import net.melvirix.android.jade.models.modules.Dialog;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ScoreConversationModuleFragment extends ModuleFragment<ScoreConversationModule> implements View.OnClickListener
{
	/**
	 * Log tag used for every error logged in this class.
	 */
	private static final String TAG = ScoreConversationModuleFragment.class.getSimpleName();

	/**
	 * Player for the current dialog's sound. It is created only in a download callback and set
	 * back to null by releaseMediaPlayer, so it stays null for dialogs without a sound.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Pending sound and icon downloads for the shown dialog, cancelled together by
	 * cancelPendingRequests.
	 */
	private Future mSoundRequest;
	private Future mIconRequest;
	/**
	 * Pending background image load, cancelled before a new background is requested and in
	 * releaseBackground.
	 */
	private Future mBackgroundRequest;
	/**
	 * Set only while the shown dialog has an icon; releaseAnimator releases it and resets it to
	 * null.
	 */
	private ConversationBounceAnimator mBounceAnimator;
	private FadeAnimator mFadeAnimator;
	/**
	 * Resolved path of the background now shown. loadBackground compares against it to skip
	 * reloading, and releaseBackground clears it so the next load always runs.
	 */
	private String mBackground;
	/**
	 * Position in mModule.dialogs. onViewCreated resets it to 0, and onClick and the back key keep
	 * it between 0 and size - 1.
	 */
	private int mIndex;

	public static ModuleFragment newInstance(Module module)
	{
		ScoreConversationModuleFragment fragment = new ScoreConversationModuleFragment();

		Bundle args = new Bundle();
		// The module travels in the arguments bundle, which the framework keeps when it re-creates
		// the fragment.
		args.putParcelable("module", module);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is not attached here because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_score_conversation_module, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Taps anywhere on the screen advance the conversation, the same as taps on the dialog
		// text.
		view.setOnClickListener(this);

		// Starts at the first dialog, which onResume then shows. The score is computed once per
		// view creation, not on every resume.
		mIndex = 0;
		loadScore();

		applyTheme();
	}

	//region Life-cycle

	@Override
	public void onResume()
	{
		// Both loads read mIndex, so a resumed fragment shows the same dialog and background it
		// had before pausing.
		super.onResume();
		loadBackground();
		playMusic();
		loadDialog();
	}

	@Override
	public void onPause()
	{
		// The background, dialog views, downloads and players are freed while the fragment is not
		// visible, and onResume rebuilds them.
		releaseBackground();
		releaseDialog();
		releaseAudioPlayer();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// onDestroy and onDetach repeat the releases. Each release method checks for a missing
		// view and null fields, so running it again after onPause only cancels and clears again.
		releaseBackground();
		releaseDialog();
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		releaseBackground();
		releaseDialog();
		super.onDetach();
	}

	//endregion

	//region Dialogs

	private void loadBackground()
	{
		Dialog dialog = null;

		// An index outside the list is caught and logged, leaving dialog null so the module's own
		// background is used.
		try
		{
			dialog = mModule.dialogs.get(mIndex);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error loading dialog", e);
		}

		// The module background is the default, and a dialog overrides it only with a non-empty
		// value. For example, a dialog whose background is "" keeps the module background.
		Resource resource = DataProvider.getResource(mModule.background);
		if (dialog != null && !Strings.isNullOrEmpty(dialog.background))
		    resource = DataProvider.getResource(dialog.background);
		// The resolved path is used only to detect a change; the image itself is loaded from the
		// resource object.
		String cur = ResourceLoader.getBestAvailableResource(getContext(), resource);

		// The image is requested only when the path differs, so stepping between dialogs that
		// share a background keeps the current image without a new request.
		if (Strings.isNullOrEmpty(mBackground) || !mBackground.equals(cur))
		{
			// An earlier image load that is still in flight is abandoned before the new one
			// starts.
			if (mBackgroundRequest != null)
				mBackgroundRequest.cancel(true);

			mBackground = cur;

			ImageView imageView = null;
			if (getView() != null)
				imageView = (ImageView) getView().findViewById(R.id.background);

			if (imageView != null && resource != null)
			{
				try
				{
					mBackgroundRequest = ResourceLoader.loadPictureResource(getContext(), resource, imageView);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error loading background", e);
				}
			}
		}
	}

	/**
	 * Cancels the image load, clears the bitmap and forgets the path, so the next loadBackground
	 * reloads even an unchanged background.
	 */
	private void releaseBackground()
	{
		if (mBackgroundRequest != null)
			mBackgroundRequest.cancel(true);

		ImageView imageView = null;
		if (getView() != null)
			imageView = (ImageView) getView().findViewById(R.id.background);
		if (imageView != null)
			imageView.setImageBitmap(null);
		mBackground = null;
	}

	/**
	 * There are three cases. "experience" and "track" show the stored total (the experience score
	 * or the current track's score) plus the first value of getTotalScore; the "track" case does
	 * nothing if the track is missing. Any other type rates the ratio of correct answers to total
	 * answers from getScore.
	 */
	private void loadScore()
	{
		if ("experience".equals(mModule.scoreType))
		{
			int score = DataProvider.getScore();
			Pair<Integer, Integer> currentScore = mCallbacks.getTotalScore();
			if (currentScore != null)
				score += currentScore.first;
			setActionBarTitle(getString(R.string.score_template, score));
			playAudio(R.raw.result_good, false);
		}
		else if ("track".equals(mModule.scoreType))
		{
			String trackId = DataProvider.getCurrentTrack();
			Track track = DataProvider.getTrack(trackId);
			if (track != null)
			{
				int score = track.score;
				Pair<Integer, Integer> currentScore = mCallbacks.getTotalScore();
				if (currentScore != null)
					score += currentScore.first;
				setActionBarTitle(getString(R.string.score_template, score));
				playAudio(R.raw.result_good, false);
			}
		}
		else
		{
			Pair<Integer, Integer> score = mCallbacks.getScore();
			// The float cast keeps the division from truncating, and max(…, 1) avoids a division
			// by zero. For example, 6 of 8 gives 0.75 (good), 3 of 8 gives 0.375 (average), and 0
			// of 0 becomes 0 / 1 = 0 (bad).
			float percent = (float) score.first / Math.max(score.second, 1);
			if (percent >= 0.75f)
			{
				setActionBarTitle(getString(R.string.score_result_good_title));
				playAudio(R.raw.result_good, false);
			}
			else if (percent >= 0.33f)
			{
				setActionBarTitle(getString(R.string.score_result_average_title));
				playAudio(R.raw.result_average, false);
			}
			else
			{
				setActionBarTitle(getString(R.string.score_result_bad_title));
				playAudio(R.raw.result_bad, false);
			}
		}
	}

	/**
	 * Load the dialog at the current index.
	 */
	private void loadDialog()
	{
		// Clears the previous dialog's views, downloads, animator and player before anything new
		// is added, so only one dialog is ever on screen.
		releaseDialog();

		// With no dialogs the container is left empty after the release above.
		if (mModule == null || mModule.dialogs == null || mModule.dialogs.size() == 0)
		{
		    return;
		}

		Dialog dialog = null;

		try
		{
			dialog = mModule.dialogs.get(mIndex);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error loading dialog", e);
		}

		if (dialog == null)
		{
			return;
		}

		// "large".equals also handles a null size, which falls through to the small layout like
		// any other value.
		if ("large".equals(dialog.size))
		{
			loadLargeDialog(dialog);
		}
		else
		{
			loadSmallDialog(dialog);
		}
	}

	@SuppressWarnings("deprecation")
	private void loadSmallDialog(Dialog dialog)
	{
		if (dialog == null)
		{
			return;
		}

		// Missing parts of the gravity are filled in: no horizontal part adds START, and no
		// vertical part adds TOP. For example, CENTER_VERTICAL becomes CENTER_VERTICAL | START,
		// while CENTER_HORIZONTAL keeps its horizontal part and gains TOP.
		int horizontalAlignment = dialog.getAlignment();
		if ((horizontalAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			horizontalAlignment |= Gravity.START;
		if ((horizontalAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			horizontalAlignment |= Gravity.TOP;

		// The position is the bubble's placement inside the container and gets the same START/TOP
		// defaults.
		int verticalAlignment = dialog.getPosition();
		if ((verticalAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			verticalAlignment |= Gravity.START;
		if ((verticalAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			verticalAlignment |= Gravity.TOP;

		int direction = ViewCompat.getLayoutDirection(getView());
		// START and END are resolved to LEFT and RIGHT using the fragment view's direction, so in
		// a right-to-left layout START counts as right below.
		int absoluteGravity = GravityCompat.getAbsoluteGravity(verticalAlignment, direction);

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		CoordinatorLayout dialogContainer = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
		// Inflating against the container gives the component CoordinatorLayout layout params,
		// which the cast after addView relies on.
		View component = layoutInflater.inflate(R.layout.dialog_small, dialogContainer, false);

		ImageView iconView = (ImageView) component.findViewById(R.id.dialog_icon);
		TextView textView = (TextView) component.findViewById(R.id.dialog_text);
		CardView cardView = (CardView) component.findViewById(R.id.dialog_bubble);

		dialogContainer.addView(component);
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) component.getLayoutParams();
		layoutParams.gravity = verticalAlignment;
		component.setLayoutParams(layoutParams);

		// Slides in from the left by default; a right-justified bubble replaces this with the
		// right-hand animation.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

		int justification = absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		// For a right-justified bubble the component is forced to RTL so its contents mirror, and
		// the icon is drawn at the end of its bounds.
		if (justification == Gravity.RIGHT || justification == Gravity.END)
		{
			ViewCompat.setLayoutDirection(component, ViewCompat.LAYOUT_DIRECTION_RTL);
			iconView.setScaleType(ImageView.ScaleType.FIT_END);
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		}
		else
		{
			ViewCompat.setLayoutDirection(component, ViewCompat.LAYOUT_DIRECTION_LTR);
			iconView.setScaleType(ImageView.ScaleType.FIT_START);
		}

		// The text keeps the fragment's own direction, whatever direction was forced on the
		// component above.
		ViewCompat.setLayoutDirection(textView, direction);

		LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
		// The icon sits at the bottom unless the bubble is placed at the top. For example, a
		// BOTTOM or CENTER_VERTICAL position both align the icon to the bottom.
		if ((absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP)
		    iconLayoutParams.gravity =  Gravity.BOTTOM;
		else
		    iconLayoutParams.gravity = Gravity.TOP;
		iconView.setLayoutParams(iconLayoutParams);

		// Download and load sound
		if (!Strings.isNullOrEmpty(dialog.sound))
		{
			// The previous player is released before the download starts. When the download
			// finishes the callback creates and starts a new player, and a failed download (null
			// file) plays nothing.
			releaseMediaPlayer();
			String cur = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
			mSoundRequest = ResourceLoader.downloadFile(getActivity(), cur).setCallback(new FutureCallback<File>()
			{
				@Override
				public void onCompleted(Exception e, File result)
				{
					if (result != null)
					{
						mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
						startPlayer();
					}
				}
			});
		}

		// Download and load icon
		releaseAnimator();
		// The animator was released just above, so at most one icon bounce runs at a time.
		if (!Strings.isNullOrEmpty(dialog.icon))
		{
			String cur = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));
			mIconRequest = ResourceLoader.loadPictureFile(getActivity(), cur, iconView);
			iconView.setVisibility(View.VISIBLE);

			mBounceAnimator = new ConversationBounceAnimator(iconView);
			mBounceAnimator.start();
		}
		else
		{
			iconView.setVisibility(View.GONE);
		}

		// Load text
		cardView.setVisibility(View.GONE);
		// The card stays hidden until the text is known to be non-empty, and the fade-in below
		// then runs on it.
		Theme.getInstance().apply(textView);
		MarkdownUtils.applyMarkdown(textView, dialog.text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		int textColor = Theme.getInstance().colorDialogText;
		if (!Strings.isNullOrEmpty(dialog.textColor))
		{
			try
			{
				// parseColor throws on unrecognised strings; the error is logged and the theme
				// colour is kept. For example, "#FF0000" is used, while "reddish" falls back to
				// the theme.
				textColor = Color.parseColor(dialog.textColor);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}
		textView.setTextColor(textColor);
		// The text gravity carries both parts of the alignment, with the same defaults as above.
		textView.setGravity(horizontalAlignment);
		// The text gets the same listener as the root view, so taps on it also advance the
		// conversation.
		textView.setOnClickListener(this);

		// Change the text background color
		int bgColor = Theme.getInstance().colorDialogBackground;
		if (!Strings.isNullOrEmpty(dialog.backgroundColor))
		{
			try
			{
				bgColor = Color.parseColor(dialog.backgroundColor);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}
		cardView.setCardBackgroundColor(bgColor);

		// Run animation
		if (dialog.animate)
			component.startAnimation(anim);

		// Show text
		if (!Strings.isNullOrEmpty(dialog.text))
			cardView.setVisibility(View.VISIBLE);

		// Animate text
		if (mFadeAnimator != null)
			mFadeAnimator.stop();
		// The previous fade is stopped above, so only the new card is animated.
		mFadeAnimator = new FadeAnimator(cardView);

		mFadeAnimator.fadeIn();
	}

	/**
	 * Builds the large layout with the same steps as the small one, except that the icon is placed
	 * in the bottom corner on the bubble's side and the component's own layout direction is left
	 * unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void loadLargeDialog(Dialog dialog)
	{
		if (dialog == null)
		{
			return;
		}

		int horizontalAlignment = dialog.getAlignment();
		if ((horizontalAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			horizontalAlignment |= Gravity.START;
		if ((horizontalAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			horizontalAlignment |= Gravity.TOP;

		int verticalAlignment = dialog.getPosition();
		if ((verticalAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			verticalAlignment |= Gravity.START;
		if ((verticalAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			verticalAlignment |= Gravity.TOP;

		int direction = ViewCompat.getLayoutDirection(getView());
		int absoluteGravity = GravityCompat.getAbsoluteGravity(verticalAlignment, direction);

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		CoordinatorLayout dialogContainer = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
		View component = layoutInflater.inflate(R.layout.dialog_large, dialogContainer, false);

		ImageView iconView = (ImageView) component.findViewById(R.id.dialog_icon);
		TextView textView = (TextView) component.findViewById(R.id.dialog_text);
		CardView cardView = (CardView) component.findViewById(R.id.dialog_bubble);

		dialogContainer.addView(component);
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) component.getLayoutParams();
		layoutParams.gravity = verticalAlignment;
		component.setLayoutParams(layoutParams);

		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();

		int justification = absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		// A bubble justified to the right puts the icon at the bottom-right and slides in from the
		// right; every other justification uses bottom-left and slides in from the left.
		if (justification == Gravity.RIGHT || justification == Gravity.END)
		{
			iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		}
		else
		{
			iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		}
		iconView.setLayoutParams(iconLayoutParams);

		ViewCompat.setLayoutDirection(textView, direction);

		// Download and load sound
		if (!Strings.isNullOrEmpty(dialog.sound))
		{
			releaseMediaPlayer();
			String cur = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
			mSoundRequest = ResourceLoader.downloadFile(getActivity(), cur).setCallback(new FutureCallback<File>()
			{
				@Override
				public void onCompleted(Exception e, File result)
				{
					if (result != null)
					{
						mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
						startPlayer();
					}
				}
			});
		}

		// Download and load icon
		releaseAnimator();
		if (!Strings.isNullOrEmpty(dialog.icon))
		{
			String cur = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));
			mIconRequest = ResourceLoader.loadPictureFile(getActivity(), cur, iconView);
			iconView.setVisibility(View.VISIBLE);

			mBounceAnimator = new ConversationBounceAnimator(iconView);
			mBounceAnimator.start();
		}
		else
		{
			iconView.setVisibility(View.GONE);
		}

		cardView.setVisibility(View.GONE);
		Theme.getInstance().apply(textView);
		MarkdownUtils.applyMarkdown(textView, dialog.text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		int textColor = Theme.getInstance().colorDialogText;
		if (!Strings.isNullOrEmpty(dialog.textColor))
		{
			try
			{
				textColor = Color.parseColor(dialog.textColor);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}
		textView.setTextColor(textColor);
		textView.setGravity(horizontalAlignment);
		textView.setOnClickListener(this);

		// Change the text background color
		int bgColor = Theme.getInstance().colorDialogBackground;
		if (!Strings.isNullOrEmpty(dialog.backgroundColor))
		{
			try
			{
				bgColor = Color.parseColor(dialog.backgroundColor);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}
		cardView.setCardBackgroundColor(bgColor);

		// Run animation
		if (dialog.animate)
			component.startAnimation(anim);

		// Show text
		if (!Strings.isNullOrEmpty(dialog.text))
			cardView.setVisibility(View.VISIBLE);

		// Animate text
		if (mFadeAnimator != null)
			mFadeAnimator.stop();
		mFadeAnimator = new FadeAnimator(cardView);
		mFadeAnimator.fadeIn();
	}

	/**
	 * Destroy all dialog elements and stop the sound player.
	 */
	private void releaseDialog()
	{
		// Downloads and the icon animator are stopped before the dialog views are removed and the
		// sound player is released.
		cancelPendingRequests();
		releaseAnimator();

		CoordinatorLayout dialogContainer = null;
		if (getView() != null)
			dialogContainer = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
		if (dialogContainer != null)
			dialogContainer.removeAllViews();
		releaseMediaPlayer();
	}

	/**
	 * Release the icon animator.
	 */
	private void releaseAnimator()
	{
		if (mBounceAnimator != null)
		{
			// Resetting the field to null lets releaseAnimator run again without releasing the
			// same animator twice.
			mBounceAnimator.release();
			mBounceAnimator = null;
		}
	}

	/**
	 * Cancel pending requests.
	 */
	private void cancelPendingRequests()
	{
		if (mSoundRequest != null)
			mSoundRequest.cancel(true);
		if (mIconRequest != null)
			mIconRequest.cancel(true);
	}

	private void startPlayer()
	{
		// The player can still be null here, for example when MediaPlayer.create could not build
		// one from the downloaded file.
		if (mMediaPlayer != null)
		    mMediaPlayer.start();
	}

	private void pausePlayer()
	{
		if (mMediaPlayer != null)
		    mMediaPlayer.pause();
	}

	private void releaseMediaPlayer()
	{
		if (mMediaPlayer != null)
		{
			// The player is stopped before its resources are freed, and the field is reset so
			// later calls skip it.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	//endregion

	//region Listeners

	/**
	 * If user clicks on the dialog, the next one should be loaded, if any. Otherwise the next module.
	 * @param view the view that has been clicked.
	 */
	@Override
	public void onClick(View view)
	{
		// Advances while a later dialog exists. For example, with 3 dialogs the index moves 0 → 1
		// → 2, and a click at index 2 calls loadNextModule; a null or empty list goes straight to
		// the next module.
		if (mModule != null && mModule.dialogs != null && mIndex < mModule.dialogs.size() - 1)
		{
			mIndex++;
			loadBackground();
			loadDialog();
		}
		else
		{
			loadNextModule();
		}
	}

	//endregion

	@Override
	protected void updateActionBar()
	{
		setActionBarTitle(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps to the previous dialog only when one exists; at the first dialog the key is
		// passed to the superclass and its result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0)
		{
			mIndex--;
			loadBackground();
			loadDialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// A long press of back steps back exactly as a short press does.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0)
		{
			mIndex--;
			loadBackground();
			loadDialog();
			return true;
		}

		return super.onKeyLongPress(keyCode, event);
	}
}
