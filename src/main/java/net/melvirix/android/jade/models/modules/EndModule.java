package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Module with no fields of its own. It parcels only what Module writes.
 */
public class EndModule extends Module {
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public EndModule() {
	}

	/**
	 * Nothing beyond the base fields is read.
	 */
	protected EndModule(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<EndModule> CREATOR = new Parcelable.Creator<EndModule>() {
		public EndModule createFromParcel(Parcel source) {
			return new EndModule(source);
		}

		public EndModule[] newArray(int size) {
			return new EndModule[size];
		}
	};
}
