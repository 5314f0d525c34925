// Stand-in for the 360° renderer's image hotspot: a tagged, pickable image placed in the sphere.
package net.melvirix.android.oculus.plugins.hotspot;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

/**
 * A hotspot of a given size at a position. Its images are asked from the app's loader when it is
 * added; it shows the image of status 0.
 */
public class OCSimpleHotspot extends OCAbsPlugin {
    private final String mTag;
    private final float mWidth, mHeight;
    private final OCPosition mPosition;
    private final Oculus.IImageLoadProvider mLoader;
    private final Map<Integer, Uri> mUris;
    private final Map<Integer, OCBitmapTexture> mTextures = new TreeMap<>();
    private boolean mEyeFocused;

    public OCSimpleHotspot(OCHotspotBuilder builder) {
        mTag = builder.tag;
        mWidth = builder.width;
        mHeight = builder.height;
        mPosition = builder.position;
        mLoader = builder.imageLoadProvider;
        mUris = builder.uris;
    }

    protected OCSimpleHotspot(String tag, float width, float height, OCPosition position) {
        mTag = tag;
        mWidth = width;
        mHeight = height;
        mPosition = position;
        mLoader = null;
        mUris = new TreeMap<>();
    }

    public String getTag() {
        return mTag;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public OCPosition getPosition() {
        return mPosition;
    }

    @Override
    public void onAttach(Oculus oculus) {
        super.onAttach(oculus);
        if (mLoader == null) return;
        for (Map.Entry<Integer, Uri> entry : mUris.entrySet()) {
            OCBitmapTexture texture = new OCBitmapTexture(this::requestRedraw);
            mTextures.put(entry.getKey(), texture);
            mLoader.onProvideBitmap(entry.getValue(), texture.newCallback());
        }
    }

    @Override
    public void onDetach() {
        for (OCBitmapTexture texture : mTextures.values()) {
            texture.release();
        }
        mTextures.clear();
        super.onDetach();
    }

    /** The image shown now, or null while it is not loaded. */
    public Bitmap getBitmap() {
        OCBitmapTexture texture = mTextures.get(getStatus());
        return texture != null ? texture.getBitmap() : null;
    }

    /** The status key whose image is shown. */
    protected int getStatus() {
        return 0;
    }

    public boolean isEyeFocused() {
        return mEyeFocused;
    }

    public void setEyeFocused(boolean focused) {
        mEyeFocused = focused;
        requestRedraw();
    }
}
