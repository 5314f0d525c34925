package net.melvirix.android.jade.util;

import android.content.Context;
import android.util.Log;

import net.melvirix.android.jade.provider.SessionProvider;

/**
 * Default handler for uncaught exceptions: logs the crash with the crash keys and reports it as a
 * fatal exception event of the current session, then hands it to the handler it replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ExceptionHandler.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public ExceptionHandler(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A second install (a new Application in the same process) does not chain twice.
        if (previous instanceof ExceptionHandler) previous = ((ExceptionHandler) previous).mDefaultHandler;
        mDefaultHandler = previous;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Fatal exception in " + thread.getName() + " " + CrashlyticsManager.describeKeys(), throwable);
        SessionProvider.reportExceptionEvent(throwable.getMessage(), throwable, true);
        if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, throwable);
    }
}
