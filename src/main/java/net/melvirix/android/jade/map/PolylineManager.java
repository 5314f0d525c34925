package net.melvirix.android.jade.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups a map's polylines into collections, each with its own click listener. Set the manager as
 * the map's polyline click listener: it forwards each click to the collection that holds the
 * polyline.
 */
public class PolylineManager implements GoogleMap.OnPolylineClickListener {

    private final GoogleMap mMap;
    private final ArrayList<Collection> mCollections = new ArrayList<>();

    public PolylineManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        mCollections.add(collection);
        return collection;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        for (Collection collection : mCollections) {
            if (collection.mPolylines.containsKey(polyline.getId())) {
                if (collection.mClickListener != null) {
                    collection.mClickListener.onPolylineClick(polyline);
                }
                return;
            }
        }
    }

    /**
     * Polylines added to the map through this collection, by polyline id.
     */
    public class Collection {
        private final HashMap<String, Polyline> mPolylines = new HashMap<>();
        private GoogleMap.OnPolylineClickListener mClickListener;

        public Polyline addPolyline(PolylineOptions options) {
            Polyline polyline = mMap.addPolyline(options);
            mPolylines.put(polyline.getId(), polyline);
            return polyline;
        }

        /**
         * Null for a null id or a polyline of another collection.
         */
        public Polyline getPolyline(String id) {
            return id == null ? null : mPolylines.get(id);
        }

        public void clear() {
            for (Polyline polyline : mPolylines.values()) {
                polyline.remove();
            }
            mPolylines.clear();
        }

        public void setOnPolylineClickListener(GoogleMap.OnPolylineClickListener listener) {
            mClickListener = listener;
        }
    }
}
