/*
 * Carries a photosphere difference's id, position, view angles and points across a Parcel. The
 * fields are read back in the same order that writeToParcel writes them: id, x, y, z, yaw, pitch,
 * points. Any change to one of these methods must be mirrored in the other, or the values after
 * the change are misread.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A difference of a photosphere differences module: its position on the sphere and the points it is worth.
 */
public class PhotosphereDifference implements Parcelable {
    public String _id;
    public float x;
    public float y;
    public float z;
    /**
     * Yaw and pitch are kept beside the point (x, y, z). Nothing in this class derives one from
     * the other, so whoever sets them must keep them consistent.
     */
    public float yaw;
    public float pitch;
    public int points;

    public PhotosphereDifference() {
    }

    protected PhotosphereDifference(Parcel in) {
        this._id = in.readString();
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.z = in.readFloat();
        this.yaw = in.readFloat();
        this.pitch = in.readFloat();
        // The int is read last, after the five floats, just as writeToParcel writes it last.
        this.points = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.z);
        dest.writeFloat(this.yaw);
        dest.writeFloat(this.pitch);
        dest.writeInt(this.points);
    }

    public static final Parcelable.Creator<PhotosphereDifference> CREATOR = new Parcelable.Creator<PhotosphereDifference>() {
        @Override
        public PhotosphereDifference createFromParcel(Parcel source) {
            return new PhotosphereDifference(source);
        }

        @Override
        public PhotosphereDifference[] newArray(int size) {
            return new PhotosphereDifference[size];
        }
    };
}
