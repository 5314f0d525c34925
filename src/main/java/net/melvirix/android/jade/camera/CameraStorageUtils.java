package net.melvirix.android.jade.camera;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * Where taken pictures are written, and the lookup and removal of their MediaStore entries.
 */
public class CameraStorageUtils {

    private static final String TAG = "CameraStorageUtils";

    /**
     * The JPEG path for a picture title, in the shared pictures folder.
     */
    public static String generateFilepath(String title) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(folder, title + ".jpg").getAbsolutePath();
    }

    /**
     * The file path of a MediaStore image, or null when the entry is missing.
     */
    public static String getRealPath(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }

    /**
     * Deletes the image file and its MediaStore entry. Failures are only logged.
     */
    public static void removeImage(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            String path = getRealPath(resolver, uri);
            if (path != null && !new File(path).delete()) {
                Log.w(TAG, "Could not delete " + path);
            }
            resolver.delete(uri, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Error removing image " + uri, e);
        }
    }
}
