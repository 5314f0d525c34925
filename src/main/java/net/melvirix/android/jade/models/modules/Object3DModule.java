/*
 * A module that shows one Object3D with a background color and two rotation switches. Its fields
 * follow the base Module fields in the parcel, and the Parcel constructor reads them in the write
 * order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class Object3DModule extends Module {
    public Object3D object;
    public String backgroundColor;
    /**
     * New instances rotate around X but not around Y. Parcelled instances take whatever bytes were
     * written.
     */
    public boolean rotateX = true;
    public boolean rotateY = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The nested Object3D is stored with its class name, so readParcelable with Object3D's
        // class loader can rebuild it, and a null reads back as null.
        dest.writeParcelable(this.object, 0);
        dest.writeString(this.backgroundColor);
        dest.writeByte(this.rotateX ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rotateY ? (byte) 1 : (byte) 0);
    }

    public Object3DModule() {
    }

    protected Object3DModule(Parcel in) {
        super(in);
        this.object = in.readParcelable(Object3D.class.getClassLoader());
        this.backgroundColor = in.readString();
        this.rotateX = in.readByte() != 0;
        this.rotateY = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Object3DModule> CREATOR = new Parcelable.Creator<Object3DModule>() {
        @Override
        public Object3DModule createFromParcel(Parcel source) {
            return new Object3DModule(source);
        }

        @Override
        public Object3DModule[] newArray(int size) {
            return new Object3DModule[size];
        }
    };
}
