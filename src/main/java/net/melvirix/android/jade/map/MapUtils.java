/*
 * Builds Google Maps MarkerOptions from drawables, image files or text labels, and opens or clears
 * one tile disk cache held in a static field. Every icon goes through iconMarker, which scales the
 * bitmap by a factor, optionally tints it, and sets the anchor point: bottom centre for pins,
 * centre for the flat my-location marker. The two cache methods synchronize on the class, so they
 * never run at the same time as each other.
 */
package net.melvirix.android.jade.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.File;
import java.io.IOException;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.cache.disklrucache.DiskLruCache;

/**
 * Builds map markers (icons, labels, the user's position) and owns the tile disk cache.
 */
public class MapUtils {

    private static final String TAG = MapUtils.class.getSimpleName();

    private static final String TILE_CACHE_DIR = "tiles";
    /**
     * 50 MiB limit passed to DiskLruCache.open.
     */
    private static final long TILE_CACHE_SIZE = 50L * 1024 * 1024;

    /**
     * Guarded by the class monitor through the synchronized methods; null until first opened or
     * after a failed open or a clear.
     */
    private static DiskLruCache sDiskCache;

    /**
     * The app's default marker icon; tint 0 keeps its colours.
     */
    public static MarkerOptions createIconMarker(Context context, LatLng position, int tint, float size) {
        // Uses the app's own pin drawable.
        return createIconMarker(context, position, R.drawable.map_marker, tint, size);
    }

    public static MarkerOptions createIconMarker(Context context, LatLng position, int drawableRes, int tint, float size) {
        // Anchor (0.5, 1) puts the bottom centre of the icon on the position, as for a pin.
        return iconMarker(position, drawableToBitmap(context, drawableRes), tint, size, 0.5f, 1f);
    }

    /**
     * A marker whose icon is the image file at path; null when the file is not a readable image.
     */
    public static MarkerOptions createIconMarker(Context context, LatLng position, String path, int tint, float size) {
        // decodeFile yields null for a missing or undecodable file, and iconMarker passes that
        // null back.
        return iconMarker(position, BitmapFactory.decodeFile(path), tint, size, 0.5f, 1f);
    }

    /**
     * The user's position: a flat marker centred on the position, so it can turn with the heading.
     */
    public static MarkerOptions createMyLocationMarker(Context context, LatLng position, int tint, float size) {
        // Anchor (0.5, 0.5) centres the icon on the position, so it turns in place.
        MarkerOptions options = iconMarker(position, drawableToBitmap(context, R.drawable.map_my_location_marker), tint, size, 0.5f, 0.5f);
        return options.flat(true);
    }

    public static MarkerOptions createMyLocationMarker(Context context, LatLng position, String path, int tint, float size) {
        MarkerOptions options = iconMarker(position, BitmapFactory.decodeFile(path), tint, size, 0.5f, 0.5f);
        // Null when the file could not be decoded.
        return options == null ? null : options.flat(true);
    }

    public static MarkerOptions createLabelMarker(IconGenerator iconGenerator, LatLng position, String label) {
        return new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(label)))
                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());
    }

    public static IconGenerator getLabelIconGenerator(Context context) {
        IconGenerator iconGenerator = new IconGenerator(context);
        iconGenerator.setStyle(IconGenerator.STYLE_WHITE);
        return iconGenerator;
    }

    public static Location createLocation(LatLng position) {
        // Only latitude and longitude are set, which is enough for distance and bearing
        // calculations.
        Location location = new Location("");
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        return location;
    }

    /**
     * The tile cache shared by every tile overlay, opened on first use; null when it cannot be
     * opened, in which case tiles are read from their zip each time.
     */
    public static synchronized DiskLruCache openDiskCache(Context context) {
        // A closed cache is replaced by a fresh open of the same directory, so callers never
        // receive a closed instance.
        if (sDiskCache == null || sDiskCache.isClosed()) {
            try {
                sDiskCache = DiskLruCache.open(new File(context.getCacheDir(), TILE_CACHE_DIR), TILE_CACHE_SIZE);
            } catch (IOException e) {
                Log.e(TAG, "Error opening tile cache", e);
                sDiskCache = null;
            }
        }
        return sDiskCache;
    }

    /**
     * Deletes every cached tile, so tiles of a new run are read from the downloaded zips again.
     */
    public static synchronized void clearDiskCache(Context context) {
        // Opens the cache first when needed, so files left by an earlier process are deleted too.
        DiskLruCache cache = openDiskCache(context);
        if (cache != null) {
            cache.delete();
        }
        // Dropping the reference makes the next openDiskCache create a new cache.
        sDiskCache = null;
    }

    private static MarkerOptions iconMarker(LatLng position, Bitmap bitmap, int tint, float size, float anchorU, float anchorV) {
        if (bitmap == null) {
            return null;
        }
        // size is a scale factor on the source pixels, such as 96 px times 0.5 giving 48 px;
        // Math.max keeps at least 1 px, so a tiny factor still makes a valid bitmap.
        int width = Math.max(1, Math.round(bitmap.getWidth() * size));
        int height = Math.max(1, Math.round(bitmap.getHeight() * size));
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (tint != 0) {
            // SRC_IN paints the tint colour wherever the icon is opaque, keeping its shape but
            // replacing its colours.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), 0, 0, paint);
        return new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .anchor(anchorU, anchorV);
    }

    private static Bitmap drawableToBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // Drawables without an intrinsic size report -1, so they are drawn at 48 dp, which is 96
        // px at density 2.
        int fallback = Math.round(48 * context.getResources().getDisplayMetrics().density);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
