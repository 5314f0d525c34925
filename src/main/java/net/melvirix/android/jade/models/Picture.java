package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of a slideshow, gallery or slider module: a resource id, its caption and credits,
 * its rank and its time code (ms, negative when it has none).
 */
public class Picture implements Parcelable {
    public String file;
    public String caption;
    public String credits;
    public int order;
    public long time;

    public Picture() {
    }

    protected Picture(Parcel in) {
        this.file = in.readString();
        this.caption = in.readString();
        this.credits = in.readString();
        this.order = in.readInt();
        this.time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.file);
        dest.writeString(this.caption);
        dest.writeString(this.credits);
        dest.writeInt(this.order);
        dest.writeLong(this.time);
    }

    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
