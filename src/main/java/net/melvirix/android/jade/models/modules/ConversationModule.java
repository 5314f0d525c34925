package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConversationModule extends Module {
	public ArrayList<Dialog> dialogs;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(dialogs);
	}

	public ConversationModule() {
	}

	protected ConversationModule(Parcel in) {
		super(in);
		// If a null dialogs list was written, it reads back as null rather than as an empty list.
		dialogs = in.createTypedArrayList(Dialog.CREATOR);
	}

	public static final Parcelable.Creator<ConversationModule> CREATOR
			= new Parcelable.Creator<ConversationModule>() {
		public ConversationModule createFromParcel(Parcel source) {
			return new ConversationModule(source);
		}

		public ConversationModule[] newArray(int size) {
			return new ConversationModule[size];
		}
	};
}
