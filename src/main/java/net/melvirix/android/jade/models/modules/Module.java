/*
 * The base model for every module: common fields such as id, order, type, title, timing, scoring
 * and a tool button, plus the Parcel code that subclasses build on. Subclasses call
 * super.writeToParcel first and super(in) first, so a parcel always holds these base fields before
 * any subclass fields. The two methods here must therefore keep the same field order.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class Module implements Parcelable {
    /**
     * Known values for the type field. Type is a plain string, so a value not listed here still
     * parcels unchanged.
     */
    public static final String MODULE_TYPE_SHAKE_CONTEST = "shake_contest";
    public static final String MODULE_TYPE_SCRATCH = "scratch";
    public static final String MODULE_TYPE_COMPASS = "compass";
    public static final String MODULE_TYPE_QRCODE_HUNT = "qrcode_hunt";
    public static final String MODULE_TYPE_AUGMENTED_REALITY = "augmented_reality";
    public static final String MODULE_TYPE_SCORE_CONVERSATION = "score_conversation";
    public static final String MODULE_TYPE_CONVERSATION = "conversation";
    public static final String MODULE_TYPE_SCORE_DIAPORAMA = "score_diaporama";
    public static final String MODULE_TYPE_DIAPORAMA = "diaporama";
    public static final String MODULE_TYPE_END = "end";
    public static final String MODULE_TYPE_DIFFERENCES = "differences";
    public static final String MODULE_TYPE_DIFFERENCES_PHOTOSPHERE = "differences_photosphere";
    public static final String MODULE_TYPE_PHOTOSPHERE = "photosphere";
    public static final String MODULE_TYPE_OBJECT3D = "object3d";
    public static final String MODULE_TYPE_VIDEO = "video";
    public static final String MODULE_TYPE_PUZZLE = "puzzle";
    public static final String MODULE_TYPE_SATELLITES = "satellites";
    public static final String MODULE_TYPE_QUIZZ = "quizz";
    public static final String MODULE_TYPE_SELFIE = "selfie";
    public static final String MODULE_TYPE_SESSION = "session";
    public static final String MODULE_TYPE_MCQ = "mcq";
    public static final String MODULE_TYPE_CHOICE = "choice";
    public static final String MODULE_TYPE_MARKDOWN = "markdown";
    public static final String MODULE_TYPE_VIDEOSPHERE = "videosphere";
    public static final String MODULE_TYPE_PICTURE_SLIDER = "picture_slider";
    public static final String MODULE_TYPE_SLASHER = "slasher";
    public static final String MODULE_TYPE_LIST = "list";
    public static final String MODULE_TYPE_GALLERY = "gallery";
    public static final String MODULE_TYPE_RATING = "rating";
    public static final String MODULE_TYPE_IMAGE_MCQ = "image_mcq";
    public static final String MODULE_TYPE_DRAGDROP = "dragdrop";

    public static final String MODULE_TYPE_QRCODE_HUNT_LEVEL = "level";

    public String _id;
    public int order;
    public String type;
    public String title;
    public String icon;
    public String instruction;
    public String background;
    public String music;
    public int timeLimit;
    public int score;
    public int maxScore;
    public ModuleToolButton toolButton;
    /**
     * False unless set. The Parcel constructor replaces it with the stored byte.
     */
    public boolean canGoBack = false;

    public Module() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A subclass constructor must
     * call this before reading its own fields, or every later read would land on the wrong bytes.
     */
    protected Module(Parcel in) {
        this._id = in.readString();
        this.order = in.readInt();
        this.type = in.readString();
        this.title = in.readString();
        this.icon = in.readString();
        this.instruction = in.readString();
        this.background = in.readString();
        this.music = in.readString();
        this.timeLimit = in.readInt();
        this.score = in.readInt();
        this.maxScore = in.readInt();
        // readParcelable uses the class name stored by writeParcelable to find the CREATOR, so a
        // null toolButton comes back as null.
        this.toolButton = in.readParcelable(ModuleToolButton.class.getClassLoader());
        this.canGoBack = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeInt(this.order);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.icon);
        dest.writeString(this.instruction);
        dest.writeString(this.background);
        dest.writeString(this.music);
        dest.writeInt(this.timeLimit);
        dest.writeInt(this.score);
        dest.writeInt(this.maxScore);
        // writeParcelable records the concrete class name before the data, and readParcelable uses
        // it to pick the CREATOR.
        dest.writeParcelable(this.toolButton, flags);
        dest.writeByte(this.canGoBack ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always builds a plain Module. To keep its extra fields, a subclass instance must be read
     * through its own CREATOR, or through readParcelable, which picks the CREATOR by the stored
     * class name.
     */
    public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator<Module>() {
        @Override
        public Module createFromParcel(Parcel source) {
            return new Module(source);
        }

        @Override
        public Module[] newArray(int size) {
            return new Module[size];
        }
    };
}
