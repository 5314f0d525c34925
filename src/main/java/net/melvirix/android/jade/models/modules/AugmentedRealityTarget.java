package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

public class AugmentedRealityTarget implements Parcelable {

	public static final String TARGET_TYPE_IMAGE = "image";
	public static final String TARGET_TYPE_OBJECT = "object";
	public static final String TARGET_TYPE_VIDEO = "video";

	public String name;
	public String type;
	public boolean autoplay;
	public String resource;
	public Tuple3 position;
	public Tuple3 rotation;
	public float scale = 1;
	public ArrayList<ARTargetAnimation> animations;
	public ArrayList<Action> onTrack;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.type);
		// autoplay is written as a single byte, 1 or 0, and is read back as true for any nonzero
		// byte.
		dest.writeByte(this.autoplay ? (byte) 1 : (byte) 0);
		dest.writeString(this.resource);
		dest.writeParcelable(this.position, 0);
		dest.writeParcelable(this.rotation, 0);
		dest.writeFloat(this.scale);
		// A null list is written as a length of -1, which createTypedArrayList turns back into
		// null, so lists that were never set stay null after the round trip.
		dest.writeTypedList(this.animations);
		dest.writeTypedList(this.onTrack);
	}

	public AugmentedRealityTarget() {
	}

	protected AugmentedRealityTarget(Parcel in) {
		this.name = in.readString();
		this.type = in.readString();
		this.autoplay = in.readByte() != 0;
		this.resource = in.readString();
		this.position = in.readParcelable(Tuple3.class.getClassLoader());
		this.rotation = in.readParcelable(Tuple3.class.getClassLoader());
		this.scale = in.readFloat();
		this.animations = in.createTypedArrayList(ARTargetAnimation.CREATOR);
		this.onTrack = in.createTypedArrayList(Action.CREATOR);
	}

	public static final Parcelable.Creator<AugmentedRealityTarget> CREATOR
			= new Parcelable.Creator<AugmentedRealityTarget>() {
		public AugmentedRealityTarget createFromParcel(Parcel source) {
			return new AugmentedRealityTarget(source);
		}

		public AugmentedRealityTarget[] newArray(int size) {
			return new AugmentedRealityTarget[size];
		}
	};
}
