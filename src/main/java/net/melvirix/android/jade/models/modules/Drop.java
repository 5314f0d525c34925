/*
 * Carries a drop zone's id and its four edges across a Parcel. The constructor reads the fields in
 * exactly the order that writeToParcel writes them: id, left, top, right, bottom. A new field must
 * go at the same place in both methods, or every later value is read from the wrong position.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drop zone of a drag and drop module, with its edges as fractions of the picture.
 */
public class Drop implements Parcelable {
    public String _id;
    /**
     * The edges are fractions of the picture, so a zone's width is right minus left; for example,
     * 0.6 - 0.2 = 0.4 of the picture.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Drop() {
    }

    protected Drop(Parcel in) {
        this._id = in.readString();
        this.left = in.readFloat();
        this.top = in.readFloat();
        this.right = in.readFloat();
        this.bottom = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeFloat(this.left);
        dest.writeFloat(this.top);
        dest.writeFloat(this.right);
        dest.writeFloat(this.bottom);
    }

    public static final Parcelable.Creator<Drop> CREATOR = new Parcelable.Creator<Drop>() {
        @Override
        public Drop createFromParcel(Parcel source) {
            return new Drop(source);
        }

        @Override
        public Drop[] newArray(int size) {
            return new Drop[size];
        }
    };
}
