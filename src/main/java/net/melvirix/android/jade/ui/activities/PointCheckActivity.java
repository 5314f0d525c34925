package net.melvirix.android.jade.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Point;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.fragments.check.PointCheckFragment;

/**
 * Hosts the check of one point: the compass guidance (PointCheckFragment), then the code or QR
 * code check it opens on top. Once a check succeeds, the check fragments are popped and the point
 * is checked: the activity then returns RESULT_OK to the track, at once or, when the check starts
 * its scenario, once that scenario's result (request code 3333) arrives.
 */
public class PointCheckActivity extends BaseActivity {

    private static final String EXTRA_POINT = "point";

    private String mPointId;

    public static Intent getLaunchIntent(Context context, String pointId) {
        Intent intent = new Intent(context, PointCheckActivity.class);
        intent.putExtra(EXTRA_POINT, pointId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_check);

        mPointId = getIntent().getStringExtra(EXTRA_POINT);
        Point point = DataProvider.getPoint(mPointId);
        if (point == null) {
            finish();
            return;
        }
        if (point.name != null) {
            setTitle(point.name);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PointCheckFragment.newInstance(mPointId))
                    .commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && isPointChecked() && !startsScenario()) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3333 && isPointChecked()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean startsScenario() {
        Point point = DataProvider.getPoint(mPointId);
        return point instanceof MapPoint && ((MapPoint) point).check != null && !Strings.isNullOrEmpty(((MapPoint) point).check.scenario);
    }

    private boolean isPointChecked() {
        Point point = DataProvider.getPoint(mPointId);
        return point instanceof MapPoint && ((MapPoint) point).checked;
    }
}
