// Stand-in for the 360° renderer's widget hotspot: an image hotspot that changes image under gaze.
package net.melvirix.android.oculus.plugins;

import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;

/**
 * Shows the builder's normal status image, and its focused status image while gazed at.
 */
public class OCWidgetPlugin extends OCSimpleHotspot {
    private final int mStatusNormal, mStatusFocused;

    public OCWidgetPlugin(OCHotspotBuilder builder) {
        super(builder);
        mStatusNormal = builder.statusNormal;
        mStatusFocused = builder.statusFocused;
    }

    @Override
    protected int getStatus() {
        return isEyeFocused() ? mStatusFocused : mStatusNormal;
    }
}
