/*
 * Shows a photosphere picture through the Oculus renderer on a GLSurfaceView and lets the user
 * mark differences by tapping it: a tap on open sphere adds a spot widget plus a
 * PhotosphereDifference record, and a tap on an existing spot removes both. The picture is
 * downloaded through ResourceLoader, decoded by Ion and shrunk by MaxSizeTransform to the
 * renderer's texture limit. Once decoding completes, the camera is animated from its initial pose
 * to the module's rotation. If the module has a time limit, a Runnable posted on mHandler updates
 * the countdown, plays ticks that come closer together over time and validates when time runs out.
 * Start time and marked differences are kept in the saved-instance bundle, and validate hands the
 * module and the differences to the validation fragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.oculus.OCDirectorCamUpdate;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHitEvent;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class DifferencesPhotosphereModuleFragment extends ModuleFragment<DifferencesPhotosphereModule> implements View.OnClickListener {

    private static final String TAG = DifferencesPhotosphereModuleFragment.class.getSimpleName();
    /**
     * Passed as both width and height to OCViewBuilder.size for every spot widget.
     */
    private static final float WIDGET_SIZE = 0.3f;
    private static final String STATE_DIFFERENCES = "differences";
    private static final String STATE_START_TIME = "start_time";
    /**
     * Bounds in milliseconds for the pause between timer ticks: mUpdateTime eases the interval
     * from the maximum at the start down toward the minimum at the end of the time limit.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * The module travels as a Parcelable argument under the key "module", so it is restored along
     * with the fragment's arguments when the fragment is recreated.
     */
    public static ModuleFragment newInstance(Module module) {
        DifferencesPhotosphereModuleFragment fragment = new DifferencesPhotosphereModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("module", module);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Spot widgets currently on the sphere, in the order they were added. A widget's tag equals
     * the _id of its PhotosphereDifference, which is how the two lists are matched on removal.
     */
    private List<SpotWidgetView> mSpots = new LinkedList<>();

    private GLSurfaceView mGlView;
    private ProgressBar mProgress;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private FloatingActionButton mFabNavMode;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;
    private View mModuleConfirmation;

    private Oculus mOculus;
    /**
     * True while the camera animation runs; the touch-pick handler drops every hit in that time.
     */
    private boolean mIgnoreWidgets;
    /**
     * Logo positions directly below and directly above the viewer, used only when the module asks
     * for logos.
     */
    private OCPosition mBottomLogoPosition = OCPosition.newInstance().setY(-1f).setYaw(-90f);
    private OCPosition mTopLogoPosition = OCPosition.newInstance().setY(1f).setYaw(90f);
    /**
     * User-marked differences, oldest first: index 0 is dropped first when the limit is reached.
     * The same list is saved in instance state and passed to the validation fragment.
     */
    private ArrayList<PhotosphereDifference> mDifferences = new ArrayList<>();
    /**
     * Wall-clock start of the attempt in epoch milliseconds; 0 means not set yet.
     */
    private long mStartTime = 0;
    /**
     * 0 means no tick has played yet, so the first timer pass ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;

    private Easing mBeepEasing = new Linear();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
        if (mDifferences != null) {
            outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_photosphere_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_START_TIME)) {
                mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
            if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        }
        if (mDifferences == null) {
            mDifferences = new ArrayList<>();
        }

        mGlView = (GLSurfaceView) view.findViewById(R.id.glview);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mFabNavMode = (FloatingActionButton) view.findViewById(R.id.fab_nav_mode);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabNavMode.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Views and click listeners are wired before this return, so with no module the layout
        // still shows, but no music, sphere, touch handling or timer is set up.
        if (mModule == null) return;

        playMusic();

        // Assigned before initOculus, because the bitmap provider installed there passes mPicture
        // to loadPicture when the renderer asks for the texture.
        mPicture = DataProvider.getResource(mModule.picture);

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        applyTheme();
        initOculus();

        if (mOculus != null) {
            mOculus.setTouchPickListener(new Oculus.ITouchPickListener() {
                @Override
                public void onHotspotHit(OCHitEvent hit) {
                    // Hits that arrive while the camera is animating are discarded, so no spot can
                    // be placed during the intro movement.
                    if (mIgnoreWidgets || hit == null) return;

                    if (mDifferences == null || mModule.differences == null) return;

                    // A null hotspot means the ray hit the picture itself rather than a widget, so
                    // a new difference is placed.
                    if (hit.getHotspot() == null) {
                        // Once the limit is reached, the oldest spot is replaced
                        if (mDifferences.size() > 0 && mDifferences.size() >= mModule.differences.size()) {
                            String id = mDifferences.remove(0)._id;

                            SpotWidgetView spot = null;
                            for (SpotWidgetView candidate : mSpots) {
                                if (id.equals(candidate.getTag())) {
                                    spot = candidate;
                                    break;
                                }
                            }
                            mSpots.remove(spot);
                            if (spot != null && mOculus != null) {
                                mOculus.removePlugin(spot);
                            }
                        }
                        // The ray direction is turned into two angles: yaw is the elevation, atan2
                        // of y over the horizontal length, and pitch is the negated heading around
                        // the vertical axis, atan2(x, z).
                        float x = hit.getRay().getDir().getX();
                        float y = hit.getRay().getDir().getY();
                        float z = hit.getRay().getDir().getZ();
                        float yaw = (float) Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
                        float pitch = -(float) Math.toDegrees(Math.atan2(x, z));
                        // Project the hit direction back onto the unit sphere
                        y = -(float) Math.sin(Math.toRadians(yaw));
                        float distance = -(float) Math.cos(Math.toRadians(yaw));
                        x = (float) (Math.sin(Math.toRadians(-pitch)) * distance);
                        z = (float) (distance * Math.cos(Math.toRadians(-pitch)));
                        // The current time in milliseconds serves as both the widget tag and the
                        // difference _id, which links the two for later removal.
                        String tag = String.valueOf(System.currentTimeMillis());
                        addSpotWidget(tag, OCPosition.newInstance().setX(x).setY(y).setZ(z).setPitch(-pitch).setYaw(-yaw));

                        // The record stores the same position and negated angles that were given
                        // to the widget, so validation receives exactly the placed pose.
                        PhotosphereDifference difference = new PhotosphereDifference();
                        difference._id = tag;
                        difference.x = x;
                        difference.y = y;
                        difference.z = z;
                        difference.yaw = -yaw;
                        difference.pitch = -pitch;
                        mDifferences.add(difference);
                    } else if (hit.getHotspot() instanceof SpotWidgetView) {
                        mOculus.removePlugin((OCView) hit.getHotspot());
                        mSpots.remove(hit.getHotspot());
                        String id = hit.getHotspot().getTag();
                        if (id != null && mDifferences != null) {
                            // The iterator's own remove is used so the list can be changed during
                            // the loop, and every record with the matching id is dropped.
                            Iterator<PhotosphereDifference> iter = mDifferences.iterator();
                            while (iter.hasNext()) {
                                if (iter.next()._id.equals(id)) {
                                    iter.remove();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Initial camera pose set before the picture arrives: eyeZ 1, near scale -0.5, pitch 90,
        // yaw 90. animateCamera later tweens these values to 0 and to the module rotation.
        mOculus.updateCamera()
                .setEyeZ(1)
                .setNearScale(-0.5f)
                .setPitch(90)
                .setYaw(90)
                .setRoll(0);
        // timeLimit is in seconds and is multiplied by 1000 for the timer widgets. The elapsed
        // time is measured from mStartTime, so a restored fragment resumes the ring where it was.
        if (mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(mModule.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);
            if (mHandler != null) {
                // Posted with no delay; mUpdateTime then reposts itself every 25 ms.
                mHandler.postDelayed(mUpdateTime, 0);
            }
        }
    }

    /**
     * Builds tweens from the camera's current values to near scale 0, eyeZ 0 and the module
     * rotation, with rotation x as pitch, y as roll and z as yaw. The pitch target also adds 90
     * minus module.orientation: with no rotation and orientation 0, it ends at pitch 90, yaw 0,
     * roll 0. The holder names must match the names startCameraAnimation reads.
     */
    private void animateCamera() {
        OCDirectorCamUpdate cam = mOculus.updateCamera();
        PropertyValuesHolder near = PropertyValuesHolder.ofFloat("near", cam.getNearScale(), 0);
        PropertyValuesHolder eyez = PropertyValuesHolder.ofFloat("eyeZ", cam.getEyeZ(), 0);
        float pitch = 0;
        float yaw = 0;
        float roll = 0;
        if (mModule.rotation != null) {
            pitch = mModule.rotation.x;
            roll = mModule.rotation.y;
            yaw = mModule.rotation.z;
        }
        PropertyValuesHolder pitchAc = PropertyValuesHolder.ofFloat("pitch", cam.getPitch(), pitch + 90 - mModule.orientation);
        PropertyValuesHolder rollAc = PropertyValuesHolder.ofFloat("roll", cam.getRoll(), roll);
        PropertyValuesHolder yawAc = PropertyValuesHolder.ofFloat("yaw", cam.getYaw(), yaw);

        startCameraAnimation(cam, near, eyez, pitchAc, yawAc, rollAc);
    }

    /**
     * Adds a 0.2 × 0.2 launcher-icon hotspot at the given position. Its bitmap is fetched through
     * mLogoLoader, and the id becomes its tag.
     */
    private void addLogo(String id, OCPosition position) {
        OCHotspotBuilder hotspotBuilder = OCHotspotBuilder.create(mLogoLoader)
                .provider(getActivity(), R.mipmap.ic_launcher)
                .size(0.2f, 0.2f)
                .tag(id)
                .position(position);
        OCSimpleHotspot hotspot = new OCSimpleHotspot(hotspotBuilder);
        mOculus.addPlugin(hotspot);
    }

    /**
     * The DifferenceView is drawn in the theme's primary color and rendered as a 300 × 300 view.
     * The id set as its tag is what the hit handler later reads back through getTag to find the
     * matching record.
     */
    private void addSpotWidget(String id, OCMutablePosition position) {
        DifferenceView view = new DifferenceView(getActivity());
        view.setColor(Theme.getInstance().colorPrimary);
        OCViewBuilder widgetBuilder = OCViewBuilder.create()
                .provider(view, 300, 300)
                .tag(id)
                .size(WIDGET_SIZE, WIDGET_SIZE)
                .position(position);
        SpotWidgetView spotWidget = new SpotWidgetView(widgetBuilder);
        mSpots.add(spotWidget);
        mOculus.addPlugin(spotWidget);
    }

    /**
     * Any running camera animation is cancelled first, so only one animator ever drives the
     * camera. Each frame reads all five named values, so every call must pass holders named near,
     * eyeZ, pitch, yaw and roll. getAnimatedValue returns null for a missing name, and the float
     * cast would then fail.
     */
    private void startCameraAnimation(final OCDirectorCamUpdate cam, PropertyValuesHolder... values) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofPropertyValuesHolder(values);
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float nearScale = (float) animation.getAnimatedValue("near");
                float eyeZ = (float) animation.getAnimatedValue("eyeZ");
                float pitch = (float) animation.getAnimatedValue("pitch");
                float yaw = (float) animation.getAnimatedValue("yaw");
                float roll = (float) animation.getAnimatedValue("roll");
                cam.setEyeZ(eyeZ)
                        .setNearScale(nearScale)
                        .setPitch(pitch)
                        .setYaw(yaw)
                        .setRoll(roll);
            }
        });
        // ValueAnimator.cancel calls onAnimationEnd after onAnimationCancel, so mIgnoreWidgets is
        // also cleared when a running animation is cancelled.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIgnoreWidgets = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIgnoreWidgets = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private ValueAnimator animator;

    @Override
    public void onResume() {
        super.onResume();
        if (mOculus != null) {
            mOculus.onResume(getActivity());
            mOculus.setEyePickEnable(true);
        }
        if (mModule != null && mModule.timeLimit >0 && mHandler != null) {
            mHandler.removeCallbacks(mUpdateTime);
            mHandler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabNavMode);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onPause() {
        if (mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.setEyePickEnable(false);
        }
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        cancelPendingRequests();
        if (mOculus != null) {
            mOculus.onDestroy();
        }
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    /**
     * Removing every handler message stops mUpdateTime, so the timeout cannot call validate a
     * second time. The sound and audio players are released before the validation fragment
     * replaces this one with the current differences. commitAllowingStateLoss lets the transaction
     * run even after instance state has been saved, and any failure is only logged.
     */
    private void validate() {
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        releaseSoundPlayer();
        releaseAudioPlayer();
        try {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, DifferencesPhotosphereModuleValidationFragment.newInstance(mModule, mDifferences))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            showConfirmation();
        } else if (v.getId() == R.id.fab_nav_mode) {
            switchNavMode();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Only the latest request is held, which is either the download or the decode stage.
     */
    private void cancelPendingRequests() {
        if (mPictureRequest != null) {
            try {
                mPictureRequest.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOculus != null) {
            mOculus.onOrientationChanged(getActivity());
        }
    }

    /**
     * Interactive modes 1 and 2 are the two values switchNavMode toggles between. If the chosen
     * mode is not supported, the renderer is forced to mode 2 and the toggle button is hidden. The
     * bitmap provider defers texture loading to loadPicture.
     */
    private void initOculus() {
        mOculus = Oculus.with(getActivity())
                .ifNotSupport(new Oculus.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        mOculus.switchInteractiveMode(getActivity(), 2);
                        mFabNavMode.setVisibility(View.GONE);
                    }
                })
                .displayMode(101)
                .interactiveMode(1)
                .eyePickEnabled(true)
                .asBitmap(new Oculus.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(OCBitmapTexture.Callback callback) {
                        loadPicture(mPicture, callback);
                    }
                })
                .build(mGlView);
        updateNavModeButton();
    }

    /**
     * Flips between interactive modes 1 and 2, then refreshes the button icon.
     */
    private void switchNavMode() {
        if (mOculus != null) {
            mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == 2 ? 1 : 2);
        }
        updateNavModeButton();
    }

    /**
     * Shows the finger icon for mode 1 and the sensors icon for any other mode.
     */
    private void updateNavModeButton() {
        if (mOculus != null) {
            if (mOculus.getInteractiveMode() == 1) {
                mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
            } else {
                mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
            }
        }
    }

    /**
     * mPictureRequest first holds the download future and is then replaced by the decode future,
     * so cancelling it always targets the stage in progress.
     */
    private Resource mPicture;
    private Future mPictureRequest;
    /**
     * Works in two stages: the best available variant of the resource is downloaded to a file,
     * then Ion decodes it through MaxSizeTransform, bounded on both sides by the texture limit the
     * callback reports. The progress bar is hidden when no variant exists, when no file arrives,
     * or when decoding completes. Any earlier request is cancelled first.
     */
    private void loadPicture(final Resource picture, final OCBitmapTexture.Callback callback) {
        mProgress.setVisibility(View.VISIBLE);
        if (mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }
        if (picture != null) {
            String resource = ResourceLoader.getBestAvailableResource(getActivity(), picture);
            if (resource == null) {
                mProgress.setVisibility(View.GONE);
                return;
            }
            mPictureRequest = ResourceLoader.downloadFile(getActivity(), resource)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e != null) {
                                Log.e(TAG, "Error loading photosphere picture", e);
                            }
                            if (file == null) {
                                mProgress.setVisibility(View.GONE);
                                return;
                            }
                            mPictureRequest = Ion.with(getActivity())
                                    .load(file)
                                    .withBitmap()
                                    .transform(new MaxSizeTransform(callback.getMaxTextureSize(), callback.getMaxTextureSize()))
                                    .smartSize(false)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap bitmap) {
                                            mProgress.setVisibility(View.GONE);
                                            if (e != null) {
                                                Log.e(TAG, "Error loading photosphere picture", e);
                                            }
                                            if (bitmap != null) {
                                                try {
                                                    // The renderer is given the bitmap's dimensions
                                                    // before it receives the bitmap itself.
                                                    if (mOculus != null)
                                                        mOculus.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                                                    if (callback != null) {
                                                        callback.texture(bitmap);
                                                    }
                                                } catch (OutOfMemoryError err) {
                                                    Log.e(TAG, "OutOfMemoryError loading photosphere picture", err);
                                                } catch (Exception err) {
                                                    Log.e(TAG, "Error loading photosphere picture", err);
                                                }
                                            }
                                            // Runs after every decode completion, even when the
                                            // bitmap is null or the texture hand-off failed, so
                                            // the intro animation and the release of
                                            // mIgnoreWidgets still happen.
                                            animateCamera();
                                            if (mModule != null && mModule.displayLogo) {
                                                addLogo("bottom_logo", mBottomLogoPosition);
                                                addLogo("top_logo", mTopLogoPosition);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Loads the URI directly with Ion. On error the failure is only logged and the callback is
     * never called.
     */
    private Oculus.IImageLoadProvider mLogoLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(final Uri uri, final OCBitmapTexture.Callback callback) {
            Ion.with(getActivity())
                    .load(uri.toString())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            } else {
                                try {
                                    callback.texture(bitmap);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error loading image", ex);
                                }
                            }
                        }
                    });
        }
    };

    /**
     * Unlike mLogoLoader, this first downloads the URI through ResourceLoader.downloadFile and
     * then decodes the file without resizing. A missing file ends the chain without calling the
     * callback.
     */
    private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(final Uri uri, final OCBitmapTexture.Callback callback) {
            ResourceLoader.downloadFile(getActivity(), uri.toString())
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            }
                            if (file == null) return;
                            Ion.with(getActivity())
                                    .load(file)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap bitmap) {
                                            if (e != null) {
                                                Log.e(TAG, "Error loading image", e);
                                            } else {
                                                try {
                                                    callback.texture(bitmap);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "Error loading image", ex);
                                                }
                                            }
                                        }
                                    });
                        }
                    });
        }
    };

    /**
     * Runs every 25 ms while a time limit applies. With more than 10 s left the countdown shows
     * the remaining time; in the last 10 s the second setTime argument becomes true. At zero or
     * below it shows 0, plays the buzzer, validates and returns without reposting, which ends the
     * loop.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long current = System.currentTimeMillis();
                long spent = current - mStartTime;
                long rest = mModule.timeLimit * 1000 - spent;
                // Beep interval shrinks from BEEP_INTERVAL_MAX to BEEP_INTERVAL_MIN over the time limit
                mBeepInterval = (long) mBeepEasing.easeIn(spent, BEEP_INTERVAL_MAX, -(BEEP_INTERVAL_MAX - BEEP_INTERVAL_MIN), mModule.timeLimit*1000);
                if (rest > 10 * 1000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(rest, false, true);
                    }
                } else if (rest <= 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(rest, true, true);
                    }
                }
                // A tick plays once the current interval has passed since the last one. With a
                // 2000 ms interval, a tick at time t is followed by one at the first 25 ms pass at
                // or after t + 2000.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= current) {
                    mLastBeep = current;
                    playSound(R.raw.timer_tick);
                }
            }
            if (mHandler != null) mHandler.postDelayed(this, 25);
        }
    };

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    /**
     * Back navigation is blocked while a timed module runs; untimed modules defer to the base
     * class.
     */
    @Override
    public boolean canGoBack() {
        if (mModule == null || mModule.timeLimit <= 0) {
            return super.canGoBack();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * A marker subclass, so the hit handler can tell user-placed spots from logos with instanceof.
     */
    public static class SpotWidgetView extends OCView {

        public SpotWidgetView(OCViewBuilder builder) {
            super(builder);
        }
    }

    /**
     * Ion bitmap transform that shrinks an image to fit within maxWidth × maxHeight while keeping
     * its aspect ratio. key identifies the transform by its bounds; for example, 2048 and 2048
     * give "2048x2048".
     */
    public static class MaxSizeTransform implements Transform {
        final Paint bilinearSamplingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final int maxWidth;
        final int maxHeight;

        public MaxSizeTransform(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap transform(Bitmap b) {
            Bitmap.Config sourceConfig = b.getConfig();

            if (sourceConfig == null) {
                // At least use ARGB_8888 (Default value)
                sourceConfig = Bitmap.Config.ARGB_8888;
            }

            int bWidth = b.getWidth();
            int bHeight = b.getHeight();
            // The same bitmap instance is returned unchanged when it already fits.
            if (bWidth <= maxWidth && bHeight <= maxHeight) {
                // Image do not need to be scaled
                return b;
            }

            float ratioWidth = bWidth / (float) maxWidth;
            float ratioHeight = bHeight / (float) maxHeight;
            int sampleWidth;
            int sampleHeight;

            if (ratioWidth > ratioHeight) {
                // Width should be the maximum value
                sampleWidth = (int) (bWidth / ratioWidth);
                sampleHeight = (int) (bHeight / ratioWidth);
            } else {
                // Height should be the maximum value
                sampleWidth = (int) (bWidth / ratioHeight);
                sampleHeight = (int) (bHeight / ratioHeight);
            }

            // Scale the whole source into the reduced bitmap
            RectF targetRect = new RectF(0,
                    0,
                    sampleWidth,
                    sampleHeight);

            Bitmap result = Bitmap.createBitmap(sampleWidth, sampleHeight, sourceConfig);
            Canvas canvas = new Canvas(result);
            // A null source rectangle draws the whole bitmap, and the filter flag on the paint
            // applies bilinear filtering when scaling.
            canvas.drawBitmap(b, null, targetRect, bilinearSamplingPaint);
            return result;
        }

        @Override
        public String key() {
            return maxWidth + "x" + maxHeight;
        }
    }

}
