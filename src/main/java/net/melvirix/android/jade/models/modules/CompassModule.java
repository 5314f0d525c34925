package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Module with a banner string parcelled after the base fields.
 */
public class CompassModule extends Module {

	public String banner;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.banner);
	}

	public CompassModule() {
	}

	/**
	 * super(in) must consume the base fields before banner is read.
	 */
	protected CompassModule(Parcel in) {
		super(in);
		this.banner = in.readString();
	}

	public static final Parcelable.Creator<CompassModule> CREATOR = new Parcelable.Creator<CompassModule>() {
		public CompassModule createFromParcel(Parcel source) {
			return new CompassModule(source);
		}

		public CompassModule[] newArray(int size) {
			return new CompassModule[size];
		}
	};
}
