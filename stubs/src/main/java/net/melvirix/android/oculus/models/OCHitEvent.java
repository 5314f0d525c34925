// Stand-in for the 360° renderer's pick result.
package net.melvirix.android.oculus.models;

import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;

/**
 * One pick: the ray through the picked point and the hotspot it hit (null when it hit none).
 */
public class OCHitEvent {
    private final OCSimpleHotspot mHotspot;
    private final OCRay mRay;

    public OCHitEvent(OCSimpleHotspot hotspot, OCRay ray) {
        mHotspot = hotspot;
        mRay = ray;
    }

    public OCSimpleHotspot getHotspot() {
        return mHotspot;
    }

    public OCRay getRay() {
        return mRay;
    }
}
