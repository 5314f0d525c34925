// Stand-in for Google Play services' fitness Session: a named period of activity.
package com.google.android.gms.fitness.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

/**
 * A fitness session: name, identifier, description, start and (once ended) end time. Parcelable,
 * so it travels in intents.
 */
public class Session implements Parcelable {

    private final String mName;
    private final String mIdentifier;
    private final String mDescription;
    private final long mStartTimeMillis;
    private final long mEndTimeMillis;

    private Session(String name, String identifier, String description, long startTimeMillis, long endTimeMillis) {
        mName = name;
        mIdentifier = identifier;
        mDescription = description;
        mStartTimeMillis = startTimeMillis;
        mEndTimeMillis = endTimeMillis;
    }

    public String getName() {
        return mName;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndTimeMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isOngoing() {
        return mEndTimeMillis == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIdentifier);
        dest.writeString(mDescription);
        dest.writeLong(mStartTimeMillis);
        dest.writeLong(mEndTimeMillis);
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * The stub's builder has no setActivity, which the real Session.Builder offers, so a session
     * built here carries only a name, an identifier, a description and its times.
     */
    public static class Builder {

        private String mName;
        private String mIdentifier;
        private String mDescription;
        private long mStartTimeMillis;
        private long mEndTimeMillis;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            mIdentifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            mStartTimeMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            mEndTimeMillis = unit.toMillis(time);
            return this;
        }

        /**
         * @throws IllegalStateException without a start time, or with an end before the start
         */
        public Session build() {
            if (mStartTimeMillis <= 0) {
                throw new IllegalStateException("Start time should be specified.");
            }
            if (mEndTimeMillis != 0 && mEndTimeMillis < mStartTimeMillis) {
                throw new IllegalStateException("End time should be later than start time.");
            }
            return new Session(mName, mIdentifier, mDescription, mStartTimeMillis, mEndTimeMillis);
        }
    }
}
