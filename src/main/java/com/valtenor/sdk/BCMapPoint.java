package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/** A POJO representing a map point. */
public class BCMapPoint implements Parcelable {
    private String       id;
    private String       mapID;
    private BCPoint      point;
    private Date         modifiedAt;
    public static final Parcelable.Creator<BCMapPoint> CREATOR =
            new Parcelable.Creator<BCMapPoint>() {
                public BCMapPoint createFromParcel(Parcel in) {
                    return new BCMapPoint(in);
                }

                public BCMapPoint[] newArray(int size) {
                    return new BCMapPoint[size];
                }
            };

    //
    // Getters/Setters
    //

    /** Map point unique identifier. Note that this is not the beacon's identifier. */
    public String getMapPointID() {
        return id;
    }

    public void setMapPointID(String mapPointID) {
        this.id = mapPointID;
    }

    /** ID for the map that contains this point. */
    public String getMapID() {
        return mapID;
    }

    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    /** The point, represented as (x, y). */
    public BCPoint getPoint() {
        return point;
    }

    public void setPoint(BCPoint point) {
        this.point = point;
    }

    /** The date that this map point was last modified. */
    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    //
    // Creation
    //

    /** Creates an instance of BCMapPoint. */
    public BCMapPoint() {}

    //
    // Equality
    //

    @Override
    public int hashCode() {
        // The hash covers only id, which matches equals. Two points with the same id are equal
        // even if their map, position or date differ.
        final int prime  = 31;
        int       result = 1;

        result = prime * result + ((id == null) ? 0 : id.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        if (getClass() != obj.getClass()) return false;

        BCMapPoint other = (BCMapPoint) obj;

        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;

        return true;
    }

    //
    // Parcelable Implementation
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.mapID);
        out.writeParcelable(this.point, flags);

        // Written only when present, after a flag that tells the reader whether it is.
        out.writeInt(this.modifiedAt != null ? 1 : 0);
        if (this.modifiedAt != null) out.writeLong(this.modifiedAt.getTime());
    }

    private BCMapPoint(Parcel in) {
        id         = in.readString();
        mapID      = in.readString();
        point      = in.readParcelable(BCPoint.class.getClassLoader());
        // Must read fields in the same order writeToParcel writes them.
        modifiedAt = in.readInt() == 1 ? new Date(in.readLong()) : null;
    }
}
