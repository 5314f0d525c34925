// Stand-in for Google Play services' BitmapDescriptor: names the image of a marker or overlay.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image given by file path, bitmap or resource id; made by {@link BitmapDescriptorFactory}. The
 * stand-in map draws nothing, so the image is only kept.
 */
public final class BitmapDescriptor {

    final String mPath;
    final Bitmap mBitmap;
    final int mResourceId;

    BitmapDescriptor(String path, Bitmap bitmap, int resourceId) {
        mPath = path;
        mBitmap = bitmap;
        mResourceId = resourceId;
    }
}
