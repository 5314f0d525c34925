// Stand-in for the 360° renderer's view hotspot: an Android view drawn into a bitmap and placed in the sphere.
package net.melvirix.android.oculus.plugins.hotspot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.melvirix.android.oculus.models.OCViewBuilder;

/**
 * Draws the builder's view at its pixel size. Gaze reaches the view as hover enter/exit events,
 * after which it is drawn again.
 */
public class OCView extends OCSimpleHotspot {
    private final View mView;
    private final int mPixelWidth, mPixelHeight;
    private Bitmap mBitmap;
    private boolean mDirty = true;

    public OCView(OCViewBuilder builder) {
        super(builder.tag, builder.width, builder.height, builder.position);
        mView = builder.view;
        mPixelWidth = builder.pixelWidth;
        mPixelHeight = builder.pixelHeight;
        // Hosted as a renderer would: a view with no parent gets layout params of its pixel size.
        if (mView != null && mView.getLayoutParams() == null) {
            mView.setLayoutParams(new ViewGroup.LayoutParams(mPixelWidth, mPixelHeight));
        }
    }

    /** Must be called on the main thread, as the view is drawn here. */
    @Override
    public Bitmap getBitmap() {
        if (mDirty && mView != null && mPixelWidth > 0 && mPixelHeight > 0) {
            mView.measure(View.MeasureSpec.makeMeasureSpec(mPixelWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(mPixelHeight, View.MeasureSpec.EXACTLY));
            mView.layout(0, 0, mPixelWidth, mPixelHeight);
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(mPixelWidth, mPixelHeight, Bitmap.Config.ARGB_8888);
            }
            mBitmap.eraseColor(0);
            mView.draw(new Canvas(mBitmap));
            mDirty = false;
        }
        return mBitmap;
    }

    @Override
    public void setEyeFocused(boolean focused) {
        if (focused != isEyeFocused() && mView != null) {
            long now = SystemClock.uptimeMillis();
            MotionEvent ev = MotionEvent.obtain(now, now,
                    focused ? MotionEvent.ACTION_HOVER_ENTER : MotionEvent.ACTION_HOVER_EXIT,
                    mPixelWidth / 2f, mPixelHeight / 2f, 0);
            mView.onHoverEvent(ev);
            ev.recycle();
            mDirty = true;
        }
        super.setEyeFocused(focused);
    }

    @Override
    public void onDetach() {
        mBitmap = null;
        mDirty = true;
        super.onDetach();
    }
}
