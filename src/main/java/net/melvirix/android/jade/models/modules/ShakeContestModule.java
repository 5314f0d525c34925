/*
 * Multiplayer contest module that adds a points value (default 10) to the MultiplayerModule parcel
 * data.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class ShakeContestModule extends MultiplayerModule {
    public int points = 10;

    /**
     * New instances set the inherited timeLimit to 10 and objective to 300.
     */
    public ShakeContestModule() {
        timeLimit = 10;
        objective = 300;
    }

    protected ShakeContestModule(Parcel in) {
        super(in);
        // Only points follows the superclass data in the stream, so this single read matches the
        // single write in writeToParcel.
        this.points = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.points);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShakeContestModule> CREATOR = new Parcelable.Creator<ShakeContestModule>() {
        @Override
        public ShakeContestModule createFromParcel(Parcel source) {
            return new ShakeContestModule(source);
        }

        @Override
        public ShakeContestModule[] newArray(int size) {
            return new ShakeContestModule[size];
        }
    };
}
