/*
 * Shows the facts about one experience as rows in a card: language, length, duration, difficulty,
 * elevation and tags. It also shows a progress bar while the download is pending or has failed.
 * loadExperience stores the experience and redraws only once the view exists, and onViewCreated
 * draws whatever was stored before then, so the two can happen in either order. All styling uses
 * the global Theme instance.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.TimeUtils;

public class InfoCardFragment extends Fragment {
    /**
     * Set in onViewCreated. loadExperience uses its null state to tell whether the view exists
     * yet.
     */
    private ViewGroup mInfoContainer;
    private ProgressBar mProgressBar;
    private Experience mExperience;

    public InfoCardFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experience_info_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mInfoContainer = view.findViewById(R.id.info_container);
        mProgressBar = view.findViewById(android.R.id.progress);

        updateInformations();

    }

    public void loadExperience(Experience pExperience) {
        mExperience = pExperience;
        // Before onViewCreated the experience is only kept; onViewCreated shows it.
        if (mInfoContainer != null) {
            updateInformations();
        }
    }

    /**
     * Rebuilds the card from scratch on each call, clearing the container first so repeated calls
     * don't stack rows. It requires the view to exist with a CardView as its root. With no
     * experience, the card is left empty and the bar hidden.
     */
    public void updateInformations() {
        Theme.getInstance().apply((CardView)getView());
        mInfoContainer.removeAllViews();

        if(mExperience == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        // Inflating the rows needs an activity for resources. Without one, the card stays cleared.
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        Resources resources = activity.getResources();

        addInformationView(mInfoContainer, inflater, R.drawable.ic_language, mExperience.locale.toUpperCase());
        // Optional facts get a row only when their value is positive, so zero values leave no row.
        if(mExperience.length > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_length,
                    resources.getString(R.string.distance_template_kilometers, mExperience.length));
        }
        if(mExperience.duration > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_duration,
                    TimeUtils.formatDuration(activity, mExperience.duration));
        }
        if (mExperience.difficulty > 0) {
            String[] levels = resources.getStringArray(R.array.difficulty_level);
            // Difficulty is 1-based and clamped, so a value above the label count shows the last
            // label.
            int level = Math.min(mExperience.difficulty - 1, levels.length - 1);
            addInformationView(mInfoContainer, inflater, R.drawable.ic_difficulty, levels[level]);
        }
        if (mExperience.elevationGain > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_elevation_gain,
                    resources.getString(R.string.distance_template_meters, mExperience.elevationGain));
        }
        if (mExperience.elevationLoss > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_elevation_loss,
                    resources.getString(R.string.distance_template_meters, mExperience.elevationLoss));
        }
        if(mExperience.tags != null) {
            for (String tag : mExperience.tags) {
                Integer drawableRes = Experience.TAGS_ICONS_MAP.get(tag);
                // Tags with no icon in TAGS_ICONS_MAP pass 0, which addTagView shows as text.
                addTagView(mInfoContainer, inflater, drawableRes != null ? drawableRes : 0, tag);
            }
        }

        Theme.getInstance().apply(mProgressBar);
        DownloadProgress progress = mExperience.downloadProgress;
        if(progress != null &&
                (DownloadProgress.State.PENDING.equals(progress.state) ||
                        DownloadProgress.State.FAILED.equals(progress.state))) {
            if(progress.downloadedFiles > 0) {
                // For example, 5 of 20 files gives 25. A zero total with some files done gives an
                // infinite quotient, which is clamped to 100. With none done, the bar stays
                // indeterminate instead.
                int completion = Math.min(100, Math.max(0, Math.round((float) progress.downloadedFiles / progress.totalFiles * 100)));
                mProgressBar.setProgress(completion);
                mProgressBar.setIndeterminate(false);
            } else {
                mProgressBar.setIndeterminate(true);
            }
            if(DownloadProgress.State.FAILED.equals(progress.state)) {
                // A failed download keeps the bar visible but switches it to the error colour.
                Theme.getInstance().applyErrorColor(mProgressBar);
            }
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one icon-and-text row styled with the global theme, appends it to the container and
     * returns it.
     */
    private View addInformationView(ViewGroup pContainer, LayoutInflater pInflater, @DrawableRes int pIcon, String pText) {
        View view = pInflater.inflate(R.layout.experience_info_item, pContainer, false);
        ImageView iconView = view.findViewById(android.R.id.icon);
        TextView textView = view.findViewById(android.R.id.text1);
        iconView.setImageResource(pIcon);
        Theme.getInstance().applyTint(iconView);
        Theme.getInstance().applyForCardviewText(textView);

        textView.setText(pText);

        pContainer.addView(view);

        return view;
    }

    /**
     * A positive icon resource shows the tinted icon. Otherwise the tag's text is shown on the
     * primary colour.
     */
    private View addTagView(ViewGroup pContainer, LayoutInflater inflater, int pIcon, String pText) {
        View view = inflater.inflate(R.layout.experience_tag_item, pContainer, false);
        ImageView iconView = view.findViewById(android.R.id.icon);
        TextView textView = view.findViewById(android.R.id.text1);

        if(pIcon > 0) {
            iconView.setImageResource(pIcon);
            iconView.setVisibility(View.VISIBLE);
            Theme.getInstance().applyTint(iconView);
        } else {
            textView.setText(pText);
            textView.setVisibility(View.VISIBLE);
            textView.setBackgroundColor(Theme.getInstance().colorPrimary);
        }

        pContainer.addView(view);
        return view;
    }
}
