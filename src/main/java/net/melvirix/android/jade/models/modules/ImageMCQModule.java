package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ImageMCQModule extends Module {
	public int points = 5;
	public int columns;
	public ArrayList<MCQImage> images = new ArrayList<>();
	public ArrayList<String> answers = new ArrayList<>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The write order is images, answers, columns, points, which differs from the field
		// declarations. The Parcel constructor reads in this same order, so both sides must change
		// together.
		dest.writeTypedList(images);
		dest.writeStringList(answers);
		dest.writeInt(this.columns);
		dest.writeInt(this.points);
	}

	public ImageMCQModule() {
	}

	protected ImageMCQModule(Parcel in) {
		super(in);
		images = in.createTypedArrayList(MCQImage.CREATOR);
		answers = in.createStringArrayList();
		columns = in.readInt();
		this.points = in.readInt();
	}

	public static final Parcelable.Creator<ImageMCQModule> CREATOR = new Parcelable.Creator<ImageMCQModule>() {
		public ImageMCQModule createFromParcel(Parcel source) {
			return new ImageMCQModule(source);
		}

		public ImageMCQModule[] newArray(int size) {
			return new ImageMCQModule[size];
		}
	};
}
