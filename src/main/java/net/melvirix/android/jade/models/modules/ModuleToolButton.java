/*
 * A button attached to a module, holding an icon and an Action. It is parcelled as the icon string
 * followed by the Action, and the constructor reads them in the same order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import net.melvirix.android.jade.models.Action;

public class ModuleToolButton implements Parcelable {
    public String icon;
    public Action action;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.icon);
        dest.writeParcelable(this.action, flags);
    }

    public ModuleToolButton() {
    }

    protected ModuleToolButton(Parcel in) {
        this.icon = in.readString();
        // Action's own class loader is passed so readParcelable can find the class named in the
        // parcel. A null action written above reads back as null.
        this.action = in.readParcelable(Action.class.getClassLoader());
    }

    public static final Parcelable.Creator<ModuleToolButton> CREATOR = new Parcelable.Creator<ModuleToolButton>() {
        @Override
        public ModuleToolButton createFromParcel(Parcel source) {
            return new ModuleToolButton(source);
        }

        @Override
        public ModuleToolButton[] newArray(int size) {
            return new ModuleToolButton[size];
        }
    };
}
