/*
 * Parcelable definition of one slasher entity: an id, speed, gravity, scale, rotation, fps,
 * points, a probability, and three string arrays of normal frames, slashed frames and sounds. It
 * carries no superclass data, and SlasherModule keeps a list of these and rebuilds them through
 * CREATOR.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class SlasherEntity implements Parcelable {

    public String _id;
    /**
     * These initializers are defaults for the no-arg constructor only; the Parcel constructor
     * overwrites every one.
     */
    public float speed = 300;
    public float gravity = 0.9f;
    public float scale = 1;
    public float rotation = -1;
    public int fps = 24;
    public int points = 1;
    public float probability = 1f;
    public String[] normalFrames;
    public String[] slashedFrames;
    public String[] sounds;

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeFloat(this.speed);
        dest.writeFloat(this.gravity);
        dest.writeFloat(this.scale);
        dest.writeFloat(this.rotation);
        dest.writeInt(this.fps);
        dest.writeInt(this.points);
        dest.writeFloat(this.probability);
        dest.writeStringArray(this.normalFrames);
        dest.writeStringArray(this.slashedFrames);
        dest.writeStringArray(this.sounds);
    }

    public SlasherEntity() {
    }

    protected SlasherEntity(Parcel in) {
        this._id = in.readString();
        this.speed = in.readFloat();
        this.gravity = in.readFloat();
        this.scale = in.readFloat();
        this.rotation = in.readFloat();
        this.fps = in.readInt();
        this.points = in.readInt();
        this.probability = in.readFloat();
        // Each array is rebuilt by createStringArray from the matching writeStringArray, and an
        // array written as null comes back as null.
        this.normalFrames = in.createStringArray();
        this.slashedFrames = in.createStringArray();
        this.sounds = in.createStringArray();
    }

    public static final Parcelable.Creator<SlasherEntity> CREATOR = new Parcelable.Creator<SlasherEntity>() {
        public SlasherEntity createFromParcel(Parcel source) {
            return new SlasherEntity(source);
        }

        public SlasherEntity[] newArray(int size) {
            return new SlasherEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
