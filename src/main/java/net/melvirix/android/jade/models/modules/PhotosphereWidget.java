/*
 * A placed element inside a photosphere, with a position, a yaw/pitch/roll orientation, a size, a
 * type string, and Action lists for focus and touch. The image and label subclasses call super
 * first when writing and reading, so these base fields always come first in the parcel. The two
 * methods here must therefore keep the same order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

public class PhotosphereWidget implements Parcelable {
    /**
     * Values for the type field. The field is a plain string and is not checked against these.
     */
    public static final String WIDGET_TYPE_IMAGE = "image";
    public static final String WIDGET_TYPE_LABEL = "label";

    public String _id;
    public float x;
    public float y;
    public float z;
    public float yaw;
    public float pitch;
    public float roll;
    /**
     * The default size for new instances. The Parcel constructor overwrites it with the stored
     * floats.
     */
    public float width = 0.2f;
    public float height = 0.2f;
    public String type;
    public ArrayList<Action> onFocus;
    public ArrayList<Action> onTouch;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.z);
        dest.writeFloat(this.yaw);
        dest.writeFloat(this.pitch);
        dest.writeFloat(this.roll);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeString(this.type);
        // Typed lists carry no class names, so each entry is rebuilt with Action.CREATOR, and null
        // lists come back as null.
        dest.writeTypedList(this.onFocus);
        dest.writeTypedList(this.onTouch);
    }

    public PhotosphereWidget() {
    }

    protected PhotosphereWidget(Parcel in) {
        this._id = in.readString();
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.z = in.readFloat();
        this.yaw = in.readFloat();
        this.pitch = in.readFloat();
        this.roll = in.readFloat();
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.type = in.readString();
        this.onFocus = in.createTypedArrayList(Action.CREATOR);
        this.onTouch = in.createTypedArrayList(Action.CREATOR);
    }

    public static final Creator<PhotosphereWidget> CREATOR = new Creator<PhotosphereWidget>() {
        @Override
        public PhotosphereWidget createFromParcel(Parcel source) {
            return new PhotosphereWidget(source);
        }

        @Override
        public PhotosphereWidget[] newArray(int size) {
            return new PhotosphereWidget[size];
        }
    };

}
