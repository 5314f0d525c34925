/*
 * Shows a terms-of-service gate for an experience and reports acceptance back to the caller. It
 * reads the terms and a banner from the launching Intent, loads the banner, and builds one
 * checkbox per terms item. The continue button is shown and enabled only while every checkbox is
 * ticked. Pressing continue sets RESULT_OK and closes the screen, while the read button opens a
 * dialog with the terms text rendered from Markdown. The static helpers build the Intent with both
 * extras and start the screen, optionally with a scene transition.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.TermsOfService;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ExperienceTOSActivity  extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * These keys are written by getLaunchIntent and read back in onCreate, so both sides must use
     * the same constants.
     */
    public static final String EXTRA_TOS = "text";
    public static final String EXTRA_BANNER = "banner";
    private static final String TAG = "ExperienceTOSActivity";

    private LinearLayout checkboxesContainer;
    private ImageView ivBanner;

    private FloatingActionButton fabContinue;

    private TermsOfService tos;
    private Resource banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_experience_tos);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();

        ivBanner = (ImageView) findViewById(R.id.banner);
        checkboxesContainer = (LinearLayout) findViewById(R.id.checkboxes_container);
        fabContinue = (FloatingActionButton) findViewById(R.id.fab_continue);

        findViewById(R.id.btn_read_tos).setOnClickListener(this);
        fabContinue.setOnClickListener(this);

        Intent intent = getIntent();
        tos = intent.getParcelableExtra(EXTRA_TOS);
        banner = intent.getParcelableExtra(EXTRA_BANNER);

        ResourceLoader.loadPictureResource(this, banner, ivBanner, R.mipmap.ic_launcher);

        // Load the experience's theme if it has not been fully initialized yet
        Experience currentExperience = DataProvider.getCurrentExperience();
        // The theme is rebuilt only when the current experience has a theme and either its colors
        // or its resources are not yet loaded; otherwise the existing shared Theme state is reused
        // unchanged.
        if(currentExperience != null && currentExperience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(currentExperience.theme.colors);
            Theme.getInstance().loadRes(currentExperience.theme.assets);
        }

        // Order matters: the checkboxes must exist before updateContinueButton counts them, and
        // applyTheme runs last so the button is styled in its final state.
        loadCheckBoxes();
        updateContinueButton();
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        Theme theme = Theme.getInstance();
        theme.apply(this);
        theme.apply(fabContinue);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_read_tos) {
            showTOSDialog();
        } else if(v.getId() == R.id.fab_continue) {
            // RESULT_OK is the acceptance signal; this click is the only path in this class that
            // finishes the screen.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Any toggle recomputes the state from all checkboxes rather than just the one that
        // changed.
        updateContinueButton();
    }

    private void loadCheckBoxes() {
        // Clearing first keeps repeated calls from stacking duplicate boxes. A missing terms
        // object or checkbox list leaves the container empty, which lets the user continue without
        // ticking anything.
        checkboxesContainer.removeAllViews();
        if(tos == null || tos.checkboxes == null) {
            return;
        }

        Theme theme = Theme.getInstance();

        // A single params object with equal small margins on all four sides is shared by every
        // checkbox.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int dimension = (int) getResources().getDimension(R.dimen.small_margin);
        params.setMargins(dimension, dimension, dimension, dimension);

        for(String str: tos.checkboxes) {
            CheckBox cb = new CheckBox(this);
            cb.setLayoutParams(params);
            cb.setTextAppearance(android.R.style.TextAppearance_Medium);
            cb.setText(str);
            cb.setOnCheckedChangeListener(this);
            cb.setPadding(dimension, 0, dimension, 0);

            theme.apply(cb);

            checkboxesContainer.addView(cb);
        }
    }

    private void updateContinueButton() {
        // The button stays enabled unless some box is unchecked. For example, with three boxes and
        // two ticked, the loop stops at the unticked one and hides the button. With zero boxes the
        // loop never runs and the button is shown.
        boolean maySkip = true;
        for(int i=0, count=checkboxesContainer.getChildCount() ; i<count ; i++) {
            // The cast holds because the container is cleared and then filled only with CheckBox
            // views in loadCheckBoxes.
            CheckBox cb = (CheckBox) checkboxesContainer.getChildAt(i);
            if(!cb.isChecked()) {
                maySkip = false;
                break;
            }
        }

        if(maySkip) {
            fabContinue.setEnabled(true);
            fabContinue.show();
        } else {
            fabContinue.setEnabled(false);
            fabContinue.hide();
        }
    }

    private void showTOSDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tos_dialog_title)
                .setMessage(MarkdownUtils.parseMarkdownToSpan(tos != null ? tos.text :null))
                .setNegativeButton(R.string.close, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Both values travel as Parcelable extras under the keys that onCreate reads.
     */
    public static Intent getLaunchIntent(Context context, TermsOfService tos,  Resource banner) {
        Intent intent = new Intent(context, ExperienceTOSActivity.class);
        intent.putExtra(EXTRA_TOS, tos);
        intent.putExtra(EXTRA_BANNER, banner);
        return intent;
    }

    public static void launch(final Activity activity, boolean transition, TermsOfService tos,  Resource banner) {
        Intent intent = getLaunchIntent(activity, tos, banner);
        // With a transition, the start carries a scene-transition options bundle built from the
        // calling activity; otherwise it is a plain start.
        if (transition) {
            ActivityCompat.startActivity(activity, intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }
}
