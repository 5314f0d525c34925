package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start (not a test: its name has no "Test"): serves the sample catalog from the
 * content server, launches the app's launcher activity under Robolectric through the real
 * JADEApplication, follows the screens it routes to, lets them settle and prints what the screen
 * shows, and saves it as target/start.png. Run with {@code mvn test -Dtest=AppStart}; with
 * {@code -Dstart.accepted=true} the terms, permissions and download warning count as accepted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.accepted")) {
            PrefUtils.setAcceptedTOSVersion(app, 1);
            shadowOf(app).grantPermissions(PermissionUtils.MANDATORY_PERMISSIONS);
            PrefUtils.markDownloadWarningDisplayed(app, true);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Journey.launch(intent);
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), new File("target/start.png"));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen saved to " + file + ")");
    }
}
