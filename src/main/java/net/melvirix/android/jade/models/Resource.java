package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A media item of an experience, available as one or more files listed from the lowest to the
 * best quality.
 */
public class Resource implements Parcelable {
    public String _id;
    public ArrayList<ResourceFile> files;

    public Resource() {
    }

    protected Resource(Parcel in) {
        this._id = in.readString();
        this.files = in.createTypedArrayList(ResourceFile.CREATOR);
    }

    /**
     * The last file with a name, or null when there is none.
     */
    public ResourceFile getBestAvailableFile() {
        if (files == null) {
            return null;
        }
        for (int i = files.size() - 1; i >= 0; i--) {
            ResourceFile file = files.get(i);
            if (file != null && !Strings.isNullOrEmpty(file.file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The first file with a name, or null when there is none.
     */
    public ResourceFile getLowestAvailableFile() {
        if (files == null) {
            return null;
        }
        for (ResourceFile file : files) {
            if (file != null && !Strings.isNullOrEmpty(file.file)) {
                return file;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Resource)) {
            return false;
        }
        Resource other = (Resource) o;
        return Objects.equals(_id, other._id) && Objects.equals(files, other.files);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, files);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeTypedList(this.files);
    }

    public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel source) {
            return new Resource(source);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
}
