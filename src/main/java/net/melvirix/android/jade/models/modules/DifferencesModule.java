package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DifferencesModule extends Module {
	public String picture;
	public ArrayList<Difference> differences;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.picture);
		dest.writeTypedList(this.differences);
	}

	public DifferencesModule() {
	}

	protected DifferencesModule(Parcel in) {
		super(in);
		this.picture = in.readString();
		// Reads back as null if a null differences list was written.
		this.differences = in.createTypedArrayList(Difference.CREATOR);
	}

	public static final Parcelable.Creator<DifferencesModule> CREATOR = new Parcelable.Creator<DifferencesModule>() {
		public DifferencesModule createFromParcel(Parcel source) {
			return new DifferencesModule(source);
		}

		public DifferencesModule[] newArray(int size) {
			return new DifferencesModule[size];
		}
	};
}
