/*
 * Shows the result screen for a spot-the-differences photosphere module: the module's panorama is
 * loaded into an Oculus GL scene, and the user's submitted differences are matched against the
 * module's reference differences. Each matched, wrong or missed spot becomes a colored widget in
 * the scene. The discoveries come from the fragment arguments or saved state. Scoring runs in
 * onViewCreated, which writes score and maxScore onto the module and then plays a delayed score
 * animation. The panorama is fetched whenever the Oculus bitmap provider calls loadPicture: the
 * file is downloaded, decoded with a size cap equal to the maximum texture size, and handed to the
 * texture callback. Lifecycle and orientation events are forwarded to Oculus, and the continue
 * button reports the module's score and moves on.
 */
package net.melvirix.android.jade.ui.fragments.modules;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class DifferencesPhotosphereModuleValidationFragment extends ModuleFragment<DifferencesPhotosphereModule> implements View.OnClickListener {
    /**
     * One key serves both the arguments bundle and the saved instance state, so restoring code can
     * read either source under the same name.
     */
    private static final String STATE_DIFFERENCES = "differences";

    private static final String TAG = DifferencesPhotosphereModuleValidationFragment.class.getSimpleName();
    /**
     * Used twice: as the width and height of each spot widget in scene units, and as the match
     * radius, so a discovery only counts if it lies within 0.4 of a reference difference.
     */
    private static final float WIDGET_SIZE = 0.4f;
    /**
     * Delay in milliseconds before the score sound and animation start.
     */
    private static final int SCORE_DELAY = 250;

    /**
     * Stores the module and the user's discoveries as parcelables in the arguments, so both are
     * rebuilt with the fragment when it is recreated.
     */
    public static ModuleFragment newInstance(Module module, ArrayList<PhotosphereDifference> differences) {
        DifferencesPhotosphereModuleValidationFragment f = new DifferencesPhotosphereModuleValidationFragment();

        Bundle args = new Bundle();
        args.putParcelable("module", module);
        args.putParcelableArrayList(STATE_DIFFERENCES, differences);
        f.setArguments(args);

        return f;
    }

    /**
     * Every widget created by addSpotWidget, in the order it was added; the code only ever appends
     * to it.
     */
    private List<SpotWidgetView> mSpots = new LinkedList<SpotWidgetView>();

    private Oculus  mOculus;
    private Resource mPicture;
    private TextView tvMessage;
    private TextView mBigScore;
    private ProgressBar mProgress;
    private GLSurfaceView mGlView;
    private FloatingActionButton mFabContinue;
    private FloatingActionButton mFabNavMode;

    private ClickMeAnimator mFabContinueAnimator;
    private ScoreTextAnimator mScoreAnimator;
    private ValueAnimator animator;

    /**
     * Holds whichever stage of the picture load is current: first the download future, then the
     * decode future that replaces it. loadPicture and cancelPendingRequests cancel whatever is
     * stored here.
     */
    private Future mPictureRequest;

    /**
     * The two logo hotspot positions at the bottom (y = -1) and top (y = 1) of the scene, with
     * opposite yaw.
     */
    private OCPosition mBottomLogoPosition = OCPosition.newInstance().setY(-1f).setYaw(-90f);
    private OCPosition mTopLogoPosition = OCPosition.newInstance().setY(1f).setYaw(90f);
    private ArrayList<PhotosphereDifference> mDifferences = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps the discoveries it
        // saved rather than the ones it was first created with.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        } else if(getArguments() != null && getArguments().containsKey(STATE_DIFFERENCES)) {
            mDifferences = getArguments().getParcelableArrayList(STATE_DIFFERENCES);
        }

        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list may have been replaced by a bundle read, so it is only saved when present.
        if(mDifferences != null) {
            outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_photosphere_module_validation, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Repeats the restore from onCreate, so the list is current when the scene is rebuilt with
        // a new view.
        if(savedInstanceState!=null) {
            if(savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        }

        // find views that will need to be manipulated
        mGlView = (GLSurfaceView) v.findViewById(R.id.glview);
        mProgress = (ProgressBar) v.findViewById(android.R.id.progress);
        mFabNavMode = (FloatingActionButton) v.findViewById(R.id.fab_nav_mode);
        tvMessage = (TextView) v.findViewById(R.id.message);
        mFabContinue = (FloatingActionButton) v.findViewById(R.id.fab_continue);
        mBigScore = (TextView) v.findViewById(R.id.big_score);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        // add click listeners
        mFabNavMode.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module, the views and click listeners are still wired, but theming, the Oculus
        // scene and scoring are all skipped and mOculus stays null.
        if (mModule == null) return;

        // Must be set before initOculus, because the bitmap provider built there passes mPicture
        // to loadPicture.
        mPicture = DataProvider.getResource(mModule.picture);

        // applyTheme reads getView(), which is available here because onCreateView has already
        // returned the inflated layout.
        applyTheme();

        initOculus();

        float rotationX = 0;
        float rotationY = 0;
        float rotationZ = 0;

        if (mModule.rotation != null) {
            rotationX = mModule.rotation.x;
            rotationY = mModule.rotation.y;
            rotationZ = mModule.rotation.z;
        }

        // Pitch is 90 plus the module's x rotation minus its orientation. For example, x = 10 and
        // orientation = 30 give pitch 70. The module's y rotation becomes roll and its z rotation
        // becomes yaw.
        mOculus.updateCamera().setEyeZ(0f).setNearScale(0f).setPitch(90 + rotationX - mModule.orientation).setRoll(rotationY).setYaw(rotationZ);

        // A clone, so matched references can be removed without changing the module's own list;
        // whatever remains afterwards counts as missed.
        ArrayList<PhotosphereDifference> base = (ArrayList<PhotosphereDifference>)mModule.differences.clone();
        ArrayList<PhotosphereDifference> discoveries = mDifferences;
        // The total number of reference differences, taken before any are removed from base.
        int count = mModule.differences.size();
        int found = 0;

        // Reset first, so a rebuilt view recomputes the totals instead of adding onto the previous
        // ones.
        mModule.score = 0;
        mModule.maxScore = 0;

        // show initial count
        tvMessage.setText(getString(R.string.difference_counter_template, found, count));

        // display confirmed boxes
        for (PhotosphereDifference discovery : discoveries) {
            // Greedy nearest match: each discovery takes the closest remaining reference within
            // WIDGET_SIZE. Earlier discoveries claim references first, so the order of discoveries
            // can change which reference is matched.
            double delta = Double.MAX_VALUE;

            PhotosphereDifference match = null;

            for (PhotosphereDifference original : base) {
                // Euclidean 3D distance computed in double. For a reference at (0,0,0), a
                // discovery at (0.1,0.2,0) gives sqrt(0.05) ≈ 0.224 and matches; one at
                // (0.3,0.3,0) gives ≈ 0.424 and does not.
                double distance = Math.sqrt((double) (original.x - discovery.x) * (double) (original.x - discovery.x) + (double) (original.y - discovery.y) * (double) (original.y - discovery.y) + (double) (original.z - discovery.z) * (double) (original.z - discovery.z));

                if (distance <= WIDGET_SIZE && distance < delta) {
                    delta = distance;
                    match = original;
                }
            }

            if (match != null) {
                found++;
                mModule.score += match.points;
                // A matched difference's points count toward both the earned score and the
                // maximum.
                mModule.maxScore += match.points;

                // add success box to scene
                addSpotWidget(match._id,
                        Theme.getInstance().colorConfirm,
                        OCPosition.newInstance().setX(match.x).setY(match.y).setZ(match.z).setYaw(match.yaw).setPitch(match.pitch));

                // Removing the match stops a second discovery from claiming the same reference,
                // and leaves only unmatched references for the missed-differences loop.
                base.remove(match);
            } else {
                // draw failed discovery with the error color
                addSpotWidget(discovery._id,
                        Theme.getInstance().colorError,
                        OCPosition.newInstance().setX(discovery.x).setY(discovery.y).setZ(discovery.z).setYaw(discovery.yaw).setPitch(discovery.pitch));
            }
        }

        // display missing differences
        for (PhotosphereDifference original : base) {
            // Missed points raise only the maximum. For example, references worth 10, 20 and 30
            // with only the 20 found give score 20 and maxScore 60.
            mModule.maxScore += original.points;

            // add missed item to scene
            addSpotWidget(original._id,
                    Theme.getInstance().colorConfirm,
                    OCPosition.newInstance().setX(original.x).setY(original.y).setZ(original.z).setYaw(original.yaw).setPitch(original.pitch));
        }

        // Overwrites the initial counter with the final number of matched discoveries out of the
        // total.
        tvMessage.setText(getString(R.string.difference_counter_template, found, count));

        // A score of 0 (nothing matched, or matches worth no points) produces the wasted message
        // in showScore.
        showScore(mModule.score);
    }

    /**
     * Posted through mBigScore, so it runs on the UI thread after SCORE_DELAY. Any positive score
     * plays the score ring with the score template; zero or a negative score plays the buzzer with
     * the wasted message.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.module_score_wasted);
                int audioRessource = R.raw.buzzer;

                if(score > 0) {
                    message = getString(R.string.module_score_template, score);
                    audioRessource = R.raw.score_ring;
                }

                playSound(audioRessource);
                mScoreAnimator.start(message);
            }
        }, SCORE_DELAY);
    }

    /**
     * Builds a 0.2 by 0.2 hotspot showing the launcher icon, whose bitmap is fetched through
     * mLogoLoader, and registers it with Oculus under the given tag.
     */
    private void addLogo(String tag, OCPosition position) {
        OCHotspotBuilder builder = OCHotspotBuilder.create(mLogoLoader)
                .provider(getActivity(), R.mipmap.ic_launcher)
                .size(.2f, .2f)
                .tag(tag)
                .position(position);

        OCSimpleHotspot hotspot = new OCSimpleHotspot(builder);
        mOculus.addPlugin(hotspot);
    }

    /**
     * Wraps a DifferenceView tinted with the given color as a 400 by 400 pixel view source, drawn
     * on a WIDGET_SIZE square at the position. The widget is added both to mSpots and to the
     * Oculus scene.
     */
    private void addSpotWidget(String tag, int resource, OCMutablePosition position) {
        DifferenceView v = new DifferenceView(getActivity());
        v.setColor(resource);

        OCViewBuilder builder = OCViewBuilder.create()
                .provider(v, 400, 400)
                .tag(tag)
                .size(WIDGET_SIZE, WIDGET_SIZE)
                .position(position);
        SpotWidgetView spotView = new SpotWidgetView(builder);
        mSpots.add(spotView);
        mOculus.addPlugin(spotView);
    }

    /**
     * Loads the URI straight into a bitmap with Ion. On a load error it logs and returns without
     * calling the callback, so that hotspot never receives a texture.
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
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                                return;
                            }

                            try {
                                callback.texture(result);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error loading image", ex);
                            }
                        }
                    });
        }
    };

    // downloads the file first, then decodes it into the texture
    private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
            ResourceLoader.downloadFile(getActivity(), uri.toString())
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // A download error is only logged; the decode step still runs whenever
                            // a file came back.
                            if (e != null) Log.e(TAG, "Error loading image", e);
                            if (file == null) return;

                            Ion.with(getActivity())
                                    .load(file)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap result) {
                                            if (e != null) {
                                                Log.e(TAG, "Error loading image", e);
                                                return;
                                            }

                                            try {
                                                callback.texture(result);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error loading image", ex);
                                            }
                                        }
                                    });
                        }
                    });
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // mOculus is null when no module was available in onViewCreated, so every Oculus call is
        // guarded.
        if (mOculus != null) {
            mOculus.onResume(getActivity());
            // Eye picking is switched on only while the fragment is resumed; onPause switches it
            // off again.
            mOculus.setEyePickEnable(true);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply((android.support.v7.widget.CardView) getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabNavMode);

        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onPause() {
        // Oculus is paused and eye picking turned off before the superclass pause runs.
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
        // Cancels any download or decode still in progress before Oculus is torn down.
        cancelPendingRequests();

        if (mOculus != null) mOculus.onDestroy();

        if (mFabContinueAnimator != null) mFabContinueAnimator.release();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Continue stops the click-me animation, reports the module carrying the score set in
        // onViewCreated, then loads the next module.
        if (v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            SessionProvider.reportModuleScoreEvent(mModule);
            loadNextModule();
        } else if (v.getId() == R.id.fab_nav_mode) {
            switchNavMode();
        }
    }

    /**
     * The cancel call is wrapped so that a failing cancellation is only logged and does not stop
     * onDestroy.
     */
    private void cancelPendingRequests() {
        if (mPictureRequest != null) {
            try {
                mPictureRequest.cancel(true);
            } catch (Exception ex) {
                Log.e(TAG, "Error cancelling resource request", ex);
            }
        }
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Lets Oculus adapt its rendering to the new orientation.
        if (mOculus != null) mOculus.onOrientationChanged(getActivity());
    }

    /**
     * If Oculus reports that the device is not supported, it is switched to interactive mode 2 and
     * the nav-mode button is hidden. The bitmap provider routes every texture request to
     * loadPicture with mPicture.
     */
    private void initOculus() {
        mOculus = Oculus.with(getActivity())
                .ifNotSupport(new Oculus.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int what) {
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
                }).build(mGlView);

        updateNavModeButton();
    }

    private void switchNavMode() {
        if (mOculus != null) {
            // Toggles between modes 2 and 1; any mode other than 2 becomes 2.
            final int mode = mOculus.getInteractiveMode() == 2 ? 1 : 2;
            mOculus.switchInteractiveMode(getActivity(), mode);
        }

        updateNavModeButton();
    }

    private void updateNavModeButton() {
        if (mOculus != null) {
            // Mode 1 shows the finger icon; any other mode shows the sensors icon.
            if (mOculus.getInteractiveMode() == 1) {
                mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
            } else {
                mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
            }
        }
    }

    /**
     * Two-stage load: download the best available URL to a file, then decode it capped at the
     * maximum texture size. The progress bar is shown at the start and hidden when there is no
     * URL, no file, or the decode finishes.
     */
    private void loadPicture(Resource resource, final OCBitmapTexture.Callback callback) {
        mProgress.setVisibility(View.VISIBLE);

        // Only one request is tracked, so any earlier load is cancelled before a new one starts.
        if (mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }

        if (resource != null) {
            String url = ResourceLoader.getBestAvailableResource(getActivity(), resource);

            // With no usable URL the callback is never called and the scene keeps no texture.
            if (url == null) {
                mProgress.setVisibility(View.GONE);
                return;
            }

            mPictureRequest = ResourceLoader.downloadFile(getActivity(), url)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e != null) Log.e(TAG, "Error loading photosphere picture", e);
                            if (file == null) {
                                mProgress.setVisibility(View.GONE);
                                return;
                            }

                            // The decode future replaces the download future, so later
                            // cancellation targets the stage that is still running.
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

                                            if (e != null) Log.e(TAG, "Error loading photosphere picture", e);
                                            if (bitmap != null) {
                                                try {
                                                    // Oculus is given the decoded bitmap's real
                                                    // dimensions before the bitmap is handed to the
                                                    // texture callback.
                                                    if (mOculus != null) mOculus.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                                                    if (callback != null) callback.texture(bitmap);
                                                } catch (OutOfMemoryError ex) {
                                                    Log.e(TAG, "OutOfMemoryError loading photosphere picture", ex);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "Error loading photosphere picture", ex);
                                                }
                                            }

                                            // The logos are added after every completed decode,
                                            // whether or not a bitmap arrived.
                                            if(mModule != null && mModule.displayLogo) {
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
     * Shrinks a bitmap, keeping its aspect ratio, until it fits within maxWidth by maxHeight; a
     * bitmap that already fits is returned as is.
     */
    public static class MaxSizeTransform implements Transform {
        final Paint bilinearSamplingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        final int maxWidth;
        final int maxHeight;

        public MaxSizeTransform(int width, int height) {
            this.maxWidth = width;
            this.maxHeight = height;
        }

        @Override
        public Bitmap transform(Bitmap b) {
            Bitmap.Config config = b.getConfig();

            // Bitmaps whose config is reported as null are redrawn as ARGB_8888.
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            int bmWidth = b.getWidth();
            int bmHeight = b.getHeight();

            if (bmWidth <= maxWidth && bmHeight <= maxHeight) return b;

            float widthRatio = bmWidth / (float)maxWidth;
            float heightRatio = bmHeight / (float)maxHeight;
            int dstWidth;
            int dstHeight;

            // Dividing both sides by the larger ratio makes both fit. For example, 8192x4096 with
            // a 4096x4096 limit gives ratios 2 and 1, so the output is 4096x2048.
            if (widthRatio > heightRatio) {
                dstWidth = (int)(bmWidth / widthRatio);
                dstHeight = (int)(bmHeight / widthRatio);
            } else {
                dstWidth = (int)(bmWidth / heightRatio);
                dstHeight = (int)(bmHeight / heightRatio);
            }

            RectF dstRect = new RectF(0, 0, dstWidth, dstHeight);

            Bitmap out = Bitmap.createBitmap(dstWidth, dstHeight, config);
            Canvas canvas = new Canvas(out);

            // The source is drawn into the whole output rectangle using bilinear filtering.
            canvas.drawBitmap(b, null, dstRect, bilinearSamplingPaint);

            return out;
        }

        @Override
        public String key() {
            // Distinct for each pair of limits, such as 4096x4096, so Ion caches results from
            // different limits separately.
            return maxWidth + "x" + maxHeight;
        }
    }

    /**
     * Adds no behavior to OCView; it gives the spot widgets their own type, separate from other
     * Oculus views.
     */
    public static class SpotWidgetView extends OCView {
        public SpotWidgetView(OCViewBuilder builder) {
            super(builder);
        }
    }
}
