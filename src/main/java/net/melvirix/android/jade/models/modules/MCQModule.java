/*
 * A multiple-choice module that adds propositions, answers and a points value to the base Module
 * fields. writeToParcel appends them after super's fields, and the Parcel constructor reads them
 * back after super(source) in the same order: propositions, answers, points.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MCQModule extends Module {
    /**
     * The default of 5 holds only for the no-arg constructor. The Parcel constructor overwrites it
     * with the stored value, and it also replaces both empty lists with the ones read from the
     * parcel.
     */
    public int points = 5;
    public ArrayList<String> propositions = new ArrayList<>();
    public ArrayList<String> answers = new ArrayList<>();

    public MCQModule() {
        super();
    }

    protected MCQModule(Parcel source) {
        super(source);
        this.propositions = source.createStringArrayList();
        this.answers = source.createStringArrayList();
        this.points = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(this.propositions);
        dest.writeStringList(this.answers);
        dest.writeInt(this.points);
    }

    public static final Creator<MCQModule> CREATOR = new Creator<MCQModule>() {
        @Override
        public MCQModule createFromParcel(Parcel source) {
            return new MCQModule(source);
        }

        @Override
        public MCQModule[] newArray(int size) {
            return new MCQModule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
