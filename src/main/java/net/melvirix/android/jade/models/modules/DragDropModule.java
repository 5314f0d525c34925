package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DragDropModule extends Module {
	public String picture;
	/**
	 * Defaults to the normal mode. dropType is a plain string, so any of the three constants, or
	 * any other value, can be set and written to a Parcel.
	 */
	public String dropType = DROP_TYPE_NORMAL;
	public ArrayList<Drag> drags;
	public ArrayList<Drop> drops;

	public static final String DROP_TYPE_NORMAL = "normal";
	public static final String DROP_TYPE_DISTRIBUTED = "distributed";
	public static final String DROP_TYPE_VALIDATED = "validated";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.picture);
		dest.writeString(this.dropType);
		dest.writeTypedList(this.drags);
		dest.writeTypedList(this.drops);
	}

	public DragDropModule() {
	}

	protected DragDropModule(Parcel in) {
		super(in);
		this.picture = in.readString();
		this.dropType = in.readString();
		this.drags = in.createTypedArrayList(Drag.CREATOR);
		// Drags are read before drops because writeToParcel writes them in that order.
		this.drops = in.createTypedArrayList(Drop.CREATOR);
	}

	public static final Parcelable.Creator<DragDropModule> CREATOR = new Parcelable.Creator<DragDropModule>() {
		public DragDropModule createFromParcel(Parcel source) {
			return new DragDropModule(source);
		}

		public DragDropModule[] newArray(int size) {
			return new DragDropModule[size];
		}
	};
}
