/*
 * Extends the base module with one video reference, which is written to a Parcel after the base
 * fields.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Module playing a 360 degree video resource.
 */
public class VideosphereModule extends Module {
    public String video;

    public VideosphereModule() {
    }

    protected VideosphereModule(Parcel in) {
        // The base fields are read first, matching writeToParcel, which calls super before it
        // writes video; reading video first would misread every field.
        super(in);
        this.video = in.readString();
    }

    /**
     * Returning 0 says that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.video);
    }

    public static final Parcelable.Creator<VideosphereModule> CREATOR = new Parcelable.Creator<VideosphereModule>() {
        @Override
        public VideosphereModule createFromParcel(Parcel source) {
            return new VideosphereModule(source);
        }

        @Override
        public VideosphereModule[] newArray(int size) {
            return new VideosphereModule[size];
        }
    };
}
