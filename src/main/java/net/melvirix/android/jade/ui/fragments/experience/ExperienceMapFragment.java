/*
 * Shows experiences as markers and route polylines on a Google map, next to a horizontal strip of
 * cards that snaps one card into place at a time. When a list arrives, loadExperiences filters and
 * sorts it, hands it to the adapter, then loadMap redraws the map and the camera is fitted to one
 * experience or to all of them. Four id maps built in loadMap link map objects and experiences in
 * both directions. Marker clicks, polyline clicks and card snaps all use these maps to keep the
 * map and the list on the same experience. Nothing is drawn until onMapReady has created the
 * marker and polyline collections, and the focus methods do nothing until loadMap has built the id
 * maps.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.map.MarkerManager;
import net.melvirix.android.jade.map.PolylineManager;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.widgets.EmptyRecyclerView;
import net.melvirix.android.jade.util.TimeUtils;

/**
 * Acts as the listener for the location button, for map readiness, and for marker and polyline
 * clicks coming from its own collections.
 */
public class ExperienceMapFragment extends ExperiencesFragment 
                                   implements View.OnClickListener,
                                              OnMapReadyCallback,
                                              GoogleMap.OnMarkerClickListener,
                                              GoogleMap.OnPolylineClickListener {

    private static final String TAG = ExperienceMapFragment.class.getSimpleName();

    /**
     * Multiplier used when neither the route nor the segment gives a positive width. It is
     * multiplied by the map_polyline_width dimension, so a 2px dimension gives an 8px line.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap ;
    /**
     * The managers and collections are created in onMapReady, so they stay null until the map
     * exists. Each manager is registered as the map's click listener, and this fragment is the
     * listener of each collection.
     */
    private MarkerManager mMarkerManager;
    private MarkerManager.Collection mExperienceMarkers;
    private PolylineManager mPolylineManager;
    private PolylineManager.Collection mExperiencePolylines;

    private EmptyRecyclerView mRecyclerView;
    private ExperienceAdapter mAdapter;
    private CustomLinearSnapHelper mSnapHelper;

    /* Stores markers <-> experience id */
    private HashMap<String, String> mExperienceMarkerIndexer;
    /**
     * mExperienceMarkerIndexer maps a marker id to an experience id, and mMarkerIndexer maps an
     * experience id to a marker id. Both are replaced with new maps on every loadMap.
     */
    private HashMap<String, String> mMarkerIndexer;

    /* Stores polylines <-> experience id */
    private HashMap<String, String> mExperiencePolylineIndexer;
    /**
     * mExperiencePolylineIndexer maps each polyline id to its experience id. mPolylineIndexer maps
     * an experience id to one polyline id, the last one put for that experience, so an experience
     * with several routes keeps only its last route here.
     */
    private HashMap<String, String> mPolylineIndexer;

    private FloatingActionButton mFabMyLocation;

    /**
     * Adapter position that the snap listener last acted on, or -1 when there is none. It is reset
     * in onResume.
     */
    private int mPosition = -1;
    private Experience mCurrentExperience;
    private ViewGroup mFooter;

    /**
     * Kept even while mMap is null, so that onMapReady can apply the padding that was set before
     * the map existed.
     */
    private Rect mMapInsets =  new Rect();
    private Location mCurrentLocation = null;
    private LatLng mCurrentLatLng = null;

    public ExperienceMapFragment() {
        // Required empty public constructor
    }

    public static ExperienceMapFragment newInstance() {
        return new ExperienceMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_experience_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with an empty list. loadExperiences later puts mExperiences into it, and
        // mLockedMode is read here only as a starting value.
        mAdapter = new ExperienceAdapter(getContext(), new ArrayList<Experience>(), mLockedMode);
        mFooter = (ViewGroup) view.findViewById(R.id.footer);
        mRecyclerView = (EmptyRecyclerView) view.findViewById(android.R.id.list);
        mRecyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mSnapHelper = new CustomLinearSnapHelper();
        // Runs each time the snap helper looks for its snap view, which can happen many times
        // during one scroll. A position equal to the last one, or -1, moves no camera and leaves
        // mCurrentExperience null. Only a new position selects an experience and animates the map
        // to it.
        mSnapHelper.mSnapListener = new CustomLinearSnapHelper.SnapListener() {
            @Override
            public void onSnap(int position) {
                Experience selectedExperience = null;
                if (position == -1 || position == mPosition) {
                    selectedExperience = null;
                } else {
                    mPosition = position;
                    // With an empty list there is nothing to select, so mPosition goes back to -1
                    // and the next snap counts as new.
                    if (mExperiences.size() != 0) {
                        selectedExperience = mExperiences.get(position);
                    } else {
                        selectedExperience = null;
                        mPosition = -1;
                    }
                }

                mCurrentExperience = selectedExperience;
                if (mCurrentExperience != null) {
                    focusMapOnExperience(mCurrentExperience);
                }
            }
        };
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        mFabMyLocation = (FloatingActionButton) view.findViewById(R.id.fab_my_location);
        mFabMyLocation.setOnClickListener(this);

        // Whenever the footer is laid out again, the map gets bottom padding equal to the card
        // strip's height, so camera fits keep markers above the cards. The left, top and right
        // padding are set back to 0.
        mFooter.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setMapInsets(0, 0, 0, mRecyclerView.getHeight());
            }
        });
        // Passes the field to itself, which stores nothing new but pushes the current insets to
        // the map if it is already ready.
        setMapInsets(mMapInsets);

        mMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later. Until then mMap is null, and every map-dependent step
        // returns early.
        mMapFragment.getMapAsync(this);
        applyTheme();
    }

    /**
     * Clears the selection so that the next loadExperiences fits the camera to all experiences
     * instead of refocusing one.
     */
    @Override
    public void onResume() {
        mCurrentExperience = null;
        mPosition = -1;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        clearMap();
        super.onDestroy();
    }

    /**
     * Needs getView() to be non-null, so it can only run once the view has been created, as it
     * does from onViewCreated.
     */
    private void applyTheme() {
        Theme.getInstance()
             .apply((CardView) getView().findViewById(android.R.id.empty));
        Theme.getInstance()
             .applyForCardviewText((TextView) getView().findViewById(R.id.text));
        Theme.getInstance()
             .applyPrimary(mFabMyLocation);
    }

    /**
     * Works on mExperiences in place: it filters, sorts, re-resolves the selection, refreshes the
     * adapter, redraws the map and then moves the camera.
     */
    @Override
    public void loadExperiences(List<Experience> experiences) {
        super.loadExperiences(experiences);

        // Drops experiences that have no location, no startLocation and no routes, because there
        // would be nothing to draw for them. Iterator.remove avoids a
        // ConcurrentModificationException during the loop.
        Iterator<Experience> iterator = mExperiences.iterator();
        while (iterator.hasNext()) {
            Experience experience = iterator.next();
            Location location = experience.location != null ? experience.location : experience.startLocation;
            if (location == null && (experience.routes == null || experience.routes.size() == 0)) {
                iterator.remove();
            }
        }
        // The config flag decides whether distance adds to the sort score (see
        // ExperienceComparator).
        Collections.sort(mExperiences, new ExperienceComparator(Config.getInstance().getExperienceSortByDistance()));
        // Before onViewCreated the adapter is null. The list is still filtered and sorted by then,
        // so it is ready when the views exist.
        if (mAdapter == null) {
            return;
        }

        // The new list holds new objects, so the selection is found again by _id. If the selected
        // experience is no longer in the list, mCurrentExperience becomes null and the camera fits
        // all experiences below.
        if (mExperiences != null && mExperiences.size() > 0 && mCurrentExperience != null) {
            Experience temp = null;
            for (Experience experience : mExperiences) {
                if (experience._id.equals(mCurrentExperience._id)) {
                    temp = experience;
                    break;
                }
            }
            mCurrentExperience = temp;
        }
        // The adapter shares this same list object, so later set() calls in updateExperience and
        // focusListOnExperience are visible to it.
        mAdapter.mExperienceList = mExperiences;
        mAdapter.mLockedModeActive = mLockedMode;
        mAdapter.notifyDataSetChanged();

        // Returns at once if the map is not ready. onMapReady calls loadMap again once it is.
        loadMap();

        if (mCurrentExperience != null) {
            focusMapOnExperience(mCurrentExperience);
            focusListOnExperience(mCurrentExperience);
        } else {
            focusMapOnExperiences(mExperiences);
        }

    }

    /**
     * Replaces the matching experience by _id and notifies only that item. An experience not in
     * the list is ignored.
     */
    @Override
    public void updateExperience(Experience experience) {
        if (mExperiences == null || mAdapter == null || experience == null) {
            return;
        }

        int position = -1;
        for (int i=0; i<mExperiences.size(); i++) {
            Experience temp = mExperiences.get(i);
            if (experience._id.equals(temp._id)) {
                position = i;
                mExperiences.set(i, experience);
                break;
            }
        }

        if (position != -1){
            mAdapter.mLockedModeActive = mLockedMode;
            // The non-null payload sends the bind through the payload overload of
            // onBindViewHolder.
            mAdapter.notifyItemChanged(position, experience);
        }
    }

    /**
     * Fits the camera to every point of each experience's indexed polyline and to each marker.
     * Experiences without a map object add nothing.
     */
    private void focusMapOnExperiences(List<Experience> experiences) {
        // The indexers are only built once the map is ready
        if (experiences == null || mPolylineIndexer == null || mMarkerIndexer == null) {
            return;
        }

        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (Experience experience: experiences) {
            String polylineId = mPolylineIndexer.get(experience._id);
            String markerId = mMarkerIndexer.get(experience._id);

            Polyline polyline = mExperiencePolylines.getPolyline(polylineId);
            Marker marker = mExperienceMarkers.getMarker(markerId);

            if (polyline != null) {
                for (LatLng latlng : polyline.getPoints()) {
                    builder.include(latlng);
                }
            }

            if (marker != null) {
                builder.include(marker.getPosition());
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, for
        // example with an empty list. The bounds then stay null and the camera does not move.
        LatLngBounds bounds = null;
        try {
            bounds = builder.build();
        } catch (Exception e) {
            bounds = null;
        }

        if (bounds != null) {
            // The xlarge_margin dimension, in pixels, is the padding kept around the fitted
            // bounds.
            int size = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, size));
        }
    }

    /**
     * When the experience has a polyline, fits the camera to its points plus the marker. When it
     * has only a marker, zooms to the marker at the configured base zoom. With neither, nothing
     * happens.
     */
    private void focusMapOnExperience(Experience experience) {
        if (experience == null || mPolylineIndexer == null || mMarkerIndexer == null) {
            return;
        }

        String polylineId = mPolylineIndexer.get(experience._id);
        String markerId = mMarkerIndexer.get(experience._id);

        Polyline polyline = mExperiencePolylines.getPolyline(polylineId);
        Marker marker = mExperienceMarkers.getMarker(markerId);

        if (polyline != null) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng latLng : polyline.getPoints()) {
                builder.include(latLng);
            }

            if (marker != null) {
                builder.include(marker.getPosition());
            }

            LatLngBounds bounds = null;
            try {
                bounds = builder.build();
            } catch (Exception e) {
                bounds = null;
            }

            if (bounds != null) {
                int size = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, size));
            }
        } else if (marker != null) {
            safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(marker.getPosition(), Config.getInstance().getMapBaseZoom()));
        }
    }

    /**
     * Finds the experience's index by _id, puts the given object into the list at that index and
     * jumps the strip there without animation. An experience not in the list changes nothing.
     */
    private void focusListOnExperience(Experience experience) {
        if (mExperiences == null || experience == null) {
            return;
        }

        int position = -1;
        for (int i=0; i<mExperiences.size(); i++) {
            Experience temp = mExperiences.get(i);
            if (experience._id.equals(temp._id)) {
                position = i;
                mExperiences.set(i, experience);
                break;
            }
        }

        if (position != -1){
            mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Stores the insets, and applies them as map padding when the map exists. The padding also
     * changes the area that newLatLngBounds fits into.
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
        mMapInsets.set(left, top, right, bottom);
        if (mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        }
    }

    public void setMapInsets(Rect insets) {
        mMapInsets.set(insets.left, insets.top, insets.right, insets.bottom);
        if (mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        }
    }

    /**
     * The order matters: padding and style are applied first, then the collections are created,
     * and only then does loadMap run. loadExperiencePoint and loadExperienceRoute add nothing
     * while their collection is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));

        mMarkerManager = new MarkerManager(mMap);
        mMap.setOnMarkerClickListener(mMarkerManager);
        mExperienceMarkers = mMarkerManager.newCollection();
        mExperienceMarkers.setOnMarkerClickListener(this);

        mPolylineManager = new PolylineManager(mMap);
        mMap.setOnPolylineClickListener(mPolylineManager);
        mExperiencePolylines = mPolylineManager.newCollection();
        mExperiencePolylines.setOnPolylineClickListener(this);

        loadMap();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        }
    }

    /**
     * Returns true in every case, including a null marker. A marker that maps to no experience
     * gives null, and both focus calls then return early.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null) {
            return true;
        }

        Experience experience = getExperienceForMarker(marker);
        focusMapOnExperience(experience);
        focusListOnExperience(experience);
        return true;
    }

    /**
     * Works like onMarkerClick but for polylines, and has no return value.
     */
    @Override
    public void onPolylineClick(Polyline polyline) {
        if (polyline == null) {
            return;
        }

        Experience experience = getExperienceForPolyline(polyline);
        focusMapOnExperience(experience);
        focusListOnExperience(experience);
    }

    /**
     * Centres the camera on the marker without changing the zoom and scrolls the list to the
     * experience. It stops early if the marker belongs to no experience.
     */
    private void focusOnMarker(Marker marker) {
        if (marker == null) {
            return;
        }

        Experience experience = getExperienceForMarker(marker);
        if (experience == null) {
            return;
        }

        safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(marker.getPosition()));
        focusListOnExperience(experience);
    }

    /**
     * Fits the camera to this polyline's points only, leaving out the marker, then scrolls the
     * list to the experience.
     */
    private void focusOnPolyline(Polyline polyline) {
        if (polyline == null) {
            return;
        }

        Experience experience = getExperienceForPolyline(polyline);
        if (experience == null) {
            return;
        }

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : polyline.getPoints()) {
            builder.include(point);
        }

        LatLngBounds bounds = null;
        try {
            bounds =  builder.build();
        } catch (Exception e) {
            bounds = null;
        }

        if (bounds != null) {
            int size = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, size));
        }

        focusListOnExperience(experience);
    }

    /**
     * Looks up in two steps, from marker id to experience id and then to the Experience. It gives
     * null if the map was never loaded or the id is unknown.
     */
    private Experience getExperienceForMarker(Marker marker) {
        if (mExperienceMarkerIndexer == null) {
            return null;
        }

        String experienceId = mExperienceMarkerIndexer.get(marker.getId());
        if (experienceId == null) {
            return null;
        }

        return getExperience(experienceId);
    }

    private Experience getExperienceForPolyline(Polyline polyline) {
        if (mExperiencePolylineIndexer == null) {
            return null;
        }

        String experienceId = mExperiencePolylineIndexer.get(polyline.getId());
        if (experienceId == null) {
            return null;
        }

        return getExperience(experienceId);
    }

    /**
     * Searches mExperiences linearly by _id and returns the first match, or null.
     */
    private Experience getExperience(String experienceId) {
        if (mExperiences == null) {
            return null;
        }

        Experience experience = null;
        for (Experience temp : mExperiences) {
            if (temp._id.equals(experienceId)) {
                experience = temp;
                break;
            }
        }

        return experience;
    }

    /**
     * Removes everything drawn on the map and also clears both collections, so the next loadMap
     * starts from empty.
     */
    private void clearMap() {
        if (mMap != null) {
            mMap.clear();
        }

        if (mExperienceMarkers != null) {
            mExperienceMarkers.clear();
        }

        if (mExperiencePolylines != null) {
            mExperiencePolylines.clear();
        }
    }

    /**
     * Redraws everything from mExperiences. The id maps are created before the null check, so the
     * focus methods find non-null maps even when there are no experiences.
     */
    private void loadMap() {
        if (mMap == null) {
            return;
        }

        clearMap();

        mExperienceMarkerIndexer = new HashMap<>();
        mMarkerIndexer = new HashMap<>();
        mExperiencePolylineIndexer = new HashMap<>();
        mPolylineIndexer = new HashMap<>();

        if (mExperiences == null) {
            return;
        }

        Theme theme = null;
        for (Experience experience : mExperiences) {
            // An experience with its own theme gets a new Theme built from its colours. Otherwise
            // the shared instance is used. The chosen theme supplies both the marker icon and the
            // fallback line colour.
            theme = Theme.getInstance();
            if (experience.theme != null) {
                theme = new Theme();
                theme.init(getContext());
                theme.loadColors(experience.theme.colors);
            }

            loadExperiencePoint(experience, theme);
            if (experience.routes == null || experience.segments == null) {
                continue;
            }

            for (Route route : experience.routes) {
                // The segment is looked up in experience.segments with route.segment. A null
                // result makes loadExperienceRoute return without drawing.
                loadExperienceRoute(experience, route, experience.segments.get(route.segment), theme);
            }
        }
    }

    private void loadExperienceRoute(Experience experience, Route route, Segment segment, Theme theme) {
        if (experience == null || route == null || segment == null) {
            return;
        }

        if (segment.points == null || segment.points.size() == 0) {
            return;
        }

        List<LatLng> points = new ArrayList<>();
        // If reading a point throws, the points read before it are kept. The route is skipped only
        // when none were read.
        try {
            for (Location location : segment.points) {
                points.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occurred parsing segment", e);
        }

        if (points.size() == 0) {
            return;
        }

        Resources resources = getResources();

        // The route colour overrides the segment colour. An empty or unparsable colour leaves 0,
        // which falls back to theme.colorPrimary below. A colour that parses to 0 also falls back.
        String color = null;
        if (route.color != null) {
            color = route.color;
        } else {
            color = segment.color;
        }

        int colorValue = 0;
        if (!Strings.isNullOrEmpty(color)) {
            try {
                colorValue = Color.parseColor(color);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing segment color", e);
            }
        }

        // The route width is used when it is positive, otherwise the segment width. When both are
        // 0 or negative, DEFAULT_SEGMENT_WIDTH applies below.
        int width = 0;
        if (route.width > 0) {
            width = route.width;
        } else {
            width = segment.width;
        }

        // The cast applies to the dimension before the multiplication. For example, a 1.5px
        // dimension truncates to 1, and with width 3 the line is 3px.
        width = (int) resources.getDimension(R.dimen.map_polyline_width) * (width > 0 ? width : DEFAULT_SEGMENT_WIDTH);
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(points)
                .zIndex(route.zIndex)
                .color(colorValue != 0 ? colorValue : theme.colorPrimary)
                .startCap(new RoundCap())
                .endCap(new RoundCap())
                .clickable(true)
                .width(width);

        // Both id maps are filled for every polyline. With several routes, mPolylineIndexer ends
        // up holding the last route's id.
        if (mExperiencePolylines != null) {
            Polyline polyline = mExperiencePolylines.addPolyline(polylineOptions);
            mExperiencePolylineIndexer.put(polyline.getId(), experience._id);
            mPolylineIndexer.put(experience._id, polyline.getId());
        }
    }

    /**
     * Places the experience's marker at location, or at startLocation when location is missing. It
     * uses the theme's map-marker resource when one is available and the default icon otherwise.
     */
    private void loadExperiencePoint(Experience experience, Theme theme) {
        if (experience == null) {
            return;
        }

        Location location = experience.location != null ? experience.location : experience.startLocation;
        if (location == null) {
            return;
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        MarkerOptions markerOptions = null;
        if (experience.theme != null) {
            // Only a per-experience theme loads its assets. The shared instance keeps whatever
            // resMapMarker it already has.
            theme.loadRes(experience.theme.assets);
        }
        if (!Strings.isNullOrEmpty(theme.resMapMarker)) {
            File file = null;
            try {
                // The marker image is fetched with ResourceLoader.downloadFileSync before the
                // marker is built. A failure at any step leaves markerOptions null, so the default
                // icon is used.
                Resource resource = DataProvider.getResource(theme.resMapMarker);
                String resName = ResourceLoader.getBestAvailableResource(getContext(), resource);
                if (resName != null) {
                    file = ResourceLoader.downloadFileSync(getContext(), resName);
                    if (file != null) {
                        markerOptions = MapUtils.createIconMarker(getContext(), latLng, file.getAbsolutePath(), 0, 1.0f);
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error while creating marker", t);
            }
        }

        if (markerOptions == null) {
            markerOptions = MapUtils.createIconMarker(getContext(), latLng, 0, 1.0f);
        }
        markerOptions.visible(true);

        if (mExperienceMarkers != null) {
            Marker marker = mExperienceMarkers.addMarker(markerOptions);
            mExperienceMarkerIndexer.put(marker.getId(), experience._id);
            mMarkerIndexer.put(experience._id, marker.getId());
        }
    }

    /**
     * newLatLngBounds updates throw IllegalStateException when the map has no size yet. The update
     * is then kept in an OnMapLoadedCallback. Because the map holds one such callback, only the
     * latest deferred update runs.
     */
    private void safeMoveCamera(GoogleMap map, CameraUpdate update) {
        try {
            map.moveCamera(update);
        } catch (IllegalStateException e) {
            map.setOnMapLoadedCallback(new MapLoadedCameraMoveCallback(map, update));
        } catch (Throwable t) {
            Log.e(TAG, "Error moving map camera", t);
        }

    }

    /**
     * Same fallback as safeMoveCamera, but the camera is animated.
     */
    private void safeAnimateCamera(GoogleMap map, CameraUpdate update) {
        try {
            map.animateCamera(update);
        } catch (IllegalStateException e) {
            map.setOnMapLoadedCallback(new MapLoadedCameraAnimateCallback(map, update));
        } catch (Throwable t) {
            Log.e(TAG, "Error animating map camera", t);
        }
    }

    /**
     * Reached from the location button. It returns true and changes no state.
     */
    public boolean onMyLocationButtonClick() {
        return true;
    }

    /**
     * Score is order plus distance in whole kilometres (truncated) when sorting by distance. For
     * example, order 2 at 3500 m scores 5 and order 4 at 800 m scores 4, so the second comes
     * first. compare subtracts the two scores.
     */
    private static class ExperienceComparator implements Comparator<Experience> {

        private boolean sortByDistance = true;

        public ExperienceComparator(boolean byDistance) {
            sortByDistance = byDistance;
        }

        @Override
        public int compare(Experience lhs, Experience rhs) {
            return getScore(lhs) - getScore(rhs);
        }

        public int getScore(Experience experience) {
            int score = 0;

            score += experience.order;
            if (sortByDistance) {
                score += (int) (experience.distance/1000.0);
            }

            return score;
        }
    }

    /**
     * Holders report clicks back to the adapter through ItemClickListener. The fragment writes the
     * public fields directly.
     */
    private class ExperienceAdapter extends RecyclerView.Adapter<ExperienceViewHolder>
                                    implements ItemClickListener {

        private Context mContext;
        public List<Experience> mExperienceList;
        public boolean mLockedModeActive;

        public ExperienceAdapter(Context context, List<Experience> experiences, boolean lockedModeActive) {
            mContext = context;
            mLockedModeActive = lockedModeActive;
            mExperienceList = experiences;
        }

        @Override
        public ExperienceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(mContext)
                    .inflate(R.layout.experience_map_card, parent, false);
            return new ExperienceViewHolder(view, this);
        }

        /**
         * Cancels the picture load of a recycled holder so that an old request cannot set its
         * image later.
         */
        @Override
        public void onViewRecycled(ExperienceViewHolder holder) {
            super.onViewRecycled(holder);

            if (holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(ExperienceViewHolder holder, int position) {
            Experience experience = mExperienceList.get(position);
            DownloadProgress progress = experience.downloadProgress;

            holder.mTitleTextView.setText(experience.name);

            // Shows a placeholder until the picture request fills the image.
            holder.mImageView.setImageResource(R.drawable.empty_experience_picture);
            holder.mImageView.setContentDescription(experience.name);

            Theme theme = Theme.getInstance();
            if (experience.theme != null) {
                theme = new Theme();
                theme.init(getContext());
                theme.loadColors(experience.theme.colors);
            }
            theme.apply(holder.mCard);
            theme.applyPrimary(holder.mButton);
            theme.apply(holder.mProgressBar);
            holder.mOverlay.setBackgroundColor(theme.colorPrimaryTransparent);

            // A reused holder may still have a request running for its previous item, so that
            // request is cancelled first.
            if (holder.mImageRequest != null ) {
                holder.mImageRequest.cancel(true);
            }
            holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, experience.picture, holder.mImageView);

            // No progress, or a cancelled download, shows the overlay and the download icon. Any
            // other state hides the overlay and shows the delete icon.
            if (progress == null || DownloadProgress.State.CANCELLED.equals(progress.state)) {
                holder.mOverlay.setVisibility(View.VISIBLE);
                holder.mButton.setImageResource(R.drawable.ic_download);
            } else {
                holder.mOverlay.setVisibility(View.GONE);
                holder.mButton.setImageResource(R.drawable.ic_delete);
            }

            // The button is hidden only in locked mode while a download exists that is not
            // cancelled, so locked mode still allows downloading but not removing.
            if (!mLockedModeActive || progress == null || DownloadProgress.State.CANCELLED.equals(progress.state)) {
                holder.mButton.setVisibility(View.VISIBLE);
            } else {
                holder.mButton.setVisibility(View.GONE);
            }

            // Holders are reused, so the info rows from the previous item have to be removed
            // first.
            holder.mInfoContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            Resources resources = mContext.getResources();
            addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_language,
                    experience.locale.toUpperCase(), theme);
            if (experience.length > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_length,
                        resources.getString(R.string.distance_template_kilometers, experience.length), theme);
            }
            if (experience.duration > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_duration,
                        TimeUtils.formatDuration(mContext, experience.duration), theme);
            }
            if (experience.difficulty > 0) {
                String[] difficultyLevels = resources.getStringArray(R.array.difficulty_level);
                // Difficulty 1 maps to the first label, and values past the end are clamped to the
                // last. With three labels, difficulty 5 gives index 2.
                int index = Math.min(experience.difficulty - 1,
                        difficultyLevels.length - 1);
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_difficulty,
                        difficultyLevels[index], theme);
            }
            if (experience.elevationGain > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_gain,
                        resources.getString(R.string.distance_template_meters, experience.elevationGain), theme);
            }
            if (experience.elevationLoss > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_loss,
                        resources.getString(R.string.distance_template_meters,experience.elevationLoss), theme);
            }

            if (experience.tags != null) {
                for (String tag : experience.tags) {
                    // A tag with no known icon gets resId 0, which makes addTagView show the tag's
                    // text instead.
                    Integer resId = Experience.TAGS_ICONS_MAP.get(tag);
                    addTagView(holder.mInfoContainer, inflater, resId != null ? resId : 0, tag, theme);
                }
            }

            // A pending or failed download shows the bar. For example, 3 of 8 files gives 37.5,
            // which rounds to 38 and is clamped to 0–100. With no files downloaded yet the bar is
            // indeterminate.
            if (progress != null && (DownloadProgress.State.PENDING.equals(progress.state)
                                        || DownloadProgress.State.FAILED.equals(progress.state))) {
                if (progress.downloadedFiles > 0) {
                    int value = Math.round((float) progress.downloadedFiles / progress.totalFiles * 100);
                    value = Math.min(100, Math.max(0, value));
                    holder.mProgressBar.setProgress(value);
                    holder.mProgressBar.setIndeterminate(false);
                } else {
                    holder.mProgressBar.setIndeterminate(true);
                }

                if (DownloadProgress.State.FAILED.equals(progress.state)) {
                    // A failed download keeps the bar visible but recolours it with the error
                    // colour.
                    theme.applyErrorColor(holder.mProgressBar);
                }
                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);

            }
        }

        /**
         * With a payload, only the download-related views are updated. super is called in every
         * case, and RecyclerView.Adapter's default forwards to the two-argument onBindViewHolder,
         * so a full bind follows as well.
         */
        @Override
        public void onBindViewHolder(@NonNull ExperienceViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (!payloads.isEmpty()) {
                Experience experience = mExperienceList.get(position);
                DownloadProgress progress = experience.downloadProgress;

                Theme theme = Theme.getInstance();
                if (experience.theme != null) {
                    theme = new Theme();
                    theme.init(getContext());
                    theme.loadColors(experience.theme.colors);
                }
                theme.apply(holder.mProgressBar);

                if (progress == null || DownloadProgress.State.CANCELLED.equals(progress.state)) {
                    holder.mOverlay.setVisibility(View.VISIBLE);
                    holder.mButton.setImageResource(R.drawable.ic_download);
                } else {
                    holder.mOverlay.setVisibility(View.GONE);
                    holder.mButton.setImageResource(R.drawable.ic_delete);
                }

                if (!mLockedModeActive || progress == null || DownloadProgress.State.CANCELLED.equals(progress.state)) {
                    holder.mButton.setVisibility(View.VISIBLE);
                } else {
                    holder.mButton.setVisibility(View.GONE);
                }

                if (progress != null && (DownloadProgress.State.PENDING.equals(progress.state)
                        || DownloadProgress.State.FAILED.equals(progress.state))) {
                    if (progress.downloadedFiles > 0) {
                        int value = Math.round((float) progress.downloadedFiles / progress.totalFiles * 100);
                        value = Math.min(100, Math.max(0, value));
                        holder.mProgressBar.setProgress(value);
                        holder.mProgressBar.setIndeterminate(false);
                    } else {
                        holder.mProgressBar.setIndeterminate(true);
                    }
                    if (DownloadProgress.State.FAILED.equals(progress.state)) {
                        theme.applyErrorColor(holder.mProgressBar);
                    }
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.mProgressBar.setVisibility(View.GONE);

                }
            }
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * Inflates one icon-and-text row into the container, tinted by the given theme, or by the
         * shared theme when the given one is null.
         */
        private View addInformationView(ViewGroup container, LayoutInflater inflater,
                                        int resId, String text, Theme theme) {
            if (theme == null) {
                theme = Theme.getInstance();
            }
            View view = inflater.inflate(R.layout.experience_info_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            imageView.setImageResource(resId);
            theme.applyTint(imageView);
            theme.applyForCardviewText(textView);
            textView.setText(text);
            container.addView(view);
            return view;
        }

        /**
         * Shows either the tinted icon or, when resId is 0 or less, the text on a primary-colour
         * background. Only one of the two is made visible.
         */
        private View addTagView(ViewGroup container, LayoutInflater inflater,
                                int resId, String text, Theme theme) {
            if (theme == null) {
                theme = Theme.getInstance();
            }
            View view = inflater.inflate(R.layout.experience_tag_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            if (resId > 0) {
                imageView.setImageResource(resId);
                imageView.setVisibility(View.VISIBLE);
                theme.applyTint(imageView);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                textView.setBackgroundColor(theme.colorPrimary);
            }
            container.addView(view);
            return view;
        }

        /**
         * Uses the hash of _id, so two different ids can give the same value.
         */
        @Override
        public long getItemId(int position) {
            return mExperienceList.get(position)._id.hashCode();
        }

        @Override
        public int getItemCount() {
            return mExperienceList == null ? 0 : mExperienceList.size();
        }

        /**
         * The catch covers positions that are out of range, such as the -1 that getAdapterPosition
         * gives for a holder being removed.
         */
        @Override
        public void onItemClick(View view, int position) {
            Experience experience = null;
            try {
                experience = mExperienceList.get(position);
            } catch (Exception e) {
                // noop
            }

            if (experience == null) {
                return;
            }

            ExperienceDetailsActivity.launch(ExperienceMapFragment.this.getActivity(), experience._id);
        }

        /**
         * Toggles the download: unpins the experience if it is already in
         * DataProvider.getDownloads(), and pins it otherwise.
         */
        @Override
        public void onDownloadClick(View view, int position) {
            Experience experience = null;
            try {
                experience = mExperienceList.get(position);
            } catch (Exception e) {
                // noop
            }

            if (experience == null) {
                return;
            }

            if (DataProvider.getDownloads().containsKey(experience._id)) {
                DownloadService.unpinExperience(getContext(), experience._id);
            } else {
                DownloadService.pinExperience(getContext(), experience._id);
            }

        }
    }

    /**
     * One OnClickListener serves both the button and the whole card, and onClick routes by view
     * id.
     */
    private static class ExperienceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        ItemClickListener mItemClickListener;
        CardView mCard;
        TextView mTitleTextView;
        ImageView mImageView;
        FloatingActionButton mButton;
        ViewGroup mInfoContainer;
        ProgressBar mProgressBar;
        View mOverlay;
        Future mImageRequest;

        public ExperienceViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);

            mCard = (CardView) itemView.findViewById(R.id.card);
            mTitleTextView = (TextView) itemView.findViewById(R.id.experience_name);
            mImageView = (ImageView) itemView.findViewById(R.id.experience_picture);
            mButton = (FloatingActionButton) itemView.findViewById(android.R.id.button1);
            mInfoContainer = (ViewGroup) itemView.findViewById(R.id.info_container);
            mProgressBar = (ProgressBar) itemView.findViewById(android.R.id.progress);
            mOverlay = itemView.findViewById(R.id.card_overlay);
            mItemClickListener = listener;

            mButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == android.R.id.button1) {
                // getAdapterPosition can be -1. The adapter's handlers catch the failed lookup and
                // return.
                mItemClickListener.onDownloadClick(v, getAdapterPosition());
            } else {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Reports the position of the snap view each time findSnapView runs. mSnapListener must be set
     * before attachToRecyclerView, because it is called without a null check.
     */
    private static class CustomLinearSnapHelper extends LinearSnapHelper {

        public interface SnapListener {
            void onSnap(int position);
        }

        public SnapListener mSnapListener;
        private int mPosition = -1;

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            View view = super.findSnapView(layoutManager);

            // -1 means no child was found to snap to, for example when the list is empty.
            mPosition =  -1;
            if (view != null) {
                mPosition = layoutManager.getPosition(view);
            }

            mSnapListener.onSnap(mPosition);

            return view;
        }
    }

    interface ItemClickListener {
        void onItemClick(View view, int position);
        void onDownloadClick(View view, int position);
    }

    /**
     * Performs a camera move that was held back until the map has loaded. Errors are only logged.
     */
    private static class MapLoadedCameraMoveCallback implements GoogleMap.OnMapLoadedCallback {

        final GoogleMap map;
        final CameraUpdate cameraUpdate;
        MapLoadedCameraMoveCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        @Override
        public void onMapLoaded() {
            try {
                this.map.moveCamera(cameraUpdate);
            } catch (Throwable t) {
                Log.e(TAG, "Error moving map camera", t);
            }
        }
    }

    private static class MapLoadedCameraAnimateCallback implements GoogleMap.OnMapLoadedCallback {

        final GoogleMap map;
        final CameraUpdate cameraUpdate;

        MapLoadedCameraAnimateCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        /**
         * Performs the held-back animation. Unlike the move callback, it catches no exceptions.
         */
        @Override
        public void onMapLoaded() {
            this.map.animateCamera(cameraUpdate);
        }
    }

}
