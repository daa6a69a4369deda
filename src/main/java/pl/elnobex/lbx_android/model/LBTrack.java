/*
 * Holds one track record (its number, two string ids, start, last and stop timestamps, and alarm,
 * error and counter fields) and lets Android pass it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a Parcel keeps no field names. Adding a field means inserting it at matching positions in both.
 */
package pl.elnobex.lbx_android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class LBTrack implements Parcelable {
    public int trackNumber;
    public String userCarId;
    public String userTrackId;
    public long startTime, lastTimestamp, stopTime;
    public int tempAlarmLow, tempAlarmHigh, doorAlarm, error, sent;
    public int changes, type, inputsConfig, gpsDistance;
    /**
     * Never written to the Parcel, so a track rebuilt from a Parcel has null errorDevices.
     */
    public SparseIntArray errorDevices;
    public boolean isBackStart = false;

    public LBTrack() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(trackNumber);
        parcel.writeString(userCarId);
        parcel.writeString(userTrackId);
        parcel.writeLong(startTime);
        parcel.writeLong(lastTimestamp);
        parcel.writeLong(stopTime);
        parcel.writeInt(tempAlarmLow);
        parcel.writeInt(tempAlarmHigh);
        parcel.writeInt(doorAlarm);
        parcel.writeInt(error);
        parcel.writeInt(sent);
        parcel.writeInt(changes);
        // Stored as one byte between changes and type; the Parcel constructor reads it back at the
        // same position.
        parcel.writeByte((byte)(isBackStart ? 1 : 0));
        parcel.writeInt(type);
        parcel.writeInt(inputsConfig);
        parcel.writeInt(gpsDistance);
    }

    /**
     * The framework uses this to rebuild single tracks and arrays of tracks. It is declared with
     * the raw Creator type, so both methods return Object.
     */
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
     * Reads each value in exactly the order writeToParcel wrote it; one mismatch would shift every
     * later read.
     */
    public LBTrack(Parcel parcel) {
        trackNumber = parcel.readInt();
        userCarId = parcel.readString();
        userTrackId = parcel.readString();
        startTime = parcel.readLong();
        lastTimestamp = parcel.readLong();
        stopTime = parcel.readLong();
        tempAlarmLow = parcel.readInt();
        tempAlarmHigh = parcel.readInt();
        doorAlarm = parcel.readInt();
        error = parcel.readInt();
        sent = parcel.readInt();
        changes = parcel.readInt();
        // Any nonzero byte sets isBackStart.
        isBackStart = parcel.readByte() != 0;
        type = parcel.readInt();
        inputsConfig = parcel.readInt();
        gpsDistance = parcel.readInt();
    }
}
