package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import com.google.common.base.Strings;

public class Dialog implements Parcelable {
	public String icon;
	public String text;
	public String align;
	public boolean animate;
	public String background;
	public String sound;
	/**
	 * New dialogs are large by default; the Parcel constructor overwrites this with whatever was
	 * written, including null.
	 */
	public String size = DIALOG_SIZE_LARGE;
	public String position;
	public String textColor;
	public String backgroundColor;

	/**
	 * Returns Gravity.NO_GRAVITY for a null or empty align. Otherwise it ORs together the flag of
	 * each known token, so "left|center" gives Gravity.LEFT | Gravity.CENTER. Unknown tokens, and
	 * tokens in a different letter case, are skipped.
	 */
	public int getAlignment() {
		if (Strings.isNullOrEmpty(align)) return Gravity.NO_GRAVITY;

		// The pipe is escaped because split takes a regular expression, and a bare | would match
		// the empty string and split between every character.
		String[] aligns = align.split("\\|");
		int alignment = Gravity.NO_GRAVITY;
		for(int i=0; i < aligns.length; i++) {
			switch (aligns[i]) {
				case DIALOG_TEXT_ALIGN_LEFT:
					alignment |= Gravity.LEFT;
					break;
				case DIALOG_TEXT_ALIGN_RIGHT:
					alignment |= Gravity.RIGHT;
					break;
				case DIALOG_TEXT_ALIGN_START:
					alignment |= Gravity.START;
					break;
				case DIALOG_TEXT_ALIGN_END:
					alignment |= Gravity.END;
					break;
				case DIALOG_TEXT_ALIGN_CENTER:
					alignment |= Gravity.CENTER;
					break;
			}
		}

		return alignment;
	}

	/**
	 * Works like getAlignment but also accepts "top" and "bottom", so "bottom|center" yields
	 * Gravity.BOTTOM | Gravity.CENTER; the horizontal tokens reuse the text-align constants.
	 */
	public int getPosition() {
		if (Strings.isNullOrEmpty(position)) return Gravity.NO_GRAVITY;

		String[] aligns = position.split("\\|");
		int alignment = Gravity.NO_GRAVITY;
		for(int i=0; i < aligns.length; i++) {
			switch (aligns[i]) {
				case DIALOG_TEXT_ALIGN_LEFT:
					alignment |= Gravity.LEFT;
					break;
				case DIALOG_TEXT_ALIGN_RIGHT:
					alignment |= Gravity.RIGHT;
					break;
				case DIALOG_TEXT_ALIGN_START:
					alignment |= Gravity.START;
					break;
				case DIALOG_TEXT_ALIGN_END:
					alignment |= Gravity.END;
					break;
				case DIALOG_TEXT_ALIGN_CENTER:
					alignment |= Gravity.CENTER;
					break;
				case "top":
					alignment |= Gravity.TOP;
					break;
				case "bottom":
					alignment |= Gravity.BOTTOM;
					break;
			}
		}

		return alignment;
	}

	public static final String DIALOG_SIZE_LARGE = "large";
	public static final String DIALOG_SIZE_SMALL = "small";

	public static final String DIALOG_TEXT_ALIGN_LEFT = "left";
	public static final String DIALOG_TEXT_ALIGN_RIGHT = "right";
	public static final String DIALOG_TEXT_ALIGN_START = "start";
	public static final String DIALOG_TEXT_ALIGN_END = "end";
	public static final String DIALOG_TEXT_ALIGN_CENTER = "center";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.icon);
		dest.writeString(this.text);
		dest.writeString(this.align);
		dest.writeByte(this.animate ? (byte) 1 : (byte) 0);
		dest.writeString(this.background);
		dest.writeString(this.sound);
		dest.writeString(this.size);
		dest.writeString(this.position);
		dest.writeString(this.textColor);
		dest.writeString(this.backgroundColor);
	}

	public Dialog() {
	}

	protected Dialog(Parcel in) {
		this.icon = in.readString();
		this.text = in.readString();
		this.align = in.readString();
		this.animate = in.readByte() != 0;
		this.background = in.readString();
		this.sound = in.readString();
		this.size = in.readString();
		this.position = in.readString();
		this.textColor = in.readString();
		this.backgroundColor = in.readString();
	}

	public static final Parcelable.Creator<Dialog> CREATOR = new Parcelable.Creator<Dialog>() {
		public Dialog createFromParcel(Parcel source) {
			return new Dialog(source);
		}

		public Dialog[] newArray(int size) {
			return new Dialog[size];
		}
	};
}
