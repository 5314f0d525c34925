/*
 * Quiz configuration made of accepted answers, an input type, points and a banner, serialized
 * through Module's Parcelable chain.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QuizzModule extends Module {
    public ArrayList<String> answers = new ArrayList<String>();
    public String inputType = "text";
    public int points = 10;
    /**
     * Named values for inputType. The field starts as "text", the same string as INPUT_TYPE_TEXT,
     * but it can hold any string.
     */
    public static final String INPUT_TYPE_TEXT = "text";
    public static final String INPUT_TYPE_NUMBER = "number";
    public static final String INPUT_TYPE_DATE = "date";
    public String banner;

    public QuizzModule() {
    }

    protected QuizzModule(Parcel in) {
        super(in);
        // Banner is read first even though it is declared last, because writeToParcel writes it
        // first. The stream order, not the field order, decides the read sequence.
        this.banner = in.readString();
        this.answers = in.createStringArrayList();
        this.inputType = in.readString();
        this.points = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.banner);
        dest.writeStringList(this.answers);
        dest.writeString(this.inputType);
        dest.writeInt(this.points);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<QuizzModule> CREATOR = new Parcelable.Creator<QuizzModule>() {
        @Override
        public QuizzModule createFromParcel(Parcel source) {
            return new QuizzModule(source);
        }

        @Override
        public QuizzModule[] newArray(int size) {
            return new QuizzModule[size];
        }
    };
}
