package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Drag implements Parcelable {
	public String _id;
	public String caption;
	public String picture;
	/**
	 * New items are worth five points by default; copies read from a Parcel keep whatever value
	 * was written.
	 */
	public int points = 5;
	public String drop;
	public ArrayList<String> answers = new ArrayList<>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this._id);
		dest.writeString(this.caption);
		dest.writeString(this.picture);
		dest.writeInt(this.points);
		dest.writeString(this.drop);
		dest.writeStringList(this.answers);
	}

	public Drag() {
	}

	protected Drag(Parcel in) {
		this._id = in.readString();
		this.caption = in.readString();
		this.picture = in.readString();
		this.points = in.readInt();
		this.drop = in.readString();
		// createStringArrayList returns a new list that replaces the initial empty one, or null if
		// a null list was written.
		this.answers = in.createStringArrayList();
	}

	public static final Parcelable.Creator<Drag> CREATOR = new Parcelable.Creator<Drag>() {
		public Drag createFromParcel(Parcel source) {
			return new Drag(source);
		}

		public Drag[] newArray(int size) {
			return new Drag[size];
		}
	};
}
