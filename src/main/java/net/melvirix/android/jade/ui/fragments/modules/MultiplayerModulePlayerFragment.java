/*
 * Asks how many players will take part before a multiplayer module starts. A number picker, preset
 * from the session's people count when a session exists, shows the count through a plural string.
 * The continue button builds the game fragment that matches the module type and passes it the
 * chosen count. That fragment replaces this one in the container and goes on the back stack, so
 * back returns to this picker. Music and the tool button come from the base class; this class only
 * adds the picker, the background and the continue button's animation.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;

public class MultiplayerModulePlayerFragment extends ModuleFragment<Module> implements View.OnClickListener {

    private static final String TAG = "MultiplayerModulePlayerFragment";

    private ImageView mBackground;
    private NumberPicker mPlayersPicker;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new MultiplayerModulePlayerFragment();

        Bundle args = new Bundle();
        args.putParcelable(STATE_MODULE, module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_multiplayer_module_player, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = (ImageView) view.findViewById(R.id.background);
        mPlayersPicker = (NumberPicker) view.findViewById(R.id.players_picker);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        // The animator is created before the null-module check, so onClick and onDestroy can
        // release it either way; it only starts when a module is present.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinue.setOnClickListener(this);

        if (mModule == null) {
            return;
        }

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource resource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(this.getActivity(), resource, mBackground);
        }

        // The picker value chooses the plural form and also fills the template's format argument;
        // for example, 3 selects the quantity form for 3 and inserts 3. Resources are captured
        // once when the formatter is created.
        mPlayersPicker.setFormatter(new NumberPicker.Formatter() {
            Resources res = getResources();
            @Override
            public String format(int value) {
                return res.getQuantityString(R.plurals.multiplayer_module_players_template, value, value);
            }
        });

        // The picker keeps its own starting value when no session exists.
        if (SessionProvider.getInstance() != null) {
            mPlayersPicker.setValue(SessionProvider.getInstance().people);
        }
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.message));
        Theme.getInstance().apply(mPlayersPicker);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onDestroy() {
        // The animator is released before the base teardown, which stops the players and handler.
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // This fragment is the listener only for the continue button; other ids fall through with
        // no effect.
        switch (view.getId()) {
            case R.id.fab_continue:
                if (mFabContinueAnimator != null) {
                    mFabContinueAnimator.release();
                }
                launchModule();
                break;
        }
    }

    /**
     * Pending handler posts are cancelled, since this fragment is about to be replaced. The picker
     * value read here is the count passed to the new fragment.
     */
    private void launchModule() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        int players = mPlayersPicker.getValue();

        ModuleFragment playerFragment = null;
        // Only the types level, shake_contest and slasher map to a fragment; any other type leaves
        // playerFragment null.
        if ("level".equals(mModule.type)) {
            playerFragment = QRCodeHuntLevelModuleFragment.newInstance(mModule, players);
        }
        else if ("shake_contest".equals(mModule.type)) {
            playerFragment = ShakeContestModuleFragment.newInstance(mModule, players);
        }
        else if ("slasher".equals(mModule.type)) {
            playerFragment = SlasherModuleFragment.newInstance(mModule, players);
        }

        // commitAllowingStateLoss lets the swap go ahead even after state has been saved, and
        // addToBackStack(null) keeps this picker reachable with back. Exceptions from the
        // transaction are logged rather than thrown.
        try {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, playerFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        catch (Exception ex) {
            Log.e(TAG, "Error loading module fragment", ex);
        }
    }
}
