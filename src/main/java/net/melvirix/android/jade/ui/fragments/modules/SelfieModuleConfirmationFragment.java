/*
 * Shows the photo just taken for a selfie module and offers buttons to share it or continue. The
 * picture Uri comes from the arguments on first creation and from saved state after recreation.
 * The continue button runs validate: it registers the photo's file path, reports a selfie event,
 * and either awards the module's points, shows them and moves on after a delay, or moves on at
 * once. Pressing the back key, short or long, deletes the stored image without consuming the
 * event.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.camera.CameraStorageUtils;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.SelfieModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;

public class SelfieModuleConfirmationFragment extends ModuleFragment<SelfieModule> implements View.OnClickListener {
    private static final String TAG = SelfieModuleConfirmationFragment.class.getSimpleName();

    /**
     * The same key is used for the fragment arguments and for saved state.
     */
    private static final String STATE_PICTURE = "picture";
    private static final int SCORE_DELAY = 250;
    private static final int TRANSITION_DELAY = 1750;
    private Uri mPicture;

    private ImageView mPictureView;
    private FloatingActionButton mFabShare;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;
    private boolean mValidated;

    public static ModuleFragment newInstance(Module module, Uri picture) {
        ModuleFragment f = new SelfieModuleConfirmationFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        args.putParcelable(STATE_PICTURE, picture);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence. Arguments are read only when there is no saved state, so
        // saved state without the key leaves mPicture null.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PICTURE)) {
                mPicture = savedInstanceState.getParcelable(STATE_PICTURE);
            }
        } else if(getArguments() != null) {
            if(getArguments().containsKey(STATE_PICTURE)) {
                mPicture = getArguments().getParcelable(STATE_PICTURE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a recreated fragment restores the same value.
        outState.putParcelable(STATE_PICTURE, mPicture);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfie_module_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPictureView = (ImageView) view.findViewById(R.id.picture);

        mFabShare = (FloatingActionButton) view.findViewById(R.id.fab_share);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mBigScore = (TextView) view.findViewById(R.id.big_score);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabShare.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module, the click listeners stay attached but no animation, share button or
        // picture is set up.
        if(mModule == null) {
            return;
        }

        // The continue button pulses until it is clicked or the fragment is destroyed, which both
        // release the animator.
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // The share button is made visible only when the module allows sharing; otherwise it keeps
        // its layout visibility.
        if(mModule.allowSharing) {
            mFabShare.setVisibility(View.VISIBLE);
        }

        // The content Uri is resolved to a file path for Ion. Any failure is logged and leaves the
        // picture view empty.
        if(mPicture != null) {
            try {
                String filePath = CameraStorageUtils.getRealPath(getActivity().getContentResolver(), mPicture);
                Ion.with(mPictureView).load(filePath);
            } catch(Exception e) {
                Log.e(TAG, "Error occurred loading photo", e);
            }
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mFabShare);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onDestroy() {
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The pulse is released before validating so it stops as the flow moves on.
        if(v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            validate();
        } else if(v.getId() == R.id.fab_share) {
            startActivity(Intent.createChooser(generateShareIntent(mPicture, mModule.shareText), getResources().getText(R.string.selfie_share_label)));
        }
    }

    private Intent generateShareIntent(Uri picture, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, picture);
        if(!Strings.isNullOrEmpty(text)) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }

        share.setType("image/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return share;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Deletes the stored photo on back. Returning false leaves the key event unconsumed, so
        // normal back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
        }

        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
        }

        return false;
    }

    /**
     * Clears pending handler callbacks. A repeat call skips the reporting and loads the next
     * module directly.
     */
    private void validate() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if(mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        // Add current photo to data provider
        String filePath = CameraStorageUtils.getRealPath(getActivity().getContentResolver(), mPicture);
        // Photo registration and the selfie event are in separate try blocks, so the event is
        // still reported when registering the path throws.
        try {
            DataProvider.addPhoto(filePath);
            SessionProvider.reportPicture(filePath);
        } catch(Exception e) {
            Log.e(TAG, "Error reporting selfie picture", e);
            SessionProvider.reportExceptionEvent("Error reporting selfie: " + e.getMessage(), e, false);
        }
        try {
            SessionProvider.reportSelfieEvent(mModule._id);
        } catch(Exception e) {
            Log.e(TAG, "Error reporting picture event", e);
        }

        // Support module-based score
        if (mModule.points > 0) {
            // Full points are awarded whenever points are positive; there is no partial score.
            mModule.score = mModule.points;
            mModule.maxScore = mModule.points;
            SessionProvider.reportModuleScoreEvent(mModule);

            showScore(mModule.score);

            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextModule();
                    }
                }, TRANSITION_DELAY);
            }
        } else {
            // With zero or negative points, no score is reported or shown, and the next module
            // loads immediately.
            loadNextModule();
        }
    }

    /**
     * Posted on the score view after SCORE_DELAY. Validate calls it only with positive points, so
     * in this file it shows the templated score with the ring sound.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreText = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;

                if(score > 0) {
                    scoreText = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }

                playSound(sound);
                mScoreAnimator.start(scoreText);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // Back navigation is always allowed here; the key handlers above delete the photo when the
        // back key is pressed.
        return true;
    }
}
