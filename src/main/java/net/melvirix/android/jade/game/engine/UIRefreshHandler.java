package net.melvirix.android.jade.game.engine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Redraws a game view on the main thread about 60 times a second while started. It stops by
 * itself once the view has left its window.
 */
public class UIRefreshHandler extends Handler {

    private static final long FRAME_MS = 16;

    private View mView;
    private boolean mWasAttached;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            View view = mView;
            if (view == null) {
                return;
            }
            if (view.isAttachedToWindow()) {
                mWasAttached = true;
                view.invalidate();
            } else if (mWasAttached) {
                stop();
                return;
            }
            postDelayed(this, FRAME_MS);
        }
    };

    public UIRefreshHandler() {
        super(Looper.getMainLooper());
    }

    public void start(View view) {
        removeCallbacks(mRefresh);
        mView = view;
        mWasAttached = false;
        if (view != null) {
            post(mRefresh);
        }
    }

    public void stop() {
        removeCallbacks(mRefresh);
        mView = null;
    }
}
