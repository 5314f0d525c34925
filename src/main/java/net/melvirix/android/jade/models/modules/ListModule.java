/*
 * A module that carries a list of ListEntry items. It writes the base Module fields first through
 * super, then the list, and the Parcel constructor reads them back in that same order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListModule extends Module {

    public ArrayList<ListEntry> list;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Typed lists store no class names, so each entry is rebuilt with ListEntry.CREATOR, and a
        // null list comes back as null.
        dest.writeTypedList(this.list);
    }

    public ListModule() {
    }

    protected ListModule(Parcel in) {
        super(in);
        this.list = in.createTypedArrayList(ListEntry.CREATOR);
    }

    public static final Parcelable.Creator<ListModule> CREATOR = new Parcelable.Creator<ListModule>() {
        @Override
        public ListModule createFromParcel(Parcel source) {
            return new ListModule(source);
        }

        @Override
        public ListModule[] newArray(int size) {
            return new ListModule[size];
        }
    };
}
