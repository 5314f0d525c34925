/*
 * The end screen of an experience shows the final score, an optional background picture and
 * Markdown instruction, plus name and email fields. Pressing continue hides the keyboard and
 * checks that a name was typed. With no name, a warning card appears and vibrates and hides after
 * MESSAGE_RESET_DELAY. With a name, a confirmation overlay opens. Confirming resets the session
 * and progression, launches the lock activity or the experiences list, and finishes the host
 * activity. Cancel, a tap on the overlay or the back key only close the overlay.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.EndModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperiencesActivity;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class EndModuleFragment extends ModuleFragment<EndModule> implements View.OnClickListener {
    private static final String TAG = EndModuleFragment.class.getSimpleName();
    /**
     * How long the name warning stays visible: 3000 ms, so a warning shown at t=0 is hidden at t=3
     * s unless another press restarts the timer.
     */
    private static final int MESSAGE_RESET_DELAY = 3000; // in msec

    private TextView tvInstruction;
    private TextView tvScore;
    private TextView tvMessage;
    private CardView mMessageCard;
    private EditText etName;
    private EditText etEmail;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private ImageView mBackground;
    private View mModuleConfirmation;

    /**
     * Set by the first confirm, so a second quick tap on the confirm button cannot reset the
     * session twice or launch a second screen.
     */
    private boolean mValidated;

    public static ModuleFragment newInstance(net.melvirix.android.jade.models.modules.Module module) {
        EndModuleFragment fragment = new EndModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_module, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mBackground = (ImageView) rootView.findViewById(R.id.background);
        tvInstruction = (TextView) rootView.findViewById(R.id.instruction);
        tvScore = (TextView) rootView.findViewById(R.id.score);
        mFabContinue = (FloatingActionButton) rootView.findViewById(R.id.fab_continue);
        mMessageCard = (CardView) rootView.findViewById(R.id.message_card);
        tvMessage = (TextView) rootView.findViewById(R.id.message);
        etName = (EditText) rootView.findViewById(R.id.et_name);
        etEmail = (EditText) rootView.findViewById(R.id.et_email);
        mModuleConfirmation = rootView.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        rootView.findViewById(R.id.fab_confirm).setOnClickListener(this);
        rootView.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Listeners are wired before this check, so the buttons still respond when no module was
        // passed and only the content loading is skipped.
        if (mModule == null) {
            return;
        }

        playMusic();

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // The old bitmap is cleared first, so a module with no background shows an empty image
        // view rather than a stale picture.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource resource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
        }

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
        }

        // The score is formatted through the score_template string resource, so the wording lives
        // in resources and only the number comes from DataProvider.
        int score = DataProvider.getScore();
        tvScore.setText(getString(R.string.score_template, score));
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(tvInstruction);
        Theme.getInstance().apply(etEmail);
        Theme.getInstance().apply(etName);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroy() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Continue releases the animator that onViewCreated started, then runs the name check.
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            checkInformations();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void checkInformations() {
        // Hides the keyboard, clears any pending warning timeout, then either shows the name
        // warning or opens the confirmation overlay.
        String name = etName.getText().toString();

        // Any failure here is logged rather than thrown, including a null pointer from
        // getActivity() after the fragment detaches, so the name check still runs.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Error hiding keyboard", e);
        }

        if (mHandler != null) {
            // The pending hide is removed so that each new warning gets its full delay; presses at
            // t=0 and t=2 s hide the card at t=5 s, not t=3 s.
            mHandler.removeCallbacks(mResetMessage);
        }

        // Only the name is required and the email is never checked; a name of spaces passes
        // because isNullOrEmpty does not trim.
        if (Strings.isNullOrEmpty(name)) {
            tvMessage.setText(R.string.end_name_required_warning);
            mMessageCard.setVisibility(View.VISIBLE);
            if (mHandler != null) {
                mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
            }
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        } else {
            if (mHandler != null) {
                // A valid name hides any warning still on screen through the same runnable, posted
                // to run without delay.
                mHandler.post(mResetMessage);
            }
            showConfirmation();
        }
    }

    /**
     * Shared by the delayed hide after a warning and the immediate hide after a valid name.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            mMessageCard.setVisibility(View.GONE);
        }
    };

    private void validate() {
        if (mHandler != null) {
            // Dropping every callback on mHandler first stops a pending warning hide from running
            // on views after the activity finishes.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            return;
        }

        mValidated = true;

        DataProvider.getCurrentExperience();
        etName.getText().toString();
        etEmail.getText().toString();
        DataProvider.getScore();

        // Session and progression are reset before the next screen starts, so that screen begins
        // from a fresh state.
        SessionProvider.resetSession();
        DataProvider.resetProgression();

        Activity activity = getActivity();
        // In lock task mode the lock activity is launched instead of the experiences list.
        if (AdminUtils.isLockTaskModeEnabled(getActivity())) {
            AdminUtils.launchLockActivity(activity, false);
        } else {
            ExperiencesActivity.launch(activity, false);
        }
        // Finishing the host activity removes the end screen from the back stack.
        activity.finish();
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the overlay open, back only closes it here; the event is still passed to the parent
        // implementation, whose return value is what gets reported.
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

    @Override
    public boolean canGoBack() {
        return false;
    }
}
