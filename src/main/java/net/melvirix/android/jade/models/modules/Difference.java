package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A difference of a differences module: its centre as fractions (left, top) of the picture, and the points it is worth.
 */
public class Difference implements Parcelable {
    public float left;
    public float top;
    public int points;

    public Difference() {
    }

    protected Difference(Parcel in) {
        this.left = in.readFloat();
        this.top = in.readFloat();
        this.points = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.left);
        dest.writeFloat(this.top);
        dest.writeInt(this.points);
    }

    public static final Parcelable.Creator<Difference> CREATOR = new Parcelable.Creator<Difference>() {
        @Override
        public Difference createFromParcel(Parcel source) {
            return new Difference(source);
        }

        @Override
        public Difference[] newArray(int size) {
            return new Difference[size];
        }
    };
}
