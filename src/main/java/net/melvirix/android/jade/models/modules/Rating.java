/*
 * Carries one rated criterion across a Parcel as a key, a label and a score, which are read back
 * in the order they were written.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One rated criterion of a rating module: its key and label, and the score given (stars).
 */
public class Rating implements Parcelable {
    public String key;
    public String label;
    /**
     * A float can hold partial stars such as 3.5, and no range is checked here.
     */
    public float score;

    public Rating() {
    }

    protected Rating(Parcel in) {
        this.key = in.readString();
        this.label = in.readString();
        this.score = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.label);
        dest.writeFloat(this.score);
    }

    /**
     * Parcelable readers need this field; createFromParcel hands the parcel to the protected
     * constructor.
     */
    public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {
        @Override
        public Rating createFromParcel(Parcel source) {
            return new Rating(source);
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };
}
