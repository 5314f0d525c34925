/*
 * Shows one photosphere module as a 360-degree picture rendered by Oculus into a GLTextureView,
 * with logo, image and label hotspots that run the module's actions when touched or looked at.
 * onViewCreated reads the module and builds the renderer. The renderer's bitmap request calls
 * loadPicture, which downloads the picture and scales it to the texture limit with
 * MaxSizeTransform. Once decoding ends, with or without a bitmap, it animates the camera into the
 * module's pose and adds the logos and widgets. Touch and eye-pick listeners match a hotspot's tag
 * to a widget id and pass its actions to handleActions, which plays sounds here and queues the
 * rest in DataProvider for the host callbacks. mIgnoreWidgets, shared by the camera animator and
 * both listeners, blocks picks while the camera moves.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PhotosphereImageWidget;
import net.melvirix.android.jade.models.modules.PhotosphereLabelWidget;
import net.melvirix.android.jade.models.modules.PhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereWidget;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.OculusReticle;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.oculus.GLTextureView;
import net.melvirix.android.oculus.OCDirectorCamUpdate;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHitEvent;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;
import net.melvirix.android.oculus.plugins.OCWidgetPlugin;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class PhotosphereModuleFragment extends ModuleFragment<PhotosphereModule> {

    private static final String TAG = PhotosphereModuleFragment.class.getSimpleName();
    /**
     * Minimum time in milliseconds before a gaze that stays on the same widget runs its onFocus
     * actions again. For example, a focus at 10000 and another at 11500 is dropped because 10000 >
     * 11500 - 2000, while one at 12500 runs.
     */
    private static final int FOCUS_INTERVAL_MIN = 2000;

    /**
     * Fixed poses for the two logo hotspots that addLogo adds when the module asks for a logo: one
     * at Y -1 turned to yaw -90 and one at Y 1 turned to yaw 90.
     */
    private OCPosition mBottomLogoPosition = OCPosition.newInstance().setY(-1).setYaw(-90);
    private OCPosition mTopLogoPosition = OCPosition.newInstance().setY(1).setYaw(90);

    /**
     * Plays sounds from play_sound actions. It is stopped in onPause, onDetach and onDestroy, and
     * before a new scenario loads.
     */
    private AudioPlayer mActionAudioPlayer;
    private GLTextureView mGlView;
    private OculusReticle mReticle;
    private FloatingActionButton mFabNavMode, mFabContinue;
    private ProgressBar mProgress;
    private CardView mInstructionCard;
    private TextView tvInstruction;

    /**
     * Builds the fragment with the module stored in its arguments under the "module" key.
     */
    public static ModuleFragment newInstance(Module module) {
        ModuleFragment moduleFragment = new PhotosphereModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        moduleFragment.setArguments(args);
        return moduleFragment;
    }

    /**
     * Current camera animation, kept so that a new animation can cancel the running one before it
     * starts.
     */
    private ValueAnimator animator;
    private Oculus mOculus;
    /**
     * Photosphere image resource resolved in onViewCreated. It must be set before initOculus,
     * whose bitmap provider passes it to loadPicture.
     */
    private Resource mPicture;
    /**
     * Holds the download future and, once the download completes, the decode future. This lets
     * cancelPendingRequests and a later loadPicture cancel whichever stage is running.
     */
    private Future mPictureRequest;
    private Future mSoundRequest;
    /**
     * Hotspots added by addLogo and addWidget, in the order they were added.
     */
    private List<OCAbsPlugin> mPlugins = new LinkedList<>();
    /**
     * True while the camera animation runs; both pick listeners return early while it is set.
     */
    private boolean mIgnoreWidgets;
    /**
     * Tag and time of the last eye pick that ran onFocus actions, used to throttle repeats on the
     * same widget.
     */
    private String mLastFocusedWidget;
    private long mLastFocus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //clean up
        System.gc();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout that holds the GL view, reticle, progress bar, instruction card and
        // the two buttons looked up below.
        return inflater.inflate(R.layout.fragment_photosphere_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActionAudioPlayer = new AudioPlayer(getActivity());

        mGlView = (GLTextureView) view.findViewById(R.id.glview);
        mReticle = (OculusReticle) view.findViewById(R.id.reticle);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mFabNavMode = (FloatingActionButton) view.findViewById(R.id.fab_nav_mode);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);

        // Click listeners are attached before the null-module check, so both buttons are wired
        // even when there is no module to show.
        mFabNavMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchNavMode();
            }
        });

        mFabContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextModule();
            }
        });

        // Without a module nothing else is set up and mOculus stays null, which the lifecycle
        // methods check for.
        if(mModule == null) return;

        playMusic();

        mPicture = DataProvider.getResource(mModule.picture);
        // The instruction card stays hidden unless the module has non-empty instruction text,
        // which is rendered as markdown.
        if(!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }
        applyTheme();

        initOculus();
        // The gaze reticle is shown only when there is at least one widget to look at.
        if(mModule.widgets != null && mModule.widgets.size() > 0) {
            mReticle.setVisibility(View.VISIBLE);
        }
        if(mOculus != null) {
            // Touch picks run a widget's onTouch actions; eye picks, handled further down, run its
            // onFocus actions.
            mOculus.setTouchPickListener(new Oculus.ITouchPickListener() {
                @Override
                public void onHotspotHit(OCHitEvent ev) {
                    // Touches during the camera animation are ignored.
                    if (mIgnoreWidgets) return;

                    if (ev == null || ev.getHotspot() == null) {
                        //do nothing
                        return;
                    }

                    // A hotspot's tag is the widget id set in addWidget. Logos carry their own
                    // tags, so a tag that matches no widget runs nothing.
                    String widgetId = ev.getHotspot().getTag();
                    if (mModule.widgets == null) return;

                    PhotosphereWidget w = null;
                    // Clearing the gaze throttle means that after a touch, the next gaze on any
                    // widget runs its onFocus actions at once, even on the widget just touched.
                    mLastFocusedWidget = null;
                    mLastFocus = 0;
                    // Widgets are matched by a linear search on _id, and the first match wins.
                    for (PhotosphereWidget widget : mModule.widgets) {
                        if (widgetId.equals(widget._id)) {
                            w = widget;
                            break;
                        }
                    }

                    if (w != null && w.onTouch != null) {
                        handleActions(w.onTouch);
                    }
                }
            });
            mOculus.setEyePickChangedListener(new Oculus.IEyePickListener() {
                @Override
                public void onHotspotHit(OCHitEvent ev) {
                    if (mIgnoreWidgets) return;

                    // The reticle shows focus whenever a hotspot is under the gaze, even inside
                    // the throttle window checked below.
                    mReticle.setFocusStatus(ev != null && ev.getHotspot() != null);
                    if (ev == null || ev.getHotspot() == null) {
                        //do nothing
                        return;
                    }

                    String widgetId = ev.getHotspot().getTag();
                    if (mModule.widgets == null) return;

                    //do not proceed so often
                    long now = System.currentTimeMillis();
                    // Repeat picks of the same widget within FOCUS_INTERVAL_MIN are dropped. A
                    // different widget always passes and restarts the timer.
                    if (widgetId.equals(mLastFocusedWidget) && mLastFocus > now - FOCUS_INTERVAL_MIN) return;

                    mLastFocusedWidget = widgetId;
                    mLastFocus = now;

                    PhotosphereWidget w = null;
                    for (PhotosphereWidget widget : mModule.widgets) {
                        if (widgetId.equals(widget._id)) {
                            w = widget;
                            break;
                        }
                    }

                    if (w != null && w.onFocus != null) {
                        handleActions(w.onFocus);
                    }
                }
            });
        }
        // Starting pose, set before the picture loads. animateCamera later moves eyeZ and the near
        // scale from these values to 0, and moves pitch, yaw and roll to the module's pose.
        mOculus.updateCamera()
                        .setEyeZ(1)
                        .setNearScale(-.5f)
                        .setPitch(90)
                        .setYaw(90)
                        .setRoll(0);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabNavMode);
    }

    /**
     * Animates the camera from its current values to the module's viewing pose.
     */
    private void animateCamera() {
        //start animation
        OCDirectorCamUpdate cam = mOculus.updateCamera();

        PropertyValuesHolder pvhScale = PropertyValuesHolder.ofFloat("near", cam.getNearScale(), 0);
        PropertyValuesHolder pvhEyeZ = PropertyValuesHolder.ofFloat("eyeZ", cam.getEyeZ(), 0);
        // The target pitch is 90 plus the module's rotation.x minus its orientation. For
        // rotation.x 10 and orientation 30 the camera ends at pitch 70; without a rotation only
        // the orientation applies.
        PropertyValuesHolder pvhPitch = PropertyValuesHolder.ofFloat("pitch", cam.getPitch(), 90 + (mModule.rotation != null ? mModule.rotation.x : 0) - mModule.orientation);
        // Yaw takes rotation.z and roll takes rotation.y; both are 0 when the module has no
        // rotation.
        PropertyValuesHolder pvhYaw = PropertyValuesHolder.ofFloat("yaw", cam.getYaw(), mModule.rotation != null ? mModule.rotation.z : 0);
        PropertyValuesHolder pvhRoll = PropertyValuesHolder.ofFloat("roll", cam.getRoll(), mModule.rotation != null ? mModule.rotation.y : 0);

        startCameraAnimation(cam, pvhScale, pvhEyeZ, pvhPitch, pvhYaw, pvhRoll);
    }

    /**
     * Adds the launcher icon as a 0.2 by 0.2 hotspot at the given position, loaded through
     * mLogoLoader, and records it in mPlugins.
     */
    private void addLogo(String tag, OCPosition position) {
        OCHotspotBuilder hotspotAttrs = OCHotspotBuilder.create(mLogoLoader)
                .provider(getActivity(), R.mipmap.ic_launcher)
                .size(.2f, .2f)
                .tag(tag)
                .position(position);

        OCSimpleHotspot hotspot = new OCSimpleHotspot(hotspotAttrs);
        mPlugins.add(hotspot);
        mOculus.addPlugin(hotspot);
    }

    private void addTestWidget(String id, OCMutablePosition position) {
        TextView view = new TextView(getActivity());
        view.setBackgroundColor(0xFF000000);
        view.setTextColor(0xFFFFFFFF);
        view.setText(getString(R.string.photosphere_test_widget_template, position.getX(), position.getY(), position.getZ(), position.getYaw(), position.getPitch(), position.getRoll()));
        OCViewBuilder attrs = OCViewBuilder.create()
                .provider(view, 400, 400)
                .size(.4f, .4f)
                .tag(id)
                .position(position);
        OCView hotspot = new OCView(attrs);
        mOculus.addPlugin(hotspot);
    }

    /**
     * Turns a module widget into a renderer hotspot according to its type string; a null widget or
     * a type other than "image" or "label" adds nothing. The widget id becomes the hotspot tag
     * that the pick listeners match against.
     */
    private void addWidget(PhotosphereWidget widget) {
        if(widget == null) return;

        if("image".equals(widget.type)) {
            // The cast relies on widgets typed "image" being PhotosphereImageWidget instances; any
            // other class throws ClassCastException here.
            PhotosphereImageWidget imageWidget = (PhotosphereImageWidget) widget;
            OCHotspotBuilder hotspotAttrs = OCHotspotBuilder.create(mImageLoader)
                            .size(imageWidget.width, imageWidget.height)
                            .tag(imageWidget._id)
                            .position(
                                    OCPosition.newInstance()
                                            .setX(imageWidget.x)
                                            .setY(imageWidget.y)
                                            .setZ(imageWidget.z)
                                            .setYaw(imageWidget.yaw)
                                            .setPitch(imageWidget.pitch)
                                            .setRoll(imageWidget.roll)
                            );

            // Slot 0 takes the normal image and slot 1 the focused image, each given as the best
            // available URL for its resource. An empty name leaves its slot unset.
            if(!Strings.isNullOrEmpty(imageWidget.imageNormal)) {
                Resource resNormal = DataProvider.getResource(imageWidget.imageNormal);
                hotspotAttrs.provider(0, ResourceLoader.getBestAvailableResource(getActivity(), resNormal));
            }

            if(!Strings.isNullOrEmpty(imageWidget.imageFocused)) {
                Resource resFocused = DataProvider.getResource(imageWidget.imageFocused);
                hotspotAttrs.provider(1, ResourceLoader.getBestAvailableResource(getActivity(), resFocused));
                hotspotAttrs.status(0, 1);
            }

            OCWidgetPlugin hotspot = new OCWidgetPlugin(hotspotAttrs);
            mPlugins.add(hotspot);
            mOculus.addPlugin(hotspot);
        }
        else if("label".equals(widget.type)) {
            PhotosphereLabelWidget labelWidget = (PhotosphereLabelWidget) widget;
            // Label widgets are drawn by a LabelWidgetView that the renderer shows as a view
            // texture. The texture uses 1000 pixels per size unit, so a 0.4 by 0.2 label renders
            // at 400 by 200 pixels.
            LabelWidgetView view = new LabelWidgetView(getActivity());
            Theme.getInstance().apply(view);
            view.setWidget(labelWidget);
            view.setGravity(Gravity.CENTER);
            OCViewBuilder attrs = OCViewBuilder.create()
                    .provider(view, (int) (labelWidget.width * 1000f), (int) (labelWidget.height * 1000f))
                    .size(labelWidget.width, labelWidget.height)
                    .tag(labelWidget._id)
                    .position(
                            OCPosition.newInstance()
                                    .setX(labelWidget.x)
                                    .setY(labelWidget.y)
                                    .setZ(labelWidget.z)
                                    .setYaw(labelWidget.yaw)
                                    .setPitch(labelWidget.pitch)
                                    .setRoll(labelWidget.roll)
                    );
            OCView hotspot = new OCView(attrs);
            mPlugins.add(hotspot);
            mOculus.addPlugin(hotspot);
        }
    }
    
    /**
     * Replaces any running camera animation with a 2-second one built from the given holders.
     */
    private void startCameraAnimation(final OCDirectorCamUpdate cam, PropertyValuesHolder... holders) {
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
        animator = ValueAnimator.ofPropertyValuesHolder(holders);
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values are read by name, so the holders must include all five names used here:
                // near, eyeZ, pitch, yaw and roll. A missing name gives null, and the float cast
                // then throws.
                float scale = (float) animation.getAnimatedValue("near");
                float eyeZ = (float) animation.getAnimatedValue("eyeZ");
                float pitch = (float) animation.getAnimatedValue("pitch");
                float yaw = (float) animation.getAnimatedValue("yaw");
                float roll = (float) animation.getAnimatedValue("roll");

                // Each frame writes the interpolated values into the same camera update object
                // that was passed in.
                cam.setEyeZ(eyeZ)
                        .setNearScale(scale)
                        .setPitch(pitch)
                        .setYaw(yaw)
                        .setRoll(roll);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Picks are blocked from the start of the animation until it ends.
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

    @Override
    public void onResume() {
        super.onResume();
        // Eye picking is on only between onResume and onPause.
        if(mOculus != null) {
            mOculus.onResume(getActivity());
            mOculus.setEyePickEnable(true);
        }
    }

    @Override
    public void onPause() {
        // Action sounds stop whenever the fragment leaves the foreground, before the renderer
        // pauses.
        releaseActionAudioPlayer();
        if(mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.setEyePickEnable(false);
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        releaseActionAudioPlayer();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        //detach everything that is connected
        cancelPendingRequests();
        if(mOculus != null) {
            mOculus.onDestroy();
        }
        releaseActionAudioPlayer();
        super.onDestroy();
    }

    /**
     * Each cancel is wrapped on its own, so a failure on the sound request is logged and the
     * picture request is still cancelled.
     */
    private void cancelPendingRequests() {
        if(mSoundRequest != null) {
            try {
                mSoundRequest.cancel(true);
            }
            catch(Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
        if(mPictureRequest != null) {
            try {
                mPictureRequest.cancel(true);
            }
            catch(Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the renderer adjust to the new screen orientation.
        if(mOculus != null) {
            mOculus.onOrientationChanged(getActivity());
        }
    }

    /**
     * Builds the renderer on mGlView in display mode 101 and interactive mode 1, with eye picking
     * on. The picture is not loaded here; it loads when the renderer asks for its bitmap through
     * the provider below.
     */
    private void initOculus() {
        mOculus = Oculus.with(getActivity())
                .ifNotSupport(new Oculus.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int showMeta) {
                        // On a device the renderer reports as unsupported, it moves to mode 2 and
                        // hides the nav-mode button, so the user cannot switch back to mode 1.
                        mOculus.switchInteractiveMode(getActivity(), 2);
                        mFabNavMode.setVisibility(View.GONE);
                    }
                })
                .displayMode(101)
                .interactiveMode(1)
                .eyePickEnabled(true)
                .asBitmap(new Oculus.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(OCBitmapTexture.Callback imageCallback) {
                        loadPicture(mPicture, imageCallback);
                    }
                })
                .build(mGlView);
        updateNavModeButton();
    }

    /**
     * Toggles between interactive modes 1 and 2, then reads the mode back to update the icon.
     */
    private void switchNavMode() {
        if(mOculus != null) {
            mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == 2 ? 1 : 2);
        }
        updateNavModeButton();
    }

    private void updateNavModeButton() {
        if(mOculus != null) {
            // Mode 1 shows the finger icon; any other mode shows the sensors icon.
            if(mOculus.getInteractiveMode() == 1) {
                mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
            }
            else {
                mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
            }
        }
    }

    /**
     * Errors while stopping are logged, so the calling lifecycle step or action handling can still
     * finish.
     */
    private void releaseActionAudioPlayer() {
        if(mActionAudioPlayer != null) {
            try {
                mActionAudioPlayer.stopAll();
            }
            catch (Exception e) {
                Log.e(TAG, "Error releasing player", e);
            }
        }
    }

    /**
     * Loads the photosphere in two stages, download and then decode, and hands the bitmap to the
     * renderer's texture callback.
     */
    private void loadPicture(Resource picture, final OCBitmapTexture.Callback callback) {
        mProgress.setVisibility(View.VISIBLE);
        // Cancelling an earlier request leaves only the newest one to set the screen up.
        if(mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }
        if(picture != null) {
            String pictureUrl = ResourceLoader.getBestAvailableResource(getActivity(), picture);
            // When no URL is available, the spinner is hidden and no download starts.
            if(pictureUrl == null) {
                mProgress.setVisibility(View.GONE);
                return;
            }

            mPictureRequest = ResourceLoader.downloadFile(getActivity(), pictureUrl)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            // An error is only logged; the branch taken depends on whether a file
                            // came back.
                            if(e != null) {
                                Log.e(TAG, "Error loading photosphere picture", e);
                            }

                            if(result == null) {
                                // A cancelled request (onDestroy or a newer loadPicture) must not
                                // set the screen up.
                                if(e instanceof CancellationException) return;
                                // The download failed, so the view is set up without a picture,
                                // as when decoding fails.
                                mProgress.setVisibility(View.GONE);
                                animateCamera();
                                if(mModule != null && mModule.displayLogo) {
                                    addLogo("bottom_logo", mBottomLogoPosition);
                                    addLogo("top_logo", mTopLogoPosition);
                                }

                                if(mModule != null && mModule.widgets != null) {
                                    for(PhotosphereWidget widget : mModule.widgets) {
                                        addWidget(widget);
                                    }
                                }
                                return;
                            }

                            // The decode is scaled to fit the largest texture the renderer accepts
                            // in both directions, and smartSize(false) keeps Ion from choosing its
                            // own smaller size.
                            mPictureRequest = Ion.with(getActivity())
                                    .load(result)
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

                                                    if(mOculus != null) {
                                                        // The renderer is told the texture size before it
                                                        // receives the bitmap.
                                                        mOculus.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                                                    }
                                                    if(callback != null) {
                                                        callback.texture(bitmap);
                                                    }
                                                } catch (OutOfMemoryError error) {
                                                    // An out-of-memory error while handing the bitmap
                                                    // over is logged, and the screen is still set up
                                                    // below without the picture.
                                                    Log.e(TAG, "OutOfMemoryError loading photosphere picture", error);
                                                }
                                                catch (Exception ex) {
                                                    Log.e(TAG, "Error loading photosphere picture", ex);
                                                }
                                            }

                                            // This runs whether or not a bitmap arrived. The
                                            // camera moves into the module pose, and the logos and
                                            // widgets are added only after loading ends.
                                            animateCamera();
                                            if(mModule != null && mModule.displayLogo) {
                                                addLogo("bottom_logo", mBottomLogoPosition);
                                                addLogo("top_logo", mTopLogoPosition);
                                            }

                                            if(mModule != null && mModule.widgets != null) {
                                                for(PhotosphereWidget widget : mModule.widgets) {
                                                    addWidget(widget);
                                                }
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Loads logo images straight from their URI through Ion. On an error the logo gets no texture.
     */
    private Oculus.IImageLoadProvider mLogoLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
            Ion.with(getActivity())
                    .load(uri.toString())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if(e != null) {
                                Log.e(TAG, "Error loading image", e);
                            }
                            else {
                                try {
                                    callback.texture(result);
                                }
                                catch (Exception ex) {
                                    Log.e(TAG, "Error loading image", ex);
                                }
                            }
                        }
                    });
        }
    };

    /**
     * Loads widget images by first downloading the file through ResourceLoader and then decoding
     * it with Ion. A failed download or decode is only logged, and the hotspot gets no texture.
     */
    private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
            ResourceLoader.downloadFile(getActivity(), uri.toString())
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            }
                            if (result == null) return;

                            Ion.with(getActivity())
                                    .load(result)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap result) {
                                            if (e != null) {
                                                Log.e(TAG, "Error loading image", e);
                                            } else {
                                                try {
                                                    callback.texture(result);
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
     * Plays the sound resource named by a play_sound action, downloading it first. A resource with
     * no available URL is skipped.
     */
    private void playActionSound(String action_sound) {
        Resource res = DataProvider.getResource(action_sound);
        String pictureUrl = ResourceLoader.getBestAvailableResource(getActivity(), res);
        if(pictureUrl == null) return;

        // Only the newest sound download is kept; an earlier one still running is cancelled.
        if(mSoundRequest != null) {
            try {
                mSoundRequest.cancel(true);
            }
            catch(Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }

        mSoundRequest = ResourceLoader.downloadFile(getActivity(), pictureUrl)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if(e != null) {
                            Log.e(TAG, "Error loading sound", e);
                        }

                        try {
                            // A file that is already playing is not restarted, so repeated focus
                            // on the same widget does not cut its sound off.
                            if (result != null && !mActionAudioPlayer.isPlaying(Uri.fromFile(result).toString())) {
                                mActionAudioPlayer.playTrackExclusive(Uri.fromFile(result), false);
                            }
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Error playing sound", ex);
                        }
                    }
                });
    }

    /**
     * Ion bitmap transform that scales an image down to fit inside maxWidth by maxHeight while
     * keeping its aspect ratio. An image already inside both limits is returned unchanged.
     */
    public static class MaxSizeTransform implements Transform {
        int maxWidth, maxHeight;

        public MaxSizeTransform(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        /**
         * FILTER_BITMAP_FLAG gives bilinear filtering when the scaled copy is drawn.
         */
        final Paint bilinearSamplingPaint=new Paint(Paint.FILTER_BITMAP_FLAG);

        @Override
        public Bitmap transform(Bitmap b) {
            Bitmap.Config config = b.getConfig();
            // A bitmap without a known config is redrawn as ARGB_8888.
            if(config == null)
                config = Bitmap.Config.ARGB_8888;
            int heightRatioResized;
            int widthRatioResized;

            int width = b.getWidth();
            int height = b.getHeight();

            if (width>maxWidth || height>maxHeight)
            {
                // Resize bitmap image, keeping its aspect ratio
                float widthRatio = width / ((float) maxWidth);
                float heightRatio = height / ((float) maxHeight);

                // The larger ratio sets the scale, so both sides end inside the limits. For 8000
                // by 4000 with limits 4096 by 4096, the ratios are 1.953125 and about 0.98, which
                // gives 4096 by 2048.
                if (widthRatio > heightRatio) {
                    widthRatioResized = (int) (width / widthRatio);
                    heightRatioResized = (int) (height / widthRatio);
                }
                else {
                    widthRatioResized = (int) (width / heightRatio);
                    heightRatioResized = (int) (height / heightRatio);
                }

                RectF rectF = new RectF(0, 0, widthRatioResized, heightRatioResized);
                Bitmap resized = Bitmap.createBitmap(widthRatioResized, heightRatioResized, config);
                Canvas c = new Canvas(resized);
                // A null source rect draws the whole bitmap into the smaller target rect.
                c.drawBitmap(b, null, rectF, bilinearSamplingPaint);
                return resized;
            }
            else
            {
                return b;
            }
        }

        @Override
        public String key() {
            // Ion uses the key to tell transformed results apart. Only the limits go into it, so
            // two transforms with the same limits give the same key, for example 4096x4096.
            return maxWidth+"x"+maxHeight;
        }
    }

    @Override
    protected void handleActions(ArrayList<Action> actions) {
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if(pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        // Inserted at index 0, so the new actions, in their own order, come before anything
        // already pending.
        pendingActions.addAll(0, actions);

        // Any load_scenario in the combined list, whether new or already pending, turns off eye
        // picking and stops action sounds.
        boolean loadingNewScenario = false;
        for(Action action : pendingActions) {
            if("load_scenario".equals(action.type)) {
                mOculus.setEyePickEnable(false);
                releaseActionAudioPlayer();
                loadingNewScenario = true;
            }
        }

        Iterator<Action> iterator = pendingActions.iterator();
        while(iterator.hasNext()) {
            Action action = iterator.next();
            // Every play_sound is removed whether or not it played. While a new scenario loads, or
            // when its sound is empty, it is dropped without playing.
            if("play_sound".equals(action.type)) {
                if(!loadingNewScenario && !Strings.isNullOrEmpty(action.sound)) {
                    playActionSound(action.sound);
                }
                iterator.remove();
            }
        }

        // The list is stored before the callback so that handlePendingActions sees only the
        // remaining actions.
        DataProvider.setPendingActions(pendingActions);
        mCallbacks.handlePendingActions();
    }

    /**
     * Text view used as a label widget's texture. It shows the widget's normal text and colours,
     * and its focused ones while hovered.
     */
    public static class LabelWidgetView extends AppCompatTextView {

        private boolean mFocused = false;
        private PhotosphereLabelWidget mWidget;

        public LabelWidgetView(Context context) {
            super(context);
        }

        public LabelWidgetView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public LabelWidgetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setWidget(PhotosphereLabelWidget widget) {
            mWidget = widget;
            updateView();
        }

        /**
         * Colours that are empty or fail to parse fall back to transparent for the background and
         * white for the text. A text colour that parses to 0, such as #00000000, also becomes
         * white.
         */
        private void updateView() {
            if(mWidget == null) return;
            int color;
            if(!Strings.isNullOrEmpty(mWidget.backgroundNormal)) {
                try {
                    color = 0x00000000;
                    color = Color.parseColor(mWidget.backgroundNormal);
                }
                catch (Exception e) {
                    color = 0x00000000;
                    Log.e(TAG, "Error occurred parsing background color", e);
                }
            }
            else color = 0x00000000;
            setBackgroundColor(color != 0 ? color : 0x00000000);

            MarkdownUtils.applyMarkdown(this, mWidget.textNormal);

            int textColor;
            if(!Strings.isNullOrEmpty(mWidget.colorNormal)) {
                try {
                    textColor = Color.parseColor(mWidget.colorNormal);
                }
                catch (Exception e) {
                    textColor = 0x00000000;
                    Log.e(TAG, "Error occurred parsing text color", e);
                }
            }
            else textColor = 0x00000000;
            setTextColor(textColor != 0 ? textColor : 0xFFFFFFFF);

            // Focused values override only those normal values they provide. A focused colour that
            // fails to parse keeps the normal colour already chosen.
            if(mFocused) {
                if(!Strings.isNullOrEmpty(mWidget.textFocused)) {
                    MarkdownUtils.applyMarkdown(this, mWidget.textFocused);
                }

                if(!Strings.isNullOrEmpty(mWidget.colorFocused)) {
                    if (!Strings.isNullOrEmpty(mWidget.colorFocused)) {
                        try {
                            textColor = Color.parseColor(mWidget.colorFocused);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing text color", e);
                        }
                    }
                    setTextColor(textColor != 0 ? textColor : 0xFFFFFFFF);
                }

                if(!Strings.isNullOrEmpty(mWidget.backgroundFocused)) {
                    if (!Strings.isNullOrEmpty(mWidget.backgroundFocused)) {
                        try {
                            color = Color.parseColor(mWidget.backgroundFocused);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing background color", e);
                        }
                    }
                    setBackgroundColor(color != 0 ? color : 0x00000000);
                }
            }
        }


        @Override
        public boolean onHoverEvent(MotionEvent ev) {
            // Hover enter and hover move set focus only once, so the view is redrawn when focus
            // changes rather than on every move; exit always clears it. The event is always
            // reported as handled.
            super.onHoverEvent(ev);

            switch(ev.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_MOVE:
                    if(!mFocused) {
                        mFocused = true;
                        updateView();
                    }
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    mFocused = false;
                    updateView();
                    break;
            }

            return true;
        }
    }
}
