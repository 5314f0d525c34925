/*
 * Session module with two flags, askForName and askForEmail, both false by default and parcelled
 * after Module's data.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class SessionModule extends Module {

    public boolean askForName = false;
    public boolean askForEmail = false;

    public SessionModule() {
    }

    protected SessionModule(Parcel in) {
        super(in);
        // Each flag takes one byte, read in the order written: name first, then email. Swapping
        // the order on one side would silently exchange the two settings.
        this.askForName = in.readByte() != 0;
        this.askForEmail = in.readByte() != 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.askForName ? (byte) 1 : (byte) 0);
        dest.writeByte(this.askForEmail ? (byte) 1 : (byte) 0);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionModule> CREATOR = new Parcelable.Creator<SessionModule>() {
        public SessionModule createFromParcel(Parcel source) {
            return new SessionModule(source);
        }

        public SessionModule[] newArray(int size) {
            return new SessionModule[size];
        }
    };
}
