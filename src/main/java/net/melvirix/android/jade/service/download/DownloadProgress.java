/*
 * Holds how far the download of one experience's files has got, and passes it between components
 * as a Parcelable. writeToParcel writes four values, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package net.melvirix.android.jade.service.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Download state of one experience's resources (_id is the experience id).
 */
public class DownloadProgress implements Parcelable {

    public enum State {
        PENDING, DOWNLOADED, FAILED, CANCELLED
    }

    public String _id;
    public State state;
    public int downloadedFiles;
    public int totalFiles;

    public DownloadProgress(String experienceId) {
        this._id = experienceId;
    }

    protected DownloadProgress(Parcel in) {
        this._id = in.readString();
        int state = in.readInt();
        // The state travels as its ordinal, with -1 standing for null. FAILED is written as 2 and
        // read back as State.values()[2], so reordering the enum changes what each number means.
        this.state = state < 0 ? null : State.values()[state];
        this.downloadedFiles = in.readInt();
        this.totalFiles = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id, state, downloaded count and total count must stay in the same order as the reads
        // in the Parcel constructor.
        dest.writeString(this._id);
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
        dest.writeInt(this.downloadedFiles);
        dest.writeInt(this.totalFiles);
    }

    public static final Parcelable.Creator<DownloadProgress> CREATOR = new Parcelable.Creator<DownloadProgress>() {
        @Override
        public DownloadProgress createFromParcel(Parcel source) {
            return new DownloadProgress(source);
        }

        @Override
        public DownloadProgress[] newArray(int size) {
            return new DownloadProgress[size];
        }
    };
}
