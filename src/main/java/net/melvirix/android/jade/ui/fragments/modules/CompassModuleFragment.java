/*
 * Shows a compass module screen. When a module is attached, it loads the module's background,
 * banner and markdown instruction, themes the compass images, and starts music and the continue
 * button's animator. A CompassSensor created in onCreate feeds onHeadingChanged, which rotates the
 * needle and shows or hides the calibration child fragment's warning card. The sensor is started
 * in onResume and stopped in onPause, so headings arrive only while the fragment is resumed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.CompassModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.CompassCalibrationFragment;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Module Fragment for Compass type modules.
 */
public class CompassModuleFragment extends ModuleFragment<CompassModule> implements View.OnClickListener, CompassSensor.HeadingListener {

    private static final String TAG = "CompassModuleFragment";
    private static final int INACCURATE_WARNING_DELAY = 1000; // the accuracy warning card stays for 1 second after the last inaccurate reading

    private CardView mInstructionCard;
    private TextView tvInstruction;
    private ImageView mBackground;
    private ImageView mBanner;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private ImageView mNeedle;
    private CompassCalibrationFragment mCompassCalibrationFragment;
    private CompassSensor mCompassSensor;

    private float mCurrentHeading;

    /**
     * Wall-clock time in milliseconds of the latest reading at LOW accuracy or worse. It starts at
     * 0, so the first accurate reading falls outside the warning window and hides the card.
     */
    private long mLastInaccurateTime;

    public static ModuleFragment newInstance(Module module) {
        CompassModuleFragment fragment = new CompassModuleFragment();
        Bundle args = new Bundle();
        // The module travels in the arguments bundle, so it is restored when the system recreates
        // the fragment.
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compass_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = view.findViewById(R.id.background);
        mBanner = view.findViewById(R.id.banner);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);
        // May be null if the layout holds no fragment with this id, which is why every use below
        // checks for null.
        mCompassCalibrationFragment = (CompassCalibrationFragment) getChildFragmentManager().findFragmentById(R.id.compass_calibration_fragment);
        mNeedle = view.findViewById(R.id.needle);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinue.setOnClickListener(this);

        // Without a module, the views are still bound and the button still listens, but no
        // content, music, animation or theme is applied.
        if(mModule == null) {
            return;
        }

        playMusic();

        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // Cleared first, so a bitmap from an earlier view never shows when this module has no
        // background.
        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(mModule.background)) {
            Resource res = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), res, mBackground);
        }
        if(!Strings.isNullOrEmpty(mModule.banner)) {
            Resource res = DataProvider.getResource(mModule.banner);
            ResourceLoader.loadPictureResource(getActivity(), res, mBanner);
        }
        // The card is made visible only when there is instruction text. Otherwise it keeps the
        // visibility set by the layout.
        if(!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCompassSensor.onResume(getActivity());
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);

        // Uses getView(), so this must run after the view exists, as it does at the end of
        // onViewCreated.
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassBackground, getView().findViewById(R.id.compass_background));
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassNeedle, mNeedle);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassCover, getView().findViewById(R.id.compass_cover));
    }

    @Override
    public void onPause() {
        mCompassSensor.onPause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onHeadingChanged(float heading, int accuracy) {
        long now = System.currentTimeMillis();
        mCurrentHeading = heading;
        if(mNeedle != null) {
            // Counter-rotates the needle by the heading. For example, a heading of 90 gives a
            // rotation of 270, the same as 90 degrees counterclockwise.
            mNeedle.setRotation(360 - mCurrentHeading);
        }
        // With the SensorManager status values (UNRELIABLE 0, LOW 1, MEDIUM 2, HIGH 3), only
        // unreliable or low readings restart the warning window.
        if(accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            mLastInaccurateTime = now;
        }

        // Keeps the card up for under one second after the last poor reading. For example, with a
        // low reading at 5000 ms, a medium reading at 5600 ms keeps the card (600 < 1000), while
        // one at 6000 ms hides it.
        if(now - mLastInaccurateTime < INACCURATE_WARNING_DELAY) {
            if(mCompassCalibrationFragment != null) {
                // Level 1 is passed only for unreliable readings, level 2 for any better reading
                // inside the window, and level 3 once the window has elapsed.
                if (accuracy > SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    mCompassCalibrationFragment.updateAccuracy(2);
                } else {
                    mCompassCalibrationFragment.updateAccuracy(1);
                }
                mCompassCalibrationFragment.displayCard(true);
            }
        }
        else {
            if(mCompassCalibrationFragment != null) {
                mCompassCalibrationFragment.updateAccuracy(3);
                mCompassCalibrationFragment.displayCard(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the continue button is handled. It stops its animator before calling
        // loadNextModule.
        switch (view.getId()) {
            case R.id.fab_continue:
                if(mFabContinueAnimator != null) {
                    mFabContinueAnimator.release();
                }
                loadNextModule();
                break;
        }
    }
}
