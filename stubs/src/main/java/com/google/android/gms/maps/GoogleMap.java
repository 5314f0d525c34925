// Stand-in for Google Play services' GoogleMap: keeps the markers, polylines, ground and tile
// overlays, camera, map type, style and listeners the app sets (no rendering).
package com.google.android.gms.maps;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. Camera math uses the Web Mercator projection of the
 * real map (a 256 dp world at zoom 0) over the fragment's view. Camera changes are reported to the
 * move and idle listeners once, on the main thread, after they happen; the map counts as loaded
 * once its view has a size. Taps are delivered through {@link #performClick(LatLng)}.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final double WORLD_SIZE = 256.0;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final float TOUCH_TOLERANCE_DP = 24f;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private int mNextId;

    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private float mMinZoom = MIN_ZOOM;
    private float mMaxZoom = MAX_ZOOM;
    private LatLngBounds mTargetBounds;
    private final Rect mPadding = new Rect();
    private int mMapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mStyle;
    private boolean mCameraEventPending;
    private boolean mLoaded;

    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnPolylineClickListener mPolylineClickListener;
    private OnMapClickListener mMapClickListener;
    private OnCameraMoveListener mCameraMoveListener;
    private OnCameraIdleListener mCameraIdleListener;
    private OnMapLoadedCallback mMapLoadedCallback;

    private final Runnable mCameraEvents = new Runnable() {
        @Override
        public void run() {
            mCameraEventPending = false;
            if (mCameraMoveListener != null) mCameraMoveListener.onCameraMove();
            if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
        }
    };

    private final Runnable mMapLoaded = new Runnable() {
        @Override
        public void run() {
            OnMapLoadedCallback callback = mMapLoadedCallback;
            mMapLoadedCallback = null;
            if (callback != null) callback.onMapLoaded();
        }
    };

    GoogleMap(View view) {
        mView = view;
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!mLoaded && right > left && bottom > top) {
                    mLoaded = true;
                    mHandler.post(mMapLoaded);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + mNextId++, options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay("go" + mNextId++, options, mGroundOverlays);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay("to" + mNextId++, options, mTileOverlays);
        mTileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Removes every marker, polyline and overlay.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mGroundOverlays.clear();
        mTileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    /**
     * Moves at once: the stand-in has no animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
        mMaxZoom = Math.max(mMaxZoom, zoom);
        setCamera(mCamera);
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
        mMinZoom = Math.min(mMinZoom, zoom);
        setCamera(mCamera);
    }

    public void resetMinMaxZoomPreference() {
        mMinZoom = MIN_ZOOM;
        mMaxZoom = MAX_ZOOM;
    }

    /**
     * Keeps the camera target inside the bounds; null lifts the limit.
     */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        mTargetBounds = bounds;
        setCamera(mCamera);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding.set(left, top, right, bottom);
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * @return false, keeping the previous style, when the style is not a JSON array
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        mStyle = style;
        return true;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mPolylineClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    /**
     * The callback runs once, when the map view first has a size, or soon if it already has one.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (mLoaded) {
            mHandler.post(mMapLoaded);
        }
    }

    /**
     * Stand-in only: a tap on the map at the given place, as the map view would report it. The
     * nearest visible marker within 24 dp gets the marker click listener (without one, or when it
     * returns false, the camera centres on the marker and its info window opens); otherwise the
     * nearest clickable polyline within reach gets the polyline listener; otherwise the map click
     * listener gets the place.
     */
    public void performClick(LatLng latLng) {
        double pixelsPerUnit = Math.pow(2, mCamera.zoom) * getDensity();
        double tolerance = TOUCH_TOLERANCE_DP * getDensity() / pixelsPerUnit;
        double x = worldX(latLng.longitude);
        double y = worldY(latLng.latitude);

        Marker hitMarker = null;
        double best = 0;
        for (Marker marker : mMarkers) {
            if (!marker.isVisible()) continue;
            LatLng position = marker.getPosition();
            double distance = Math.hypot(wrapX(worldX(position.longitude) - x), worldY(position.latitude) - y);
            if (distance > tolerance) continue;
            // Ties go to the marker drawn on top: higher z-index, then added later.
            if (hitMarker == null || distance < best
                    || (distance == best && marker.getZIndex() >= hitMarker.getZIndex())) {
                hitMarker = marker;
                best = distance;
            }
        }
        if (hitMarker != null) {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(hitMarker)) {
                hitMarker.showInfoWindow();
                moveCamera(CameraUpdateFactory.newLatLng(hitMarker.getPosition()));
            }
            return;
        }

        Polyline hitPolyline = null;
        best = Double.MAX_VALUE;
        for (Polyline polyline : mPolylines) {
            if (!polyline.isClickable()) continue;
            double reach = Math.max(tolerance, polyline.getWidth() / 2 / pixelsPerUnit);
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i + 1 < points.size(); i++) {
                double distance = distanceToSegment(x, y, points.get(i), points.get(i + 1));
                if (distance <= reach && distance < best) {
                    hitPolyline = polyline;
                    best = distance;
                }
            }
        }
        if (hitPolyline != null) {
            if (mPolylineClickListener != null) mPolylineClickListener.onPolylineClick(hitPolyline);
            return;
        }

        if (mMapClickListener != null) mMapClickListener.onMapClick(latLng);
    }

    private void setCamera(CameraPosition camera) {
        float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, camera.zoom));
        LatLng target = camera.target;
        if (mTargetBounds != null) {
            LatLng southwest = mTargetBounds.southwest;
            LatLng northeast = mTargetBounds.northeast;
            double latitude = Math.max(southwest.latitude, Math.min(northeast.latitude, target.latitude));
            double longitude = target.longitude;
            if (!mTargetBounds.contains(new LatLng(latitude, longitude))) {
                double toWest = Math.abs(wrapX(worldX(longitude) - worldX(southwest.longitude)));
                double toEast = Math.abs(wrapX(worldX(longitude) - worldX(northeast.longitude)));
                longitude = toWest <= toEast ? southwest.longitude : northeast.longitude;
            }
            target = new LatLng(latitude, longitude);
        }
        CameraPosition clamped = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        if (clamped.equals(mCamera)) {
            return;
        }
        mCamera = clamped;
        if (!mCameraEventPending) {
            mCameraEventPending = true;
            mHandler.post(mCameraEvents);
        }
    }

    /**
     * Width of the view less the map padding, in pixels.
     */
    int getViewportWidth() {
        checkLaidOut();
        return mView.getWidth() - mPadding.left - mPadding.right;
    }

    int getViewportHeight() {
        checkLaidOut();
        return mView.getHeight() - mPadding.top - mPadding.bottom;
    }

    float getDensity() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private void checkLaidOut() {
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            throw new IllegalStateException(
                    "Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
    }

    /** Web Mercator x of a longitude, in dp at zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * WORLD_SIZE;
    }

    /** Web Mercator y of a latitude, in dp at zoom 0 (0 at the north edge). */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_SIZE;
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / WORLD_SIZE))));
    }

    /** The shorter way round the world for an x difference. */
    private static double wrapX(double dx) {
        if (dx > WORLD_SIZE / 2) return dx - WORLD_SIZE;
        if (dx < -WORLD_SIZE / 2) return dx + WORLD_SIZE;
        return dx;
    }

    private static double distanceToSegment(double x, double y, LatLng a, LatLng b) {
        double ax = worldX(a.longitude);
        double ay = worldY(a.latitude);
        double dx = wrapX(worldX(b.longitude) - ax);
        double dy = worldY(b.latitude) - ay;
        double px = wrapX(x - ax);
        double py = y - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / lengthSquared));
        return Math.hypot(px - t * dx, py - t * dy);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
