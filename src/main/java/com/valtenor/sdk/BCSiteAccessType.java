package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Site access type record (the API's "siteAccessType", and the "siteAccessTypes" lookup list). The
 * SDK reads none of its values; it is only carried along.
 */
public class BCSiteAccessType implements Parcelable {

    /**
     * Android rebuilds a parcelled site access type through this field, which must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        public BCSiteAccessType createFromParcel(Parcel in) {
            return new BCSiteAccessType(in);
        }

        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

    public BCSiteAccessType() {
    }

    private BCSiteAccessType(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so the Parcel constructor reads nothing. Add any field to both, in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
