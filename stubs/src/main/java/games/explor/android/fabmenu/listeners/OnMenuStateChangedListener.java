// Stand-in for the FAB menu library's open/close listener.
package games.explor.android.fabmenu.listeners;

/**
 * Told when a FAB menu opens or closes.
 */
public interface OnMenuStateChangedListener {
    void onExpand();

    void onCollapse();
}
