/*
 * Parcelable configuration for a puzzle: a picture, a rotation shuffle flag, points, angle and
 * distance thresholds, and a list of PuzzlePiece. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, after Module's own data, so reordering one side
 * alone shifts every later read.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PuzzleModule extends Module {
    public String picture;
    /**
     * These initializers are the defaults for the no-arg constructor; the Parcel constructor
     * replaces each one with the written value.
     */
    public boolean shuffleRotation = true;
    public int points = 5;
    public int angleThreshold = 5;
    public float distanceThreshold = 0.01f;

    public PuzzleModule() {
    }

    public ArrayList<PuzzlePiece> pieces;

    protected PuzzleModule(Parcel in) {
        super(in);
        this.picture = in.readString();
        this.shuffleRotation = in.readByte() != 0;
        this.points = in.readInt();
        this.angleThreshold = in.readInt();
        this.distanceThreshold = in.readFloat();
        // Pieces are decoded last with PuzzlePiece.CREATOR, matching the writeTypedList at the end
        // of writeToParcel.
        this.pieces = in.createTypedArrayList(PuzzlePiece.CREATOR);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.picture);
        dest.writeByte(this.shuffleRotation ? (byte) 1 : (byte) 0);
        dest.writeInt(this.points);
        dest.writeInt(this.angleThreshold);
        dest.writeFloat(this.distanceThreshold);
        dest.writeTypedList(this.pieces);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PuzzleModule> CREATOR = new Parcelable.Creator<PuzzleModule>() {
        @Override
        public PuzzleModule createFromParcel(Parcel source) {
            return new PuzzleModule(source);
        }

        @Override
        public PuzzleModule[] newArray(int size) {
            return new PuzzleModule[size];
        }
    };
}
