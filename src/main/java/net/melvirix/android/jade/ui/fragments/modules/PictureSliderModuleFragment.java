/*
 * Shows a module's ordered pictures as a cross-fade driven by a seek bar, with optional markdown
 * text, a background sound and a button that moves on to the next module. onViewCreated copies and
 * sorts the pictures. loadPicture then maps the slider fraction kept in mCurrentPosition onto two
 * neighbouring pictures and blends them by alpha. The layout holds a normal and a fullscreen set
 * of views, and switchFullscreen points the view fields at one set whenever orientation flips, so
 * the other methods always use the current set. The sound is downloaded, wrapped in a MediaPlayer,
 * paused in onPause, restarted in onResume and released in onDestroy.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class PictureSliderModuleFragment extends ModuleFragment<PictureSliderModule>
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = PictureSliderModuleFragment.class.getSimpleName();

	/**
	 * Indices last shown by loadPicture; -1 means nothing is loaded yet, so the first call always
	 * differs and loads the images and captions.
	 */
	private int mFirstPictureIndex = -1;
	private int mSecondPictureIndex = -1;
	private int mPrimaryPictureIndex = -1;

	private ImageView mPrimaryPicture;
	private ImageView mSecondaryPicture;
	private TextView mTextView;
	private TextView mCaption;
	private TextView mCredits;
	private ProgressBar mProgress;
	private FloatingActionButton mFabContinue;
	private SeekBar mSliderSeekbar;
	private View mFullscreen;

	/**
	 * Working copy of the module's pictures without nulls, sorted by order.
	 */
	private ArrayList<Picture> mPictures;

	/**
	 * Pending sound download, kept so a newer start or onPause can cancel it.
	 */
	private Future mRequest;

	private MediaPlayer mMediaPlayer;

	/**
	 * Slider position as a fraction from 0 to 1, kept in the fragment so it survives rebinding
	 * between the normal and fullscreen views.
	 */
	private float mCurrentPosition;

	public static ModuleFragment newInstance(Module module) {
		ModuleFragment fragment = new PictureSliderModuleFragment();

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
		return inflater.inflate(R.layout.fragment_picture_slider_module, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFullscreen = view.findViewById(R.id.fullscreen);

		// Binds the view fields before any of them are used below.
		switchFullscreen(mIsLandscape);

		mPictures = new ArrayList<>();

		if (mModule == null)
			return;

		if (mModule.pictures != null)
			mPictures = (ArrayList<Picture>) mModule.pictures.clone();
		// Nulls are dropped before sorting because the comparator reads order from both items.
		mPictures.removeAll(Collections.singleton(null));

		// Ascending by order, for example orders 3, 1, 2 become 1, 2, 3.
		Collections.sort(mPictures, new Comparator<Picture>() {
			@Override
			public int compare(Picture o1, Picture o2) {
				return o1.order - o2.order;
			}
		});

		// One picture needs no slider, so the seek bar only appears with two or more.
		if (mPictures != null && mPictures.size() > 1)
			mSliderSeekbar.setVisibility(View.VISIBLE);
		else
			mSliderSeekbar.setVisibility(View.GONE);

		loadPicture(mCurrentPosition, false);

		if (mModule.sound != null)
			startPlayer();

		if (!Strings.isNullOrEmpty(mModule.text)) {
			MarkdownUtils.applyMarkdown(mTextView, mModule.text);
			mTextView.setMovementMethod(LinkMovementMethod.getInstance());

			view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
		} else {
			// Without text the module shows pictures only, so the screen is asked to turn
			// landscape, which shows the fullscreen view set.
			try {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} catch (Exception e) {
				Log.e(TAG, "Error setting screen orientation", e);
			}
		}

		applyTheme();
	}

	@Override
	protected void setOrientation() {
		try {
			// Lets the sensor choose any orientation, so the user can switch between the two view
			// sets.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} catch (Exception e) {
			Log.e(TAG, "Error setting screen orientation", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The flag is read before and after the superclass handles the change, so views are
		// rebound only when it actually flips.
		boolean wasLandscape = mIsLandscape;
		super.onConfigurationChanged(newConfig);
		if (wasLandscape != mIsLandscape) {
			switchFullscreen(mIsLandscape);
		}
	}

	/**
	 * Works in two passes: with no player it downloads the sound, and the callback builds the
	 * player and calls back in, which then takes the start branch. With a player already built it
	 * only resumes.
	 */
	private void startPlayer() {
		if (mMediaPlayer == null && mModule.sound != null) {
			// Cancels any earlier download so only one callback can create a player.
			if (mRequest != null)
				mRequest.cancel(true);
			mProgress.setVisibility(View.VISIBLE);
			// Chooses which copy of the sound resource to fetch before downloading it.
			String soundUrl = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mModule.sound));
			mRequest = ResourceLoader.downloadFile(getActivity(), soundUrl).setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File file) {
					if (file != null) {
						mProgress.setVisibility(View.GONE);

						mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
						// A sound the media framework cannot prepare gives no player.
						if (mMediaPlayer == null)
							return;
						mMediaPlayer.setOnErrorListener(PictureSliderModuleFragment.this);
						mMediaPlayer.setOnCompletionListener(PictureSliderModuleFragment.this);
						// The module's loop flag is applied here, and onCompletion reads it again.
						mMediaPlayer.setLooping(mModule.loop);
						startPlayer();
					}
				}
			});
		} else if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	private void pausePlayer() {
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
	}

	private void stopPlayer() {
		if (mMediaPlayer != null)
			mMediaPlayer.stop();
	}

	private void releasePlayer() {
		// Stops and detaches the completion callback but keeps the player object; onDestroy
		// releases it afterwards.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.setOnCompletionListener(null);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayer();
		// Returning false makes the framework also call onCompletion after the error.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A looping sound never reaches here in normal play, so this stops a one-shot sound once
		// it ends.
		if (!mModule.loop)
			releasePlayer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resumes a paused player, or restarts a download cancelled in onPause.
		startPlayer();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();

		if (mFullscreen != null)
			mFullscreen.setBackgroundColor(Theme.getInstance().colorPrimaryLight);
		// All three cards are themed whether or not they are visible, so an orientation switch
		// needs no new theming.
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.fullscreen_player_card));
		Theme.getInstance().applyForCardviewText(mTextView);
		Theme.getInstance().apply(mProgress);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().apply(mSliderSeekbar);
		if (mCaption != null)
			mCaption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
	}

	/**
	 * A sound still downloading is cancelled too; onResume starts it again.
	 */
	@Override
	public void onPause() {
		pausePlayer();
		if (mRequest != null)
			mRequest.cancel(true);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops first and then releases, so the native player is freed once the fragment is gone.
		releasePlayer();
		if (mMediaPlayer != null)
			mMediaPlayer.release();

		super.onDestroy();
	}

	/**
	 * Every view field except mTextView exists twice in the layout; this reassigns the fields to
	 * the fullscreen copies when true and the normal copies when false. The newly bound views get
	 * their listeners, the seek bar position, the pictures and the theme again.
	 */
	private void switchFullscreen(boolean fullscreen) {
		if (fullscreen) {
			mFullscreen.setVisibility(View.VISIBLE);

			mPrimaryPicture = (ImageView) getView().findViewById(R.id.fullscreen_primary_picture);
			mSecondaryPicture = (ImageView) getView().findViewById(R.id.fullscreen_secondary_picture);
			mCaption = (TextView) getView().findViewById(R.id.fullscreen_caption);
			mCredits = (TextView) getView().findViewById(R.id.fullscreen_credits);
			mProgress = (ProgressBar) getView().findViewById(R.id.fullscreen_progress);
			mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_continue);
			mSliderSeekbar = (SeekBar) getView().findViewById(R.id.fullscreen_slider_seekbar);
		} else {
			mFullscreen.setVisibility(View.INVISIBLE);

			mPrimaryPicture = (ImageView) getView().findViewById(R.id.primary_picture);
			mSecondaryPicture = (ImageView) getView().findViewById(R.id.secondary_picture);
			mCaption = (TextView) getView().findViewById(R.id.caption);
			mCredits = (TextView) getView().findViewById(R.id.credits);
			mProgress = (ProgressBar) getView().findViewById(R.id.progress);
			mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fab_continue);
			mSliderSeekbar = (SeekBar) getView().findViewById(R.id.slider_seekbar);
		}

		mTextView = (TextView) getView().findViewById(R.id.text);

		mFabContinue.setOnClickListener(this);
		mSliderSeekbar.setOnSeekBarChangeListener(this);
		// Turns the stored fraction back into progress, for example 0.4 with max 100 gives 40.
		mSliderSeekbar.setProgress((int)(mSliderSeekbar.getMax() * mCurrentPosition));
		if (mPictures != null && mPictures.size() > 1)
			mSliderSeekbar.setVisibility(View.VISIBLE);
		else
			mSliderSeekbar.setVisibility(View.GONE);

		// Forced because the newly bound image views are empty even if the indices did not change.
		loadPicture(mCurrentPosition, true);

		applyTheme();
	}

	@Override
	public void onClick(View v) {
		// Both button copies share this listener, so either id moves on.
		if (v.getId() == R.id.fab_continue || v.getId() == R.id.fullscreen_fab_continue) {
			pausePlayer();
			loadNextModule();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mSliderSeekbar == null)
			return;
		if (fromUser) {
			// For example progress 40 of max 100 gives 0.4.
			mCurrentPosition = (float) seekBar.getProgress() / (float) seekBar.getMax();
			loadPicture(mCurrentPosition, false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mSliderSeekbar == null)
			return;
		// Sets the final position again after the drag ends.
		mCurrentPosition = (float) seekBar.getProgress() / (float) seekBar.getMax();
		loadPicture(mCurrentPosition, false);
	}

	// Cross-fades the two pictures surrounding the given position (0..1) along the slider
	private void loadPicture(float position, boolean force) {
		if (mPictures != null && mPictures.size() >= 1) {
			float ratio;
			int firstPictureIndex, secondPictureIndex, primaryPictureIndex;
			Picture firstPicture = null;
			Picture secondPicture = null;

			// Scales the fraction to a picture index. With 5 pictures and position 0.6, p is 2.4,
			// the pair is 2 and 3, ratio is 0.6 and the caption comes from picture 2.
			float p = position * (mPictures.size() - 1);
			firstPictureIndex = (int) Math.floor(p);
			secondPictureIndex = firstPictureIndex + 1;
			// At the end of the slider the pair shifts back by one. With 5 pictures and position
			// 1, p is 4, the pair becomes 3 and 4 and ratio is 0, so only picture 4 shows.
			if (firstPictureIndex == mPictures.size() - 1) {
				secondPictureIndex = mPictures.size() - 1;
				firstPictureIndex = secondPictureIndex - 1;
			}
			// With a single picture the shift above gives -1, which becomes 0, so both views show
			// picture 0 with ratio 1.
			firstPictureIndex = Math.max(0, firstPictureIndex);
			secondPictureIndex = Math.min(mPictures.size() - 1, secondPictureIndex);
			ratio = 1 - Math.abs(p - firstPictureIndex);
			primaryPictureIndex = Math.round(p);

			// Images are fetched only when the pair changes, so dragging within one gap only
			// changes alpha.
			if (firstPictureIndex != mFirstPictureIndex || secondPictureIndex != mSecondPictureIndex || force) {
				mFirstPictureIndex = firstPictureIndex;
				mSecondPictureIndex = secondPictureIndex;

				try {
					firstPicture = mFirstPictureIndex >= 0 ? mPictures.get(mFirstPictureIndex) : null;
				} catch (Exception e) {
					Log.e(TAG, "Error loading first picture", e);
				}
				try {
					secondPicture = mSecondPictureIndex >= 0 ? mPictures.get(mSecondPictureIndex) : null;
				} catch (Exception e) {
					Log.e(TAG, "Error loading second picture", e);
				}

				if (firstPicture != null) {
					Resource r = DataProvider.getResource(firstPicture.file);
					if (r != null)
						ResourceLoader.loadPictureResource(getActivity(), r, mPrimaryPicture);
				}
				if (secondPicture != null) {
					Resource r = DataProvider.getResource(secondPicture.file);
					if (r != null)
						ResourceLoader.loadPictureResource(getActivity(), r, mSecondaryPicture);
				}
			}

			// Caption and credits follow the picture closest to p, rounding at the midpoint.
			if (primaryPictureIndex != mPrimaryPictureIndex || force) {
				mPrimaryPictureIndex = primaryPictureIndex;
				Picture picture = mPrimaryPictureIndex >= 0 ? mPictures.get(mPrimaryPictureIndex) : null;

				if (!Strings.isNullOrEmpty(picture.caption)) {
					mCaption.setText(picture.caption);

					mCaption.setVisibility(View.VISIBLE);
				} else {
					mCaption.setVisibility(View.GONE);
				}

				if (!Strings.isNullOrEmpty(picture.credits)) {
					mCredits.setText(picture.credits);

					mCredits.setVisibility(View.VISIBLE);
				} else {
					mCredits.setVisibility(View.GONE);
				}
			}

			// The first picture's view fades out as p moves toward the second, and the second view
			// fades in.
			mPrimaryPicture.setAlpha(ratio);
			mSecondaryPicture.setAlpha(1 - ratio);
		}
	}
}
