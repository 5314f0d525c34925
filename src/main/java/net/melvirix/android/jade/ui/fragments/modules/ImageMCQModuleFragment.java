/*
 * Shows the pictures of an image multiple-choice module in a grid, lets the user tick them, and
 * scores the ticks against the module's answer ids. onViewCreated loads the background,
 * instruction and optional countdown, then hands a copy of the module's image list to
 * MCQImageAdapter, whose onItemClick toggles ticks. The continue button runs checkAnswers, which
 * shows a warning or the confirmation overlay, and confirming calls validate to score, report,
 * display the score and queue the next module. With a time limit, mUpdateTime reposts itself on
 * mHandler every 25 ms to redraw the countdown, play ticks and call validate at zero. mStartTime
 * survives instance-state saves, so a recreated fragment resumes the same countdown.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.MCQImage;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class ImageMCQModuleFragment extends ModuleFragment<ImageMCQModule> implements View.OnClickListener {

    private static final String TAG = "ImageMCQModuleFragment";
    /**
     * Bundle key for mStartTime, so recreation continues the countdown from the first start
     * instead of granting a fresh limit.
     */
    private static final String STATE_START_TIME = "start_time";

    private static final int SCORE_DELAY = 250;
    /**
     * 250 × 7 = 1750 ms from validation to loading the next module; the score text appears 250 ms
     * in, so it stays up about 1.5 s.
     */
    private static final int TRANSITION_DELAY = SCORE_DELAY * 7;
    private static final int MESSAGE_RESET_DELAY = 3000;
    /**
     * Tick sounds start 2000 ms apart and move toward 200 ms apart as the limit is reached.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    private View mModuleConfirmation;
    private RecyclerView mRecyclerView;
    private MCQImageAdapter mAdapter;
    private ArrayList<MCQImage> mImages = new ArrayList<>();
    private FloatingActionButton mFabContinue;
    private CardView messageCard;
    private TextView tvMessage;
    private TextView tvInstruction;
    private ClickMeAnimator mFabContinueAnimator;
    private TextView mBigScore;
    private ViewGroup mExtraUI;
    private ImageView mBackground;
    /**
     * Set by the first validate call; any later call skips scoring and goes straight to the next
     * module.
     */
    private boolean mValidated;
    private CircleTimerView mTimerCircle;
    private CountingTimerView mTimerText;
    /**
     * Wall-clock milliseconds when the module was first shown; 0 means not yet set.
     */
    private long mStartTime = 0;
    /**
     * Time of the last tick sound; 0 makes the first timer update beep at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    private ScoreTextAnimator mScoreAnimator;

    public static ModuleFragment newInstance(Module module) {

        ImageMCQModuleFragment fragment = new ImageMCQModuleFragment();

        Bundle b = new Bundle();
        // The module is stored under the key "module" in the arguments bundle.
        b.putParcelable("module", module);
        fragment.setArguments(b);

        return  fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved start time wins; without one the current time is taken, so the clock starts only
        // on the first creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME))
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        if (mStartTime == 0)
            mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only once set, so a restore never reads back a 0 start.
        if (mStartTime != 0)
            outState.putLong(STATE_START_TIME, mStartTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_mcq_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the saved start again so the timer set up below uses the restored value.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME))
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);

        mBackground = view.findViewById(R.id.background);
        tvInstruction = view.findViewById(R.id.instruction);
        mRecyclerView = view.findViewById(android.R.id.list);
        mFabContinue = view.findViewById(R.id.fab_continue);
        messageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        mBigScore = view.findViewById(R.id.big_score);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // The adapter is attached before the null-module check, so the list has an adapter even
        // when this method returns early.
        mAdapter = new MCQImageAdapter(getActivity(), mImages);
        mRecyclerView.setAdapter(mAdapter);

        if (mModule == null)
            return;

        playMusic();

        // The module's column count replaces the span count only for a grid layout manager; a
        // value of 0 or less keeps the layout's own count.
        if (mModule.columns > 0 && mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(mModule.columns);
        }

        // Animate the continue button
        if (mFabContinueAnimator != null)
            mFabContinueAnimator.start();

        // Cleared first so no earlier picture remains when the module has no background.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {

            Resource resource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
        }

        // Markdown
        MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);

        // timeLimit is in seconds: 30 gives a 30000 ms circle, which is advanced by the time
        // already elapsed since mStartTime so a restored fragment resumes mid-countdown.
        if (mModule.timeLimit > 0) {

            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mModule.timeLimit *1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(mModule.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();

            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            // Starts the update loop at once; mUpdateTime keeps reposting itself.
            if (mHandler != null)
                mHandler.postDelayed(mUpdateTime, 0);
        }

        // ArrayList.clone is shallow: the list is new but the MCQImage objects are shared, so
        // ticking marks the module's own items. The adapter must be pointed at the new list
        // because mImages was reassigned.
        mImages = (ArrayList<MCQImage>) mModule.images.clone();
        mAdapter.mImageList = mImages;
        mAdapter.notifyDataSetChanged();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing before posting keeps a single copy of the loop; otherwise each resume would add
        // another, doubling updates and beeps.
        if (mModule != null && mModule.timeLimit > 0 && mHandler != null) {
            mHandler.removeCallbacks(mUpdateTime);
            mHandler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        // The instruction card is looked up by id here since no field holds it.
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.instruction_card));
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);

        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyAccent(mBigScore);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroy() {
        if (mFabContinueAnimator != null)
            mFabContinueAnimator.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_continue) {
            // Stops the attention animation once the button has been pressed.
            if (mFabContinueAnimator != null)
                mFabContinueAnimator.release();
            checkAnswers();
        }
        else if (view.getId() == R.id.fab_confirm) {
            validate();
        }
        else if (view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        }
        else if (view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void checkAnswers() {

        if (mImages == null)
            return;

        // A pending hide is cancelled so a repeated warning gets its full 3 s.
        if (mHandler != null)
            mHandler.removeCallbacks(mResetMessage);

        // Check if at least one answer is ticked
        boolean valid = false;
        for (MCQImage item : mImages) {
            if (item.ticked) {
                valid = true;
                break;
            }
        }

        // With at least one tick the warning is hidden right away and the overlay shown; with
        // none, the warning shows for MESSAGE_RESET_DELAY and the device vibrates.
        if (valid) {

            if (mHandler != null)
                mHandler.post(mResetMessage);

            showConfirmation();
        }
        else {
            tvMessage.setText(R.string.quizz_answer_required_warning);
            messageCard.setVisibility(View.VISIBLE);
            if (mHandler != null)
                mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    private void validate() {

        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        // Scoring: maxScore is answers × points; each ticked answer adds points, each ticked
        // non-answer subtracts them, unticked items count nothing. With answers {a, b} and 10
        // points, max is 20; ticking a and c gives 0, a and b gives 20. Without answers the score
        // stays 0 and maxScore is left as it was.
        mModule.score = 0;
        if (mModule.answers != null)
            mModule.maxScore = mModule.answers.size() * mModule.points;

        // If answers are defined
        if (mModule.answers != null) {

            // For each image
            for (MCQImage result : mImages) {

                // If selected and valid
                if (result.ticked && mModule.answers.contains(result._id)) {
                    mModule.score += mModule.points;
                }
                else if (result.ticked && !mModule.answers.contains(result._id)) {
                    mModule.score -= mModule.points;
                }
            }

            // Clamps into 0..maxScore, so ticking only wrong items (for example −10) yields 0.
            mModule.score = Math.min(Math.max(mModule.score, 0), mModule.maxScore);
        }

        // Generate score event
        SessionProvider.reportModuleScoreEvent(mModule);

        if (mHandler != null) {
            // Cleared again just before the transition is queued, leaving it the only pending
            // callback.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Show score
        showScore(mModule.score);

        // Load next step
        if (mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    private void showScore(final int score) {

        // Posted on the score view after SCORE_DELAY. A score of 0, including clamped negatives,
        // shows the wasted text with the buzzer; any positive score fills the template and plays
        // the ring.
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {

                String text = getString(R.string.module_score_wasted);
                int ressource = R.raw.buzzer;

                if (score > 0) {
                    text = getString(R.string.module_score_template, score);
                    ressource = R.raw.score_ring;
                }

                playSound(ressource);
                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // Timed modules refuse back navigation whatever the base class would allow.
        if (mModule != null && mModule.timeLimit > 0)
            return false;

        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the overlay open closes it, but the key event is still passed on to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Timer loop body: runs every 25 ms while posted and does its work only when a start time, a
     * module and a positive limit exist.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {

            if (mStartTime > 0 && mModule != null && mModule.timeLimit > 0) {

                long now = System.currentTimeMillis();
                long elapsed = now - mStartTime;

                // With a 30 s limit and 22 s elapsed, timeLeft is 30000 − 22000 = 8000 ms.
                long timeLeft =  mModule.timeLimit * 1000 - elapsed;
                // Beeps get faster as the time limit approaches
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mModule.timeLimit * 1000);

                // Above 10 s left the timer text is set with its second flag false; the last ten
                // seconds set it to true.
                if (timeLeft > 10000) {
                    if (mTimerText != null)
                        mTimerText.setTime(timeLeft, false, true);
                }
                else {
                    // At zero the display shows 0, the buzzer plays and validate runs; the early
                    // return skips reposting, and validate has already cleared the handler, so the
                    // loop ends.
                    if (timeLeft <= 0) {

                        if (mTimerText != null)
                            mTimerText.setTime(0, false, true);

                        playSound(R.raw.buzzer);
                        validate();
                        return;
                    }

                    if (mTimerText != null)
                        mTimerText.setTime(timeLeft, true, true);
                }

                // Beeps when none has played yet or the interval has passed; checks occur every 25
                // ms, so real spacing rounds up to the next check.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }

            }

            // Reposted even when the guard above is false, so the loop continues until its
            // callbacks are removed.
            if (mHandler != null)
                mHandler.postDelayed(this, 25);
        }
    };

    /**
     * Hides the warning card shown by checkAnswers.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Define item click listener
     */
    interface ItemClickListener {
        /**
         * Lets the view holder report a card tap to the adapter with its position.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Recycler view adapter
     */
    private class MCQImageAdapter extends RecyclerView.Adapter<MCQImageViewHolder> implements ItemClickListener {

        private Context mContext;
        /**
         * Public so the fragment can swap in its cloned list and notify.
         */
        public List<MCQImage> mImageList;

        public MCQImageAdapter(Context context, List<MCQImage> imageList) {
            mContext = context;
            mImageList = imageList;
        }

        @Override
        public MCQImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.mcq_image_card, parent, false);
            return new MCQImageViewHolder(itemView, this);
        }

        @Override
        public void onViewRecycled(MCQImageViewHolder holder) {
            // Cancels a picture load still running for a recycled holder, so a late result cannot
            // land in a reused view.
            super.onViewRecycled(holder);

            if (holder.mImageRequest != null)
                holder.mImageRequest.cancel(true);
        }

        @Override
        public void onBindViewHolder(MCQImageViewHolder holder, int position) {
            MCQImage item = mImageList.get(position);

            // Placeholder first and previous request cancelled, because the holder may last have
            // shown another item.
            holder.mImageView.setImageResource(R.drawable.empty_picture);
            if (holder.mImageRequest != null)
                holder.mImageRequest.cancel(true);
            Resource pictureResource = DataProvider.getResource(item.picture);
            // With no matching resource the placeholder stays.
            if (pictureResource != null)
                holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, pictureResource, holder.mImageView);

            if (Strings.isNullOrEmpty(item.caption)) {
                holder.mCaptionView.setVisibility(View.GONE);
            } else {
                holder.mCaptionView.setText(item.caption);
                holder.mCaptionView.setVisibility(View.VISIBLE);
            }

            holder.mConfirmButton.setVisibility(item.ticked ? View.VISIBLE : View.GONE);
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash code of the item's _id.
            return mImageList.get(position)._id.hashCode();
        }

        @Override
        public int getItemCount() {
            // A null list reports zero items.
            return (mImageList == null) ? 0 : mImageList.size();
        }

        @Override
        public void onItemClick(View view, int position) {

            // Taps do nothing until the module and its answers are present.
            if (mModule == null || mModule.answers == null)
                return;

            // Get item
            MCQImage item = null;
            // An out-of-range position, such as −1 when the holder has no adapter position, throws
            // here; the exception is swallowed and the tap ignored.
            try {
                item = mImageList.get(position);
            } catch (Exception e) {}

            if (item == null)
                return;

            // With exactly one answer, ticking a new item first unticks all others, so at most one
            // stays ticked; tapping a ticked item only unticks it. With several answers each tap
            // toggles its item alone.
            if (!item.ticked) {

                // Single answer: only one item can be ticked
                if (mModule.answers.size() == 1) {

                    untickAll();
                }
            }

            // Toggle selection
            item.ticked = !item.ticked;

            // Refresh item
            notifyItemChanged(position);
        }

        /**
         * Clears every tick and rebinds the whole list so all check badges disappear.
         */
        private void untickAll() {

            if (mImageList == null)
                return;

            for (MCQImage item : mImageList)
                item.ticked = false;

            notifyDataSetChanged();

        }
    }

    /**
     * Recycler view holder
     */
    private static class MCQImageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Pending picture load, kept so it can be cancelled on rebind or recycle.
         */
        public Future mImageRequest;
        public ImageView mImageView;
        public TextView mCaptionView;
        public FloatingActionButton mConfirmButton;
        public ItemClickListener mItemClickListener;

        public MCQImageViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.picture);
            mCaptionView = itemView.findViewById(R.id.caption);
            mConfirmButton = itemView.findViewById(R.id.fab_confirm);

            // The tick badge is tinted with the theme's confirm colour.
            Theme.getInstance().applyColor(mConfirmButton, Theme.getInstance().colorConfirm);

            mItemClickListener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's current position at tap time, not the
                    // one it was bound with.
                    mItemClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }
}
