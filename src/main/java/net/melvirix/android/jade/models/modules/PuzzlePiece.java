/*
 * Parcelable record for one puzzle piece: an id, a picture, four edge coordinates, and a current
 * position and rotation. It carries no superclass data, and PuzzleModule stores a list of these
 * through writeTypedList and rebuilds them via CREATOR.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class PuzzlePiece implements Parcelable {

    public String _id;
    public String picture;
    /**
     * The four edges and the three current values start at zero unless set, and all seven are
     * floats written in this declaration order.
     */
    public float left = 0.f;
    public float top = 0.f;
    public float right = 0.f;
    public float bottom = 0.f;

    public float currentLeft = 0.f;
    public float currentTop = 0.f;
    public float currentRotation = 0.f;

    public PuzzlePiece() {
    }

    protected PuzzlePiece(Parcel in) {
        this._id = in.readString();
        this.picture = in.readString();
        this.left = in.readFloat();
        this.top = in.readFloat();
        this.right = in.readFloat();
        this.bottom = in.readFloat();
        this.currentLeft = in.readFloat();
        this.currentTop = in.readFloat();
        this.currentRotation = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.picture);
        dest.writeFloat(this.left);
        dest.writeFloat(this.top);
        dest.writeFloat(this.right);
        dest.writeFloat(this.bottom);
        dest.writeFloat(this.currentLeft);
        dest.writeFloat(this.currentTop);
        dest.writeFloat(this.currentRotation);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PuzzlePiece> CREATOR = new Parcelable.Creator<PuzzlePiece>() {
        @Override
        public PuzzlePiece createFromParcel(Parcel source) {
            return new PuzzlePiece(source);
        }

        @Override
        public PuzzlePiece[] newArray(int size) {
            return new PuzzlePiece[size];
        }
    };
}
