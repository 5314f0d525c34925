/*
 * A module that shows a panoramic picture with an orientation, a rotation, a logo switch and a
 * list of widgets placed in the scene. It parcels these after the base Module fields and reads
 * them back in the same order, keeping each widget's concrete subclass.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PhotosphereModule extends Module {
    public String picture;
    public int orientation;
    public Tuple3 rotation;
    /**
     * The logo is shown by default for new instances. Parcelled instances take the stored byte.
     */
    public boolean displayLogo = true;
    public ArrayList<PhotosphereWidget> widgets;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.picture);
        dest.writeInt(this.orientation);
        dest.writeParcelable(this.rotation, 0);
        dest.writeByte(this.displayLogo ? (byte) 1 : (byte) 0);
        // writeList is used instead of writeTypedList because the list mixes PhotosphereWidget
        // subclasses, and typed lists would store no class names.
        dest.writeList(this.widgets);
    }

    public PhotosphereModule() {
    }

    protected PhotosphereModule(Parcel in) {
        super(in);
        this.picture = in.readString();
        this.orientation = in.readInt();
        this.rotation = in.readParcelable(Tuple3.class.getClassLoader());
        this.displayLogo = in.readByte() != 0;
        // Entries are written with their class name and rebuilt through that class's own CREATOR.
        this.widgets = in.readArrayList(PhotosphereWidget.class.getClassLoader());
    }

    public static final Parcelable.Creator<PhotosphereModule> CREATOR = new Parcelable.Creator<PhotosphereModule>() {
        @Override
        public PhotosphereModule createFromParcel(Parcel source) {
            return new PhotosphereModule(source);
        }

        @Override
        public PhotosphereModule[] newArray(int size) {
            return new PhotosphereModule[size];
        }
    };
}
