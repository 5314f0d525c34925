/*
 * Android Parcelable model holding a picture list, a sound reference, a loop flag and a text, on
 * top of the data Module writes. writeToParcel appends these four values after super's data, and
 * the Parcel constructor reads them back in the same order, so the two must be edited together.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class PictureSliderModule extends Module {

    public ArrayList<Picture> pictures;
    public String sound;
    public boolean loop;
    public String text;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Pictures go first as a typed list, and the Parcel constructor rebuilds them with
        // Picture.CREATOR at the same position.
        dest.writeTypedList(pictures);
        dest.writeString(this.sound);
        dest.writeByte(this.loop ? (byte) 1 : (byte) 0);
        dest.writeString(this.text);
    }

    public PictureSliderModule() {
    }

    protected PictureSliderModule(Parcel in) {
        super(in);
        this.pictures = in.createTypedArrayList(Picture.CREATOR);
        this.sound = in.readString();
        this.loop = in.readByte() != 0;
        this.text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PictureSliderModule> CREATOR = new Parcelable.Creator<PictureSliderModule>() {
        @Override
        public PictureSliderModule createFromParcel(Parcel source) {
            return new PictureSliderModule(source);
        }

        @Override
        public PictureSliderModule[] newArray(int size) {
            return new PictureSliderModule[size];
        }
    };
}
