/*
 * A bottom sheet holding a horizontal, snapping strip of map point icons. The host activity must
 * implement Callback. It is told when a point is tapped, and it gets the strip's left, top and
 * right plus the container height after every slide step, after a collapsed, expanded or hidden
 * state change, and after each show(). show(points, position) copies the points into the adapter,
 * scrolls to the position, then collapses the sheet to its peek height; hide() makes the sheet
 * hideable and hides it. The adapter picks each icon from the point's icon map by state, falling
 * back to the theme's default icon and then to a bundled drawable. The snap helper reports the
 * centred item, and its index is tracked in mPosition.
 */
package net.melvirix.android.jade.ui.fragments.track;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class AdventureFooterFragment extends Fragment {

    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = AdventureFooterFragment.class.getSimpleName();

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selection.
     */
    public interface Callback {
        /**
         * Receives the point whose icon was tapped in the strip.
         */
        void onFooterPointClicked(MapPoint point);
        /**
         * The fourth value passed is the container's height, not a top coordinate.
         */
        void onFooterSizeChanged(int footerLeft, int footerTop, int footerRight, int top);
    }

    /**
     * A dummy implementation of the {@link Callback} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callback sDummyCallback = new Callback() {
        @Override
        public void onFooterPointClicked(MapPoint point) { }

        @Override
        public void onFooterSizeChanged(int footerLeft, int footerTop, int footerRight, int top) { }
    };

    /**
     * Copy of the collection last given to show(points, position); it is null until then and
     * shared with the adapter.
     */
    private List<MapPoint> mPoints;
    /**
     * Index of the last snapped item; -1 means none.
     */
    private int mPosition = -1;
    /**
     * Peek height in pixels, read once in onCreate and applied on each show().
     */
    private int mHeight;

    /**
     * The CoordinatorLayout that hosts the sheet; its height is the last value reported to the
     * callback.
     */
    private ViewGroup mContainer;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    protected Callback mCallback = sDummyCallback;
    /**
     * Created in onCreate with an empty list so the RecyclerView already has an adapter before any
     * points arrive.
     */
    private MapPointAdapter mAdapter;
    private CustomLinearSnapHelper mSnapHelper;
    private RecyclerView mRecyclerView;
    private BottomSheetBehavior mBehavior;

    /**
     * Collapsed, expanded and hidden states and every slide step all report the same geometry.
     * Other states, such as dragging or settling, are skipped in onStateChanged, but onSlide still
     * covers that movement.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED: {
                            mCallback.onFooterSizeChanged(mRecyclerView.getLeft(), mRecyclerView.getTop(), mRecyclerView.getRight(), mContainer.getHeight());
                        } break;

                        case BottomSheetBehavior.STATE_EXPANDED: {
                            mCallback.onFooterSizeChanged(mRecyclerView.getLeft(), mRecyclerView.getTop(), mRecyclerView.getRight(), mContainer.getHeight());
                        } break;

                        case BottomSheetBehavior.STATE_HIDDEN: {
                            mCallback.onFooterSizeChanged(mRecyclerView.getLeft(), mRecyclerView.getTop(), mRecyclerView.getRight(), mContainer.getHeight());
                        } break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    mCallback.onFooterSizeChanged(mRecyclerView.getLeft(), mRecyclerView.getTop(), mRecyclerView.getRight(), mContainer.getHeight());
                }
            };

    public AdventureFooterFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callback)) {
            // A host activity that does not implement Callback makes attachment fail at once.
            throw new ClassCastException("Context must implement fragment's callback.");
        }
        mCallback = (Callback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting to the dummy stops later sheet or click events from reaching a detached
        // activity.
        mCallback = sDummyCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDimensionPixelOffset truncates the dimension to whole pixels.
        mHeight = getResources().getDimensionPixelOffset(R.dimen.adventure_footer_height);

        mAdapter = new MapPointAdapter(getActivity(), new ArrayList<MapPoint>());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_adventure_footer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // BottomSheetBehavior.from throws unless the list's layout params inside this
        // CoordinatorLayout carry a BottomSheetBehavior.
        mContainer = (CoordinatorLayout)view.findViewById(R.id.container);
        mRecyclerView = (RecyclerView)mContainer.findViewById(android.R.id.list);
        // The list's size does not depend on its items, so adapter changes don't trigger a
        // re-measure.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mBehavior = BottomSheetBehavior.from(mRecyclerView);
        mBehavior.setBottomSheetCallback(mBottomSheetCallback);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        mSnapHelper = new CustomLinearSnapHelper();
        // Ignores -1 and repeated positions and records the new one; with an empty point list the
        // position is reset to -1.
        mSnapHelper.mSnapListener = new CustomLinearSnapHelper.SnapListener() {
            @Override
            public void onSnap(int position) {
                if(position != -1 && position != mPosition) {
                    mPosition = position;
                    MapPoint point = (mPoints.size() == 0) ? null : mPoints.get(position);
                    if(mPoints.size() == 0) {
                        mPosition = -1;
                    }
                }
            }
        };
        // The listener must be set before attaching, because findSnapView calls it without a null
        // check.
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        // Background colour comes from the shared theme.
        mRecyclerView.setBackgroundColor(Theme.getInstance().colorAdventureBackground);
    }

    public void hide() {
        try {
            // The sheet is made hideable first; BottomSheetBehavior does not apply the hidden
            // state to a sheet that cannot hide. Exceptions, such as a call before onViewCreated
            // leaves mBehavior null, are logged and not rethrown.
            mBehavior.setHideable(true);
            mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } catch(Exception e) {
            Log.wtf(TAG, "Weird shit from BottomSheetBehavior", e);
        }
    }

    public void show() {
        try {
            // Each step has its own try, so a failure setting the peek height still lets the sheet
            // collapse.
            mBehavior.setPeekHeight(mHeight);
        } catch(Exception e) {
            Log.wtf(TAG, "Weird shit from BottomSheetBehavior", e);
        }
        try {
            mBehavior.setHideable(false);
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } catch(Exception e) {
            Log.wtf(TAG, "Weird shit from BottomSheetBehavior", e);
        }

        // Reported directly because the sheet's state callback does not fire when the sheet is
        // already collapsed.
        mCallback.onFooterSizeChanged(mRecyclerView.getLeft(), mRecyclerView.getTop(), mRecyclerView.getRight(), mContainer.getHeight());
    }

    public void show(Collection<MapPoint> points, int position) {
        // The incoming collection is copied, so later changes to the caller's collection don't
        // reach the adapter.
        mPoints = new ArrayList<>(points);

        mAdapter.mPointList = mPoints;
        // The adapter is refreshed before scrolling so the target position exists.
        mAdapter.notifyDataSetChanged();

        mRecyclerView.scrollToPosition(position);

        show();
    }

    /**
     * Lets a view holder report clicks to the adapter without a reference to the outer fragment.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Static, so it holds no reference to the fragment; clicks go through the listener it is
     * given.
     */
    private static class PointIconViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;

        public PointIconViewHolder(View itemView, final ItemClickListener listener) {
            super(itemView);

            mIcon = (ImageView)itemView.findViewById(R.id.info_picture);

            itemView.setOnClickListener((v)-> {
                // getAdapterPosition returns -1 (NO_POSITION) while a layout is pending;
                // onItemClick ignores that value.
                int position = getAdapterPosition();
                listener.onItemClick(position);
            });
        }
    }

    /**
     * Not static, so it can reach the fragment's activity and callback.
     */
    private class MapPointAdapter extends RecyclerView.Adapter<PointIconViewHolder> implements ItemClickListener {
        private Context mContext;
        /**
         * Public so show(points, position) can swap in a new list, which replaces this one rather
         * than changing it.
         */
        public List<MapPoint> mPointList;

        public MapPointAdapter(Context context, List<MapPoint> list) {
            mContext = context;
            mPointList = list;
        }

        @Override
        public PointIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.adventure_footer_item, parent, false);
            return new PointIconViewHolder(itemView, this);
        }

        @Override
        public void onBindViewHolder(PointIconViewHolder holder, int position) {
            MapPoint point = mPointList.get(position);

            // Choice order: start from the theme's default icon; an inactive point tries
            // "inactive", otherwise a checked point tries "checked". The "normal" key is consulted
            // only when nothing has resolved so far. For example, an active, unchecked point whose
            // theme default resolves keeps that default.
            Resource pointIconRes = DataProvider.getResource(Theme.getInstance().resAdventurePointIcon);
            if(point.icons != null) {
                if(!point.active) {
                    String inactiveIconId = point.icons.get("inactive");
                    if (!Strings.isNullOrEmpty(inactiveIconId)) {
                        pointIconRes = DataProvider.getResource(inactiveIconId);
                    }
                } else if(point.checked) {
                    String checkedIconId = point.icons.get("checked");
                    if (!Strings.isNullOrEmpty(checkedIconId)) {
                        pointIconRes = DataProvider.getResource(checkedIconId);
                    }
                }

                if(pointIconRes == null) {
                    String normalIconId = point.icons.get("normal");
                    if (!Strings.isNullOrEmpty(normalIconId)) {
                        pointIconRes = DataProvider.getResource(normalIconId);
                    }
                }
            }

            if(pointIconRes != null) {
                ResourceLoader.loadPictureResource(AdventureFooterFragment.this.getActivity(), pointIconRes, holder.mIcon);
            } else {
                // Bundled drawable used when no resource could be resolved.
                holder.mIcon.setImageResource(R.drawable.adventure_point_icon);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return mPointList == null ? 0 : mPointList.size();
        }

        @Override
        public long getItemId(int position) {
            // The item's position doubles as its id.
            return position;
        }

        @Override
        public void onItemClick(int position) {
            // -1 is the NO_POSITION value a holder reports while a layout is pending.
            if(position == -1) {
                return;
            }
            AdventureFooterFragment.this.mCallback.onFooterPointClicked(mPointList.get(position));
        }
    }

    /**
     * A snap helper that records and reports the centred item's position each time the view to
     * snap to is looked up.
     */
    private static class CustomLinearSnapHelper extends LinearSnapHelper{
        private int mPosition = RecyclerView.NO_POSITION;
        public SnapListener mSnapListener;

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            final View centerView = super.findSnapView(layoutManager);
            // Reset first so a lookup that finds no centre view reports -1 (NO_POSITION).
            mPosition = RecyclerView.NO_POSITION;
            if (centerView != null) {
                mPosition = layoutManager.getPosition(centerView);
            }
            mSnapListener.onSnap(mPosition);
            return centerView;
        }

        public interface SnapListener {
            void onSnap(int position);
        }
    }
}
