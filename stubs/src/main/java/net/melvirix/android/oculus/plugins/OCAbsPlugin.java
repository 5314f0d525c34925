// Stand-in for the 360° renderer's plugin base: something added to the scene.
package net.melvirix.android.oculus.plugins;

import net.melvirix.android.oculus.Oculus;

/**
 * A scene element; Oculus attaches it on add and detaches it on remove or destroy.
 */
public abstract class OCAbsPlugin {
    private Oculus mOculus;

    public void onAttach(Oculus oculus) {
        mOculus = oculus;
    }

    public void onDetach() {
        mOculus = null;
    }

    /** Redraws the scene this plugin is part of, from any thread. */
    protected void requestRedraw() {
        Oculus oculus = mOculus;
        if (oculus != null) {
            oculus.requestRedraw();
        }
    }
}
