package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DifferencesPhotosphereModule extends Module {
	public String picture;
	public int orientation;
	public Tuple3 rotation;
	/**
	 * The logo is shown by default only for objects built with the no-arg constructor; copies read
	 * from a Parcel take the byte that was written.
	 */
	public boolean displayLogo = true;
	public ArrayList<PhotosphereDifference> differences;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.picture);
		dest.writeInt(this.orientation);
		dest.writeParcelable(this.rotation, 0);
		dest.writeByte(this.displayLogo ? (byte) 1 : (byte) 0);
		dest.writeTypedList(this.differences);
	}

	public DifferencesPhotosphereModule() {
	}

	protected DifferencesPhotosphereModule(Parcel in) {
		super(in);
		this.picture = in.readString();
		this.orientation = in.readInt();
		// readParcelable needs the Tuple3 class loader to find the creator named by the class name
		// that writeParcelable recorded.
		this.rotation = in.readParcelable(Tuple3.class.getClassLoader());
		this.displayLogo = in.readByte() != 0;
		this.differences = in.createTypedArrayList(PhotosphereDifference.CREATOR);
	}

	public static final Parcelable.Creator<DifferencesPhotosphereModule> CREATOR
	= new Parcelable.Creator<DifferencesPhotosphereModule>() {
		public DifferencesPhotosphereModule createFromParcel(Parcel source) {
			return new DifferencesPhotosphereModule(source);
		}

		public DifferencesPhotosphereModule[] newArray(int size) {
			return new DifferencesPhotosphereModule[size];
		}
	};
}
