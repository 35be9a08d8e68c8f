/*
 * A key/value marker tied to a session and a device, with a beacon visit, a site and two
 * timestamps, that can travel through a Parcel. Equality and hashing use only the beacon visit ID.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

class BCMarker implements Parcelable {
    private String       beaconVisitID;
    private String       siteID;
    private String       sessionUUID;
    private String       deviceUUID;
    private String       key;
    private String       value;
    private Date         markedAt;
    private Date         createdAt;
    /**
     * Android uses this to rebuild markers, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<BCMarker> CREATOR =
            new Parcelable.Creator<BCMarker>() {
                public BCMarker createFromParcel(Parcel in) {
                    return new BCMarker(in);
                }

                public BCMarker[] newArray(int size) {
                    return new BCMarker[size];
                }
            };

    //
    // Getters/Setters
    //

    /** Beacon visit ID. */
    public String getBeaconVisitID() {
        return beaconVisitID;
    }

    public void setBeaconVisitID(String beaconVisitID) {
        this.beaconVisitID = beaconVisitID;
    }

    /** The ID for the site this marker belongs to. */
    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    /** Session UUID. */
    public String getSessionUUID() {
        return sessionUUID;
    }

    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    /** Device UUID. */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /** The key. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The value. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Client time when the marker was set. */
    public Date getMarkedAt() {
        return markedAt;
    }

    public void setMarkedAt(Date markedAt) {
        this.markedAt = markedAt;
    }

    /** Creation time of the marker. */
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    //
    // Creation
    //

    /** Constructor to initialize. Sets the marked and created dates as of now. */
    public BCMarker(String sessionUUID, String deviceUUID, String key, String value) {
        // The beacon visit ID and the site ID stay null until their setters run.
        this.sessionUUID = sessionUUID;
        this.deviceUUID  = deviceUUID;
        this.key         = key;
        this.value       = value;

        // The two dates come from separate calls, so they can differ by a millisecond.
        markedAt  = new Date();
        createdAt = new Date();
    }

    //
    // Equality
    //

    @Override
    public int hashCode() {
        final int prime  = 31;
        int       result = 1;

        // Hashes the same single field that equals compares, which keeps the two consistent. A
        // null visit ID gives 31*1+0 = 31.
        result = prime * result + ((beaconVisitID == null) ? 0 : beaconVisitID.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        if (getClass() != obj.getClass()) return false;

        BCMarker other = (BCMarker) obj;

        // Two markers that both have a null visit ID count as equal, whatever their other fields
        // hold.
        if (beaconVisitID == null) {
            if (other.beaconVisitID != null) return false;
        } else if (!beaconVisitID.equals(other.beaconVisitID)) return false;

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
        // The six strings go first, in a fixed order that the Parcel constructor mirrors.
        out.writeString(this.beaconVisitID);
        out.writeString(this.siteID);
        out.writeString(this.sessionUUID);
        out.writeString(this.deviceUUID);
        out.writeString(this.key);
        out.writeString(this.value);

        // Each date is written only when non-null, after a flag that says whether it follows.
        out.writeInt(this.markedAt != null ? 1 : 0);
        // The long is written only after a flag of 1, so a null date costs just the int.
        if (this.markedAt != null) out.writeLong(this.markedAt.getTime());

        out.writeInt(this.createdAt != null ? 1 : 0);
        if (this.createdAt != null) out.writeLong(this.createdAt.getTime());
    }

    /**
     * Reads back in writeToParcel's order. A flag of 1 means a millisecond long follows and
     * becomes the date, and any other value means null.
     */
    private BCMarker(Parcel in) {
        beaconVisitID = in.readString();
        siteID        = in.readString();
        sessionUUID   = in.readString();
        deviceUUID    = in.readString();
        key           = in.readString();
        value         = in.readString();
        markedAt      = in.readInt() == 1 ? new Date(in.readLong()) : null;
        createdAt     = in.readInt() == 1 ? new Date(in.readLong()) : null;
    }
}
