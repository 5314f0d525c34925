/*
 * Shows a download warning whose continue button is animated by a ClickMeAnimator until it is
 * tapped or the activity is destroyed. Continuing records through PrefUtils that the warning was
 * displayed, opens ExperiencesActivity and finishes this screen. The static launch method uses the
 * same clear-top, single-top flags as the other entry screens and adds a scene transition only for
 * user-initiated launches.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.util.PrefUtils;

public class DownloadWarningActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DownloadWarningActivity";


    private ViewGroup mContainer;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    public static void launch(Activity fromActivity, boolean fromUser){
        Intent i = new Intent(fromActivity,DownloadWarningActivity.class);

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
        setContentView(R.layout.activity_download_warning);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().show();
        mContainer = findViewById(R.id.container);
        mFabContinue = findViewById(R.id.fab_continue);
        mFabContinue.setOnClickListener(this);
        // The animator wraps the continue button and starts as soon as the view is set up.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinueAnimator.start();
    }

    @Override
    protected void onDestroy() {
        // The animator is null until onCreate constructs it, so release is guarded. After a click
        // it has already been released once, and release runs again on the same object here.
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_continue){
            // Releasing here stops the animation at once, instead of waiting for onDestroy after
            // finish.
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            // The displayed flag is written before navigating away. finish keeps this screen out
            // of the back stack.
            PrefUtils.markDownloadWarningDisplayed(this, true);
            ExperiencesActivity.launch(this,true);
            finish();
        }
    }
}
