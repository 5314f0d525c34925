/*
 * Shows the terms-of-service screen, where two checkboxes must both be ticked before the continue
 * button appears and becomes clickable. The terms text is read from a raw resource each time the
 * read button is tapped and is shown in a dialog after Markdown parsing. Continuing stores
 * TOS_VERSION through PrefUtils, opens ExperiencesActivity and finishes this screen. The static
 * launch method starts it from another activity, with a scene transition only for user-initiated
 * launches.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PrefUtils;

public class ApplicationTOSActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Version of the terms of service stored when the user accepts them.
     */
    public static final int TOS_VERSION = 1;

    private FloatingActionButton fabContinue;

    private CheckBox cbTermsOfService, cbPrivateDataProcessing;

    public static void launch(Activity fromActivity, boolean fromUser){
        Intent i = new Intent(fromActivity,ApplicationTOSActivity.class);

        // CLEAR_TOP with SINGLE_TOP makes an existing instance in the task receive the intent,
        // with activities above it removed, instead of a second copy being created.
        i.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (fromUser) {
            ActivityCompat.startActivity(fromActivity, i, ActivityOptionsCompat.makeSceneTransitionAnimation(fromActivity).toBundle());
        } else {
            fromActivity.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_tos);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().show();

        cbTermsOfService = findViewById(R.id.cb_accept_tos);
        cbPrivateDataProcessing = findViewById(R.id.cb_accept_personal_data_processing);

        fabContinue = findViewById(R.id.fab_continue);

        findViewById(R.id.btn_read_tos).setOnClickListener(this);
        fabContinue.setOnClickListener(this);

        // Sets the initial button state from the boxes as they are now, because no checked-change
        // callback has fired yet.
        updateContinueButton();

        // After this, each toggle of either box re-evaluates the button through onCheckedChanged.
        cbTermsOfService.setOnCheckedChangeListener(this);
        cbPrivateDataProcessing.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_read_tos){
            showTOSDialog();
        } else if (view.getId() == R.id.fab_continue){
            // The version is saved before navigating, and finish removes this screen so Back from
            // the next screen does not return here.
            PrefUtils.setAcceptedTOSVersion(this, TOS_VERSION);
            ExperiencesActivity.launch(this, true);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean b) {
        updateContinueButton();
    }

    private void updateContinueButton() {
        // Both boxes are required. Disabling as well as hiding stops clicks from reaching onClick
        // while the hide animation runs.
        if (cbTermsOfService.isChecked() && cbPrivateDataProcessing.isChecked()){
            fabContinue.setEnabled(true);
            fabContinue.show();
        } else {
            fabContinue.setEnabled(false);
            fabContinue.hide();
        }
    }

    private static final String TAG = "ApplicationTOSActivity";

    private void showTOSDialog() {
        String tos = getTermsOfServiceHTML();
        // A null negative-button listener means Close just dismisses the dialog; setCancelable
        // also lets Back or an outside tap close it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.tos_dialog_title)
                .setMessage(MarkdownUtils.parseMarkdownToSpan(tos))
                .setNegativeButton(R.string.close, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Appends a newline after every line, including the last, so a file holding "a" then "b"
     * yields "a\nb\n". On IOException the error is logged and the text read so far is returned,
     * which may be empty.
     */
    private String getTermsOfServiceHTML() {
        InputStream inputStream = getResources().openRawResource(R.raw.terms_of_service);

        StringBuilder textBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                textBuilder.append(line).append("\n");
            }
            inputStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error loading text from raw", ex);
        }
        return textBuilder.toString();
    }


}
