// Stand-in for the 360° renderer's bitmap texture: keeps the bitmap the app hands over (no GL upload).
package net.melvirix.android.oculus.texture;

import android.graphics.Bitmap;

/**
 * Holds the bitmap delivered through its {@link Callback} and reports each delivery.
 */
public class OCBitmapTexture {

    /**
     * Handed to the app, which delivers the decoded bitmap through it.
     */
    public interface Callback {
        void texture(Bitmap bitmap);

        int getMaxTextureSize();
    }

    /** The largest side this stand-in asks for; it draws on a software canvas. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    private final Runnable mOnLoaded;
    private volatile Bitmap mBitmap;

    public OCBitmapTexture(Runnable onLoaded) {
        mOnLoaded = onLoaded;
    }

    public Callback newCallback() {
        return new Callback() {
            @Override
            public void texture(Bitmap bitmap) {
                mBitmap = bitmap;
                mOnLoaded.run();
            }

            @Override
            public int getMaxTextureSize() {
                return MAX_TEXTURE_SIZE;
            }
        };
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void release() {
        mBitmap = null;
    }
}
