/*
 * Parcelable value describing a platform type: a numeric ID with a name and a display name. The
 * parcel carries the ID, the name and the display name in that order, and the private constructor
 * reads them back in the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCPlatformType implements Parcelable {

    private int platformTypeID;

    public int getPlatformTypeID() {
        return platformTypeID;
    }

    public void setPlatformTypeID(int value) {
        platformTypeID = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    private String name;
    private String displayName;


    public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>() {
        public BCPlatformType createFromParcel(Parcel in) {
            return new BCPlatformType(in);
        }

        public BCPlatformType[] newArray(int size) {
            return new BCPlatformType[size];
        }
    };

    private BCPlatformType(Parcel in) {
        this.platformTypeID = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Identity rests on platformTypeID alone. The hash is 31 + platformTypeID, for example 31
        // + 2 = 33 for ID 2, and equals treats two instances with the same ID as equal whatever
        // their names.
        final int prime = 31;
        int result = 1;
        result = prime * result + platformTypeID;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCPlatformType other = (BCPlatformType) obj;
        if (platformTypeID != other.platformTypeID)
            return false;

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.platformTypeID);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

}
