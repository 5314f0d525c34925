/*
 * Shows or hides a calibration card whose video loops while the card is visible, and shows sensor
 * accuracy as a colored label. The host drives it through displayCard and updateAccuracy. Both use
 * views that onViewCreated looks up, so they must only be called after the view exists.
 * mDisplayingCalibrationCard holds the current card state, so displayCard only acts when that
 * state changes.
 */
package net.melvirix.android.jade.ui.fragments;

import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.FadeAnimator;

public class CompassCalibrationFragment extends Fragment {
	private static final String TAG = "CompassCalibrationFragment";

	private View mContainer;
	private VideoView mVideo;

	private FadeAnimator mVideoAnimator;

	private TextView tvAccuracy;

	/**
	 * Starts false, so a first call to displayCard(false) returns at once without touching any
	 * view.
	 */
	private boolean mDisplayingCalibrationCard;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_compass_calibration, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContainer = view.findViewById(R.id.container);

		mVideo = (VideoView) view.findViewById(R.id.calibration_video);
		mVideoAnimator = new FadeAnimator(mVideo);

		tvAccuracy = (TextView) view.findViewById(R.id.accuracy_value);
	}

	public void displayCard(boolean display) {
		// Repeated calls with the same value return here, so a video that is already playing is
		// not reloaded or restarted.
		if (display == mDisplayingCalibrationCard) {
			return;
		}

		mDisplayingCalibrationCard = display;

		mVideoAnimator.stop();
		// Made transparent first, so the video only becomes visible through the fade that starts
		// once playback is prepared.
		mVideo.setAlpha(0f);

		if (display) {
			mContainer.setVisibility(View.VISIBLE);

			final CompassCalibrationFragment fragment = this;

			// Runs once the video is prepared: playback restarts from the beginning and loops, and
			// only then does the video fade in.
			mVideo.setOnPreparedListener(mp -> {
				mp.seekTo(0);
				mp.start();
				mp.setLooping(true);

				fragment.mVideoAnimator.fadeIn();
			});

			try {
				// Raw resource id of the calibration video
				Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.compass_calibration);
				mVideo.setVideoURI(uri);
			} catch (Exception e) {
				Log.e(TAG, "Error loading calibration video", e);
			}
		} else {
			try {
				// The listener is cleared first, so a prepare that is still pending cannot restart
				// playback or fade the video in after the card is hidden.
				mVideo.setOnPreparedListener(null);
				mVideo.pause();
				mVideo.stopPlayback();
			} catch (Exception e) {
				Log.e(TAG, "Error stopping calibration video", e);
			}

			mContainer.setVisibility(View.GONE);
		}
	}

	public void updateAccuracy(int accuracy) {
		int accuracyTextRes;
		int accuracyColorRes;
		// Only HIGH and MEDIUM get their own text and color; LOW, UNRELIABLE or any other value
		// falls through to the low entries.
		if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
			accuracyTextRes = R.string.compass_calibration_card_accuracy_high;
			accuracyColorRes = R.color.compass_accuracy_high;
		} else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
			accuracyTextRes = R.string.compass_calibration_card_accuracy_medium;
			accuracyColorRes = R.color.compass_accuracy_medium;
		} else {
			accuracyTextRes = R.string.compass_calibration_card_accuracy_low;
			accuracyColorRes = R.color.compass_accuracy_low;
		}
		tvAccuracy.setText(getString(accuracyTextRes));
		tvAccuracy.setTextColor(ContextCompat.getColor(getContext(), accuracyColorRes));
	}

}
