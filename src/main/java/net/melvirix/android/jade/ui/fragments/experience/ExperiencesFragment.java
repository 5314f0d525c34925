/*
 * Base for fragments that show experiences. It keeps the current list and the lock task flag, and
 * asks the host for a refresh on every resume. Data comes back through loadExperiences, which
 * subclasses extend to display the list.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.models.Experience;

public abstract class ExperiencesFragment extends Fragment {

    protected Callbacks mCallbacks;

    protected List<Experience> mExperiences;
    protected boolean mLockedMode;

    public interface Callbacks {
        void onExperienceRefreshRequested();
    }

    /**
     * No-op callbacks used whenever no host implements Callbacks, so refreshExperiences can be
     * called without a null check.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onExperienceRefreshRequested() { }
    };

    public ExperiencesFragment() {
        mCallbacks = sCallbacks;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Config is fetched and the lock task state re-read on each resume, before the refresh is
        // requested.
        Config.getInstance().fetch();
        mLockedMode = AdminUtils.isLockTaskModeEnabled(getContext());
        refreshExperiences();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockedMode = AdminUtils.isLockTaskModeEnabled(getContext());
    }

    public void refreshExperiences() {
        mCallbacks.onExperienceRefreshRequested();
    }

    public void loadExperiences(List<Experience> pExperiences) {
        mExperiences = pExperiences;
    }

    public abstract void updateExperience(Experience pExperience);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            mCallbacks = sCallbacks;
        }
    }

    @Override
    public void onDetach() {
        // Reset before super.onDetach, so nothing reaches the old host once it is detached.
        mCallbacks = sCallbacks;
        super.onDetach();
    }
}
