/*
 * Holds Markdown code plus display settings, and turns its align and position strings into Android
 * Gravity flags for views. Both getters split a pipe-separated string and OR together the flag for
 * each known token, so several tokens combine into one value. The five text fields are parcelled
 * after the base Module fields, in declaration order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import com.google.common.base.Strings;

public class MarkdownModule extends Module {
    /**
     * These are the tokens getAlignment accepts. They match case-sensitively, so Left or CENTER
     * add no flag.
     */
    public static final String TEXT_ALIGN_LEFT = "left";
    public static final String TEXT_ALIGN_RIGHT = "right";
    public static final String TEXT_ALIGN_START = "start";
    public static final String TEXT_ALIGN_END = "end";
    public static final String TEXT_ALIGN_CENTER = "center";

    public String code;
    public String align;
    public String position;
    public String textColor;
    public String backgroundColor;

    /**
     * Returns NO_GRAVITY for a null or empty align. Otherwise each token adds its flag: for
     * example, center|left gives Gravity.CENTER | Gravity.LEFT. Unknown or empty tokens, such as
     * the empty middle of left||end, add nothing.
     */
    public int getAlignment() {
        if (Strings.isNullOrEmpty(this.align)) {
            return Gravity.NO_GRAVITY;
        }

        int alignment = Gravity.NO_GRAVITY;
        // The bar is escaped because split takes a regex, and a bare | would match the empty
        // string and split between every character.
        String[] tokens = this.align.split("\\|");
        for (int i = 0; i < tokens.length; i++) {
            switch (tokens[i]) {
                case TEXT_ALIGN_LEFT:
                    alignment |= Gravity.LEFT;
                    break;
                case TEXT_ALIGN_RIGHT:
                    alignment |= Gravity.RIGHT;
                    break;
                case TEXT_ALIGN_START:
                    alignment |= Gravity.START;
                    break;
                case TEXT_ALIGN_END:
                    alignment |= Gravity.END;
                    break;
                case TEXT_ALIGN_CENTER:
                    alignment |= Gravity.CENTER;
                    break;
            }
        }

        return alignment;
    }

    /**
     * Uses the same token scheme as getAlignment, plus top and bottom for vertical placement. For
     * example, top|end yields Gravity.TOP | Gravity.END, and a null or empty position yields
     * NO_GRAVITY.
     */
    public int getPosition() {
        if (Strings.isNullOrEmpty(this.position)) {
            return Gravity.NO_GRAVITY;
        }

        int position = Gravity.NO_GRAVITY;
        String[] tokens = this.position.split("\\|");
        for (int i = 0; i < tokens.length; i++) {
            switch (tokens[i]) {
                case "top":
                    position |= Gravity.TOP;
                    break;
                case "bottom":
                    position |= Gravity.BOTTOM;
                    break;
                case "left":
                    position |= Gravity.LEFT;
                    break;
                case "right":
                    position |= Gravity.RIGHT;
                    break;
                case "start":
                    position |= Gravity.START;
                    break;
                case "end":
                    position |= Gravity.END;
                    break;
                case "center":
                    position |= Gravity.CENTER;
                    break;
            }
        }

        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.code);
        dest.writeString(this.align);
        dest.writeString(this.position);
        dest.writeString(this.textColor);
        dest.writeString(this.backgroundColor);
    }

    public MarkdownModule() {
    }

    /**
     * Reads the five strings in the exact order writeToParcel writes them, after super has
     * consumed the base fields.
     */
    protected MarkdownModule(Parcel in) {
        super(in);
        this.code = in.readString();
        this.align = in.readString();
        this.position = in.readString();
        this.textColor = in.readString();
        this.backgroundColor = in.readString();
    }

    public static final Parcelable.Creator<MarkdownModule> CREATOR = new Parcelable.Creator<MarkdownModule>() {
        @Override
        public MarkdownModule createFromParcel(Parcel source) {
            return new MarkdownModule(source);
        }

        @Override
        public MarkdownModule[] newArray(int size) {
            return new MarkdownModule[size];
        }
    };
}
