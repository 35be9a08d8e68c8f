package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Site type record (the API's "siteType"). The SDK reads none of its values; it is only carried
 * along with the site.
 */
public class BCSiteType implements Parcelable {

    /**
     * Android finds this creator only under the field name CREATOR.
     */
    public static final Parcelable.Creator<BCSiteType> CREATOR = new Parcelable.Creator<BCSiteType>() {
        public BCSiteType createFromParcel(Parcel in) {
            return new BCSiteType(in);
        }

        public BCSiteType[] newArray(int size) {
            return new BCSiteType[size];
        }
    };

    public BCSiteType() {
    }

    private BCSiteType(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so the Parcel constructor must read nothing. A new field goes into both
     * sides, in order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
