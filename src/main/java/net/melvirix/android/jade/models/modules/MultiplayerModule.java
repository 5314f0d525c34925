/*
 * A Module that adds a multiplayer switch and an objective number, parcelled after the base fields
 * in the order multiplayer, then objective.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiplayerModule extends Module {
    /**
     * The defaults of true and 60 apply only to new MultiplayerModule(). The Parcel constructor
     * runs these initializers and then overwrites both fields with the parcelled values.
     */
    public boolean multiplayer = true;
    public int objective = 60;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The boolean is stored as a single byte, 1 or 0.
        dest.writeByte(this.multiplayer ? (byte) 1 : (byte) 0);
        dest.writeInt(this.objective);
    }

    public MultiplayerModule() {
    }

    protected MultiplayerModule(Parcel in) {
        super(in);
        this.multiplayer = in.readByte() != 0;
        this.objective = in.readInt();
    }

    public static final Creator<MultiplayerModule> CREATOR = new Creator<MultiplayerModule>() {
        @Override
        public MultiplayerModule createFromParcel(Parcel source) {
            return new MultiplayerModule(source);
        }

        @Override
        public MultiplayerModule[] newArray(int size) {
            return new MultiplayerModule[size];
        }
    };
}
