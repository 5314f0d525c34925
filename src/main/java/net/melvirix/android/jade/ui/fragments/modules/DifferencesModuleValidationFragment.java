/*
 * Shows the result of a spot-the-differences round. The player's recorded taps are laid over the
 * module's picture, each tap is matched against the real differences, and found, wrong and missed
 * spots are revealed one by one before the score appears. The tap list comes from the arguments on
 * first creation and from saved state after that, and it is saved again whenever state is saved.
 * Once the picture view has a size, a global-layout callback loads the bitmap and works out where
 * it is drawn inside the view. Only then are markers placed, because every position is a fraction
 * of that drawn area.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;

public class DifferencesModuleValidationFragment extends ModuleFragment<DifferencesModule>
		implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Milliseconds between reveals: the n-th marker appears n * 250 ms after initializeDifferences
	 * runs.
	 */
	private static final int DIFFERENCE_ADDITION_DELAY = 250;

	private static final String TAG = "DifferencesModuleValidationFragment";

	/**
	 * One key serves both the creation arguments and the saved instance state.
	 */
	private static final String STATE_DIFFERENCES = "differences";

	private TextView tvMessage;

	private ImageView mBackground;

	private ImageView mPicture;

	private RelativeLayout mDifferencesContainer;

	private FloatingActionButton mFabContinue;

	private ClickMeAnimator mFabContinueAnimator;

	private ScoreTextAnimator mScoreAnimator;

	private TextView mBigScore;

	/**
	 * Last measured picture size. Starting at -1 means the first real layout always differs and
	 * triggers a load.
	 */
	private float mPictureWidth = -1;

	private float mPictureHeight = -1;

	/**
	 * Area the letterboxed bitmap covers inside mPicture. It stays null until a load succeeds, and
	 * initializeDifferences places nothing while it is null.
	 */
	private Rect mPictureDrawableRect = null;

	/**
	 * The player's taps, whose left and top are fractions of the drawn picture's width and height.
	 */
	private ArrayList<Difference> mDifferences = new ArrayList<>();

	public static ModuleFragment newInstance(net.melvirix.android.jade.models.modules.Module module,
			ArrayList<Difference> differences) {
		ModuleFragment fragment = new DifferencesModuleValidationFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable("module", module);
		arguments.putParcelableArrayList(STATE_DIFFERENCES, differences);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments. If the saved bundle lacks the key, the arguments
		// are not read and the list stays empty.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
				mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
			}
		} else if (getArguments() != null) {
			if (getArguments().containsKey(STATE_DIFFERENCES)) {
				mDifferences = getArguments().getParcelableArrayList(STATE_DIFFERENCES);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDifferences != null) {
			outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_differences_module_validation, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Reads the same saved list that onCreate already restored.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
				mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
			}
		}

		mBackground = (ImageView) view.findViewById(R.id.background);

		mPicture = (ImageView) getView().findViewById(R.id.picture);
		mDifferencesContainer = (RelativeLayout) getView().findViewById(R.id.differences_container);

		tvMessage = (TextView) view.findViewById(R.id.message);
		mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
		mBigScore = (TextView) view.findViewById(R.id.big_score);

		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

		mScoreAnimator = new ScoreTextAnimator(mBigScore);

		mFabContinue.setOnClickListener(this);

		// Returning here skips registering the layout listener, so without a module no picture or
		// markers load. The Continue listener is already set at this point.
		if (mModule == null) return;
		if (mModule.differences == null) mModule.differences = new ArrayList<>();

		mFabContinueAnimator.start();

		tvMessage.setText(getString(R.string.difference_counter_template, 0, mModule.differences.size()));

		// Reset so a recreated view reloads the picture on its first layout, even if its size
		// matches the old one.
		mPictureWidth = -1;
		mPictureHeight = -1;
		mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

		mBackground.setImageBitmap(null);
		if (!Strings.isNullOrEmpty(mModule.background)) {
			Resource backgroundResource = DataProvider.getResource(mModule.background);
			ResourceLoader.loadPictureResource(getActivity(), backgroundResource, mBackground);
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().applyAccent(mBigScore);
	}

	@Override
	public void onGlobalLayout() {
		float height = mPicture.getHeight();
		float width = mPicture.getWidth();

		// Layout callbacks fire often, so the picture is reloaded only when the size changes, as
		// on rotation. Each reload rebuilds the markers and recomputes the score.
		if (width != mPictureWidth || height != mPictureHeight) {
			mPictureWidth = width;
			mPictureHeight = height;
			loadPicture();
		}
	}

	private void loadPicture() {
		mPicture.setImageBitmap(null);
		if (!Strings.isNullOrEmpty(mModule.picture)) {
			Resource pictureResource = DataProvider.getResource(mModule.picture);
			String resourceUrl = ResourceLoader.getBestAvailableResource(getActivity(), pictureResource);
			ResourceLoader.loadBitmap(getActivity(), resourceUrl).setCallback(new FutureCallback<Bitmap>() {
				@Override
				public void onCompleted(Exception e, Bitmap result) {
					// A failed load leaves no drawable rect, so no markers are placed. A picture
					// that arrives after the screen was left places none either.
					if (result == null || !isAdded()) return;
					float pictureRatio = (float) result.getWidth() / (float) result.getHeight();
					mPicture.setImageBitmap(result);
					float viewRatio = (float) mPicture.getWidth() / (float) mPicture.getHeight();
					// Compute the area actually covered by the letterboxed bitmap inside the view
					float picWidth, picHeight, left, top;
					// If the picture is wider than the view, it fills the width and is centred
					// vertically; otherwise it fills the height. Example with a 1000x500 view
					// (ratio 2): a 4:1 picture gives picHeight 2/4*500 = 250 and top 125. A square
					// picture gives picWidth 1/2*1000 = 500 and left 250.
					if (pictureRatio > viewRatio) {
						picHeight = viewRatio / pictureRatio * mPicture.getHeight();
						picWidth = mPicture.getWidth();
						left = 0;
						top = (mPicture.getHeight() - picHeight) / 2f;
					} else {
						picHeight = mPicture.getHeight();
						picWidth = pictureRatio / viewRatio * mPicture.getWidth();
						left = (mPicture.getWidth() - picWidth) / 2f;
						top = 0;
					}

					mPictureDrawableRect = new Rect((int) left, (int) top, (int) (left + picWidth), (int) (top + picHeight));

					initializeDifferences();
				}
			});
		}
	}

	private void initializeDifferences() {
		mDifferencesContainer.removeAllViews();
		if (mDifferences == null || mPictureDrawableRect == null) return;

		// The marker side is chosen so that one marker covers a twentieth of the drawn area. For
		// 1000x250 that is 250000/20 = 12500, and its square root truncates to 111.
		int rectSize = (int)Math.sqrt(mPictureDrawableRect.width()*mPictureDrawableRect.height()/20);

		float halfRectSize = rectSize / 2;

		// A copy, so matched differences can be removed without touching the module's list.
		// Removal means each real difference is matched by at most one tap.
		ArrayList<Difference> missedDifferences = (ArrayList<Difference>)mModule.differences.clone();
		int found = 0;
		int total = mModule.differences.size();

		// The score is rebuilt from zero on every call, so a reload after a resize does not add
		// points twice.
		mModule.score = 0;
		mModule.maxScore = 0;

		tvMessage.setText(getString(R.string.difference_counter_template, found, total));

		// Counts every marker in reveal order, taps first and then missed differences, and sets
		// each one's delay.
		int position = 0;
		for (int i = 0; i < mDifferences.size(); i++) {
			position++;
			Difference clickedDiff = mDifferences.get(i);
			// A hit box of rectSize centred on the tap. A real difference counts as found when its
			// point falls inside.
			Rect clickedRect = new Rect(
					(int) (clickedDiff.left*mPictureDrawableRect.width() + mPictureDrawableRect.left - halfRectSize),
					(int) (clickedDiff.top*mPictureDrawableRect.height() + mPictureDrawableRect.top - halfRectSize),
					(int) (clickedDiff.left*mPictureDrawableRect.width() + mPictureDrawableRect.left + halfRectSize),
					(int) (clickedDiff.top*mPictureDrawableRect.height() + mPictureDrawableRect.top + halfRectSize));

			// A tap starts as an error-coloured marker at the tapped spot. On a match it is
			// replaced by a confirm-coloured marker at the real difference's position. The break
			// means the first match in list order wins.
			DifferenceView view = createDifference(
					rectSize,
					(int) (clickedDiff.left*mPictureDrawableRect.width() + mPictureDrawableRect.left),
					(int) (clickedDiff.top*mPictureDrawableRect.height() + mPictureDrawableRect.top),
					Theme.getInstance().colorError);

			Iterator<Difference> missedDifferencesIterator = missedDifferences.iterator();
			while (missedDifferencesIterator.hasNext()) {
				Difference diff = missedDifferencesIterator.next();
				Point point = new Point(
						(int)(diff.left*mPictureDrawableRect.width() + mPictureDrawableRect.left),
						(int)(diff.top*mPictureDrawableRect.height() + mPictureDrawableRect.top));

				if (clickedRect.contains(point.x, point.y)) {
					found++;

					mModule.score += diff.points;
					mModule.maxScore += diff.points;

					view = createDifference(
							rectSize,
							(int) (diff.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
							(int) (diff.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
							Theme.getInstance().colorConfirm);

					missedDifferencesIterator.remove();

					break;
				}
			}

			// With no handler, nothing is shown, but the score is still computed. progress
			// captures the count at this tap, so the counter climbs as the markers appear.
			if (mHandler != null) {
				final int progress = found;
				final DifferenceView diff = view;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDifferencesContainer.addView(diff);
						diff.startGrowAnimation();
						tvMessage.setText(getString(R.string.difference_counter_template, progress, total));
					}
				}, DIFFERENCE_ADDITION_DELAY * position);
			}
		}

		// Differences no tap matched add to maxScore but not to score. They are revealed after all
		// the taps.
		for (int i = 0; i < missedDifferences.size(); i++) {
			position++;
			Difference diff = missedDifferences.get(i);
			mModule.maxScore += diff.points;
			final DifferenceView view = createDifference(rectSize,
					(int) (diff.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
					(int) (diff.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
					Theme.getInstance().colorConfirm);
			if (mHandler != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDifferencesContainer.addView(view);
						view.startGrowAnimation();
					}
				}, DIFFERENCE_ADDITION_DELAY * position);
			}
		}

		// Runs one step after the last marker. For example, 3 taps and 2 missed differences give
		// position 5, so the score shows at 1500 ms.
		mBigScore.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Continue may have been tapped before the score shows.
				if (!isAdded()) return;
				String score = getString(R.string.module_score_wasted);
				int soundResource = R.raw.buzzer;
				// A zero score shows the wasted text with the buzzer. Any positive score shows the
				// points with the ring.
				if (mModule.score > 0) {
					score = getString(R.string.module_score_template, mModule.score);
					soundResource = R.raw.score_ring;
				}

				playSound(soundResource);
				mScoreAnimator.start(score);
			}
		}, DIFFERENCE_ADDITION_DELAY * (position + 1));
	}

	/**
	 * Centres a size-by-size square on x, y by setting its top and left margins inside the
	 * RelativeLayout.
	 */
	public DifferenceView createDifference(int size, int x, int y, int color) {
		DifferenceView differenceView = new DifferenceView(getActivity());
		differenceView.setColor(Theme.getInstance().colorPrimary);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		int halfSize = size / 2;
		lp.setMargins(x - halfSize, y - halfSize, 0, 0);
		differenceView.setLayoutParams(lp);
		differenceView.setColor(color);
		return differenceView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removed while the view is still attached, from the window's observer that holds the
		// listener. Before Jelly Bean only the older remove method exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mPicture.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			mPicture.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the Continue button's attention animation when the fragment itself is destroyed.
		if (mFabContinueAnimator != null) mFabContinueAnimator.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.fab_continue) {
			// Stops the animation before leaving, then reports the score as last computed by
			// initializeDifferences.
			if (mFabContinueAnimator != null) mFabContinueAnimator.release();
			SessionProvider.reportModuleScoreEvent(mModule);
			loadNextModule();
		}
	}

	@Override
	public boolean canGoBack() {
		return false;
	}
}
