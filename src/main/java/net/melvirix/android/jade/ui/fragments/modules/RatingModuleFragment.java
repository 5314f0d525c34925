/*
 * Shows an instruction and one rating bar for each entry of the module's ratings list, then stores
 * and reports the chosen values once the user confirms. onViewCreated fills the screen and
 * loadRatings builds one row per Rating, tagging each row with its Rating object. The continue
 * button only opens the confirmation overlay, and confirming runs validate, which reads every
 * row's bar back through the tags and then loads the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.modules.RatingModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class RatingModuleFragment extends ModuleFragment<RatingModule>
        implements
        View.OnClickListener {

    private static final String TAG = RatingModuleFragment.class.getSimpleName();

    private ImageView mBackground;
    private CardView instructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    private ViewGroup mRatings;

    private View mModuleConfirmation;

    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new RatingModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rating_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = (ImageView) view.findViewById(R.id.background);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mRatings = (ViewGroup) view.findViewById(R.id.ratings);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Listeners are set before this check, so the buttons are wired even when no module was
        // supplied; nothing else is filled in.
        if(mModule == null) {
            return;
        }

        playMusic();

        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource background = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        // The instruction card is hidden when there is no instruction text.
        if (!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        loadRatings();
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroy() {
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    private void loadRatings() {
        LayoutInflater li = getActivity().getLayoutInflater();
        // Existing rows are removed first, so calling this again rebuilds the list instead of
        // duplicating it.
        mRatings.removeAllViews();
        if(mModule.ratings == null) {
            return;
        }
        // Iterates a shallow clone of the list, so the rows share the module's Rating objects; the
        // cast requires ratings to be an ArrayList at run time.
        for(Rating rating : (ArrayList<Rating>) mModule.ratings.clone()) {
            // Inflated without attaching, so addView below places each row once, in list order.
            View v = li.inflate(R.layout.rating_item, mRatings, false);

            CardView cv = (CardView) v.findViewById(R.id.card);
            Theme.getInstance().apply(cv);

            TextView tvLabel = (TextView) v.findViewById(R.id.label);
            tvLabel.setText(rating.label);
            Theme.getInstance().applyForCardviewText(tvLabel);

            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.score);
            Theme.getInstance().apply(ratingBar);

            // The tag links the row to its Rating, and validate uses it to write the score back.
            v.setTag(rating);
            mRatings.addView(v);
        }
    }

    /******************************************************************************************
     * User interaction
     */
    @Override
    public void onClick(View view) {
        // Continue only opens the confirmation; ratings are read and reported only after
        // fab_confirm.
        if(view.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            showConfirmation();
        } else if(view.getId() == R.id.fab_confirm) {
            validate();
        } else if(view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if(view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void validate() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // Children without a Rating tag are skipped; each tagged row has its bar's value, a float
        // such as 3.5, stored into the shared Rating and then reported.
        for(int i = 0; i < mRatings.getChildCount(); i++) {
            View v = mRatings.getChildAt(i);
            Rating rating = (Rating) v.getTag();
            if(rating != null) {
                rating.score = ((RatingBar) v.findViewById(R.id.score)).getRating();
                SessionProvider.reportRating(rating);
            }
        }

        loadNextModule();
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the confirmation overlay but is still passed on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
