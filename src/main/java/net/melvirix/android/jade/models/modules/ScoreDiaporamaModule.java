/*
 * Slideshow module: pictures, a sound, an autoplay flag, a text and a score type, appended to the
 * Module parcel data. writeToParcel and the Parcel constructor handle these five in the same
 * order, so any new field must be added at the same point on both sides.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class ScoreDiaporamaModule extends Module {
    /**
     * Named values for scoreType. The field is a plain String and holds whatever is assigned or
     * read.
     */
    public static final String SCORE_TYPE_TRACK = "track";
    public static final String SCORE_TYPE_EXPERIENCE = "experience";
    public static final String SCORE_TYPE_SCENARIO = "scenario";

    public ArrayList<Picture> pictures;
    public String sound;
    public boolean autoplay;
    public String text;
    public String scoreType;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(pictures);
        dest.writeString(this.sound);
        // The boolean travels as one byte. True writes 1, and the read side turns any non-zero
        // byte back into true.
        dest.writeByte(this.autoplay ? (byte) 1 : (byte) 0);
        dest.writeString(this.text);
        dest.writeString(this.scoreType);
    }

    public ScoreDiaporamaModule() {
    }

    protected ScoreDiaporamaModule(Parcel in) {
        super(in);
        this.pictures = in.createTypedArrayList(Picture.CREATOR);
        this.sound = in.readString();
        this.autoplay = in.readByte() != 0;
        this.text = in.readString();
        this.scoreType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScoreDiaporamaModule> CREATOR = new Parcelable.Creator<ScoreDiaporamaModule>() {
        @Override
        public ScoreDiaporamaModule createFromParcel(Parcel source) {
            return new ScoreDiaporamaModule(source);
        }

        @Override
        public ScoreDiaporamaModule[] newArray(int size) {
            return new ScoreDiaporamaModule[size];
        }
    };
}
