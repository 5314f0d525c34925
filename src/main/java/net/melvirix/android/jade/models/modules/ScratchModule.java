/*
 * Scratch module settings: a foreground reference, an objective (default 80) and points (default
 * 10), parcelled after Module's data.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class ScratchModule extends Module {
    public String foreground;
    public int objective = 80;
    public int points = 10;

    public ScratchModule() {
    }

    protected ScratchModule(Parcel in) {
        super(in);
        // Reads foreground, objective and points in that order, matching writeToParcel. The
        // defaults above only survive on instances built with the no-arg constructor.
        this.foreground = in.readString();
        this.objective = in.readInt();
        this.points = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.foreground);
        dest.writeInt(this.objective);
        dest.writeInt(this.points);
    }

    /**
     * Returns 0 because none of the parcelled values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScratchModule> CREATOR = new Parcelable.Creator<ScratchModule>() {
        @Override
        public ScratchModule createFromParcel(Parcel source) {
            return new ScratchModule(source);
        }

        @Override
        public ScratchModule[] newArray(int size) {
            return new ScratchModule[size];
        }
    };
}
