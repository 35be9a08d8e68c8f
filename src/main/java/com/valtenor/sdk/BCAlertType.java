/*
 * An alert category with a numeric id, a display name and a name, passed through an Android Parcel
 * as an int followed by two strings. BCAlert nests it, and the private constructor must read
 * fields in the order writeToParcel writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class BCAlertType implements Parcelable {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        id = value;
    }

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is int, then displayName, then name, which must match the reads in the private
        // constructor.
        dest.writeInt(id);
        dest.writeString(displayName);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<BCAlertType> CREATOR = new Parcelable.Creator<BCAlertType>() {

        public BCAlertType createFromParcel(Parcel in) {
            return new BCAlertType(in);
        }

        public BCAlertType[] newArray(int size) {
            return new BCAlertType[size];
        }
    };

    private BCAlertType(Parcel in) {
        id = in.readInt();
        displayName = in.readString();
        name = in.readString();
    }
}
