/*
 * Module holding a list of Dialog entries and a score type string, parcelled after Module's data
 * with the dialogs first and the score type second.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ScoreConversationModule extends Module {
    /**
     * Named values for scoreType. The field itself is a plain String, and nothing here checks it
     * against these.
     */
    public static final String SCORE_TYPE_TRACK = "track";
    public static final String SCORE_TYPE_EXPERIENCE = "experience";
    public static final String SCORE_TYPE_SCENARIO = "scenario";

    public ArrayList<Dialog> dialogs;
    public String scoreType;

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.dialogs);
        dest.writeString(this.scoreType);
    }

    public ScoreConversationModule() {
    }

    protected ScoreConversationModule(Parcel in) {
        super(in);
        // The Parcel constructor reads the dialogs via Dialog.CREATOR and then scoreType, matching
        // the write sequence.
        this.dialogs = in.createTypedArrayList(Dialog.CREATOR);
        this.scoreType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScoreConversationModule> CREATOR = new Parcelable.Creator<ScoreConversationModule>() {
        public ScoreConversationModule createFromParcel(Parcel source) {
            return new ScoreConversationModule(source);
        }

        public ScoreConversationModule[] newArray(int size) {
            return new ScoreConversationModule[size];
        }
    };
}
