/*
 * Holds one animation description (a type string, an axis string and a float speed) and turns it
 * into an Android Parcel and back, so it can be carried inside the animation lists of
 * AugmentedRealityTarget.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class ARTargetAnimation implements Parcelable {

	public static final String ANIMATION_TYPE_ROTATION = "rotation";

	public String type;
	public String axis;
	public float speed;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(axis);
		dest.writeFloat(speed);
	}

	public ARTargetAnimation() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so changing the order on
	 * only one side shifts every later read.
	 */
	protected ARTargetAnimation(Parcel source) {
		type = source.readString();
		axis = source.readString();
		speed = source.readFloat();
	}

	public static final Creator<ARTargetAnimation> CREATOR = new Creator<ARTargetAnimation>() {
		@Override
		public ARTargetAnimation createFromParcel(Parcel source) {
			return new ARTargetAnimation(source);
		}

		@Override
		public ARTargetAnimation[] newArray(int size) {
			return new ARTargetAnimation[size];
		}
	};
}
