package net.melvirix.android.jade.ui.fragments.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.PointFilter;
import net.melvirix.android.jade.models.Tag;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.Theme;

/**
 * A bar of toggles, one per point tag of the track. The points shown are those of the checked
 * tags (see PointFilter); with none checked every point shows.
 */
public class PointFilterFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private ViewGroup mTagContainer;
    private ArrayList<String> mTagIds = new ArrayList<>();
    private final ArrayList<String> mSelectedTagIds = new ArrayList<>();

    /**
     * Defaults to a no-op listener, so a host that does not implement Callbacks needs no check.
     */
    private Callbacks mCallbacks = sCallbacks;
    private static final Callbacks sCallbacks = filter -> { };

    public interface Callbacks {
        void onFilterChanged(PointFilter filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTagContainer = view.findViewById(R.id.tag_container);
        loadTags();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = context instanceof Callbacks ? (Callbacks) context : sCallbacks;
    }

    @Override
    public void onDetach() {
        mCallbacks = sCallbacks;
        super.onDetach();
    }

    /**
     * Offers these tag ids. Checked tags that are offered again stay checked. It does not report
     * a filter change, since the host calls it while it loads its points.
     */
    public void setTags(List<String> tagIds) {
        mTagIds = tagIds != null ? new ArrayList<>(tagIds) : new ArrayList<String>();
        mSelectedTagIds.retainAll(mTagIds);
        loadTags();
    }

    private void loadTags() {
        if (mTagContainer == null) {
            return;
        }
        mTagContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (String tagId : mTagIds) {
            ToggleButton button = (ToggleButton) inflater.inflate(R.layout.experience_filter_locale, mTagContainer, false);
            String label = getTagName(tagId);
            button.setText(label);
            button.setTextOn(label);
            button.setTextOff(label);
            button.setAllCaps(false);
            button.setTag(tagId);
            ViewCompat.setBackgroundTintMode(button, PorterDuff.Mode.MULTIPLY);
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Theme.getInstance().colorPrimary));
            button.setChecked(mSelectedTagIds.contains(tagId));
            button.setOnCheckedChangeListener(this);
            mTagContainer.addView(button);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        String tagId = (String) button.getTag();
        mSelectedTagIds.remove(tagId);
        if (checked) {
            mSelectedTagIds.add(tagId);
        }
        List<Tag> tags = new ArrayList<>();
        for (String id : mSelectedTagIds) {
            tags.add(getTag(id));
        }
        PointFilter filter = new PointFilter();
        filter.setTags(tags);
        mCallbacks.onFilterChanged(filter);
    }

    /**
     * The experience's tag of this id, or a tag named after its id when the experience lists none.
     */
    private Tag getTag(String tagId) {
        Experience experience = DataProvider.getCurrentExperience();
        Tag tag = experience != null && experience.availableTags != null ? experience.availableTags.get(tagId) : null;
        if (tag == null) {
            tag = new Tag();
            tag.name = tagId;
        }
        tag._id = tagId;
        return tag;
    }

    private String getTagName(String tagId) {
        Tag tag = getTag(tagId);
        return tag.name != null ? tag.name : tagId;
    }
}
