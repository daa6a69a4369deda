package pl.elnobex.lbx_android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * Parcelable model of one track. The field order in writeToParcel and in the Parcel constructor
 * must stay identical, because values are read back by position only.
 */
public class LBTrack implements Parcelable {
    public int trackNumber;
    public String name;
    public String comment;
    public long startTime, endTime, lengthMillis;
    public int width, height, depth, pointCount, segmentCount;
    public int rating, speed, altitude, heartRate;
    /**
     * Never written to the Parcel, so a track rebuilt from a Parcel has null offsets.
     */
    public SparseIntArray offsets;
    public boolean selected = false;

    public LBTrack() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(trackNumber);
        parcel.writeString(name);
        parcel.writeString(comment);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeLong(lengthMillis);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(depth);
        parcel.writeInt(pointCount);
        parcel.writeInt(segmentCount);
        parcel.writeInt(rating);
        // Stored as one byte between rating and speed; the Parcel constructor reads it back at the
        // same position.
        parcel.writeByte((byte)(selected ? 1 : 0));
        parcel.writeInt(speed);
        parcel.writeInt(altitude);
        parcel.writeInt(heartRate);
    }

    public static final Creator<LBTrack> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new LBTrack(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new LBTrack[i];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field on one side only
     * shifts every later value.
     */
    public LBTrack(Parcel parcel) {
        trackNumber = parcel.readInt();
        name = parcel.readString();
        comment = parcel.readString();
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        lengthMillis = parcel.readLong();
        width = parcel.readInt();
        height = parcel.readInt();
        depth = parcel.readInt();
        pointCount = parcel.readInt();
        segmentCount = parcel.readInt();
        rating = parcel.readInt();
        // Any nonzero byte counts as selected.
        selected = parcel.readByte() != 0;
        speed = parcel.readInt();
        altitude = parcel.readInt();
        heartRate = parcel.readInt();
    }
}
