/*
 * Keeps one shared set of colours and picture ids for the current experience and paints views with
 * them. init resets everything to the app's resource colours and clears the picture ids.
 * loadColors and loadRes then overlay the experience's theme maps, and each call sets its own
 * initialized flag. The apply methods read the current fields when they are called, so views
 * themed before a load keep the old colours until they are themed again. The two static loaders
 * fetch pictures through DataProvider and ResourceLoader and leave the layout's picture in place
 * when nothing is found.
 */
package net.melvirix.android.jade.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Strings;

import java.util.HashMap;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;

/**
 * The colours and pictures of the current experience (its theme's "colors" and "assets"), falling
 * back to the app's own colours, and their application to the views of the screens.
 */
public class Theme {

    private static final String TAG = Theme.class.getSimpleName();

    private static Theme sInstance;

    public int colorPrimary;
    public int colorPrimaryLight;
    public int colorPrimaryTransparent;
    public int colorAccent;
    public int colorAccentDark;
    public int colorConfirm;
    public int colorError;
    public int colorDialogText;
    public int colorDialogBackground;
    public int colorAdventureBackground;
    /**
     * False after init and true after any loadColors call, including one given a null map.
     */
    public boolean colorsInitialized;

    /**
     * Ids of experience resources; null keeps the picture of the layout.
     */
    public String resIconMenu;
    public String resMapMarker;
    public String resMapLocationMarker;
    public String resMapCheckedMarker;
    public String resBanner;
    public String resCompassBackground;
    public String resCompassCover;
    public String resCompassNeedle;
    public String resPointCheckBackground;
    public String resPointCheckCluesNormal;
    public String resPointCheckCluesPressed;
    public String resPointCheckFoundNormal;
    public String resPointCheckFoundPressed;
    public String resAdventureTimerIcon;
    public String resAdventureScoreIcon;
    public String resAdventurePointIcon;
    public String resAdventureProgressBackground;
    /**
     * False after init and true after any loadRes call.
     */
    public boolean resInitialized;

    public static Theme getInstance() {
        // Created on the first call and then shared by every caller, so all screens read the same
        // colours.
        if (sInstance == null) {
            sInstance = new Theme();
        }
        return sInstance;
    }

    /**
     * Back to the app's colours and the layouts' pictures, until the next loadColors/loadRes.
     */
    public void init(Context context) {
        colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
        colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
        colorConfirm = ContextCompat.getColor(context, R.color.theme_confirm);
        colorError = ContextCompat.getColor(context, R.color.theme_error);
        colorDialogText = ContextCompat.getColor(context, R.color.theme_dialog_text);
        colorDialogBackground = ContextCompat.getColor(context, R.color.theme_dialog_background);
        colorAdventureBackground = ContextCompat.getColor(context, R.color.theme_adventure_background);
        // Derived shades are computed from the resource primary and accent colours, so they are
        // valid even if no experience colours are ever loaded.
        deriveColors();
        colorsInitialized = false;

        // An empty map makes every get return null, which clears all picture ids. loadRes sets
        // resInitialized to true, so the flag has to be reset after this call.
        loadRes(new HashMap<>());
        resInitialized = false;
    }

    /**
     * Colours are "#RRGGBB" or "#AARRGGBB"; the light, transparent and dark shades follow the
     * primary and accent colours unless given. An unreadable colour is skipped.
     */
    public void loadColors(HashMap<String, String> colors) {
        if (colors != null) {
            // Primary and accent are read before deriveColors, so the derived shades follow the
            // new base colours. The explicit shades are read after it, so a given "primary_light"
            // overrides the derived one. A missing key keeps the earlier value.
            colorPrimary = parse(colors.get("primary"), colorPrimary);
            colorAccent = parse(colors.get("accent"), colorAccent);
            deriveColors();
            colorPrimaryLight = parse(colors.get("primary_light"), colorPrimaryLight);
            colorPrimaryTransparent = parse(colors.get("primary_transparent"), colorPrimaryTransparent);
            colorAccentDark = parse(colors.get("accent_dark"), colorAccentDark);
            colorConfirm = parse(colors.get("confirm"), colorConfirm);
            colorError = parse(colors.get("error"), colorError);
            colorDialogText = parse(colors.get("dialog_text"), colorDialogText);
            colorDialogBackground = parse(colors.get("dialog_background"), colorDialogBackground);
            colorAdventureBackground = parse(colors.get("adventure_background"), colorAdventureBackground);
        }
        colorsInitialized = true;
    }

    public void loadRes(HashMap<String, String> assets) {
        if (assets != null) {
            // Unlike loadColors, a missing key here sets the field to null rather than keeping the
            // old id. Each call therefore replaces the whole set, and a null map leaves every
            // field as it was.
            resIconMenu = assets.get("icon_menu");
            resMapMarker = assets.get("map_marker");
            resMapLocationMarker = assets.get("map_location_marker");
            resMapCheckedMarker = assets.get("map_checked_marker");
            resBanner = assets.get("banner");
            resCompassBackground = assets.get("compass_background");
            resCompassCover = assets.get("compass_cover");
            resCompassNeedle = assets.get("compass_needle");
            resPointCheckBackground = assets.get("point_check_background");
            resPointCheckCluesNormal = assets.get("point_check_clues_normal");
            resPointCheckCluesPressed = assets.get("point_check_clues_pressed");
            resPointCheckFoundNormal = assets.get("point_check_found_normal");
            resPointCheckFoundPressed = assets.get("point_check_found_pressed");
            resAdventureTimerIcon = assets.get("adventure_timer_icon");
            resAdventureScoreIcon = assets.get("adventure_score_icon");
            resAdventurePointIcon = assets.get("adventure_point_icon");
            resAdventureProgressBackground = assets.get("adventure_progress_background");
        }
        resInitialized = true;
    }

    private void deriveColors() {
        // blendARGB moves each channel the given fraction toward the second colour. Black primary
        // gives 0 × 0.6 + 255 × 0.4 = 102, which is #666666. An accent channel of 200 darkened by
        // 25% becomes 150. The transparent primary keeps the RGB and sets alpha 0xAA (170 of 255).
        colorPrimaryLight = ColorUtils.blendARGB(colorPrimary, Color.WHITE, 0.4f);
        colorPrimaryTransparent = ColorUtils.setAlphaComponent(colorPrimary, 0xAA);
        colorAccentDark = ColorUtils.blendARGB(colorAccent, Color.BLACK, 0.25f);
    }

    private static int parse(String color, int fallback) {
        // Null or empty means "not given" and keeps the fallback. Color.parseColor throws
        // IllegalArgumentException for text it cannot read, so that case also keeps the fallback
        // and only logs a warning.
        if (Strings.isNullOrEmpty(color)) return fallback;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unreadable theme colour " + color);
            return fallback;
        }
    }

    /**
     * The status bar takes a darker primary colour.
     */
    public void apply(AppCompatActivity activity) {
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep their status
        // bar. The colour is the primary blended 20% toward black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ColorUtils.blendARGB(colorPrimary, Color.BLACK, 0.2f));
        }
    }

    public void apply(CardView card) {
        if (card != null) card.setCardBackgroundColor(colorDialogBackground);
    }

    public void apply(FloatingActionButton fab) {
        applyColor(fab, colorAccent);
    }

    public void applyPrimary(FloatingActionButton fab) {
        applyColor(fab, colorPrimary);
    }

    public void applyColor(FloatingActionButton fab, int color) {
        // A null button is skipped, so callers may pass a view that a layout does not contain.
        if (fab != null) fab.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Plain texts and buttons take the primary colour, check boxes and toggles the accent colour
     * when checked, edit texts an accent underline.
     */
    public void apply(TextView view) {
        if (view == null) return;
        // Every kind of text view gets accent links. The branches below then differ by type.
        view.setLinkTextColor(colorAccent);
        // The CompoundButton test comes first, so check boxes, switches and toggles never reach
        // the plain-text branch and keep their own text colour. ToggleButton is a CompoundButton,
        // so it gets both the button tint and the background tint.
        if (view instanceof CompoundButton) {
            ColorStateList states = checkStates(android.R.attr.state_checked);
            CompoundButtonCompat.setButtonTintList((CompoundButton) view, states);
            if (view instanceof ToggleButton) ViewCompat.setBackgroundTintList(view, states);
        } else if (view instanceof EditText) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(colorAccent));
        } else {
            // Plain TextViews and ordinary Buttons take the primary colour.
            view.setTextColor(colorPrimary);
        }
    }

    public void applyAccent(TextView view) {
        if (view != null) view.setTextColor(colorAccent);
    }

    public void applyForCardviewText(TextView view) {
        if (view == null) return;
        // Text inside cards uses the dialog text colour, which goes with colorDialogBackground on
        // the cards.
        view.setTextColor(colorDialogText);
        view.setLinkTextColor(colorAccent);
    }

    /**
     * A button shown over a picture or a coloured background.
     */
    public void applyOnBackground(Button button) {
        if (button == null) return;
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(colorPrimary));
        button.setTextColor(Color.WHITE);
    }

    /**
     * Progress bars, seek bars and rating bars.
     */
    public void apply(ProgressBar bar) {
        applyProgressColor(bar, colorAccent);
    }

    public void applyErrorColor(ProgressBar bar) {
        applyProgressColor(bar, colorError);
    }

    private void applyProgressColor(ProgressBar bar, int color) {
        if (bar == null) return;
        ColorStateList tint = ColorStateList.valueOf(color);
        bar.setProgressTintList(tint);
        bar.setIndeterminateTintList(tint);
        // SeekBar and RatingBar are AbsSeekBars, so only they have a thumb to tint. Plain progress
        // bars get just the progress and indeterminate tints.
        if (bar instanceof AbsSeekBar) ((AbsSeekBar) bar).setThumbTintList(tint);
    }

    /**
     * The timer's arc takes the accent colour.
     */
    public void apply(CircleTimerView view) {
        if (view != null) view.setColor(colorAccent);
    }

    /**
     * Any other view: its background takes the primary colour.
     */
    public void apply(View view) {
        if (view != null) ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(colorPrimary));
    }

    /**
     * A selectable item: accent background when selected.
     */
    public void applyCheckStates(View view) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorAccent));
        // A StateListDrawable uses the first state that matches. The empty default must therefore
        // be added after the selected state, or it would match every time.
        background.addState(new int[]{}, new ColorDrawable(colorDialogBackground));
        view.setBackground(background);
    }

    /**
     * The veil laid over a module while it asks for confirmation.
     */
    public void applyForModuleConfirmation(View view) {
        if (view != null) view.setBackgroundColor(colorPrimaryTransparent);
    }

    public void applyTint(ImageView view) {
        if (view != null) ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(colorPrimary));
    }

    public void applyTint(Drawable drawable) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        if (drawable != null) DrawableCompat.setTint(drawable.mutate(), colorPrimary);
    }

    private ColorStateList checkStates(int state) {
        // Matching runs in array order: a view in the given state takes the accent colour, and any
        // other view falls through to the empty set and takes the dialog text colour.
        return new ColorStateList(new int[][]{{state}, {}}, new int[]{colorAccent, colorDialogText});
    }

    /**
     * Shows a theme picture in the view; without one the layout's picture stays.
     */
    public static void loadPictureResource(Context context, String resourceId, ImageView view) {
        // A null or empty id loads nothing and leaves the view as the layout set it.
        if (!Strings.isNullOrEmpty(resourceId)) {
            ResourceLoader.loadPictureResource(context, DataProvider.getResource(resourceId), view);
        }
    }

    /**
     * Shows one picture normally and the other while pressed, once both are loaded; without them
     * the layout's pictures stay.
     */
    public static void loadPictureStates(final Context context, String normalId, String pressedId, final ImageView view) {
        String normalUrl = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(normalId));
        final String pressedUrl = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(pressedId));
        // Both pictures must resolve. With only one, the view keeps its layout picture rather than
        // showing a half-set state list.
        if (normalUrl == null || pressedUrl == null) return;
        ResourceLoader.loadBitmap(context, normalUrl).setCallback((e, normal) -> {
            if (e != null) {
                Log.e(TAG, "Error occurred loading picture state", e);
                return;
            }
            // The pressed picture is requested only after the normal one has loaded, so both
            // bitmaps are in hand when the drawable is built. An error in either load logs and
            // leaves the view unchanged.
            ResourceLoader.loadBitmap(context, pressedUrl).setCallback((ex, pressed) -> {
                if (ex != null) {
                    Log.e(TAG, "Error occurred loading picture state", ex);
                    return;
                }
                StateListDrawable states = new StateListDrawable();
                // The pressed state is added before the empty default, because the first matching
                // state wins.
                states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), pressed));
                states.addState(new int[]{}, new BitmapDrawable(context.getResources(), normal));
                view.setImageDrawable(states);
            });
        });
    }
}
