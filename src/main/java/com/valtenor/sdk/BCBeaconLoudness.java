package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Beacon loudness record (the API's "beaconLoudness", and the "beaconLoudnesses" lookup list). Its
 * measured power at one metre is used when a beacon reports none of its own.
 */
public class BCBeaconLoudness implements Parcelable {

    /**
     * A BCBeaconLoudness made with the no-argument constructor reports 0 here.
     */
    private int measuredPowerAt1Meter;

    public int getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    /**
     * Android finds this creator by the field name CREATOR when reading a BCBeaconLoudness back
     * from a parcel.
     */
    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = new Parcelable.Creator<BCBeaconLoudness>() {
        public BCBeaconLoudness createFromParcel(Parcel in) {
            return new BCBeaconLoudness(in);
        }

        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };

    public BCBeaconLoudness() {
    }

    /**
     * Reads back the single int that writeToParcel writes. Both sides must list the same fields in
     * the same order.
     */
    private BCBeaconLoudness(Parcel in) {
        this.measuredPowerAt1Meter = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.measuredPowerAt1Meter);
    }
}
