/*
 * A fragment that builds an experience filter from the user's input and reports each change to its
 * host. Controls for free text, locales, difficulty, length range and duration range each write
 * into one shared ExperienceFilter held in mFilter. After each change, updateFilters rebuilds a
 * row of summary chips in the collapsed header, and Callbacks.onFilterChanged passes the same
 * filter object to the host. Text input is debounced through a Handler. The host supplies the
 * available locales, difficulties and range limits through setLocales, setDifficulties and
 * setLimits, which work on views and so must only be called after onViewCreated.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.RotationAnimator;
import net.melvirix.android.jade.models.ExperienceFilter;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.expandable.ExpandableLayoutListenerAdapter;
import net.melvirix.android.jade.ui.widgets.expandable.ExpandableLinearLayout;
import net.melvirix.android.jade.ui.widgets.rangebar.RangeBar;

public class ExperienceFilterFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ExperienceFilterFragment.class.getSimpleName();

    /**
     * Tied to the thread that creates the fragment; it only carries the delayed text-filter
     * update, which every lifecycle exit removes so it cannot run after the views are gone.
     */
    private Handler mHandler = new Handler();

    private ViewGroup mFilterContainer;
    private ExpandableLinearLayout mExpandableLayout;
    private FloatingActionButton mFabExpand;

    private ViewGroup mFilterText;
    private EditText mFilterTextInput;
    /**
     * Reads the input when it runs, not when it is posted, so the delayed update always applies
     * the latest text.
     */
    private Runnable mTextFilterUpdate = () -> updateTextFilter(mFilterTextInput.getText().toString());
    private ViewGroup mLocaleContainer;
    /**
     * The last sorted locale list given to setLocales; a later call with equal contents returns
     * early without rebuilding the buttons.
     */
    private ArrayList<String> mLocales;
    private ViewGroup mFilterLocale;
    private ToggleButton mBtnDifficultyEasy;
    private ToggleButton mBtnDifficultyMedium;
    private ToggleButton mBtnDifficultyHard;
    private ViewGroup mFilterDifficulty;
    /**
     * The last sorted difficulty list given to setDifficulties, kept for the same early-return
     * comparison.
     */
    private ArrayList<Integer> mDifficulties;
    private ViewGroup mFilterLength;
    private RangeBar mRangeBarLength;
    private ViewGroup mFilterDuration;
    private RangeBar mRangeBarDuration;

    /**
     * Defaults used for the range bars until setLimits supplies real values; duration is divided
     * by 60 to get whole hours on its bar.
     */
    private int mMaxLength = 50;
    private int mMaxDuration = 300;
    /**
     * Created fresh in onViewCreated and then mutated in place; the host receives this same
     * instance each time.
     */
    private ExperienceFilter mFilter;


    /**
     * Starts as the shared no-op implementation, so every onFilterChanged call is safe even when
     * the host does not implement Callbacks.
     */
    private Callbacks mCallbacks = sCallbacks;
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onFilterChanged(ExperienceFilter filter) {}
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experience_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFilterContainer = (ViewGroup) view.findViewById(R.id.filter_container);
        mExpandableLayout = (ExpandableLinearLayout) view.findViewById(R.id.card_expanded);
        mFabExpand = (FloatingActionButton) view.findViewById(R.id.fab_expand);
        mFilterText = (ViewGroup) view.findViewById(R.id.filter_text);
        mFilterTextInput = (EditText) view.findViewById(R.id.text_input);
        mFilterLocale = (ViewGroup) view.findViewById(R.id.filter_locale);
        mLocaleContainer = (ViewGroup) view.findViewById(R.id.locale_container);
        mFilterDifficulty = (ViewGroup) view.findViewById(R.id.filter_difficulty);
        mBtnDifficultyEasy = (ToggleButton) view.findViewById(R.id.btn_difficulty_easy);
        mBtnDifficultyMedium = (ToggleButton) view.findViewById(R.id.btn_difficulty_medium);
        mBtnDifficultyHard = (ToggleButton) view.findViewById(R.id.btn_difficulty_hard);
        mFilterLength = (ViewGroup) view.findViewById(R.id.filter_length);
        mRangeBarLength = (RangeBar) view.findViewById(R.id.rangebar_length);
        mFilterDuration = (ViewGroup) view.findViewById(R.id.filter_duration);
        mRangeBarDuration = (RangeBar) view.findViewById(R.id.rangebar_duration);

        // A new view always starts with an empty filter, and the host is told about it right away.
        mFilter = new ExperienceFilter();

        mRangeBarLength.setTickEnd(mMaxLength);
        // Rounds partial hours up so the bar still reaches the maximum, e.g. 300 minutes gives 5
        // ticks and 130 minutes gives ceil(2.17) = 3.
        int maxDurationHrs = (int) Math.ceil(mMaxDuration / 60.f);
        mRangeBarDuration.setTickEnd(maxDurationHrs);

        updateFilters();
        mCallbacks.onFilterChanged(mFilter);

        applyTheme();

        mFilterContainer.setOnClickListener(this);

        mFabExpand.setOnClickListener(this);
        mExpandableLayout.setListener(new ExpandableLayoutListenerAdapter(){
            @Override
            public void onPreOpen() {
                // The FAB turns 180 degrees as an open/closed indicator, and onPreClose turns it
                // back.
                RotationAnimator.animate(mFabExpand, 0, 180);
            }

            @Override
            public void onPreClose() {
                RotationAnimator.animate(mFabExpand, 180, 0);
                // Closing the panel also dismisses any keyboard still open for the text input.
                hideKeyboard();
            }

            @Override
            public void onOpened() {
                super.onOpened();
            }

            @Override
            public void onClosed() {
                super.onClosed();
            }
        });

        mBtnDifficultyEasy.setOnCheckedChangeListener(mDifficultyButtonListener);
        mBtnDifficultyMedium.setOnCheckedChangeListener(mDifficultyButtonListener);
        mBtnDifficultyHard.setOnCheckedChangeListener(mDifficultyButtonListener);

        mFilterTextInput.setOnEditorActionListener(mTextInputActionListener);
        // Every edit only schedules the update; postTextFilterUpdate restarts an 800 ms timer, so
        // typing quickly produces a single filter change.
        mFilterTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                postTextFilterUpdate();
            }
        });

        mRangeBarLength.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {}

            @Override
            public void onRangePinReleased(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pins at both ends of the bar mean no length restriction, stored as 0/0;
                // updateFilters shows a length chip only when lengthMax is above zero.
                if(leftPinIndex == rangeBar.getTickStart() && rightPinIndex == rangeBar.getTickEnd()) {
                    mFilter.lengthMin = 0;
                    mFilter.lengthMax = 0;
                } else {
                    // Pin indices are stored directly as the bounds, e.g. pins at 5 and 20 give
                    // lengthMin 5 and lengthMax 20.
                    mFilter.lengthMin = leftPinIndex;
                    mFilter.lengthMax = rightPinIndex;
                }
                updateFilters();
                mCallbacks.onFilterChanged(mFilter);
            }
        });

        mRangeBarDuration.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {}

            @Override
            public void onRangePinReleased(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Same full-range rule as the length bar; 0/0 means no duration restriction.
                if(leftPinIndex == rangeBar.getTickStart() && rightPinIndex == rangeBar.getTickEnd()) {
                    mFilter.durationMin = 0;
                    mFilter.durationMax = 0;
                } else {
                    // The bar counts hours, while the filter stores them multiplied by 60, e.g.
                    // pins at 1 and 3 give 60 and 180.
                    mFilter.durationMin = leftPinIndex * 60;
                    mFilter.durationMax = rightPinIndex * 60;
                }
                updateFilters();
                mCallbacks.onFilterChanged(mFilter);
            }
        });
    }

    @Override
    public void onPause() {
        // Cancels a pending text update so it does not fire while the fragment is paused; onResume
        // posts it again.
        mHandler.removeCallbacks(mTextFilterUpdate);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the text row is shown, the current input is re-applied after the usual delay, in
        // case an update was dropped by onPause.
        if(mFilterText.getVisibility() == View.VISIBLE) {
            postTextFilterUpdate();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity opts in by implementing Callbacks; any other context falls back to the
        // no-op.
        if(context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            mCallbacks = sCallbacks;
        }
    }

    @Override
    public void onDetach() {
        mHandler.removeCallbacks(mTextFilterUpdate);

        // Resets to the no-op so a detached fragment never calls into its old host.
        mCallbacks = sCallbacks;
        super.onDetach();
    }

    /**
     * Showing the text row leaves the filter unchanged until the user types. Hiding it cancels any
     * pending text update, clears the text, and refreshes the summary chips.
     */
    public void displayTextFilter(boolean addFilterText) {
        if(addFilterText) {
            mFilterText.setVisibility(View.VISIBLE);
        } else {
            mFilterText.setVisibility(View.GONE);
            mHandler.removeCallbacks(mTextFilterUpdate);
            mFilter.text = null;
            updateFilters();
        }
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTextFilterUpdate);

        super.onDestroy();
    }

    private void hideKeyboard() {
        // getActivity() returns null once the fragment is detached, and the resulting exception is
        // caught and logged instead of crashing the close animation.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mFilterTextInput.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Error hiding keyboard", e);
        }
    }

    public void setLimits(int maxLength, int maxDuration) {
        // Both limits are clamped to at least 1, and work is done only for a value that differs
        // from the stored one. A limit of 1 hides its row, e.g. setLimits(0, 90) hides the length
        // row and sets the duration bar to ceil(1.5) = 2 hours.
        maxLength = Math.max(maxLength, 1);
        maxDuration = Math.max(maxDuration, 1);
        if(maxLength != mMaxLength) {
            mMaxLength = maxLength;
            mRangeBarLength.setTickEnd(mMaxLength);
            if(maxLength > 1) {
                mFilterLength.setVisibility(View.VISIBLE);
            } else {
                mFilterLength.setVisibility(View.GONE);
            }
        }
        if(maxDuration != mMaxDuration) {
            mMaxDuration = maxDuration;
            int maxDurationHrs = (int) Math.ceil(mMaxDuration / 60.f);
            mRangeBarDuration.setTickEnd(maxDurationHrs);
            if(maxDuration > 1) {
                mFilterDuration.setVisibility(View.VISIBLE);
            } else {
                mFilterDuration.setVisibility(View.GONE);
            }
        }
    }

    public void setDifficulties(ArrayList<Integer> difficulties) {
        if(difficulties != null) {
            // Sorts the caller's list in place, which makes the equality check below independent
            // of order.
            Collections.sort(difficulties);
        }
        if(mDifficulties != null && difficulties != null && Arrays.equals(mDifficulties.toArray(), difficulties.toArray())) {
            // Identical array, no need to regenerate filter
            return;
        }
        // A null or empty list hides the difficulty row but leaves the button states and
        // mFilter.difficulties as they were.
        mDifficulties = difficulties;
        if(mDifficulties == null || mDifficulties.size() == 0) {
            mFilterDifficulty.setVisibility(View.GONE);
            return;
        } else {
            // All buttons are hidden and unchecked first. Unchecking a checked button fires
            // mDifficultyButtonListener, so a previous difficulty selection is removed from the
            // filter and reported.
            mBtnDifficultyEasy.setVisibility(View.GONE);
            mBtnDifficultyEasy.setChecked(false);
            mBtnDifficultyMedium.setVisibility(View.GONE);
            mBtnDifficultyMedium.setChecked(false);
            mBtnDifficultyHard.setVisibility(View.GONE);
            mBtnDifficultyHard.setChecked(false);
            // Only the values 1, 2 and 3 show a button; any other value is ignored.
            for(int difficulty : mDifficulties) {
                switch (difficulty) {
                    case 1:
                        mBtnDifficultyEasy.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mBtnDifficultyMedium.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        mBtnDifficultyHard.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        mFilterDifficulty.setVisibility(View.VISIBLE);
    }

    public void setLocales(ArrayList<String> locales, String selectedLocale) {
        if(locales != null) {
            // Sorted in place, as in setDifficulties. When the contents are unchanged, the method
            // returns before selectedLocale is looked at.
            Collections.sort(locales);
        }
        if(mLocales != null && locales != null && Arrays.equals(mLocales.toArray(), locales.toArray())) {
            // Identical array, no need to regenerate filter
            return;
        }
        mLocales = locales;
        if(mLocales == null || mLocales.size() == 0) {
            mFilterLocale.setVisibility(View.GONE);
            return;
        }
        // A non-empty selectedLocale replaces any previous locale selection with that single
        // locale. The summary is refreshed, but the host is not called here.
        if(!Strings.isNullOrEmpty(selectedLocale)) {
            mFilter.locales = new String[] { selectedLocale };
            updateFilters();
        }
        mLocaleContainer.removeAllViews();
        ArrayList<String> selectedLocales = new ArrayList<>();
        if(mFilter.locales != null) {
            selectedLocales.addAll(Arrays.asList(mFilter.locales));
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ToggleButton btn;
        for(String locale : mLocales) {
            // Each button carries its locale as its tag, which is what updateLocaleFilter reads
            // back.
            btn = (ToggleButton) inflater.inflate(R.layout.experience_filter_locale, mLocaleContainer, false);
            btn.setText(locale);
            btn.setTextOff(locale);
            btn.setTextOn(locale);
            btn.setTag(locale);
            ViewCompat.setBackgroundTintMode(btn, PorterDuff.Mode.MULTIPLY);
            ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(Theme.getInstance().colorPrimary));
            // Checked before the listener is attached, so restoring the selection does not trigger
            // updateLocaleFilter.
            if(selectedLocales.contains(locale))
                btn.setChecked(true);

            btn.setOnCheckedChangeListener(mLocaleButtonListener);

            mLocaleContainer.addView(btn);
        }
        mFilterLocale.setVisibility(View.VISIBLE);
    }

    private void applyTheme() {
        Theme.getInstance().applyPrimary(mFabExpand);

        Theme.getInstance().applyTint((ImageView)mFilterText.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView)mFilterLocale.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView)mFilterDifficulty.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView)mFilterDuration.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView)mFilterLength.findViewById(android.R.id.icon));

        Theme.getInstance().applyForCardviewText(mFilterTextInput);

        Theme.getInstance().apply(mBtnDifficultyEasy);
        Theme.getInstance().apply(mBtnDifficultyMedium);
        Theme.getInstance().apply(mBtnDifficultyHard);

        Theme.getInstance().apply(mRangeBarLength);
        Theme.getInstance().apply(mRangeBarLength);
        Theme.getInstance().apply(mRangeBarDuration);
    }

    /**
     * Discards all chips and adds one per active criterion, in the order text, locales,
     * difficulties, length, duration. A filter that is null, or has no active criterion, shows a
     * single "none" chip. Needs an attached activity for the inflater and resources.
     */
    private void updateFilters() {
        mFilterContainer.removeAllViews();

        Activity context = getActivity();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        Resources resources = context.getResources();

        int nbFilters = 0;

        if(mFilter == null) {
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_filter, resources.getString(R.string.experience_filter_none_label));
            return;
        }

        if(!Strings.isNullOrEmpty(mFilter.text)) {
            nbFilters++;
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_text, mFilter.text);
        }
        if(mFilter.locales != null && mFilter.locales.length > 0) {
            nbFilters++;
            // Sorts mFilter.locales in place before display, e.g. {"fr","en"} becomes the chip
            // "EN|FR".
            Arrays.sort(mFilter.locales);
            ArrayList<String> localeList = new ArrayList<>();
            for(String locale : mFilter.locales) {
                localeList.add(locale.toUpperCase());
            }
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_language, Joiner.on("|").join(localeList));
        }
        if(mFilter.difficulties != null && mFilter.difficulties.length > 0) {
            nbFilters++;
            // Difficulty d takes label index d - 1, so 1 maps to the first entry of the
            // difficulty_level array; a repeated label is added only once.
            Arrays.sort(mFilter.difficulties);
            String[] difficultyLabels = resources.getStringArray(R.array.difficulty_level);
            ArrayList<String> packedDifficulties = new ArrayList<>();
            for (int i = 0; i < mFilter.difficulties.length; i++) {
                String label = difficultyLabels[Math.min(mFilter.difficulties[i] - 1, difficultyLabels.length)];
                if(!packedDifficulties.contains(label)) packedDifficulties.add(label);
            }
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_difficulty, Joiner.on("|").join(packedDifficulties));
        }
        if(mFilter.lengthMax > 0) {
            nbFilters++;
            String label = resources.getString(R.string.distance_range_template_kilometers, mFilter.lengthMin, mFilter.lengthMax);
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_length, label);
        }
        if(mFilter.durationMax > 0) {
            nbFilters++;
            // Integer division turns stored minutes back into the hours shown on the bar, e.g.
            // 60..180 becomes 1..3.
            int minHours = mFilter.durationMin / 60;
            int maxHours = mFilter.durationMax / 60;
            String label = resources.getString(R.string.duration_range_template_hours, minHours, maxHours);
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_duration, label);
        }
        if(nbFilters <= 0) {
            addFilterView(mFilterContainer, layoutInflater, R.drawable.ic_filter, resources.getString(R.string.experience_filter_none_label));
        }

    }

    private void postTextFilterUpdate() {
        // Removing before posting restarts the 800 ms delay on every call, so only the last call
        // in a burst runs.
        mHandler.removeCallbacks(mTextFilterUpdate);
        mHandler.postDelayed(mTextFilterUpdate, 800);
    }

    private void updateTextFilter(String text) {
        // An empty string is stored as is, and updateFilters treats it like null, so no text chip
        // is shown.
        mFilter.text = text;
        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
    }

    /**
     * Rebuilds the locale selection from scratch by scanning every button's checked state. When
     * none is checked, the result is an empty array, which removes the locale chip.
     */
    private void updateLocaleFilter() {
        ArrayList<String> selectedLocales = new ArrayList<>();
        ToggleButton btn;
        for(int i = 0; i < mLocaleContainer.getChildCount(); i++) {
            btn = (ToggleButton) mLocaleContainer.getChildAt(i);
            if(btn.isChecked()) {
                selectedLocales.add((String) btn.getTag());
            }
        }
        mFilter.locales = selectedLocales.toArray(new String[0]);

        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
    }

    private void updateDifficultyFilter() {
        // Selection is rebuilt from the three buttons in ascending order, 1 to 3, whatever button
        // was just toggled.
        ArrayList<Integer> selectedDifficulties = new ArrayList<>();

        if(mBtnDifficultyEasy.isChecked()) {
            selectedDifficulties.add(1);
        }
        if(mBtnDifficultyMedium.isChecked()) {
            selectedDifficulties.add(2);
        }
        if(mBtnDifficultyHard.isChecked()) {
            selectedDifficulties.add(3);
        }

        mFilter.difficulties = Ints.toArray(selectedDifficulties);

        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
    }

    private View addFilterView(ViewGroup container, LayoutInflater layoutInflater, int iconRes, String label) {
        // Inflated without attaching so the item takes the container's layout params, then added
        // explicitly below.
        View filterView = layoutInflater.inflate(R.layout.experience_filter_item, container, false);
        filterView.setBackgroundColor(Theme.getInstance().colorPrimary);
        ImageView icon = (ImageView)filterView.findViewById(android.R.id.icon);
        TextView text = (TextView)filterView.findViewById(android.R.id.text1);

        // A zero resource id leaves the icon in whatever state the layout gives it.
        if(iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        text.setText(label);

        container.addView(filterView);

        return filterView;
    }

    public interface Callbacks {
        void onFilterChanged(ExperienceFilter filter);
    }

    @Override
    public void onClick(View v) {
        // The FAB and the summary chip container both toggle the same expandable panel.
        if(v.getId() == R.id.fab_expand) {
            mExpandableLayout.toggle();
        }

        if(v.getId() == R.id.filter_container) {
            mExpandableLayout.toggle();
        }
    }

    private TextView.OnEditorActionListener mTextInputActionListener = (v, actionId, event) -> {
        // Consumes the Done action after closing the keyboard; other actions return false and keep
        // their default handling.
        if(6 == actionId) {
            // Keyboard "Done"
            hideKeyboard();
            return true;
        }
        return false;
    };

    /**
     * The button and its new state are ignored because updateLocaleFilter rescans all buttons
     * itself.
     */
    private CompoundButton.OnCheckedChangeListener mLocaleButtonListener = (buttonView, isChecked) -> updateLocaleFilter();

    private CompoundButton.OnCheckedChangeListener mDifficultyButtonListener = (buttonView, isChecked) -> updateDifficultyFilter();

}
