/*
 * Multiplayer slasher level: a test flag, a cap on entities (default 6), points (default 15) and a
 * list of SlasherEntity, with timeLimit and objective inherited. The Parcel constructor reads each
 * value in the order writeToParcel writes it, after MultiplayerModule's data.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SlasherModule extends MultiplayerModule {
    public boolean testMode = false;
    public int maxEntities = 6;
    public int points = 15;
    public ArrayList<SlasherEntity> entities;


    public SlasherModule() {
        // After the superclass constructor runs, new instances get 15 for timeLimit and 60 for
        // objective.
        timeLimit = 15;
        objective = 60;
    }

    protected SlasherModule(Parcel in) {
        super(in);
        // timeLimit is read first and objective fourth after super, mirroring where writeToParcel
        // puts them. Moving either on one side only misaligns every later read.
        this.timeLimit = in.readInt();
        this.testMode = in.readByte() != 0;
        this.maxEntities = in.readInt();
        this.objective = in.readInt();
        this.points = in.readInt();
        this.entities = in.createTypedArrayList(SlasherEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.timeLimit);
        dest.writeByte(this.testMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.maxEntities);
        dest.writeInt(this.objective);
        dest.writeInt(this.points);
        dest.writeTypedList(this.entities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SlasherModule> CREATOR = new Parcelable.Creator<SlasherModule>() {
        @Override
        public SlasherModule createFromParcel(Parcel source) {
            return new SlasherModule(source);
        }

        @Override
        public SlasherModule[] newArray(int size) {
            return new SlasherModule[size];
        }
    };
}
