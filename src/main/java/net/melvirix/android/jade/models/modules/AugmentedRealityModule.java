package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AugmentedRealityModule extends Module {
	public AugmentedRealityDatabase database;
	public ArrayList<AugmentedRealityTarget> targets;
	public String chromaKey;

	/**
	 * This default applies only to objects built with the no-arg constructor; the Parcel
	 * constructor replaces it with the value that was written.
	 */
	public float chromaKeyThreshold = 0.65f;

	public static class AugmentedRealityDatabase implements Parcelable {
		public String dat;
		public String xml;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(dat);
			dest.writeString(xml);
		}

		public AugmentedRealityDatabase() {
		}

		protected AugmentedRealityDatabase(Parcel in) {
			dat = in.readString();
			xml = in.readString();
		}

		public static final Parcelable.Creator<AugmentedRealityDatabase> CREATOR
				= new Parcelable.Creator<AugmentedRealityDatabase>() {
			public AugmentedRealityDatabase createFromParcel(Parcel in) {
				return new AugmentedRealityDatabase(in);
			}

			public AugmentedRealityDatabase[] newArray(int size) {
				return new AugmentedRealityDatabase[size];
			}
		};
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// writeParcelable stores the class name before the contents, so reading it back needs a
		// class loader; a null database is written as a null marker and reads back as null.
		dest.writeParcelable(database, flags);
		dest.writeTypedList(targets);
		dest.writeString(chromaKey);
		dest.writeFloat(chromaKeyThreshold);
	}

	public AugmentedRealityModule() {
	}

	protected AugmentedRealityModule(Parcel in) {
		super(in);
		database = in.readParcelable(AugmentedRealityDatabase.class.getClassLoader());
		targets = in.createTypedArrayList(AugmentedRealityTarget.CREATOR);
		chromaKey = in.readString();
		chromaKeyThreshold = in.readFloat();
	}

	public static final Parcelable.Creator<AugmentedRealityModule> CREATOR
			= new Parcelable.Creator<AugmentedRealityModule>() {
		public AugmentedRealityModule createFromParcel(Parcel source) {
			return new AugmentedRealityModule(source);
		}

		public AugmentedRealityModule[] newArray(int size) {
			return new AugmentedRealityModule[size];
		}
	};
}
