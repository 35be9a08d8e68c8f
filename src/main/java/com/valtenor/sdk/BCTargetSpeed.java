package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Target speed record (the API's "targetSpeed", and the "targetSpeeds" lookup list). The SDK reads
 * none of its values; it is only carried along.
 */
public class BCTargetSpeed implements Parcelable {

    /**
     * Android looks this creator up by the field name CREATOR when unparcelling.
     */
    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = new Parcelable.Creator<BCTargetSpeed>() {
        public BCTargetSpeed createFromParcel(Parcel in) {
            return new BCTargetSpeed(in);
        }

        public BCTargetSpeed[] newArray(int size) {
            return new BCTargetSpeed[size];
        }
    };

    public BCTargetSpeed() {
    }

    private BCTargetSpeed(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no fields, so the Parcel constructor reads none. Both must change together, in the
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
