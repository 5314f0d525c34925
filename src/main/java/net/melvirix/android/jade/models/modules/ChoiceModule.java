package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChoiceModule extends Module {
	public ArrayList<Choice> choices = new ArrayList<>();
	/**
	 * Confirmation is on by default only for new objects; the Parcel constructor replaces it with
	 * the byte that was written, 1 or 0.
	 */
	public boolean askForConfirmation = true;
	public String defaultChoice;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(choices);
		dest.writeByte(this.askForConfirmation ? (byte) 1 : (byte) 0);
		dest.writeString(this.defaultChoice);
	}

	public ChoiceModule() {
	}

	protected ChoiceModule(Parcel in) {
		super(in);
		// Replaces the initial empty list; if a null list was written, choices becomes null.
		choices = in.createTypedArrayList(Choice.CREATOR);
		this.askForConfirmation = in.readByte() != 0;
		this.defaultChoice = in.readString();
	}

	public static final Parcelable.Creator<ChoiceModule> CREATOR
			= new Parcelable.Creator<ChoiceModule>() {
		public ChoiceModule createFromParcel(Parcel source) {
			return new ChoiceModule(source);
		}

		public ChoiceModule[] newArray(int size) {
			return new ChoiceModule[size];
		}
	};
}
