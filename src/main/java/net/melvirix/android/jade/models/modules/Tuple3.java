/*
 * Moves three floats across a Parcel in x, y, z order. The same type serves both for positions and
 * for rotations, so the field that holds it decides what the three values mean.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Three floats: a position (x, y, z) or a rotation in degrees (x = pitch, y = roll, z = yaw).
 */
public class Tuple3 implements Parcelable {
    public float x;
    public float y;
    public float z;

    public Tuple3() {
    }

    /**
     * Reads the values in the order that writeToParcel writes them; swapping two reads would swap
     * axes, for example turning pitch into roll.
     */
    protected Tuple3(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.z = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.z);
    }

    public static final Parcelable.Creator<Tuple3> CREATOR = new Parcelable.Creator<Tuple3>() {
        @Override
        public Tuple3 createFromParcel(Parcel source) {
            return new Tuple3(source);
        }

        @Override
        public Tuple3[] newArray(int size) {
            return new Tuple3[size];
        }
    };
}
