/*
 * Screen that asks for the permissions in PermissionUtils.MANDATORY_PERMISSIONS until
 * checkMandatoryPermissions passes. The grant button requests only the permissions still missing.
 * The result callback either finishes through done or shows the settings button when a denial can
 * no longer be asked again. onResume re-checks, so a grant made in the system settings also ends
 * the screen. done returns RESULT_OK to a caller that asked for a result and otherwise opens the
 * experience list.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.PermissionUtils;

/**
 * Permission gate: explains and asks for the permissions PermissionUtils.checkMandatoryPermissions
 * needs. Once they are granted it returns to the experience list, or, when it was started for a
 * result, it returns RESULT_OK. Permissions denied for good are granted from the app's settings.
 */
public class PermissionsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tags this screen's permission request, so onRequestPermissionsResult handles only its own
     * request and passes others to super.
     */
    private static final int REQ_PERMISSIONS = 1111;

    private FloatingActionButton mFabGrant;
    private Button mBtnSettings;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PermissionsActivity.class);
    }

    public static void launch(Activity parent, boolean useTransitions) {
        Intent intent = getLaunchIntent(parent);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of this screen and closes the
        // activities above it, instead of stacking a second gate.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (useTransitions) {
            ActivityCompat.startActivity(parent, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(parent).toBundle());
        } else {
            parent.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        setTitle(R.string.permissions_title);

        mFabGrant = findViewById(R.id.fab_continue);
        mBtnSettings = findViewById(R.id.btn_settings);
        mFabGrant.setOnClickListener(this);
        mBtnSettings.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the settings screen with everything granted ends the gate.
        if (PermissionUtils.checkMandatoryPermissions(this)) {
            done();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Theme.applyColor skips a null button, so this line is harmless if the button has not
        // been found yet.
        Theme.getInstance().applyPrimary(mFabGrant);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            // Only permissions not yet granted are requested. The answer arrives in
            // onRequestPermissionsResult with REQ_PERMISSIONS.
            ActivityCompat.requestPermissions(this, getMissingPermissions(), REQ_PERMISSIONS);
        } else if (v.getId() == R.id.btn_settings) {
            // Opens the system page for this app's package, the only place a permission denied
            // with "don't ask again" can still be granted.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQ_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (PermissionUtils.checkMandatoryPermissions(this)) {
            done();
            return;
        }
        // A permission the system no longer asks for can only be granted from the settings.
        boolean deniedForGood = false;
        for (String permission : getMissingPermissions()) {
            // After a denial, shouldShowRequestPermissionRationale returns false when the system
            // will not show the dialog again. One such permission among the missing ones is enough
            // to show the settings button.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedForGood = true;
            }
        }
        // The button is hidden again when every missing permission can still be requested from the
        // dialog.
        mBtnSettings.setVisibility(deniedForGood ? View.VISIBLE : View.GONE);
    }

    private String[] getMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PermissionUtils.MANDATORY_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Returns an empty array when everything is granted.
        return missing.toArray(new String[0]);
    }

    private void done() {
        // getCallingActivity is non-null only when this screen was started for a result. That
        // caller gets RESULT_OK; otherwise the experience list is opened. This screen finishes in
        // both cases.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            ExperiencesActivity.launch(this, false);
        }
        finish();
    }
}
