package net.melvirix.android.jade.game.engine;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide bus between game models and their screens. Events are delivered synchronously, on
 * the sender's thread, to every registered listener; a failing listener is logged and the others
 * still get the event.
 */
public class EventBus {

    private static final String TAG = "EventBus";

    private static EventBus sInstance;

    private final List<EventBusListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized EventBus getInstance() {
        if (sInstance == null) {
            sInstance = new EventBus();
        }
        return sInstance;
    }

    public void register(EventBusListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public void sendEvent(int event) {
        sendEvent(event, null);
    }

    public void sendEvent(int event, Object args) {
        for (EventBusListener listener : mListeners) {
            try {
                listener.onEventReceived(event, args);
            } catch (Exception e) {
                Log.e(TAG, "Error delivering event " + event, e);
            }
        }
    }

    /**
     * Receives the events sent on the bus.
     */
    public interface EventBusListener {

        void onEventReceived(int event, Object args);
    }
}
