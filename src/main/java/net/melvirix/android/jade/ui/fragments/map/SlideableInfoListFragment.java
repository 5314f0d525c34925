/*
 * Runs a horizontal, snapping list of point cards and reports to the host through Callback. When
 * the attached context does not implement Callback, a no-op stands in. show copies the points,
 * records the starting index and makes the view visible. hide clears the index, hides the view and
 * reports zero bounds. The current index changes only in selectPosition, which both a settled
 * scroll and a card's button call. mShown and mPosition outlive the view, so onViewCreated
 * restores visibility and scroll after recreation.
 */
package net.melvirix.android.jade.ui.fragments.map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * A horizontal list of point cards (picture, title, text, action button) laid over the bottom of
 * a map. Sliding to another card or pressing a card's button tells the host, which also hears
 * every change of the list's size so it can keep the map clear of it.
 */
public class SlideableInfoListFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private final InfoAdapter mAdapter = new InfoAdapter();
    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private LinearLayoutManager mLayoutManager;
    /**
     * Index of the current card, and NO_POSITION while hidden. show sets it without reporting, so
     * the first card shown is not announced through onInfoPointChanged. Settling on that card
     * later is not announced either.
     */
    private int mPosition = RecyclerView.NO_POSITION;
    /**
     * Whether the host asked for the list. It is kept apart from view visibility because show and
     * hide may run while no view exists.
     */
    private boolean mShown;

    private Callback mCallback = sCallback;
    private static final Callback sCallback = new Callback() {
        @Override
        public void onInfoSizeChanged(int left, int top, int right, int bottom) { }

        @Override
        public void onInfoPointChanged(String pointId) { }

        @Override
        public void onInfoButtonClicked() { }
    };

    public interface Callback {
        /**
         * The list's bounds in its parent; all 0 while hidden.
         */
        void onInfoSizeChanged(int left, int top, int right, int bottom);

        void onInfoPointChanged(String pointId);

        /**
         * The button of the current card was pressed.
         */
        void onInfoButtonClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = context instanceof Callback ? (Callback) context : sCallback;
    }

    @Override
    public void onDetach() {
        // Reset before detaching, so a later hide or click does not reach a host that has gone.
        mCallback = sCallback;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slideable_info_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(android.R.id.list);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // The snap helper settles the list on one card, and findSnapView later reads which one.
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only a settled scroll selects, so one report follows each slide rather than one
                // per scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapped = mSnapHelper.findSnapView(mLayoutManager);
                    if (snapped != null) {
                        selectPosition(mLayoutManager.getPosition(snapped));
                    }
                }
            }
        });
        // While shown, every layout pass reports the view's bounds in its parent, so the host can
        // keep the map clear of it.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mShown) {
                mCallback.onInfoSizeChanged(left, top, right, bottom);
            }
        });
        // Restores the state set by show or hide while there was no view.
        view.setVisibility(mShown ? View.VISIBLE : View.GONE);
        if (mShown && mPosition != RecyclerView.NO_POSITION) {
            mRecyclerView.scrollToPosition(mPosition);
        }
    }

    /**
     * Shows the cards of these points, the one at index first.
     */
    public void show(List<MapPoint> points, int index) {
        // The points are copied, so later changes to the caller's list do not reach the adapter.
        mAdapter.mPoints = new ArrayList<>(points);
        mAdapter.notifyDataSetChanged();
        mPosition = index;
        mShown = true;
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // Without a view, onViewCreated scrolls to the stored index instead.
            mRecyclerView.scrollToPosition(index);
        }
    }

    public void hide() {
        mShown = false;
        mPosition = RecyclerView.NO_POSITION;
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Reported even without a view, so the host always drops any space it kept for the list.
        mCallback.onInfoSizeChanged(0, 0, 0, 0);
    }

    private void selectPosition(int position) {
        // Ignores the current index and out-of-range indexes. With 3 points, index 3 or -1 changes
        // nothing and reports nothing.
        if (position == mPosition || position < 0 || position >= mAdapter.mPoints.size()) {
            return;
        }
        mPosition = position;
        mCallback.onInfoPointChanged(mAdapter.mPoints.get(position)._id);
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {
        List<MapPoint> mPoints = new ArrayList<>();

        @NonNull
        @Override
        public InfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.slideable_info_item, parent, false);
            return new InfoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull InfoViewHolder holder, int position) {
            MapPoint point = mPoints.get(position);
            MapPoint.CardInfo card = point.card;
            Theme theme = Theme.getInstance();
            theme.apply(holder.mCard);
            theme.applyForCardviewText(holder.mTitle);
            theme.applyForCardviewText(holder.mText);
            theme.applyOnBackground(holder.mButton);

            // Uses the card's title when present, else the point's name.
            holder.mTitle.setText(card != null && !Strings.isNullOrEmpty(card.title) ? card.title : point.name);
            // Holders are reused, so text and picture are cleared first. Otherwise a card with no
            // text or picture would show the previous card's content.
            holder.mText.setText(null);
            if (card != null && !Strings.isNullOrEmpty(card.text)) {
                MarkdownUtils.applyMarkdown(holder.mText, card.text);
            }
            holder.mPicture.setImageDrawable(null);
            if (card != null && !Strings.isNullOrEmpty(card.picture)) {
                holder.mPicture.setVisibility(View.VISIBLE);
                ResourceLoader.loadPictureResource(holder.mPicture.getContext(), DataProvider.getResource(card.picture), holder.mPicture);
            } else {
                holder.mPicture.setVisibility(View.GONE);
            }
            holder.mButton.setOnClickListener(v -> {
                // Read at click time rather than captured when binding, because the card may have
                // moved since. The value is NO_POSITION while the holder is being removed.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Selecting first makes the host hear onInfoPointChanged for an off-centre card
                // before onInfoButtonClicked. The current card is not reported again.
                selectPosition(adapterPosition);
                mCallback.onInfoButtonClicked();
            });
        }

        @Override
        public int getItemCount() {
            return mPoints.size();
        }
    }

    /**
     * Looks up the card's views once per holder, so binding does not search the layout again.
     */
    private static class InfoViewHolder extends RecyclerView.ViewHolder {
        final CardView mCard;
        final ImageView mPicture;
        final TextView mTitle;
        final TextView mText;
        final Button mButton;

        InfoViewHolder(View itemView) {
            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mPicture = itemView.findViewById(R.id.info_picture);
            mTitle = itemView.findViewById(android.R.id.title);
            mText = itemView.findViewById(android.R.id.text1);
            mButton = itemView.findViewById(android.R.id.button1);
        }
    }
}
