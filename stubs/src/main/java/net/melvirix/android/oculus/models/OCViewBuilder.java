// Stand-in for the 360° renderer's view hotspot builder.
package net.melvirix.android.oculus.models;

import android.view.View;

/**
 * Collects what a view hotspot needs: the Android view with the pixel size it is drawn at, its
 * size in scene units, tag and position.
 */
public class OCViewBuilder {
    public View view;
    public int pixelWidth, pixelHeight;
    public float width = 1, height = 1;
    public String tag;
    public OCPosition position = OCPosition.newInstance();

    public static OCViewBuilder create() {
        return new OCViewBuilder();
    }

    public OCViewBuilder provider(View view, int pixelWidth, int pixelHeight) {
        this.view = view;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        return this;
    }

    public OCViewBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public OCViewBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public OCViewBuilder position(OCPosition position) {
        this.position = position;
        return this;
    }
}
