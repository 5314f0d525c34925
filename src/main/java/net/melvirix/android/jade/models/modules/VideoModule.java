/*
 * Adds a video reference, a text and an autoplay flag to the base module fields, and parcels them
 * after those fields.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Module playing a video resource, with an optional text.
 */
public class VideoModule extends Module {
    public String video;
    public String text;
    public boolean autoplay;

    public VideoModule() {
    }

    protected VideoModule(Parcel in) {
        // The base fields come first because writeToParcel calls super before it writes its own,
        // and both methods must keep this order.
        super(in);
        this.video = in.readString();
        this.text = in.readString();
        // Autoplay is written as the byte 1 or 0, and any nonzero byte reads back as true.
        this.autoplay = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.video);
        dest.writeString(this.text);
        dest.writeByte(this.autoplay ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<VideoModule> CREATOR = new Parcelable.Creator<VideoModule>() {
        @Override
        public VideoModule createFromParcel(Parcel source) {
            return new VideoModule(source);
        }

        @Override
        public VideoModule[] newArray(int size) {
            return new VideoModule[size];
        }
    };
}
