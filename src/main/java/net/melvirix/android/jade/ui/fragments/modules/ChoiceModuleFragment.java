/*
 * Runs a choice module: the user toggles one choice in a list of label or picture items,
 * optionally under a countdown and a confirmation overlay. The adapter writes the selected
 * choice's _id into mCurrentChoice. Continue either validates at once or, when the module asks for
 * confirmation, opens the overlay, whose confirm button validates. mUpdateTime reposts itself on
 * mHandler to drive the countdown and ticking, and calls validate when time runs out. mStartTime
 * is kept in saved state so the countdown keeps counting across fragment recreation.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Choice;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class ChoiceModuleFragment extends ModuleFragment<ChoiceModule> implements View.OnClickListener {
    private static final String TAG = ChoiceModuleFragment.class.getSimpleName();

    /**
     * How long, in milliseconds, the "answer required" warning card stays visible before
     * mResetMessage hides it.
     */
    private static final int MESSAGE_RESET_DELAY = 3 * 1000;
    /**
     * Bounds in milliseconds of the tick-sound interval. The easing call starts at MAX and passes
     * MIN-MAX (-1800) as the change over the time limit.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    private static final String STATE_START_TIME = "start_time";

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private CardView messageCard;
    private TextView tvMessage;
    private RecyclerView mRecyclerView;
    private ViewGroup mExtraUI;
    private CircleTimerView mTimerCircle;
    private CountingTimerView mTimerText;
    private FloatingActionButton mFabContinue;
    private View mModuleConfirmation;

    private ChoiceAdapter mAdapter;
    /**
     * Starts empty so the adapter can be built before the module is read. onViewCreated then
     * replaces it with a copy of the module's choices.
     */
    private ArrayList<Choice> mChoices = new ArrayList<>();
    /**
     * The _id of the selected choice, or null when nothing is selected. Clicking the selected item
     * again clears it.
     */
    private String mCurrentChoice;
    /**
     * Makes validate act only once: the first call resolves the choice and runs its actions, and
     * later calls only load the next module.
     */
    private boolean mValidated;
    private ClickMeAnimator mFabContinueAnimator;

    /**
     * Wall-clock milliseconds when the module was first shown. 0 means not yet set.
     */
    private long mStartTime = 0;
    /**
     * 0 makes the first timer pass play a tick at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    public static ModuleFragment newInstance(Module module) {
        ChoiceModuleFragment fragment = new ChoiceModuleFragment();

        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored start time keeps the countdown running from where it was. For example,
        // restoring a start 10 s in the past with a 30 s limit leaves 20 s.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A start time of 0 is never saved, so a missing key always means "start now".
        if(mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choice_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        messageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        mRecyclerView = view.findViewById(android.R.id.list);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // The adapter is attached even when mModule is null, so the list stays valid but empty in
        // that case.
        mAdapter = new ChoiceAdapter(getActivity(), mChoices);
        mRecyclerView.setAdapter(mAdapter);

        if(mModule == null) {
            return;
        }

        playMusic();

        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // The image is cleared first so a view with no configured background never shows a stale
        // picture.
        mBackground.setImageBitmap(null);

        if(!Strings.isNullOrEmpty(mModule.background)) {
            Resource background = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        if(!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Only a positive limit (in seconds) shows the timer. For example, timeLimit 30 gives a
        // 30000 ms circle interval. The circle's passed time is now minus mStartTime, so a
        // recreated view resumes mid-countdown.
        if(mModule.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(mModule.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);
            if(mHandler != null) {
                // A delay of 0 runs the first countdown pass immediately instead of waiting one 25
                // ms period.
                mHandler.postDelayed(mUpdateTime, 0);
            }
        }

        // The cast requires mModule.choices to be an ArrayList. clone gives a shallow copy, so the
        // same Choice objects are shared but the list is separate.
        mChoices = (ArrayList<Choice>) mModule.choices.clone();
        mAdapter.mChoiceList = mChoices;
        mAdapter.notifyDataSetChanged();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mModule != null && mModule.timeLimit > 0 && mHandler != null) {
            // Removing before posting keeps a single mUpdateTime chain. Without it, two chains
            // would run and each tick would be counted twice.
            mHandler.removeCallbacks(mUpdateTime);
            mHandler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // The extra_ui view must be a CardView, or this cast throws.
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroy() {
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_continue) {
            // Stop animations
            if(mFabContinueAnimator != null) {
                // The continue button's attention animation stops on the first press, even if
                // checkAnswers then only shows a warning.
                mFabContinueAnimator.release();
            }
            checkAnswers();
        }
        else if(v.getId() == R.id.fab_confirm) {
            validate();
        }
        else if(v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        }
        else if(v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Dereferences mModule, so it relies on continue being pressed only after a module has loaded.
     * With confirmation on and nothing selected, it shows the warning for 3 s and vibrates. With
     * confirmation off, it validates even with no selection and lets validate pick a fallback.
     */
    private void checkAnswers() {
        // Choice selection check
        if(mModule.askForConfirmation) {
            if(Strings.isNullOrEmpty(mCurrentChoice)) {
                tvMessage.setText(R.string.choice_answer_required_warning);
                messageCard.setVisibility(View.VISIBLE);
                if(mHandler != null) {
                    mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
                }
                VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
            }
            else {
                showConfirmation();
            }
        }
        else {
            validate();
        }
    }

    /**
     * Every queued handler task (countdown, message reset) is dropped first, so the timer cannot
     * call validate again after a manual validation.
     */
    private void validate() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if(mValidated) {
            loadNextModule();
        }
        else {
            mValidated = true;

            // Stop timer handling
            if(mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            // With no selection, the module's defaultChoice is used. That value may itself be null
            // or match no choice.
            if(Strings.isNullOrEmpty(mCurrentChoice)) {
                mCurrentChoice = mModule.defaultChoice;
            }

            Choice selectedChoice = null;
            if(mChoices != null) {
                for (Choice c: mChoices) {
                    // A choice whose _id is null would throw here. A null mCurrentChoice simply
                    // matches nothing.
                    if(c._id.equals(mCurrentChoice)) {
                        selectedChoice = c;
                        break;
                    }
                }

                // Only confirmation-style modules fall back to a random pick. Otherwise an
                // unmatched selection leaves selectedChoice null and no actions run. The seed is
                // the current time in milliseconds.
                if(selectedChoice == null && mModule.askForConfirmation && mChoices.size() > 0) {
                    // Generate random answer (since none is made)
                    Random random = new Random(System.currentTimeMillis());
                    selectedChoice = mChoices.get(random.nextInt(mChoices.size()));
                }
            }

            // The next module is requested before the chosen choice's actions run, and the actions
            // still run afterwards.
            loadNextModule();

            if(selectedChoice != null && selectedChoice.actions != null) {
                // The actions are copied into a new list so handleActions works on its own list.
                // Any exception is logged, so a failing action doesn't stop the module flow.
                ArrayList actions = new ArrayList<>(selectedChoice.actions);
                try {
                    handleActions(actions);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error occurred handling choice actions", e);
                }
            }
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean canGoBack() {
        // A time-limited choice cannot be left with back, so the countdown can't be skipped.
        if(mModule != null && mModule.timeLimit > 0) {
            return false;
        }
        else {
            return super.canGoBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the overlay open closes it, but the event still goes to the base class, whose
        // return value is used as is.
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Posted by checkAnswers to hide the warning card after MESSAGE_RESET_DELAY.
     */
    private Runnable mResetMessage = new Runnable() {
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Needs a start time and a positive limit. Otherwise the pass does nothing and only
            // reposts itself.
            if(mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - mStartTime;
                long remaining = (mModule.timeLimit * 1000) - elapsed;

                // The arguments follow the easing's (time, start, change, duration) order. Here
                // elapsed is the time, BEEP_INTERVAL_MAX the start, -1800 the change and the limit
                // in ms the duration.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN-BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);

                // With more than 10 s left, the text is set with the flag false. From 10 s down to
                // 1 ms it is set with the flag true. For example, a 30 s limit at 25000 ms elapsed
                // leaves 5000 ms and takes the second branch.
                if(remaining > 10 * 1000) {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                }
                else if(remaining > 0) {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                }
                else {
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    // Time is up: the text is set to 0, the buzzer plays, validate clears the
                    // handler, and returning without reposting ends the loop.
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                }

                // Ticks once the current interval has passed since the last one. For example, with
                // the last tick at 5000 ms and an interval of 1100 ms, the next tick comes at or
                // after 6100 ms.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            if(mHandler != null) {
                // Repeats every 25 ms until validation or time-out clears the handler.
                mHandler.postDelayed(mUpdateTime, 25);
            }
        }
    };

    /**
     * Binds mChoiceList to label or picture rows and handles their clicks. It reads and writes the
     * fragment's mCurrentChoice to show and toggle the single selection.
     */
    private class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickListener {
        private Context mContext;

        public List<Choice> mChoiceList;

        public ChoiceAdapter(Context context, List<Choice> choiceList) {
            mContext = context;
            mChoiceList = choiceList;
        }

        @Override
        public int getItemViewType(int position) {
            if(mChoiceList == null) {
                return 0;
            }
            else {
                Choice c = mChoiceList.get(position);
                if (c == null) {
                    return 0;
                }
                else {
                    // View type 1 means the choice has a picture and uses the image row. 0 covers
                    // label rows and null entries.
                    return Strings.isNullOrEmpty(c.picture) ? 0 : 1;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            switch (viewType) {
                case 1:
                    View v = inflater.inflate(R.layout.choice_image_item, parent, false);
                    return new ChoiceImageViewHolder(v, this);
                default:
                    v = inflater.inflate(R.layout.choice_label_item, parent, false);
                    return new ChoiceLabelViewHolder(v, this);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);

            // Only image holders carry an asynchronous load. An unfinished one is cancelled so it
            // cannot fill a view that has been reused for another choice.
            switch(holder.getItemViewType()) {
                case 1:
                    ChoiceImageViewHolder h = (ChoiceImageViewHolder) holder;

                    if(h.mImageRequest != null && !h.mImageRequest.isDone()) {
                        h.mImageRequest.cancel(true);
                    }
                    break;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Choice c = mChoiceList.get(position);

            switch(holder.getItemViewType()) {
                case 1:
                    ChoiceImageViewHolder h = (ChoiceImageViewHolder) holder;
                    // The placeholder is set and any previous request cancelled before loading, so
                    // a reused holder never shows the earlier choice's picture.
                    h.mImageView.setImageResource(R.drawable.empty_picture);
                    if(h.mImageRequest != null) {
                        h.mImageRequest.cancel(true);
                    }
                    if(c._id.equals(mCurrentChoice)) {
                        h.mOverlay.setVisibility(View.VISIBLE);
                    }
                    else {
                        h.mOverlay.setVisibility(View.GONE);
                    }
                    // When the picture id resolves to no resource, the placeholder stays and no
                    // request is stored.
                    Resource resource = DataProvider.getResource(c.picture);
                    if(resource != null) {
                        h.mImageRequest = ResourceLoader.loadPictureResource(mContext, resource, h.mImageView);
                    }
                    break;
                default:
                    ChoiceLabelViewHolder h2 = (ChoiceLabelViewHolder) holder;
                    h2.mTextView.setText(c.label);

                    if(c._id.equals(mCurrentChoice)) {
                        h2.mOverlay.setVisibility(View.VISIBLE);
                    }
                    else {
                        h2.mOverlay.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        public long getItemId(int position) {
            // The item id is derived from the choice's _id hash, so two ids with equal hashes give
            // equal item ids.
            return mChoiceList.get(position)._id.hashCode();
        }

        @Override
        public int getItemCount() {
            return mChoiceList == null ? 0 : mChoiceList.size();
        }

        /**
         * Toggles the selection. Clicking the selected choice clears it, and clicking another
         * replaces it. A position the list can't serve, such as -1 from a holder no longer in the
         * adapter, throws inside the try and leaves the selection unchanged.
         */
        @Override
        public void onItemClick(View view, int position) {
            Choice c = null;
            try {
                c = mChoiceList.get(position);
            }
            catch (Exception e) {}

            if(c != null) {
                if(c._id.equals(mCurrentChoice)) {
                    mCurrentChoice = null;
                }
                else {
                    mCurrentChoice = c._id;
                }
            }

            // Rebinds every row so the old choice's overlay hides and the new one shows.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Lets the static view holders report clicks back to the adapter without holding a fragment
     * reference.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private static class ChoiceImageViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        View mOverlay;
        ItemClickListener mItemClickListener;
        /**
         * The pending picture load for this row. The adapter cancels it on rebind and on recycle.
         */
        Future mImageRequest;

        public ChoiceImageViewHolder(final View itemView, ItemClickListener itemClickListener) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.picture);
            mOverlay = itemView.findViewById(R.id.overlay);
            mItemClickListener = itemClickListener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not at construction, so it reflects the
                    // holder's current place in the list.
                    mItemClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    private static class ChoiceLabelViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        View mOverlay;
        ItemClickListener mItemClickListener;

        public ChoiceLabelViewHolder(final View itemView, ItemClickListener itemClickListener) {
            super(itemView);

            mTextView = itemView.findViewById(android.R.id.title);
            mOverlay = itemView.findViewById(R.id.overlay);
            mItemClickListener = itemClickListener;

            // Label rows take their background from the current theme's primary colour, set once
            // when the holder is created.
            itemView.setBackgroundColor(Theme.getInstance().colorPrimary);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItemClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }
}
