package net.melvirix.android.jade.ui.widgets.expandable;

/**
 * An ExpandableLayoutListener whose methods do nothing, to override only the ones needed.
 */
public class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {
    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
    }
}
