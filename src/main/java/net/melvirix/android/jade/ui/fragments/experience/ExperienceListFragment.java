/*
 * Shows the experiences as a scrolling list of cards, each with a picture, facts, tags and
 * download state, and lets the user open one or pin and unpin it for download. The base class
 * stores the list handed to loadExperiences. This class then sorts that list in place and gives
 * the same list object to the adapter, so replacements made later by updateExperience reach the
 * adapter without any copying. ExperienceAdapter binds the cards and receives the clicks from each
 * ExperienceViewHolder, opening the details screen or toggling the pin through DownloadService. A
 * floating button opens the admin screen on device-owner devices.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.widgets.EmptyRecyclerView;
import net.melvirix.android.jade.util.TimeUtils;

public class ExperienceListFragment extends ExperiencesFragment {
    /**
     * Lets a card's holder call back into the adapter. The position is read at click time and may
     * be RecyclerView.NO_POSITION (-1), so implementations must check it before using it.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position);
        void onDownloadClick(View view, int position);
    }

    private EmptyRecyclerView mRecyclerView;
    private FloatingActionButton mFabAdmin;
    /**
     * Created in onViewCreated and null before that, which is why loadExperiences and
     * updateExperience check it.
     */
    private ExperienceAdapter mAdapter;

    public static ExperienceListFragment newInstance() {
        return new ExperienceListFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_experience_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with an empty list. The real list arrives with the next
        // loadExperiences call, which swaps in the fragment's own list object.
        mAdapter = new ExperienceAdapter(getContext(), new ArrayList<Experience>(), mLockedMode);

        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mFabAdmin = view.findViewById(R.id.fab_admin);
        // Device ownership is checked again at click time, and only then is the admin activity
        // enabled and launched.
        mFabAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AdminUtils.isDeviceOwner(getContext())) {
                    AdminUtils.enableAdminActivity(getContext(), true);
                    AdminUtils.launchAdminActivity(getActivity(), false);
                }
            }
        });
        if(AdminUtils.isDeviceOwner(getContext())) {
            mFabAdmin.show();
        } else {
            mFabAdmin.hide();
        }

        applyTheme();
    }

    private void applyTheme() {
        Theme.getInstance().apply(mFabAdmin);
    }

    /**
     * Sorts the stored list in place, so the caller's list object is reordered as well, using the
     * sort-by-distance setting read from Config on each call. If the view does not exist yet, the
     * sorted list is only kept. The locked-mode flag is copied across because the adapter keeps
     * its own copy.
     */
    @Override
    public void loadExperiences(List<Experience> pExperiences) {
        super.loadExperiences(pExperiences);

        Collections.sort(mExperiences, new ExperienceComparator(Config.getInstance().getExperienceSortByDistance()));
        if(mAdapter == null) {
            return;
        }
        mAdapter.mExperienceList = mExperiences;
        mAdapter.mLockedModeActive = mLockedMode;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the first entry whose _id equals the given one and rebinds just that row. An
     * unknown id changes nothing, and the method returns early before the first load, while
     * mExperiences is still null. The adapter shares this list object, so the rebind reads the
     * replacement.
     */
    @Override
    public void updateExperience(Experience pExperience) {
        if(mExperiences == null || mAdapter == null || pExperience == null) {
            return;
        }

        int position = -1;
        for(int i = 0; i < mExperiences.size(); i++) {
            Experience experience = mExperiences.get(i);
            if(pExperience._id.equals(experience._id)) {
                mExperiences.set(i, pExperience);
                position = i;
                break;
            }
        }

        if(position != -1) {
            mAdapter.mLockedModeActive = mLockedMode;
            // Passing the experience as the payload routes the rebind through the three-argument
            // onBindViewHolder with a non-empty payload list.
            mAdapter.notifyItemChanged(position, pExperience);
        }
    }

    /**
     * Binds each Experience to a card and is the click target of every holder it creates. Its two
     * public fields are written directly by the fragment and read on every bind.
     */
    private class ExperienceAdapter extends RecyclerView.Adapter<ExperienceViewHolder> implements ItemClickListener {

        private Context mContext;

        public List<Experience> mExperienceList;
        public boolean mLockedModeActive;

        public ExperienceAdapter(Context pContext, List<Experience> pExperienceList, boolean pLockedMode) {
            mContext = pContext;
            mLockedModeActive = pLockedMode;
            mExperienceList = pExperienceList;
        }

        @Override
        public ExperienceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.experience_list_card, parent, false);

            return new ExperienceViewHolder(itemView, this);
        }

        /**
         * Cancels the holder's pending picture request, so a load started for the item it last
         * showed is not left running once the holder is reused.
         */
        @Override
        public void onViewRecycled(ExperienceViewHolder holder) {
            super.onViewRecycled(holder);
            if(holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(ExperienceViewHolder holder, int position) {
            Experience experience = mExperienceList.get(position);

            DownloadProgress downloadProgress = experience.downloadProgress;

            holder.mTitleTextView.setText(experience.name);
            // The placeholder goes in before the new picture is requested, so a reused card does
            // not keep the previous item's picture while the new one loads.
            holder.mImageView.setImageResource(R.drawable.empty_experience_picture);
            holder.mImageView.setContentDescription(experience.name);

            Theme theme = Theme.getInstance();
            // An experience with its own theme gets a fresh Theme built from its colours for this
            // bind. All other experiences share the global instance.
            if(experience.theme != null) {
                theme = new Theme();
                theme.init(ExperienceListFragment.this.getContext());
                theme.loadColors(experience.theme.colors);
            }

            theme.apply(holder.mCard);
            theme.applyPrimary(holder.mButton);
            theme.apply(holder.mProgressBar);
            holder.mOverlay.setBackgroundColor(theme.colorPrimaryTransparent);

            // Any request from an earlier bind of this holder is cancelled before the new one is
            // started and stored in its place.
            if(holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
            holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, experience.picture, holder.mImageView);

            // A missing or cancelled progress record counts as not downloaded, so the overlay
            // covers the card and the button offers download. Any other state hides the overlay
            // and shows the delete icon.
            if(downloadProgress == null || DownloadProgress.State.CANCELLED.equals(downloadProgress.state)) {
                holder.mOverlay.setVisibility(View.VISIBLE);
                holder.mButton.setImageResource(R.drawable.ic_download);
            } else {
                holder.mOverlay.setVisibility(View.GONE);
                holder.mButton.setImageResource(R.drawable.ic_delete);
            }

            // In lock task mode the button is hidden for pinned experiences, so they cannot be
            // removed there, while unpinned ones can still be pinned.
            if(mLockedModeActive && downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(downloadProgress.state)) {
                holder.mButton.hide();
            } else {
                holder.mButton.show();
            }

            // The info rows are rebuilt on every full bind. Without clearing first, a reused card
            // would keep the rows of the items it showed before.
            holder.mInfoContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            Resources resources = mContext.getResources();
            addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_language, experience.locale.toUpperCase(), theme);
            if(experience.length > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_length,
                        resources.getString(R.string.distance_template_kilometers, experience.length), theme);
            }
            if(experience.duration > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_duration,
                        TimeUtils.formatDuration(mContext, experience.duration), theme);
            }
            if (experience.difficulty > 0) {
                String[] levels = resources.getStringArray(R.array.difficulty_level);
                // Difficulty is 1-based and clamped to the last label. With three labels,
                // difficulty 1 gives index 0 and difficulty 5 gives index 2.
                int level = Math.min(experience.difficulty - 1, levels.length - 1);
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_difficulty, levels[level], theme);
            }
            if (experience.elevationGain > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_gain,
                        resources.getString(R.string.distance_template_meters, experience.elevationGain), theme);
            }
            if (experience.elevationLoss > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_loss,
                        resources.getString(R.string.distance_template_meters, experience.elevationLoss), theme);
            }
            // A tag with no entry in TAGS_ICONS_MAP is passed as icon 0, and addTagView then shows
            // it as a text label.
            if(experience.tags != null) {
                for (String tag : experience.tags) {
                    Integer drawableRes = Experience.TAGS_ICONS_MAP.get(tag);
                    addTagView(holder.mInfoContainer, inflater, drawableRes != null ? drawableRes : 0, tag, theme);
                }
            }
            // The progress bar appears only while the download is pending or has failed.
            if(downloadProgress != null &&
                    (DownloadProgress.State.PENDING.equals(downloadProgress.state) ||
                            DownloadProgress.State.FAILED.equals(downloadProgress.state))) {
                if(downloadProgress.downloadedFiles > 0) {
                    // Files done over total files, as a clamped percentage: 3 of 8 gives 37.5,
                    // rounded to 38. A total of zero gives an infinite quotient, which rounds to
                    // Integer.MAX_VALUE and is clamped to 100. With no files done, the bar stays
                    // indeterminate instead.
                    int progress = Math.min(100, Math.max(0, Math.round((float)downloadProgress.downloadedFiles / downloadProgress.totalFiles * 100)));
                    holder.mProgressBar.setProgress(progress);
                    holder.mProgressBar.setIndeterminate(false);
                } else {
                    holder.mProgressBar.setIndeterminate(true);
                }
                if(DownloadProgress.State.FAILED.equals(downloadProgress.state)) {
                    theme.applyErrorColor(holder.mProgressBar);
                }
                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Handles partial rebinds from updateExperience. A non-empty payload refreshes only the
         * overlay, the button and the progress bar, and leaves the title, picture and info rows as
         * they are. RecyclerView's default superclass method forwards to the two-argument
         * onBindViewHolder, so a full bind follows in every case.
         */
        @Override
        public void onBindViewHolder(@NonNull ExperienceViewHolder holder, int position, @NonNull List<Object> payloads) {
            if(!payloads.isEmpty()) {
                Experience experience = mExperienceList.get(position);
                DownloadProgress downloadProgress = experience.downloadProgress;

                Theme theme = Theme.getInstance();
                if(experience.theme != null) {
                    theme = new Theme();
                    theme.init(ExperienceListFragment.this.getContext());
                    theme.loadColors(experience.theme.colors);
                }

                theme.apply(holder.mProgressBar);

                if(downloadProgress == null || DownloadProgress.State.CANCELLED.equals(downloadProgress.state)) {
                    holder.mOverlay.setVisibility(View.VISIBLE);
                    holder.mButton.setImageResource(R.drawable.ic_download);
                } else {
                    holder.mOverlay.setVisibility(View.GONE);
                    holder.mButton.setImageResource(R.drawable.ic_delete);
                }

                if(mLockedModeActive && downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(downloadProgress.state)) {
                    holder.mButton.hide();
                } else {
                    holder.mButton.show();
                }

                if(downloadProgress != null &&
                        (DownloadProgress.State.PENDING.equals(downloadProgress.state) ||
                                DownloadProgress.State.FAILED.equals(downloadProgress.state))) {
                    if(downloadProgress.downloadedFiles > 0) {
                        int progress = Math.min(100, Math.max(0, Math.round((float)downloadProgress.downloadedFiles / downloadProgress.totalFiles * 100)));
                        holder.mProgressBar.setProgress(progress);
                        holder.mProgressBar.setIndeterminate(false);
                    } else {
                        holder.mProgressBar.setIndeterminate(true);
                    }
                    if(DownloadProgress.State.FAILED.equals(downloadProgress.state)) {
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
         * Inflates one icon-and-text row, styles it with the given theme (or the global one when
         * the theme is null), appends it to the container and returns it.
         */
        private View addInformationView(ViewGroup pContainer, LayoutInflater pInflater, @DrawableRes int pIcon, String pText, Theme pTheme) {
            if(pTheme == null) {
                pTheme = Theme.getInstance();
            }

            View view = pInflater.inflate(R.layout.experience_info_item, pContainer, false);
            ImageView iconView = view.findViewById(android.R.id.icon);
            TextView textView = view.findViewById(android.R.id.text1);
            iconView.setImageResource(pIcon);
            pTheme.applyTint(iconView);
            pTheme.applyForCardviewText(textView);
            textView.setText(pText);

            pContainer.addView(view);
            return view;
        }

        /**
         * A positive icon resource shows only the tinted icon. Zero or less shows the tag's text
         * on the theme's primary colour instead.
         */
        private View addTagView(ViewGroup pContainer, LayoutInflater inflater, int pIcon, String pText, Theme pTheme) {
            if(pTheme == null) {
                pTheme = Theme.getInstance();
            }

            View view = inflater.inflate(R.layout.experience_tag_item, pContainer, false);
            ImageView iconView = view.findViewById(android.R.id.icon);
            TextView textView = view.findViewById(android.R.id.text1);
            if(pIcon > 0) {
                iconView.setImageResource(pIcon);
                iconView.setVisibility(View.VISIBLE);
                pTheme.applyTint(iconView);
            } else {
                textView.setText(pText);
                textView.setVisibility(View.VISIBLE);
                textView.setBackgroundColor(pTheme.colorPrimary);
            }

            pContainer.addView(view);
            return view;
        }

        /**
         * The id comes from the hashCode of the experience's _id, so it follows the item through
         * reordering.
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
         * Any failure looking up the position, such as NO_POSITION from a holder that is no longer
         * bound, leaves experience null, and the click is ignored.
         */
        @Override
        public void onItemClick(View view, int position) {
            Experience experience = null;
            try {
                experience = mExperienceList.get(position);
            } catch(Exception e) {
            }
            if(experience == null) {
                return;
            }
            ExperienceDetailsActivity.launch(getActivity(), experience._id);
        }

        /**
         * Toggles pinning: an experience already in the provider's download map is unpinned, and
         * any other is pinned. The card itself is not changed here.
         */
        @Override
        public void onDownloadClick(View view, int position) {
            Experience experience = null;
            try {
                experience = mExperienceList.get(position);
            } catch(Exception e) {
            }
            if(experience == null) {
                return;
            }

            if(DataProvider.getDownloads().containsKey(experience._id)) {
                DownloadService.unpinExperience(getContext(), experience._id);
            } else {
                DownloadService.pinExperience(getContext(), experience._id);
            }
        }
    }

    /**
     * Sorts in ascending order of one integer score, so smaller scores come first. For example,
     * with distance sorting on, an experience with a live download, order 3 and distance 2500
     * scores 5. One with no download, order 1 and distance 0 scores 1000001 and sorts after it.
     */
    private static class ExperienceComparator implements Comparator<Experience> {
        private boolean sortByDistance = true;
        public ExperienceComparator(boolean pSortByDistance) {
            sortByDistance = pSortByDistance;
        }

        @Override
        public int compare(Experience pExperience, Experience pAnother) {
            return getScore(pExperience) - getScore(pAnother);
        }

        public int getScore(Experience pExperience) {
            int score = 0;
            if(pExperience.downloadProgress == null || DownloadProgress.State.CANCELLED.equals(pExperience.downloadProgress.state)) {
                score += 1000000; // Downloaded experiences first
            }
            score += pExperience.order; // Then Global order
            if(sortByDistance) {
                // Distance is divided by 1000 and truncated by the int cast, so 2500 adds 2 and
                // 999 adds nothing.
                score += (int)(pExperience.distance / 1000.0); // Finally distance
            }

            return score;
        }
    }

    /**
     * Caches the card's child views and the picture request in flight, and forwards clicks on the
     * card and on its button to the adapter.
     */
    private static class ExperienceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView mCard;
        TextView mTitleTextView;
        ImageView mImageView;
        ViewGroup mInfoContainer;
        ProgressBar mProgressBar;
        View mOverlay;
        FloatingActionButton mButton;
        /**
         * The picture request started by the last bind. The adapter cancels it on each rebind and
         * when the holder is recycled.
         */
        Future mImageRequest;
        ItemClickListener mItemClickListener;

        public ExperienceViewHolder(View itemView, ItemClickListener pItemClickListener) {
            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mTitleTextView = itemView.findViewById(R.id.experience_name);
            mImageView = itemView.findViewById(R.id.experience_picture);
            mButton = itemView.findViewById(android.R.id.button1);
            mInfoContainer = itemView.findViewById(R.id.info_container);
            mProgressBar = itemView.findViewById(android.R.id.progress);
            mOverlay = itemView.findViewById(R.id.card_overlay);

            mItemClickListener = pItemClickListener;

            mButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        /**
         * The card and its button share this listener, so the view id decides which callback runs.
         * The position is taken at click time, not at bind time.
         */
        @Override
        public void onClick(View view) {
            if(view.getId() == android.R.id.button1) {
                mItemClickListener.onDownloadClick(view, getAdapterPosition());
            } else {
                mItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
