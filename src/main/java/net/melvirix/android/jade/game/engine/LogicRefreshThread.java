/*
 * Steps a game on a daemon thread. startHandler sets the game and lets the loop run, and
 * stopHandler parks the loop in a wait that wakes every second or on notify. The loop ends when
 * the thread is interrupted or the weakly held game has been collected. Each step passes the
 * milliseconds since the previous step, capped at 100, then sleeps for the rest of a 16 ms step.
 */
package net.melvirix.android.jade.game.engine;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Background thread stepping a {@link GameLoop} about 60 times a second while a handler is
 * started. The game is held weakly: the thread ends once the game is gone.
 */
public class LogicRefreshThread extends Thread {

    private static final String TAG = "LogicRefreshThread";

    private static final long STEP_MS = 16;
    private static final long IDLE_WAIT_MS = 1000;
    /**
     * Longest step handed to the game, so that a stall does not make actors jump.
     */
    private static final long MAX_DELTA_MS = 100;

    private final Object mLock = new Object();
    private WeakReference<GameLoop> mGameLoop = new WeakReference<>(null);
    private boolean mRunning;
    private boolean mStarted;

    public LogicRefreshThread() {
        super(TAG);
        setDaemon(true);
    }

    public void startHandler(GameLoop gameLoop) {
        synchronized (mLock) {
            mGameLoop = new WeakReference<>(gameLoop);
            mRunning = true;
            mStarted = true;
            mLock.notifyAll();
        }
    }

    public void stopHandler() {
        synchronized (mLock) {
            mRunning = false;
            mLock.notifyAll();
        }
    }

    @Override
    public void run() {
        long last = System.currentTimeMillis();
        while (!isInterrupted()) {
            GameLoop gameLoop;
            synchronized (mLock) {
                try {
                    while (!mRunning) {
                        // Before the first startHandler the loop only waits; once a game has been
                        // given and collected, the thread ends instead of idling.
                        if (mStarted && mGameLoop.get() == null) {
                            return;
                        }
                        mLock.wait(IDLE_WAIT_MS);
                        // Resetting the clock after each wait keeps paused time out of the next
                        // delta.
                        last = System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                gameLoop = mGameLoop.get();
            }
            if (gameLoop == null) {
                return;
            }

            long now = System.currentTimeMillis();
            try {
                gameLoop.update(Math.min(now - last, MAX_DELTA_MS));
            } catch (Exception e) {
                Log.e(TAG, "Error updating game", e);
            }
            last = now;
            // Drops the strong reference before sleeping so the game can still be collected
            // between steps.
            gameLoop = null;

            try {
                // Sleeps for the rest of the 16 ms step, at least 1 ms: an update taking 10 ms
                // leaves a 6 ms sleep, and one taking 20 ms leaves 1 ms.
                Thread.sleep(Math.max(1, STEP_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
