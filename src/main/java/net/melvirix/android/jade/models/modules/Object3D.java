/*
 * A 3D model reference with an id, a model, a scale, a position, a rotation and credits, written
 * to a Parcel and rebuilt from it.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class Object3D implements Parcelable {
    public String _id;
    public String model;
    public float scale = 1;
    public Tuple3 position;
    public Tuple3 rotation;
    public String credits;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is _id, model, position, rotation, scale, credits, which differs from the
     * field order above. The Parcel constructor follows this write order, and the two must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.model);
        // position and rotation may be null. writeParcelable stores a null marker, and
        // readParcelable returns null for it.
        dest.writeParcelable(this.position, 0);
        dest.writeParcelable(this.rotation, 0);
        dest.writeFloat(this.scale);
        dest.writeString(this.credits);
    }

    public Object3D() {
    }

    protected Object3D(Parcel in) {
        this._id = in.readString();
        this.model = in.readString();
        this.position = in.readParcelable(Tuple3.class.getClassLoader());
        this.rotation = in.readParcelable(Tuple3.class.getClassLoader());
        this.scale = in.readFloat();
        this.credits = in.readString();
    }

    public static final Parcelable.Creator<Object3D> CREATOR = new Parcelable.Creator<Object3D>() {
        @Override
        public Object3D createFromParcel(Parcel source) {
            return new Object3D(source);
        }

        @Override
        public Object3D[] newArray(int size) {
            return new Object3D[size];
        }
    };
}
