package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map of a site (the API's "maps"); the points on it are BCMapPoint. The SDK reads none of its
 * values; it is only carried along with the site.
 */
public class BCMap implements Parcelable {

    /**
     * Android rebuilds a parcelled map through this field, which must be named CREATOR.
     */
    public static final Parcelable.Creator<BCMap> CREATOR = new Parcelable.Creator<BCMap>() {
        public BCMap createFromParcel(Parcel in) {
            return new BCMap(in);
        }

        public BCMap[] newArray(int size) {
            return new BCMap[size];
        }
    };

    public BCMap() {
    }

    private BCMap(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No fields are written, so the Parcel constructor must read none. Keep both sides in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
