/*
 * A photosphere widget drawn with an image, keeping one image for its normal state and one for its
 * focused state. Its two strings are written after the base widget fields, and the Parcel
 * constructor reads them after super(source) in the same order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotosphereImageWidget extends PhotosphereWidget {
    public String imageNormal;
    public String imageFocused;

    public PhotosphereImageWidget() {
    }

    protected PhotosphereImageWidget(Parcel source) {
        super(source);
        this.imageNormal = source.readString();
        this.imageFocused = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.imageNormal);
        dest.writeString(this.imageFocused);
    }

    public static final Creator<PhotosphereImageWidget> CREATOR = new Creator<PhotosphereImageWidget>() {
        @Override
        public PhotosphereImageWidget createFromParcel(Parcel source) {
            // Used when the parcel names this class, so the image fields survive inside a list of
            // base widgets.
            return new PhotosphereImageWidget(source);
        }

        @Override
        public PhotosphereImageWidget[] newArray(int size) {
            return new PhotosphereImageWidget[size];
        }
    };
}
