/*
 * Runs one session step of a module flow. The step shows an instruction card, a people-count
 * picker and optional name and email fields, prefilled from the current session. Pressing
 * continue, or Done on the keyboard, hides the keyboard and shows a confirmation overlay.
 * Confirming writes the entered values into the session, saves and reports it, then loads the next
 * module. Cancelling, tapping the overlay or pressing back only hides the overlay again. The
 * continue button's animator starts when the view is built and is released on the first continue
 * or when the fragment is destroyed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.SessionModule;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * The fragment is its own click and editor-action listener, so every button and both text fields
 * go through the single onClick and onEditorAction dispatch below.
 */
public class SessionModuleFragment extends ModuleFragment<SessionModule> implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = SessionModuleFragment.class.getSimpleName();

    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private NumberPicker peoplePicker;
    private CardView nameCard;
    private EditText etInputName;
    private CardView emailCard;
    private EditText etInputEmail;
    /**
     * The overlay's visibility is the only record of whether confirmation is pending; the key
     * handlers read it to decide whether back should close it.
     */
    private View mModuleConfirmation;


    /**
     * The module is stored as a parcelable argument under the "module" key, and the framework
     * keeps arguments set through setArguments when the fragment is recreated.
     */
    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new SessionModuleFragment();

        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_session_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        peoplePicker = (NumberPicker) view.findViewById(R.id.people_picker);
        nameCard = (CardView) view.findViewById(R.id.input_name_card);
        etInputName = (EditText) view.findViewById(R.id.et_input_name);
        emailCard = (CardView) view.findViewById(R.id.input_email_card);
        etInputEmail = (EditText) view.findViewById(R.id.et_input_email);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        // The animator and all listeners are set up before the null-module return, so release and
        // click handling still work when no module is present.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        etInputName.setOnEditorActionListener(this);
        etInputEmail.setOnEditorActionListener(this);
        mFabContinue.setOnClickListener(this);

        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // With no module the screen stays interactive but shows no background, instruction, theme
        // or session values.
        if (mModule == null) return;

        playMusic();

        if (mFabContinueAnimator != null) mFabContinueAnimator.start();

        ImageView backgroundView = (ImageView) view.findViewById(R.id.background);
        // The image is cleared first so that a module without a background leaves this view empty,
        // whatever image the layout itself supplies.
        backgroundView.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource resource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, backgroundView);
        }


        // getView() returns the same view passed in here, because onCreateView has already
        // returned it.
        CardView instructionCard = (CardView) getView().findViewById(R.id.instruction_card);
        TextView instructionView = (TextView) getView().findViewById(R.id.instruction);

        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(instructionView, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        // These cards are only ever made visible here; when a flag is false the card keeps
        // whatever visibility the layout gives it.
        if (mModule.askForName) nameCard.setVisibility(View.VISIBLE);
        if (mModule.askForEmail) emailCard.setVisibility(View.VISIBLE);

        // When both fields are shown, the name field's action becomes Next, so Enter moves to the
        // email field instead of firing Done and opening the confirmation before an email is
        // typed.
        if (mModule.askForName && mModule.askForEmail) {
            etInputName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // Without a session the fields keep their layout defaults, and validate will later skip
        // saving.
        Session session = SessionProvider.getInstance();
        if (session != null) {
            peoplePicker.setValue(session.people);
            etInputName.setText(session.name);
            etInputEmail.setText(session.email);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme theme = Theme.getInstance();
        theme.apply((CardView) getView().findViewById(R.id.instruction_card));
        theme.applyForCardviewText((TextView) getView().findViewById(R.id.instruction));
        theme.apply((CardView) getView().findViewById(R.id.people_card));
        theme.applyForCardviewText((TextView) getView().findViewById(R.id.people_label));
        theme.apply(peoplePicker);
        theme.apply(mFabContinue);

        theme.apply(nameCard);
        theme.applyForCardviewText(etInputName);
        theme.apply(emailCard);
        theme.applyForCardviewText(etInputEmail);

        theme.apply((CardView) getView().findViewById(R.id.confirmation_card));
        theme.applyForCardviewText((TextView) getView().findViewById(R.id.confirmation_message));
        theme.applyColor((FloatingActionButton) getView().findViewById(R.id.fab_cancel), theme.colorError);
        theme.applyColor((FloatingActionButton) getView().findViewById(R.id.fab_confirm), theme.colorConfirm);
    }

    @Override
    public void onDestroy() {
        // The animator is released before the superclass teardown.
        if (mFabContinueAnimator != null) mFabContinueAnimator.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) mFabContinueAnimator.release();
            checkAnswers();
        } else if (view.getId() == R.id.fab_confirm) {
            validate();
        } else if (view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Only Done is consumed here. Returning false for other actions, such as Next, lets the
        // system move focus itself.
        if (id == EditorInfo.IME_ACTION_DONE) {
            if (mFabContinueAnimator != null) mFabContinueAnimator.release();
            checkAnswers();
            return true;
        }
        return false;
    }

    private void checkAnswers() {
        // Hiding the keyboard can throw, for example if getActivity() returns null once detached.
        // The exception is logged, so the confirmation is still shown.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etInputName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etInputEmail.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Error hiding keyboard", e);
        }

        showConfirmation();
    }

    private void validate() {
        // Pending callbacks and messages on mHandler are cleared before the session is written and
        // the next module loads.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);

        int people = peoplePicker.getValue();
        String name = etInputName.getText().toString();
        String email = etInputEmail.getText().toString();

        if (SessionProvider.getInstance() != null) {
            // The people count is clamped to at least one: a picker value of 0 is stored as 1,
            // while 4 stays 4.
            SessionProvider.getInstance().people = Math.max(1, people);
            // An empty field never overwrites a stored value. If the user clears the name, the
            // session keeps its previous name.
            if (mModule.askForName && !Strings.isNullOrEmpty(name)) {
                SessionProvider.getInstance().name = name;
            }

            if (mModule.askForEmail && !Strings.isNullOrEmpty(email)) {
                SessionProvider.getInstance().email = email;
            }

            // The session is saved before it is reported, so the stored copy already holds the new
            // values.
            SessionProvider.saveSession();
            SessionProvider.reportSession();
        }
        // The flow moves on even when there is no session to update.
        loadNextModule();
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open overlay but still passes the event to the superclass and returns its
        // result.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Same rule as onKeyDown, so a long press on back also closes an open overlay.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
