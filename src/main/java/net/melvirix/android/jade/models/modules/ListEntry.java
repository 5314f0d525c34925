/*
 * Each list item holds an order number, an icon and a text, and is flattened into an Android
 * Parcel and rebuilt from one. The Parcel constructor reads the three fields in the same order
 * that writeToParcel writes them, so the two must change together.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class ListEntry implements Parcelable {
    public int order;
    public String icon;
    public String text;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.order);
        dest.writeString(this.icon);
        dest.writeString(this.text);
    }

    public ListEntry() {
    }

    protected ListEntry(Parcel in) {
        this.order = in.readInt();
        this.icon = in.readString();
        this.text = in.readString();
    }

    public static final Parcelable.Creator<ListEntry> CREATOR = new Parcelable.Creator<ListEntry>() {
        @Override
        public ListEntry createFromParcel(Parcel source) {
            return new ListEntry(source);
        }

        @Override
        public ListEntry[] newArray(int size) {
            return new ListEntry[size];
        }
    };
}
