/*
 * Draws one experience on a small styled map inside a themed card. The map arrives from
 * getMapAsync and the experience from loadExperience, in either order. Each stores its own field
 * and calls showExperience, which does nothing until both are set. showExperience clears the map,
 * adds a marker and one polyline per drawable route, and feeds every drawn position into a bounds
 * builder. It then moves the camera to a fixed zoom around a lone marker, or fits all included
 * positions.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.ui.Theme;

/**
 * A card with a small map of an experience: its location marker and its routes, framed.
 */
public class MapCardFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = MapCardFragment.class.getSimpleName();

    /**
     * Null until onMapReady runs, so drawing waits for the map.
     */
    private GoogleMap mMap;
    private Experience mExperience;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root must be a CardView, or this cast throws ClassCastException.
        Theme.getInstance().apply((CardView) view);
        // The map is a child fragment of this one, and getMapAsync delivers it later through
        // onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
        showExperience();
    }

    /**
     * Draws the experience, at once or when the map is ready.
     */
    public void loadExperience(Experience experience) {
        // Stored even while the map is not ready, so onMapReady can draw it later. A second call
        // replaces the first and redraws from scratch.
        mExperience = experience;
        showExperience();
    }

    private void showExperience() {
        if (mMap == null || mExperience == null) {
            return;
        }
        // Removes the markers and polylines of any earlier draw, so repeated calls do not stack
        // them.
        mMap.clear();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        // Counts positions fed into the bounds builder, not markers or routes. Together with
        // location, it picks the camera move below.
        int included = 0;

        // Falls back to the start location when the experience has no location of its own. With
        // neither set, no marker is drawn.
        Location location = mExperience.location != null ? mExperience.location : mExperience.startLocation;
        if (location != null) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.addMarker(MapUtils.createIconMarker(getContext(), position, 0, 1f));
            bounds.include(position);
            included++;
        }

        if (mExperience.routes != null && mExperience.segments != null) {
            float unit = getResources().getDimension(R.dimen.map_polyline_width);
            for (Route route : mExperience.routes) {
                // A route whose segment is absent or has no points is skipped. It draws nothing
                // and adds nothing to the bounds.
                Segment segment = mExperience.segments.get(route.segment);
                if (segment == null || segment.points == null || segment.points.isEmpty()) {
                    continue;
                }
                List<LatLng> points = new ArrayList<>();
                for (Location point : segment.points) {
                    LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    points.add(latLng);
                    bounds.include(latLng);
                    included++;
                }
                // Route width wins, then segment width, then the default. The result scales by the
                // dimension unit. For example, route width 0, segment width 3 and unit 2.0 give a
                // 6.0 line.
                int width = route.width > 0 ? route.width : segment.width > 0 ? segment.width : ExperienceMapFragment.DEFAULT_SEGMENT_WIDTH;
                mMap.addPolyline(new PolylineOptions()
                        .addAll(points)
                        .color(parseColor(route.color != null ? route.color : segment.color))
                        .width(unit * width)
                        .zIndex(route.zIndex)
                        .startCap(new RoundCap())
                        .endCap(new RoundCap()));
            }
        }

        try {
            // With a location, a count of exactly 1 means no route added any point, so there is
            // nothing to frame. The camera centres on the marker at the configured zoom. A marker
            // plus a 10-point route gives 11, which takes the bounds branch and pads the view by
            // xlarge_margin.
            if (included == 1 && location != null) {
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, Config.getInstance().getMapBaseZoom()));
            } else if (included > 0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                        getResources().getDimensionPixelSize(R.dimen.xlarge_margin)));
            }
        } catch (IllegalStateException e) {
            // The map has no size yet; it keeps its camera.
            Log.w(TAG, "Map not laid out, camera not moved");
        }
    }

    /**
     * The colour, or the theme's primary colour when there is none or it does not parse.
     */
    private static int parseColor(String color) {
        // Null or empty strings skip parsing and go straight to the theme colour.
        if (!Strings.isNullOrEmpty(color)) {
            try {
                // Strings the platform cannot parse throw IllegalArgumentException, which is
                // logged and falls through to the theme colour.
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error parsing route color " + color, e);
            }
        }
        return Theme.getInstance().colorPrimary;
    }
}
