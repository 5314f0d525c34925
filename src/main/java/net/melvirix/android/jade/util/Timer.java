package net.melvirix.android.jade.util;

import android.os.SystemClock;

/**
 * An immutable countdown timer on the elapsed-realtime clock. Each operation returns the timer to
 * keep. A running timer whose time is up counts as expired, and starting an expired timer starts
 * over from its full length.
 */
public final class Timer {

    public enum State {RESET, RUNNING, PAUSED, EXPIRED}

    /** Value of lastStartTime while the timer is not running. */
    private static final long UNUSED = Long.MIN_VALUE;

    private final State mState;
    private final long mLength;
    private final long mTotalLength;
    private final long mLastStartTime;
    private final long mRemainingTime;

    /**
     * @param length        the nominal length in ms
     * @param totalLength   the length the elapsed time is measured against, in ms
     * @param lastStartTime the elapsed realtime of the last start, or Long.MIN_VALUE
     * @param remainingTime the time left at lastStartTime (or now when not running), in ms
     */
    public Timer(State state, long length, long totalLength, long lastStartTime, long remainingTime) {
        mState = state;
        mLength = length;
        mTotalLength = totalLength;
        mLastStartTime = lastStartTime;
        mRemainingTime = remainingTime;
    }

    public long getLength() {
        return mLength;
    }

    private long getRemainingTime() {
        if (mState == State.RUNNING) {
            return mRemainingTime - (now() - mLastStartTime);
        }
        return mRemainingTime;
    }

    /**
     * Time run so far, from 0 to the total length.
     */
    public long getElapsedTime() {
        return Math.max(0, Math.min(mTotalLength, mTotalLength - getRemainingTime()));
    }

    public boolean isRunning() {
        return mState == State.RUNNING && getRemainingTime() > 0;
    }

    public boolean isExpired() {
        return mState == State.EXPIRED || (mState == State.RUNNING && getRemainingTime() <= 0);
    }

    public Timer start() {
        if (isRunning()) {
            return this;
        }
        long remaining = isExpired() ? mTotalLength : mRemainingTime;
        return new Timer(State.RUNNING, mLength, mTotalLength, now(), remaining);
    }

    public Timer pause() {
        if (mState != State.RUNNING) {
            return this;
        }
        if (isExpired()) {
            return expire();
        }
        return new Timer(State.PAUSED, mLength, mTotalLength, UNUSED, getRemainingTime());
    }

    public Timer expire() {
        return new Timer(State.EXPIRED, mLength, mTotalLength, UNUSED, 0);
    }

    public Timer reset() {
        return new Timer(State.RESET, mLength, mTotalLength, UNUSED, mTotalLength);
    }

    /**
     * Moves to the given elapsed time, keeping the state; an expired timer becomes paused there.
     */
    public Timer seekTo(long elapsed) {
        long remaining = mTotalLength - Math.max(0, Math.min(mTotalLength, elapsed));
        switch (mState) {
            case RUNNING:
                return new Timer(State.RUNNING, mLength, mTotalLength, now(), remaining);
            case EXPIRED:
                return new Timer(State.PAUSED, mLength, mTotalLength, UNUSED, remaining);
            default:
                return new Timer(mState, mLength, mTotalLength, UNUSED, remaining);
        }
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
