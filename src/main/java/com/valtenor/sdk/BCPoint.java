/*
 * Holds an x, y pair of floats and copies it through a Parcel: writeToParcel writes x then y, and
 * the private Parcel constructor reads them in that same order, so a change to one must be made in
 * the other too.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** A point (x, y) on a map. */
public class BCPoint implements Parcelable {
    private float x;
    private float y;
    public static final Parcelable.Creator<BCPoint> CREATOR =
            new Parcelable.Creator<BCPoint>() {
                public BCPoint createFromParcel(Parcel in) {
                    return new BCPoint(in);
                }

                public BCPoint[] newArray(int size) {
                    return new BCPoint[size];
                }
            };

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Creates an instance of BCPoint. */
    public BCPoint() {}

    public BCPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(this.x);
        out.writeFloat(this.y);
    }

    /**
     * Reading y before x would swap the coordinates with no error, because both are plain floats
     * with no tags in the parcel.
     */
    private BCPoint(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }
}
