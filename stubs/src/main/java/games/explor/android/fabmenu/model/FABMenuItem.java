// Stand-in for the FAB menu library's item model.
package games.explor.android.fabmenu.model;

import android.graphics.drawable.Drawable;

/**
 * One entry of a FAB menu: the id reported on selection, a title and an icon.
 */
public class FABMenuItem {
    private final int mId;
    private final String mTitle;
    private Drawable mIconDrawable;

    public FABMenuItem(int id, String title, Drawable iconDrawable) {
        mId = id;
        mTitle = title;
        mIconDrawable = iconDrawable;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    /** Shown from the next time the menu opens. */
    public void setIconDrawable(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
    }
}
