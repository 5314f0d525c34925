// Stand-in for the FAB menu library's menu view: a small working replacement.
package games.explor.android.fabmenu.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import games.explor.android.fabmenu.listeners.OnFABMenuSelectedListener;
import games.explor.android.fabmenu.listeners.OnMenuStateChangedListener;
import games.explor.android.fabmenu.model.FABMenuItem;

/**
 * An overlay bound to an anchor button: tapping the anchor opens a column of labelled items
 * just above it over a dimmed background. Tapping an item reports it and closes the menu;
 * tapping the background closes it. While closed, the overlay lets touches through.
 */
public class FABMenu extends FrameLayout {
    private static final int SCRIM_COLOR = 0x66000000;

    private final LinearLayout mItemsLayout;
    private final List<FABMenuItem> mItems = new ArrayList<>();
    private View mAnchor;
    private int mMenuBackgroundColor = Color.WHITE;
    private boolean mShowing;
    private OnFABMenuSelectedListener mSelectedListener;
    private OnMenuStateChangedListener mStateListener;

    public FABMenu(Context context) {
        this(context, null);
    }

    public FABMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        mItemsLayout.setGravity(Gravity.END);
        mItemsLayout.setVisibility(GONE);
        addView(mItemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setOnClickListener(v -> closeMenu());
        setClickable(false);
    }

    public void setOnFABMenuSelectedListener(OnFABMenuSelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setOnMenuStateChangedListener(OnMenuStateChangedListener listener) {
        mStateListener = listener;
    }

    public void setMenuItems(ArrayList<FABMenuItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        if (mShowing) {
            buildItems();
        }
    }

    /** Tapping the anchor toggles the menu. */
    public void bindAnchorView(View anchor) {
        mAnchor = anchor;
        anchor.setOnClickListener(v -> {
            if (mShowing) {
                closeMenu();
            } else {
                openMenu();
            }
        });
    }

    /** The colour of the items' icon circles. */
    public void setMenuBackgroundColor(int color) {
        mMenuBackgroundColor = color;
        if (mShowing) {
            buildItems();
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void openMenu() {
        if (mShowing || mItems.isEmpty()) return;
        buildItems();
        placeAboveAnchor();
        mItemsLayout.setVisibility(VISIBLE);
        setBackgroundColor(SCRIM_COLOR);
        setClickable(true);
        mShowing = true;
        if (mStateListener != null) {
            mStateListener.onExpand();
        }
    }

    public void closeMenu() {
        if (!mShowing) return;
        mItemsLayout.setVisibility(GONE);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        mShowing = false;
        if (mStateListener != null) {
            mStateListener.onCollapse();
        }
    }

    private void buildItems() {
        mItemsLayout.removeAllViews();
        for (final FABMenuItem item : mItems) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            label.setTextColor(Color.BLACK);
            label.setPadding(dp(8), dp(4), dp(8), dp(4));
            label.setBackground(shape(GradientDrawable.RECTANGLE, Color.WHITE));
            row.addView(label);

            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIconDrawable());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setPadding(dp(8), dp(8), dp(8), dp(8));
            icon.setBackground(shape(GradientDrawable.OVAL, mMenuBackgroundColor));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            iconParams.setMarginStart(dp(12));
            row.addView(icon, iconParams);

            row.setOnClickListener(v -> {
                if (mSelectedListener != null) {
                    mSelectedListener.onMenuItemSelected(v, item.getId());
                }
                closeMenu();
            });
            mItemsLayout.addView(row);
        }
    }

    /** Lines the column's end up with the anchor's end, its bottom with the anchor's top. */
    private void placeAboveAnchor() {
        LayoutParams params = (LayoutParams) mItemsLayout.getLayoutParams();
        if (mAnchor != null && mAnchor.getWidth() > 0 && getWidth() > 0) {
            int[] menu = new int[2];
            int[] anchor = new int[2];
            getLocationInWindow(menu);
            mAnchor.getLocationInWindow(anchor);
            int anchorLeft = anchor[0] - menu[0];
            int anchorTop = anchor[1] - menu[1];
            params.rightMargin = Math.max(0, getWidth() - anchorLeft - mAnchor.getWidth());
            params.bottomMargin = Math.max(0, getHeight() - anchorTop);
        } else {
            params.rightMargin = dp(16);
            params.bottomMargin = dp(88);
        }
        mItemsLayout.setLayoutParams(params);
    }

    private GradientDrawable shape(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(dp(4));
        return drawable;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
