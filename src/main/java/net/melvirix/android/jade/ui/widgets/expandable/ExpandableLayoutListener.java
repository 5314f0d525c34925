package net.melvirix.android.jade.ui.widgets.expandable;

/**
 * Told when an ExpandableLinearLayout starts and ends opening or closing.
 */
public interface ExpandableLayoutListener {
    void onPreOpen();

    void onPreClose();

    void onOpened();

    void onClosed();
}
