package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

public class Choice implements Parcelable {
	public String _id;
	public String label;
	public String picture;
	/**
	 * Starts as an empty list because the Parcel constructor's readList adds items to an existing
	 * list rather than creating a new one.
	 */
	public ArrayList<Action> actions = new ArrayList<>();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes _id, label, picture and actions in the order the Parcel constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(label);
		dest.writeString(picture);
		// writeList stores a type marker with each action, unlike the typed lists used by
		// ChoiceModule.
		dest.writeList(actions);
	}

	public Choice() {
	}

	protected Choice(Parcel in) {
		_id = in.readString();
		label = in.readString();
		picture = in.readString();
		in.readList(actions, Action.class.getClassLoader());
	}

	public static final Parcelable.Creator<Choice> CREATOR
			= new Parcelable.Creator<Choice>() {
		public Choice createFromParcel(Parcel source) {
			return new Choice(source);
		}

		public Choice[] newArray(int size) {
			return new Choice[size];
		}
	};
}
