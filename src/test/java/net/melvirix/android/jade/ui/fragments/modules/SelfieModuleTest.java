/*
 * Runs the game pack's selfie module end to end on a shadow front camera and a stand-alone media
 * store provider. setUp grants the camera permission, registers the camera and the MediaStoreRows
 * provider, opens the module and fires surfaceCreated on the preview so the camera starts. The
 * shutter makes FrontCamera hand back the bytes of photo_1.jpg. The tests then check the
 * confirmation screen, the saved file, its Paper path, the picture document and the score event,
 * or, after back, that the file and its media row are gone. MediaStoreRows keeps its rows in a
 * static list that the tests and the app's provider calls share.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentSnapshot;

import io.paperdb.Paper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.SampleContent;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The selfie module on a device with a front camera, whose pictures are the sample catalog's
 * photo_1.jpg, and a media store that keeps the rows the app inserts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfieModuleTest.FrontCamera.class)
public class SelfieModuleTest {

    /**
     * Sample photo whose bytes the shadow camera returns as its JPEG.
     */
    private static final File PHOTO = new File(SampleContent.CATALOG, "resources/photo_1.jpg");

    /**
     * Opened fresh by setUp before each test, already showing the selfie module with its camera
     * started.
     */
    private AppCompatActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Registers MediaStoreRows under the media store's authority, so inserts, queries and
        // deletes on media URIs reach its row list.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);

        mActivity = ModuleScreens.open("exp-game-pack", "sc-action", "m-selfie");
        // The preview surface appears: the camera starts.
        SurfaceView surface = (SurfaceView) ((ViewGroup) shown(mActivity).getView().findViewById(R.id.camera_preview)).getChildAt(0);
        // The callbacks are copied first so that a callback adding or removing callbacks during
        // surfaceCreated cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs pending work so the camera is ready before a test presses the shutter.
        Journey.settle();
    }

    @Test
    public void aSelfieIsSavedReportedAndScored() throws Exception {
        int score = DataProvider.getScore();
        shown(mActivity).getView().findViewById(R.id.fab_shutter).performClick();
        Journey.settle();
        // The shutter takes the picture at once and the confirmation screen replaces the camera
        // screen.
        assertTrue(shown(mActivity) instanceof SelfieModuleConfirmationFragment);

        shown(mActivity).getView().findViewById(R.id.fab_continue).performClick();
        // The saved photo's path is the first entry of the photos list in Paper's progression
        // book.
        List<String> photos = Paper.book("progression").read("photos");
        byte[] saved = Files.readAllBytes(new File(photos.get(0)).toPath());
        List<DocumentSnapshot> pictures = ModuleScreens.sessionDocuments("prod_pictures");
        assertEquals(1, pictures.size());
        // Exactly one document is in the session's prod_pictures collection, and its data blob
        // holds the same bytes as the saved file.
        assertArrayEquals(saved, ((Blob) pictures.get(0).get("data")).toBytes());
        assertEquals(5L, ModuleScreens.scoreEvent("m-selfie").get("values.score"));

        // The score shows, then the scenario (whose last module this is) ends and counts it.
        advance(2000);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(score + 5, DataProvider.getScore());
    }

    @Test
    public void backOnTheConfirmationDeletesThePhoto() throws Exception {
        shown(mActivity).getView().findViewById(R.id.fab_shutter).performClick();
        Journey.settle();
        // Row 0 is this test's insert, since the provider's onCreate emptied the list; its DATA
        // column holds the saved file's path.
        File saved = new File(MediaStoreRows.sRows.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertTrue(saved.exists());

        // Both key-down and key-up are dispatched because the activity acts on back when the
        // tracked key is released; idling the main looper then runs what back left pending.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved.exists());
        // The row is nulled rather than removed, as MediaStoreRows.delete does, and the camera
        // screen is shown again.
        assertNull(MediaStoreRows.sRows.get(0));
        assertTrue(shown(mActivity) instanceof SelfieModuleFragment);
    }

    /** The camera device: it offers a picture size and takes photo_1.jpg. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Adds a 320x240 picture size under the key Camera.Parameters reads its supported
            // picture sizes from, so the module has a size to pick.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("picture-size-values", "320x240");
            return parameters;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls only the JPEG callback, at once and on the caller's thread, with the bytes of
            // photo_1.jpg; the shutter and raw callbacks never run, and a read failure is rethrown
            // as IllegalStateException.
            try {
                jpeg.onPictureTaken(Files.readAllBytes(PHOTO.toPath()), null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's media store, reduced to its rows: inserted, looked up by id and deleted. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static, so the provider instance the app reaches and the tests read one list; an entry
         * turns null once its row is deleted.
         */
        static final List<ContentValues> sRows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Empties the list whenever a provider is created, so each test starts with no rows.
            sRows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values; the id is the list size after adding, so ids start at 1
            // and id n sits at index n - 1.
            sRows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, sRows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A deleted row yields an empty cursor with the requested columns; for a live row each
            // requested column is copied, absent ones coming out null.
            ContentValues row = sRows.get((int) ContentUris.parseId(uri) - 1);
            if (row != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nulls the slot instead of removing it so the other ids keep their index, and reports
            // one row deleted whatever the URI.
            sRows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are ignored and report no rows changed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed as a JPEG image.
            return "image/jpeg";
        }
    }
}
