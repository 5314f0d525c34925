/*
 * Shows an augmented-reality module as an optional Markdown instruction card plus a continue
 * button, all styled by the shared Theme. Once the view exists, onViewCreated wires the button,
 * then (only when mModule is set) starts the music, fills or hides the card and applies the theme.
 * Pressing continue drops every pending mHandler task before loadNextModule runs. canGoBack
 * refuses back navigation whenever the module has a positive time limit.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.AugmentedRealityModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class AugmentedRealityModuleFragment extends ModuleFragment<AugmentedRealityModule>
        implements View.OnClickListener {
    private static final String TAG = "AugmentedRealityModuleFragment";

    private CardView instructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;

    /**
     * The module travels in the fragment arguments under the key "module", so it survives fragment
     * recreation instead of living in a field set by the caller.
     */
    public static ModuleFragment newInstance(Module module) {
        AugmentedRealityModuleFragment fragment = new AugmentedRealityModuleFragment();

        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_augmented_reality_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        instructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mFabContinue.setOnClickListener(this);

        // The button listener is attached before this check, so continue still responds when there
        // is no module. Music, instruction and theming are skipped.
        if(mModule == null) {
            return;
        }

        playMusic();

        // A null or empty instruction hides the card entirely rather than showing an empty one.
        if(!Strings.isNullOrEmpty(mModule.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mModule.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        }
        else {
            instructionCard.setVisibility(View.GONE);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_continue) {
            // Passing null removes every queued callback and message on mHandler, so nothing
            // posted earlier can run after the move to the next module.
            mHandler.removeCallbacksAndMessages(null);
            loadNextModule();
        }
    }

    @Override
    public boolean canGoBack() {
        // A time limit of 1 or more blocks back navigation. A limit of 0 or less falls through to
        // the base rule.
        if(mModule != null && mModule.timeLimit > 0) {
            return false;
        }
        else {
            return super.canGoBack();
        }
    }
}
