/*
 * Shows a module whose content is Markdown text on a themed card over an optional background
 * image, with a button that moves on to the next module. The base ModuleFragment restores the
 * module in onCreate and sets up the players in its onViewCreated. This class then resolves
 * gravity defaults, places the card, renders the text and applies the colours. Theme styling runs
 * before the module's own colours, so the module values are set last. When no module is present,
 * only the continue button is wired up.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class MarkdownModuleFragment extends ModuleFragment<MarkdownModule> {

    private static final String TAG = "MarkdownModuleFragment";

    private ImageView mBackground;
    private CardView mCard;
    private TextView mTextView;
    private FloatingActionButton mFabContinue;

    /**
     * The module travels in the fragment arguments under STATE_MODULE, which the base onCreate
     * reads back into mModule.
     */
    public static ModuleFragment newInstance(Module module) {
        ModuleFragment fragment = new MarkdownModuleFragment();

        Bundle args = new Bundle();
        args.putParcelable(STATE_MODULE, module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_markdown_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        mCard = view.findViewById(R.id.text_container);
        mTextView = view.findViewById(R.id.text);
        mFabContinue = view.findViewById(R.id.fab_continue);
        // The listener is attached before the null-module check, so the button still advances even
        // when no module could be restored.
        mFabContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextModule();
            }
        });

        // Everything after this dereferences mModule; without a module the screen keeps its
        // inflated defaults.
        if (mModule == null) {
            return;
        }

        // playMusic reads mModule.music, so it has to come after the null check; music only starts
        // when the module names a track, and it loops.
        playMusic();

        // The image is cleared first, so a module without a background shows no leftover bitmap.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mModule.background)) {
            Resource resource = DataProvider.getResource(mModule.background);
            ResourceLoader.loadPictureResource(this.getActivity(), resource, mBackground);
        }

        // Runs before the explicit text and card colours below, so those later setters are the
        // last to touch those colours.
        applyTheme();

        // An axis left unset defaults to START horizontally and TOP vertically. For example,
        // CENTER_VERTICAL alone has no horizontal bits, so it becomes CENTER_VERTICAL|START.
        // CENTER already has bits on both axes and is left unchanged.
        int textAlignment = mModule.getAlignment();
        if ((textAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.NO_GRAVITY) {
            textAlignment = textAlignment | Gravity.START;
        }
        if ((textAlignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.NO_GRAVITY) {
            textAlignment = textAlignment | Gravity.TOP;
        }
        // The same defaults apply to the card's position, which becomes its gravity inside the
        // CoordinatorLayout parent; the cast assumes the card sits directly in one.
        int textPosition = mModule.getPosition();
        if ((textPosition & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.NO_GRAVITY) {
            textPosition = textPosition | Gravity.START;
        }
        if ((textPosition & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.NO_GRAVITY) {
            textPosition = textPosition | Gravity.TOP;
        }
        // The root view's layout direction is copied to the text view, so START in the text
        // gravity resolves to the same side as the card position; in a right-to-left layout START
        // is the right edge.
        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mCard.getLayoutParams();
        params.gravity = textPosition;
        mCard.setLayoutParams(params);

        ViewCompat.setLayoutDirection(mTextView, layoutDirection);

        MarkdownUtils.applyMarkdown(mTextView, mModule.code);
        // Sets the text view as clickable for links to work
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The theme colour is the default. A module colour replaces it only when Color.parseColor
        // accepts the string; a malformed value is logged and the theme colour is kept.
        int textColor = Theme.getInstance().colorDialogText;
        if (!Strings.isNullOrEmpty(mModule.textColor)) {
            try {
                textColor = Color.parseColor(mModule.textColor);
            }
            catch (Exception ex) {
                Log.e(TAG, "Error occurred parsing dialog text color", ex);
            }
        }
        mTextView.setTextColor(textColor);
        mTextView.setGravity(textAlignment);

        // Same fallback rule for the card background: the theme colour unless the module supplies
        // a parseable colour string.
        int cardColor = Theme.getInstance().colorDialogBackground;
        if (!Strings.isNullOrEmpty(mModule.backgroundColor)) {
            try {
                cardColor = Color.parseColor(mModule.backgroundColor);
            }
            catch (Exception ex) {
                Log.e(TAG, "Error occurred parsing dialog text color", ex);
            }
        }
        mCard.setCardBackgroundColor(cardColor);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply(mFabContinue);
    }
}
