// Stand-in for Google Play services' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes {@link CameraUpdate}s.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        };
    }

    /**
     * Moves the target and keeps zoom, tilt and bearing.
     */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return CameraPosition.builder(map.getCameraPosition()).target(latLng).build();
            }
        };
    }

    /**
     * Moves the target, sets the zoom and keeps tilt and bearing.
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return CameraPosition.builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
            }
        };
    }

    /**
     * The greatest zoom that shows the bounds inside the map's padded area less {@code padding}
     * pixels on each side, north up and untilted. Throws IllegalStateException while the map view
     * has no size yet, as the real map does before layout.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.getViewportWidth() - 2 * padding;
                int height = map.getViewportHeight() - 2 * padding;
                double south = GoogleMap.worldY(bounds.southwest.latitude);
                double north = GoogleMap.worldY(bounds.northeast.latitude);
                double spanX = GoogleMap.worldX(bounds.northeast.longitude) - GoogleMap.worldX(bounds.southwest.longitude);
                if (spanX < 0) {
                    spanX += GoogleMap.WORLD_SIZE;
                }
                double spanY = south - north;
                double density = map.getDensity();
                double zoom = GoogleMap.MAX_ZOOM;
                if (spanX > 0) {
                    zoom = Math.min(zoom, log2(Math.max(width, 1) / (spanX * density)));
                }
                if (spanY > 0) {
                    zoom = Math.min(zoom, log2(Math.max(height, 1) / (spanY * density)));
                }
                LatLng center = new LatLng(GoogleMap.latitudeOf((south + north) / 2), bounds.getCenter().longitude);
                return new CameraPosition(center, (float) zoom, 0f, 0f);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
