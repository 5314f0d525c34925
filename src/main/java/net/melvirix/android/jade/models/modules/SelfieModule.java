/*
 * Selfie module settings: points, a list of SelfieTag, a sharing flag that defaults to true, and a
 * share text. writeToParcel appends them after Module's data, and the Parcel constructor reads
 * them back in that same order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SelfieModule extends Module {

    /**
     * points has no initializer, so a new instance starts at 0, unlike the other modules here that
     * declare points.
     */
    public int points;
    public ArrayList<SelfieTag> tags;
    public boolean allowSharing = true;
    public String shareText;

    public SelfieModule() {
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.points);
        dest.writeTypedList(this.tags);
        dest.writeByte(this.allowSharing ? (byte) 1 : (byte) 0);
        dest.writeString(this.shareText);
    }

    protected SelfieModule(Parcel in) {
        super(in);
        this.points = in.readInt();
        // Tags are rebuilt with SelfieTag.CREATOR, the counterpart of writeTypedList.
        this.tags = in.createTypedArrayList(SelfieTag.CREATOR);
        this.allowSharing = in.readByte() != 0;
        this.shareText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SelfieModule> CREATOR = new Parcelable.Creator<SelfieModule>() {
        public SelfieModule createFromParcel(Parcel source) {
            return new SelfieModule(source);
        }

        public SelfieModule[] newArray(int size) {
            return new SelfieModule[size];
        }
    };
}
