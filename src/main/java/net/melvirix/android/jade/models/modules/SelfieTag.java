/*
 * Parcelable description of one selfie tag: a file reference, a scale and a type string, written
 * and read in that order with no superclass data.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class SelfieTag implements Parcelable {
    /**
     * Named values for type. The field is a plain String, and nothing here restricts it to these
     * four.
     */
    public static final String TYPE_PORTRAIT = "portrait";
    public static final String TYPE_LANDSCAPE = "landscape";
    public static final String TYPE_FRONT = "front";
    public static final String TYPE_BACK = "back";

    public String file;
    /**
     * The 0.9 applies only to new instances; parcelled ones take the written float.
     */
    public float scale = 0.9f;
    public String type;

    public SelfieTag() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.file);
        dest.writeFloat(this.scale);
        dest.writeString(this.type);
    }

    protected SelfieTag(Parcel in) {
        this.file = in.readString();
        this.scale = in.readFloat();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<SelfieTag> CREATOR = new Parcelable.Creator<SelfieTag>() {
        public SelfieTag createFromParcel(Parcel source) {
            return new SelfieTag(source);
        }

        public SelfieTag[] newArray(int size) {
            return new SelfieTag[size];
        }
    };
}
