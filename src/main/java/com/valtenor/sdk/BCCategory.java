/*
 * Holds a category's name and copies it through a Parcel; the name is the only field written and
 * read, so writeToParcel and the private Parcel constructor must stay in step.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon category. Local notifications match categories by name.
 */
public class BCCategory implements Parcelable {

    private String name;

    public String getName() {
        return name;
    }

    public static final Parcelable.Creator<BCCategory> CREATOR = new Parcelable.Creator<BCCategory>() {
        public BCCategory createFromParcel(Parcel in) {
            return new BCCategory(in);
        }

        public BCCategory[] newArray(int size) {
            return new BCCategory[size];
        }
    };

    public BCCategory() {
    }

    /**
     * Reads the name from the same position writeToParcel wrote it; a null name comes back as
     * null, since Parcel's writeString and readString both accept it.
     */
    private BCCategory(Parcel in) {
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }
}
