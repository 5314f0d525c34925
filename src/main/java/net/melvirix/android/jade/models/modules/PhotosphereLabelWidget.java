/*
 * A photosphere widget drawn as a text label, with background, text and color values for both the
 * normal and the focused state. The six strings follow the base widget fields in the parcel,
 * normal set first and then focused, and the constructor reads them after super(source) in that
 * same order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotosphereLabelWidget extends PhotosphereWidget {
    public String backgroundNormal;
    public String textNormal;
    public String colorNormal;
    public String backgroundFocused;
    public String textFocused;
    public String colorFocused;

    public PhotosphereLabelWidget() {
    }

    /**
     * Reordering any of these reads without reordering writeToParcel would shift values between
     * fields. For example, textNormal would receive the color string.
     */
    protected PhotosphereLabelWidget(Parcel source) {
        super(source);
        this.backgroundNormal = source.readString();
        this.textNormal = source.readString();
        this.colorNormal = source.readString();
        this.backgroundFocused = source.readString();
        this.textFocused = source.readString();
        this.colorFocused = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.backgroundNormal);
        dest.writeString(this.textNormal);
        dest.writeString(this.colorNormal);
        dest.writeString(this.backgroundFocused);
        dest.writeString(this.textFocused);
        dest.writeString(this.colorFocused);
    }

    public static final Creator<PhotosphereLabelWidget> CREATOR = new Creator<PhotosphereLabelWidget>() {
        @Override
        public PhotosphereLabelWidget createFromParcel(Parcel source) {
            return new PhotosphereLabelWidget(source);
        }

        @Override
        public PhotosphereLabelWidget[] newArray(int size) {
            return new PhotosphereLabelWidget[size];
        }
    };
}
