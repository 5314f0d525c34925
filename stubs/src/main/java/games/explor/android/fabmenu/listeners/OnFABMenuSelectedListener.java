// Stand-in for the FAB menu library's selection listener.
package games.explor.android.fabmenu.listeners;

import android.view.View;

/**
 * Told which item of a FAB menu was tapped.
 */
public interface OnFABMenuSelectedListener {
    /**
     * @param view the tapped item's view
     * @param id   the id the item was created with
     */
    void onMenuItemSelected(View view, int id);
}
