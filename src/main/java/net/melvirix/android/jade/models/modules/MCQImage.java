/*
 * An image choice with an id, a caption, a picture and a ticked flag, written to and read from a
 * Parcel in one fixed field order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class MCQImage implements Parcelable {
    public String _id;
    public String caption;
    public String picture;
    public boolean ticked;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.caption);
        dest.writeString(this.picture);
        // The ticked flag is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.ticked ? (byte) 1 : (byte) 0);
    }

    public MCQImage() {
    }

    protected MCQImage(Parcel in) {
        this._id = in.readString();
        this.caption = in.readString();
        this.picture = in.readString();
        // Any nonzero byte reads back as true, which matches the 1 or 0 written above.
        this.ticked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MCQImage> CREATOR = new Parcelable.Creator<MCQImage>() {
        @Override
        public MCQImage createFromParcel(Parcel source) {
            return new MCQImage(source);
        }

        @Override
        public MCQImage[] newArray(int size) {
            return new MCQImage[size];
        }
    };
}
