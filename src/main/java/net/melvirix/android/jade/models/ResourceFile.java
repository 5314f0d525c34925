/*
 * Holds one file name and carries it across a Parcel as a single string. Two instances are equal
 * when their names are equal, two null names included, and Resource's equals relies on this when
 * it compares file lists.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloadable file of a resource, named relative to the resource base URL.
 */
public class ResourceFile implements Parcelable {
    public String file;

    public ResourceFile() {
    }

    /**
     * Reads the one string that writeToParcel writes, so a null name comes back as null.
     */
    protected ResourceFile(Parcel in) {
        this.file = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.file);
    }

    /**
     * Null or any other type gives false, since instanceof fails on them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceFile && java.util.Objects.equals(file, ((ResourceFile) o).file);
    }

    /**
     * Agrees with equals: equal names give equal hashes, and a null name hashes to 0.
     */
    @Override
    public int hashCode() {
        return file != null ? file.hashCode() : 0;
    }

    public static final Parcelable.Creator<ResourceFile> CREATOR = new Parcelable.Creator<ResourceFile>() {
        @Override
        public ResourceFile createFromParcel(Parcel source) {
            return new ResourceFile(source);
        }

        @Override
        public ResourceFile[] newArray(int size) {
            return new ResourceFile[size];
        }
    };
}
