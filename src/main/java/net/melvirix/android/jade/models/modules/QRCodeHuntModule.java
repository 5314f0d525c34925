/*
 * Parcelable module holding a list of code strings and a points value (default 5), written after
 * Module's data. The Parcel constructor must read codes, then points, mirroring writeToParcel.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QRCodeHuntModule extends Module {

    public ArrayList<String> codes = new ArrayList<String>();
    public int points = 5;

    public int describeContents() {
        return 0;
    }

    public QRCodeHuntModule() {
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(this.codes);
        dest.writeInt(this.points);
    }

    protected QRCodeHuntModule(Parcel in) {
        super(in);
        // createStringArrayList rebuilds the list written by writeStringList, replacing the
        // initial empty list.
        this.codes = in.createStringArrayList();
        this.points = in.readInt();
    }

    public static final Parcelable.Creator<QRCodeHuntModule> CREATOR = new Parcelable.Creator<QRCodeHuntModule>() {
        public QRCodeHuntModule createFromParcel(Parcel source) {
            return new QRCodeHuntModule(source);
        }

        public QRCodeHuntModule[] newArray(int size) {
            return new QRCodeHuntModule[size];
        }
    };
}
