/*
 * Game modules share this base class for loading, running and tearing down a game. loadGame waits
 * 100 ms on the main looper and then runs three hooks in order: a first pass on the UI thread, a
 * second on an AsyncTask background thread and a final pass on the UI thread. Every pass is
 * skipped once the fragment has no activity. startHandlers creates the logic thread and UI refresh
 * handler. pause and resume stop and start the logic thread. A resume requested before those exist
 * is remembered and replayed by startHandlers. onDestroyView cancels pending loading and clears
 * the shared event bus listeners and sprite cache.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.GameLoop;
import net.melvirix.android.jade.game.engine.LogicRefreshThread;
import net.melvirix.android.jade.game.engine.UIRefreshHandler;

abstract class GameModuleFragment<E extends net.melvirix.android.jade.models.modules.Module> extends ModuleFragment<E> implements GameLoop {

    private static final String TAG = "GameModuleFragment";

    /**
     * 256*1024*1024 = 268,435,456 bytes; less available memory than this forces animated sprites
     * to a sample size of 2.
     */
    private static final int AVAILABLE_MEMORY_REQUIRED = 256*1024*1024; // in bytes

    protected LogicRefreshThread logicRefreshThread;
    protected UIRefreshHandler uiRefreshHandler;

    /**
     * Set when resume() is called before startHandlers has created the handlers; startHandlers
     * then calls resume itself.
     */
    protected boolean resumeAfterLoading;
    protected boolean isFinishedLoading = false;

    protected boolean isPaused = false;
    public boolean isDestroyed = false;

    private AsyncTask<Void, Void, Void> asyncLoadGameTask;

    /**
     * Bound to the main looper so the delayed load runs on the UI thread, and kept as a field so
     * onDestroyView can remove it before it fires.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onDestroyView() {
        isDestroyed = true;
        // Drop a delayed loading start that has not run yet
        loadHandler.removeCallbacksAndMessages(null);
        // Cancel background loading task
        if (asyncLoadGameTask != null) {
            asyncLoadGameTask.cancel(true);
        }

        EventBus.getInstance().clearListeners();
        AnimatedSprite.clearCache();
        onDestroyHelper();

        super.onDestroyView();
    }

    protected void onDestroyHelper() {

    }

    /**
     * uiRefreshHandler and logicRefreshThread are created together in startHandlers, so a non-null
     * handler means the thread exists too.
     */
    protected void pause() {
        isPaused = true;
        if (uiRefreshHandler != null) {
            logicRefreshThread.stopHandler();
            uiRefreshHandler.stop();
        }
    }

    protected void resume() {
        if (uiRefreshHandler == null) {
            resumeAfterLoading = true;
        } else {
            logicRefreshThread.startHandler(this);
        }

        isPaused = false;
    }

    public final void loadGame() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // For example, 200 MB available sets the size to 2, and a previous size of 4 is lowered to
        // 2; 400 MB with a previous size of 1 leaves it unchanged.
        if (mi.availMem < AVAILABLE_MEMORY_REQUIRED || AnimatedSprite.lastUsedSampleSize > 2) {
            // low memory or a sample size above 2 already in use: use a sample size of 2 for animated sprites
            AnimatedSprite.lastUsedSampleSize = 2;
        }

        // Load in three passes after a short delay: UI thread, background thread, then UI thread again
        // Every pass first checks getActivity(), so loading stops once the fragment is detached.
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    firstPassLoadOnUiThread();

                    asyncLoadGameTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (getActivity() != null) {
                                secondPassLoadOnBackgroundThread();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (getActivity() != null) {
                                finalPassLoadOnUiThread();
                            }
                        }
                    };
                    asyncLoadGameTask.execute();
                }
            }
        }, 100);
    }

    protected void firstPassLoadOnUiThread() {

    }

    /**
     * Subclasses that call super start their background load with an empty listener list on the
     * shared EventBus.
     */
    protected void secondPassLoadOnBackgroundThread() {
        EventBus.getInstance().clearListeners();
    }

    protected void finalPassLoadOnUiThread() {

    }

    /**
     * Subclasses call this when loading completes; it sends the event to EventBus listeners and
     * then sets the flag that isFinishedLoading returns.
     */
    protected void onFinishedLoading() {
        EventBus.getInstance().sendEvent(12);
        isFinishedLoading = true;
    }

    public boolean isFinishedLoading() {
        return isFinishedLoading;
    }

    /**
     * Must run after loading, because resume() only starts the logic thread once uiRefreshHandler
     * exists; the pending-resume check comes last so that thread is already running.
     */
    protected void startHandlers() {
        logicRefreshThread = new LogicRefreshThread();
        logicRefreshThread.start();

        uiRefreshHandler = new UIRefreshHandler();

        System.gc();
        if (resumeAfterLoading) {
            resume();
        }
    }
}
