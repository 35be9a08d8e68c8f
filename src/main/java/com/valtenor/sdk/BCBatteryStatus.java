package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery status of a beacon (the API's "batteryStatus"). The SDK reads none of its values; it is
 * only carried along with the beacon.
 */
public class BCBatteryStatus implements Parcelable {

    /**
     * Android rebuilds parcelled objects through a public static field that must be named CREATOR.
     */
    public static final Parcelable.Creator<BCBatteryStatus> CREATOR = new Parcelable.Creator<BCBatteryStatus>() {
        public BCBatteryStatus createFromParcel(Parcel in) {
            return new BCBatteryStatus(in);
        }

        public BCBatteryStatus[] newArray(int size) {
            return new BCBatteryStatus[size];
        }
    };

    public BCBatteryStatus() {
    }

    private BCBatteryStatus(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so the Parcel constructor reads nothing. A new field must be written here
     * and read there in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
