/*
 * Shows a result screen for a module: loadScore sets the action bar title and plays a result sound
 * from the score, and optional markdown text is shown above a pager of pictures. The pictures come
 * from a copy of the module's list with null entries removed. If every picture has a non-negative
 * time and the largest is above zero, the pictures are sorted by time, swiping is turned off and a
 * Timer moves the pager. Otherwise they are sorted by order and the previous and next buttons
 * browse them. An optional sound is downloaded, then played by a MediaPlayer that shares the play,
 * pause, seek and stop calls with the Timer. While playing, mUpdateTimeTask runs every 200 ms to
 * move the seek bar and, in timed mode, the picture.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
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
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;
import net.melvirix.android.jade.ui.widgets.ViewPager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.Timer;

public class ScoreDiaporamaModuleFragment extends ModuleFragment<ScoreDiaporamaModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	@SuppressWarnings("unused")
	private static final String TAG = "ScoreDiaporamaModuleFragment";

	private FloatingActionButton mFabPlay;
	private FloatingActionButton mFabPrevious;
	private FloatingActionButton mFabNext;
	private FloatingActionButton mFabContinue;
	private SeekBar mPlayerSeekbar;
	private TextView mTextView;
	private ProgressBar mProgress;

	/**
	 * Starts as an empty list for the adapter, then is replaced in onViewCreated by the sorted
	 * copy of the module's pictures.
	 */
	private ArrayList<Picture> mPictures;
	private PicturePagerAdapter mAdapter;
	private ViewPager mViewPager;
	private CirclePageIndicator mViewPagerIndicator;

	private MediaPlayer mMediaPlayer;
	/**
	 * Set only in timed mode; when it is set, the pictures follow its elapsed time, and its
	 * results are stored back here after each call.
	 */
	private Timer mTimer;
	/**
	 * Index of the page last chosen by loadPicture, so the pager is moved only when the index
	 * changes.
	 */
	private int mPictureIndex;

	private ClickMeAnimator mPlayAnimator;
	/**
	 * Pending sound download, cancelled before a new one starts and when the view is destroyed.
	 */
	private Future mRequest;

	public static ModuleFragment newInstance(Module module) {
		ScoreDiaporamaModuleFragment fragment = new ScoreDiaporamaModuleFragment();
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
		return inflater.inflate(R.layout.fragment_score_diaporama_module, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		mViewPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.viewpager_indicator);
		mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
		mTextView = (TextView) view.findViewById(R.id.text);
		mFabPlay = (FloatingActionButton) view.findViewById(R.id.fab_play);
		mFabPrevious = (FloatingActionButton) view.findViewById(R.id.fab_previous);
		mFabNext = (FloatingActionButton) view.findViewById(R.id.fab_next);
		mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
		mPlayerSeekbar = (SeekBar) view.findViewById(R.id.player_seekbar);

		mPlayAnimator = new ClickMeAnimator(mFabPlay);

		// The adapter needs a list before the module is read; it is pointed at the final list
		// further down.
		mPictures = new ArrayList<>();
		mAdapter = new PicturePagerAdapter(getActivity(), mPictures);
		mViewPager.setAdapter(mAdapter);
		mViewPagerIndicator.setViewPager(mViewPager);

		mFabPlay.setOnClickListener(this);
		mFabPrevious.setOnClickListener(this);
		mFabNext.setOnClickListener(this);
		mFabContinue.setOnClickListener(this);

		mPlayerSeekbar.setOnSeekBarChangeListener(this);

		if (mModule != null) {
			loadScore();

			if (!Strings.isNullOrEmpty(mModule.text)) {
				MarkdownUtils.applyMarkdown(mTextView, mModule.text);
				mTextView.setMovementMethod(LinkMovementMethod.getInstance());
				view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
			}

			if (mModule.pictures != null) {
				// Cloning gives a shallow copy, so the null removal and sorting below leave the
				// module's own list as it was.
				mPictures = (ArrayList<Picture>)mModule.pictures.clone();
			}
			// If the module has no pictures, this runs on the empty list from above and the pager
			// stays empty.
			mPictures.removeAll(Collections.singleton(null));

			long maxTime = 0;
			boolean withTimes = true;

			// For example, times 0, 3000 and 5000 give timed mode with maxTime 5000. If one time
			// is -1, the loop stops early and manual mode is used. If all times are 0, maxTime
			// stays 0, which also gives manual mode.
			for (Picture picture : mPictures) {
				if (picture.time < 0) {
					withTimes = false;
					break;
				} else if (picture.time > maxTime) {
					maxTime = picture.time;
				}
			}

			if (!withTimes || maxTime <= 0) {
				Collections.sort(mPictures, new Comparator<Picture>() {
					@Override
					public int compare(Picture lhs, Picture rhs) {
						return lhs.order - rhs.order;
					}
				});

				// The buttons wrap around, so they are shown only when there is more than one
				// picture to move between.
				if (mPictures.size() > 1) {
					mFabPrevious.setVisibility(View.VISIBLE);
					mFabNext.setVisibility(View.VISIBLE);
				}
			} else {
				Collections.sort(mPictures, new Comparator<Picture>() {
					@Override
					public int compare(Picture lhs, Picture rhs) {
						if (lhs.time > rhs.time) {
							return 1;
						} else if (lhs.time < rhs.time) {
							return -1;
						} else {
							return 0;
						}
					}
				});

				if (mPictures.size() > 0) {
					// After the ascending sort, the last picture has the largest time.
					maxTime = mPictures.get(mPictures.size() - 1).time;
				}

				mTimer = new Timer(Timer.State.RESET, maxTime, maxTime, Long.MIN_VALUE, maxTime);
				// The timer picks the page in this mode, so the user cannot swipe.
				mViewPager.setSwipeable(false);
			}

			// The clone above is a different object from the list given to the adapter, so the
			// adapter field must be set again.
			mAdapter.mPictures = mPictures;
			if (mPictures.size() > 1) {
				mViewPagerIndicator.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();

			// The player card appears in timed mode even without a sound, because the timer alone
			// can run the pictures.
			if (mTimer != null || mModule.sound != null) {
				view.findViewById(R.id.player).setVisibility(View.VISIBLE);
				if (mModule.autoplay) {
					startPlayer();
				} else {
					// Without autoplay, the animator draws attention to the play button until it
					// is first pressed.
					mPlayAnimator.start();
				}
			}
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();

		Theme.getInstance().apply(mProgress);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().applyPrimary(mFabPlay);
		Theme.getInstance().applyPrimary(mFabPrevious);
		Theme.getInstance().applyPrimary(mFabNext);
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
		Theme.getInstance().applyForCardviewText(mTextView);
		Theme.getInstance().apply(mPlayerSeekbar);
	}

	/**
	 * The first call with a sound and no player only downloads the sound. The callback then builds
	 * the player and calls this method again, which now takes the else branch and starts playback.
	 * Without a sound, the else branch runs at once and only the timer starts.
	 */
	private void startPlayer() {
		if (mMediaPlayer == null && mModule.sound != null) {
			if (mRequest != null) {
				mRequest.cancel(true);
			}

			mProgress.setVisibility(View.VISIBLE);
			Resource resource = DataProvider.getResource(mModule.sound);
			String resourcePath = ResourceLoader.getBestAvailableResource(getActivity(), resource);
			mRequest = ResourceLoader.downloadFile(getActivity(), resourcePath)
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

								// In timed mode the timer is rebuilt with the audio's duration, so
								// the picture times are measured against the sound's length.
								if (mTimer != null) {
									long length = mMediaPlayer.getDuration();
									mTimer = new Timer(Timer.State.RESET, length, length, Long.MIN_VALUE, length);
								}

								mMediaPlayer.setOnErrorListener(ScoreDiaporamaModuleFragment.this);
								mMediaPlayer.setOnCompletionListener(ScoreDiaporamaModuleFragment.this);

								startPlayer();
							}
						}
					});
		} else {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
			if (mTimer != null) {
				// A timer expired by stopPlayer or releasePlayer is reset first, so the next start
				// begins from zero.
				if (mTimer.isExpired()) {
					mTimer.reset();
				}
				mTimer = mTimer.start();
			}
			if (mHandler != null) {
				// Starts the 200 ms polling loop that pausePlayer, stopPlayer and releasePlayer
				// remove.
				mHandler.post(mUpdateTimeTask);
			}
			updatePlayButton();
		}
	}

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
		updatePlayButton();
	}

	/**
	 * Moves both the player and the timer. When a timer exists its length wins, so the seek bar is
	 * scaled to the timer.
	 */
	private void seekTo(long millis) {
		long totalDuration = 0;
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo((int) millis);
			totalDuration = mMediaPlayer.getDuration();
		}
		if (mTimer != null) {
			mTimer = mTimer.seekTo(millis);
			totalDuration = mTimer.getLength();
		}
		updateProgress(millis, totalDuration);
	}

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
		updatePlayButton();
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// Detaches this fragment before release, so the released player no longer calls it
			// back.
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
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayer();
		// Returning false makes MediaPlayer call onCompletion next, which rewinds the sound to the
		// start.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Pausing keeps the player usable and resets the play icon; seeking to 0 sets the seek bar
		// and timer back to the start for the next play.
		pausePlayer();
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		seekTo(0);
	}

	private void updatePlayButton() {
		if ((mMediaPlayer != null && mMediaPlayer.isPlaying())
				|| (mTimer != null && mTimer.isRunning())) {
			mFabPlay.setImageResource(R.drawable.ic_pause);
		} else {
			mFabPlay.setImageResource(R.drawable.ic_play);
		}
	}

	/**
	 * "experience" adds the stored score to the first part of the callbacks' total score, and
	 * "track" does the same with the current track's score; a missing track sets no title. Any
	 * other type rates the ratio of correct answers to questions.
	 */
	private void loadScore() {
		if ("experience".equals(mModule.scoreType)) {
			int score = DataProvider.getScore();
			Pair<Integer, Integer> totalScore = mCallbacks.getTotalScore();
			if (totalScore != null) score += totalScore.first;
			setActionBarTitle(getString(R.string.score_template, score));
			playAudio(R.raw.result_good, false);
		} else if ("track".equals(mModule.scoreType)) {
			Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
			if (track != null) {
				int score = track.score;
				Pair<Integer, Integer> totalScore = mCallbacks.getTotalScore();
				if (totalScore != null) score += totalScore.first;
				setActionBarTitle(getString(R.string.score_template, score));
				playAudio(R.raw.result_good, false);
			}
		} else {
			Pair<Integer, Integer> score = mCallbacks.getScore();
			// Math.max keeps a zero second part from dividing by zero. For example, 3 of 4 gives
			// 0.75, rated good. 1 of 3 gives about 0.333, rated average. 0 of 0 gives 0, rated
			// bad.
			double success = (float)score.first / (float)Math.max(score.second, 1);
			if (success >= 0.75) {
				setActionBarTitle(getString(R.string.score_result_good_title));
				playAudio(R.raw.result_good, false);
			} else if (success >= 0.33) {
				setActionBarTitle(getString(R.string.score_result_average_title));
				playAudio(R.raw.result_average, false);
			} else {
				setActionBarTitle(getString(R.string.score_result_bad_title));
				playAudio(R.raw.result_bad, false);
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
		super.onDestroy();
	}
	
	// ActionBar
	@Override
	protected void updateActionBar() {
		setActionBarTitle(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fab_play) {
			if (mPlayAnimator != null) {
				mPlayAnimator.release();
			}
			// Play starts only when neither the player nor the timer is running; otherwise the
			// click pauses both.
			if ((mMediaPlayer == null || !mMediaPlayer.isPlaying())
				&& (mTimer == null || !mTimer.isRunning())) {
					startPlayer();
			} else {
				pausePlayer();
			}
		} else if (v.getId() == R.id.fab_previous) {
			loadPreviousPicture();
		} else if (v.getId() == R.id.fab_next) {
			loadNextPicture();
		} else if (v.getId() == R.id.fab_continue) {
			// Pausing first keeps the sound and the timer from running on after moving to the next
			// module.
			pausePlayer();
			loadNextModule();
		}
	}

	/**
	 * Wraps around: from page 0 with four pictures this goes to page 3.
	 */
	private void loadPreviousPicture() {
		if (mAdapter != null && mViewPager != null) {
			int position = mViewPager.getCurrentItem();
			if (position <= 0) {
				position = mAdapter.getCount() - 1;
			} else {
				position--;
			}
			mViewPager.setCurrentItem(position);
		}
	}

	/**
	 * Wraps around: from the last page, page 3 of four, this goes back to page 0.
	 */
	private void loadNextPicture() {
		if (mAdapter != null && mViewPager != null) {
			int position = mViewPager.getCurrentItem();
			if (position >= mAdapter.getCount() - 1) {
				position = 0;
			} else {
				position++;
			}
			mViewPager.setCurrentItem(position);
		}
	}

	/**
	 * Builds one page per picture. The image is loaded only if its resource is found, and the
	 * caption and credits appear only when they are not empty. The list field is public so the
	 * fragment can replace it before calling notifyDataSetChanged.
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
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = mLayoutInflater.inflate(R.layout.pager_picture_item, container, false);

			Picture picture = mPictures.get(position);

			TextView caption = (TextView) itemView.findViewById(R.id.caption);
			TextView credits = (TextView) itemView.findViewById(R.id.credits);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.picture);
			Resource resource = DataProvider.getResource(picture.file);
			if (resource != null) {
				ResourceLoader.loadPictureResource(mContext, resource, imageView);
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

			container.addView(itemView);

			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the key and the view are the same
			// object.
			return view == object;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mPlayerSeekbar == null) return;

		if (mTimer != null) {
			// The product is taken before the division to keep precision. For example, progress 50
			// of max 100 on a 10000 ms timer gives 50*10000/100 = 5000 ms.
			seekTo(seekBar.getProgress() * mTimer.getLength() / mPlayerSeekbar.getMax());
		} else if (mMediaPlayer != null) {
			seekTo(seekBar.getProgress() * mMediaPlayer.getDuration() / mPlayerSeekbar.getMax());
		}
	}

	private void updateProgress(long elapsedTime, long totalDuration) {
		updatePlayButton();
		if (mPlayerSeekbar != null) {
			// For example, 2500 ms of 10000 with a max of 100 gives progress 25.
			int progress = (int)(((float)elapsedTime / (float)totalDuration) * mPlayerSeekbar.getMax());
			mPlayerSeekbar.setProgress(progress);
		}
	}

	/**
	 * Picks the picture with the largest time not after the given time; if none qualifies, the
	 * first picture is kept. For example, with times 0, 2000 and 5000 and time 3000, index 0 is
	 * taken first, then index 1 because 3000 >= 2000 >= 0, and 5000 is skipped, so the result is
	 * index 1.
	 */
	private void loadPicture(long time) {
		if (time < 0) {
			return;
		}

		Picture defaultPicture = null;
		int index = -1;

		// Find the new picture to display
		for (int i = 0; i < mPictures.size(); i++) {
			Picture picture = mPictures.get(i);
			if (defaultPicture == null || (time >= picture.time && picture.time >= defaultPicture.time)) {
				defaultPicture = picture;
				index = i;
			}
		}

		// The picture hasn't changed, do nothing
		if (index < 0 || index == mPictureIndex) {
			return;
		}

		// Display the new picture
		mPictureIndex = index;
		mViewPager.setCurrentItem(mPictureIndex);
	}


	/**
	 * In timed mode the timer drives both the seek bar and the picture; with only a sound, only
	 * the seek bar follows the player's position. The task posts itself again every 200 ms until a
	 * pause, stop or release removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (mTimer != null) {
				updateProgress(mTimer.getElapsedTime(), mTimer.getLength());
				loadPicture(mTimer.getElapsedTime());
			} else if (mMediaPlayer != null ) {
				updateProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
			}

			if (mHandler != null) {
				mHandler.postDelayed(mUpdateTimeTask, 200);
			}
		}
	};
}
