package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class DiaporamaModule extends Module {
	public ArrayList<Picture> pictures;
	public String sound;
	public boolean autoplay;
	public String text;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(pictures);
		dest.writeString(sound);
		// autoplay is written as one byte, 1 for true and 0 for false, and the reader treats any
		// nonzero byte as true.
		dest.writeByte(this.autoplay ? (byte) 1 : (byte) 0);
		dest.writeString(this.text);
	}

	public DiaporamaModule() {
	}

	protected DiaporamaModule(Parcel in) {
		super(in);
		pictures = in.createTypedArrayList(Picture.CREATOR);
		sound = in.readString();
		this.autoplay = in.readByte() != 0;
		this.text = in.readString();
	}

	public static final Parcelable.Creator<DiaporamaModule> CREATOR = new Parcelable.Creator<DiaporamaModule>() {
		public DiaporamaModule createFromParcel(Parcel source) {
			return new DiaporamaModule(source);
		}

		public DiaporamaModule[] newArray(int size) {
			return new DiaporamaModule[size];
		}
	};
}
