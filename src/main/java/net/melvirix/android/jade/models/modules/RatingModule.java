/*
 * Module that carries a list of Rating objects and parcels it after Module's own data.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RatingModule extends Module {

    public ArrayList<Rating> ratings;

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.ratings);
    }

    public RatingModule() {
        // New instances start with an empty list so callers can add to it; an unmarshalled one
        // takes whatever list the parcel holds.
        ratings = new ArrayList<Rating>();
    }

    protected RatingModule(Parcel in) {
        super(in);
        // Rating.CREATOR rebuilds each element that writeTypedList wrote.
        this.ratings = in.createTypedArrayList(Rating.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RatingModule> CREATOR = new Parcelable.Creator<RatingModule>() {
        public RatingModule createFromParcel(Parcel source) {
            return new RatingModule(source);
        }

        public RatingModule[] newArray(int size) {
            return new RatingModule[size];
        }
    };
}
