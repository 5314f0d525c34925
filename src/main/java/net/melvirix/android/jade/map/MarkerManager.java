package net.melvirix.android.jade.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups a map's markers into collections, each with its own click listeners. Set the manager as
 * the map's marker click (and info window click) listener: it forwards each event to the
 * collection that holds the marker.
 */
public class MarkerManager implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private final GoogleMap mMap;
    private final ArrayList<Collection> mCollections = new ArrayList<>();

    public MarkerManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        mCollections.add(collection);
        return collection;
    }

    private Collection collectionOf(Marker marker) {
        for (Collection collection : mCollections) {
            if (collection.mMarkers.containsKey(marker.getId())) {
                return collection;
            }
        }
        return null;
    }

    /**
     * Returns false for a marker of no collection, leaving the map's default behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.mMarkerClickListener != null) {
            return collection.mMarkerClickListener.onMarkerClick(marker);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.mInfoWindowClickListener != null) {
            collection.mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Markers added to the map through this collection, by marker id.
     */
    public class Collection {
        private final HashMap<String, Marker> mMarkers = new HashMap<>();
        private GoogleMap.OnMarkerClickListener mMarkerClickListener;
        private GoogleMap.OnInfoWindowClickListener mInfoWindowClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = mMap.addMarker(options);
            mMarkers.put(marker.getId(), marker);
            return marker;
        }

        /**
         * Null for a null id or a marker of another collection.
         */
        public Marker getMarker(String id) {
            return id == null ? null : mMarkers.get(id);
        }

        /**
         * Removes this collection's markers from the map.
         */
        public void clear() {
            for (Marker marker : mMarkers.values()) {
                marker.remove();
            }
            mMarkers.clear();
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            mMarkerClickListener = listener;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            mInfoWindowClickListener = listener;
        }
    }
}
