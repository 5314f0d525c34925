/*
 * Multiplayer level configuration: a test flag, a code list, reward, penalty and points, two
 * assets and two radii, plus the inherited timeLimit and objective. writeToParcel appends its
 * values after MultiplayerModule's data, and the Parcel constructor reads them in the same order,
 * so both must change together.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QRCodeHuntLevelModule extends MultiplayerModule {

    public boolean testMode = false;
    public ArrayList<String> codes = new ArrayList<String>();
    public int reward = 10;
    public int penalty = 1;
    public int points = 15;
    public float navZoneRadius = 0.4f;
    public float marbleRadius = 0.1f;
    public String levelBackground;
    public String marble;

    /**
     * Sets timeLimit to 15 and objective to 60 for new instances; the parcel path reads both from
     * the stream instead.
     */
    public QRCodeHuntLevelModule() {
        timeLimit = 15;
        objective = 60;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.testMode ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.codes);
        // The inherited timeLimit and objective are written here, between the module's own ints,
        // and the constructor reads them at the same positions.
        dest.writeInt(this.timeLimit);
        dest.writeInt(this.reward);
        dest.writeInt(this.penalty);
        dest.writeInt(this.objective);
        dest.writeInt(this.points);
        dest.writeString(this.levelBackground);
        dest.writeString(this.marble);
        dest.writeFloat(this.navZoneRadius);
        dest.writeFloat(this.marbleRadius);
    }

    protected QRCodeHuntLevelModule(Parcel in) {
        super(in);
        this.testMode = in.readByte() != 0;
        this.codes = in.createStringArrayList();
        this.timeLimit = in.readInt();
        this.reward = in.readInt();
        this.penalty = in.readInt();
        this.objective = in.readInt();
        this.points = in.readInt();
        this.levelBackground = in.readString();
        this.marble = in.readString();
        // The two radii close the stream, read as floats in the order navZoneRadius then
        // marbleRadius, as written.
        this.navZoneRadius = in.readFloat();
        this.marbleRadius = in.readFloat();
    }

    public static final Parcelable.Creator<QRCodeHuntLevelModule> CREATOR = new Parcelable.Creator<QRCodeHuntLevelModule>() {
        @Override
        public QRCodeHuntLevelModule createFromParcel(Parcel source) {
            return new QRCodeHuntLevelModule(source);
        }

        @Override
        public QRCodeHuntLevelModule[] newArray(int size) {
            return new QRCodeHuntLevelModule[size];
        }
    };
}
