// Stand-in for the 360° renderer's image hotspot builder.
package net.melvirix.android.oculus.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import net.melvirix.android.oculus.Oculus;

/**
 * Collects what an image hotspot needs: the loader, one image URI per status key, its size in
 * scene units, tag, position and the statuses shown normally and under gaze.
 */
public class OCHotspotBuilder {
    public final Oculus.IImageLoadProvider imageLoadProvider;
    public final Map<Integer, Uri> uris = new TreeMap<>();
    public float width = 1, height = 1;
    public String tag;
    public OCPosition position = OCPosition.newInstance();
    public int statusNormal, statusFocused;

    private OCHotspotBuilder(Oculus.IImageLoadProvider provider) {
        imageLoadProvider = provider;
    }

    public static OCHotspotBuilder create(Oculus.IImageLoadProvider provider) {
        return new OCHotspotBuilder(provider);
    }

    /** The image of status 0 is the given resource of the app. */
    public OCHotspotBuilder provider(Context context, int resId) {
        uris.put(0, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId));
        return this;
    }

    /** A null url leaves that status without an image. */
    public OCHotspotBuilder provider(int key, String url) {
        if (url != null) {
            uris.put(key, Uri.parse(url));
        }
        return this;
    }

    public OCHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public OCHotspotBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public OCHotspotBuilder position(OCPosition position) {
        this.position = position;
        return this;
    }

    public OCHotspotBuilder status(int normal, int focused) {
        statusNormal = normal;
        statusFocused = focused;
        return this;
    }
}
