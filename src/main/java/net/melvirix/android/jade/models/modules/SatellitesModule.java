package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Module showing the visible GNSS satellites over the camera preview. It has only the base fields.
 */
public class SatellitesModule extends Module {

    public SatellitesModule() {
    }

    protected SatellitesModule(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SatellitesModule> CREATOR = new Parcelable.Creator<SatellitesModule>() {
        @Override
        public SatellitesModule createFromParcel(Parcel source) {
            return new SatellitesModule(source);
        }

        @Override
        public SatellitesModule[] newArray(int size) {
            return new SatellitesModule[size];
        }
    };
}
