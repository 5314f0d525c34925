package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.Robolectric;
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
            activity = launch(intent);
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), new File("target/start.png"));
    }

    /** Starts the activity an intent names and lets the main looper and the network settle. */
    static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Idles the main looper for two seconds, so background loads can post their results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
