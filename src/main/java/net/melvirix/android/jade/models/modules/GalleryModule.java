package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class GalleryModule extends Module {
	public ArrayList<Picture> pictures;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(pictures);
	}

	public GalleryModule() {
	}

	protected GalleryModule(Parcel in) {
		super(in);
		// If a null list was written, it reads back as null rather than as an empty list.
		pictures = in.createTypedArrayList(Picture.CREATOR);
	}

	public static final Parcelable.Creator<GalleryModule> CREATOR = new Parcelable.Creator<GalleryModule>() {
		public GalleryModule createFromParcel(Parcel source) {
			return new GalleryModule(source);
		}

		public GalleryModule[] newArray(int size) {
			return new GalleryModule[size];
		}
	};
}
