/*
 * Describes a beacon region by proximity UUID string, optional major and minor and an identifier,
 * with three notify flags and a cache time, and can be passed through a Parcel. The three
 * constructors set the UUID alone, the UUID with major, or the UUID with major and minor, and the
 * identifier every time. equals and hashCode use only major, minor and proximityUUID. Regions that
 * differ only in identifier, flags or cachedAt are therefore the same map key, which
 * BCBeaconManager's regionStates relies on.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

class BCBeaconRegion implements Parcelable {

    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>() {
        public BCBeaconRegion createFromParcel(Parcel source) {
            return new BCBeaconRegion(source);
        }

        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };
    private String regionIdentifier;
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private Date cachedAt;
    private boolean notifyOnEntry;
    private boolean notifyOnExit;
    private boolean notifyEntryStateOnDisplay;

    public String getIdentifier() {
        return regionIdentifier;
    }

    public String getProximityUUIDString() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer _major) {
        major = _major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer _minor) {
        minor = _minor;
    }

    public Date getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(Date _cachedAt) {
        cachedAt = _cachedAt;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public void setNotifyOnEntry(boolean _notifyOnEntry) {
        notifyOnEntry = _notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public void setNotifyOnExit(boolean _notifyOnExit) {
        notifyOnExit = _notifyOnExit;
    }

    public boolean getNotifyEntryStateOnDisplay() {
        return notifyEntryStateOnDisplay;
    }

    public void setNotifyEntryStateOnDisplay(boolean _notifyEntryStateOnDisplay) {
        notifyEntryStateOnDisplay = _notifyEntryStateOnDisplay;
    }

    public BCBeaconRegion(String _proximityUUIDString, String _identifier) {
        proximityUUID = _proximityUUIDString;
        regionIdentifier = _identifier;
    }

    public BCBeaconRegion(String _proximityUUIDString, Integer _major, String _identifier) {
        proximityUUID = _proximityUUIDString;
        major = _major;
        regionIdentifier = _identifier;
    }

    public BCBeaconRegion(String _proximityUUIDString, Integer _major, Integer _minor, String _identifier) {
        proximityUUID = _proximityUUIDString;
        major = _major;
        minor = _minor;
        regionIdentifier = _identifier;
    }

    /**
     * Null fields are equal only to null. The UUID is compared with String.equals, so letter case
     * matters.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCBeaconRegion other = (BCBeaconRegion) obj;
        if (major == null) {
            if (other.major != null)
                return false;
        } else if (!major.equals(other.major))
            return false;
        if (minor == null) {
            if (other.minor != null)
                return false;
        } else if (!minor.equals(other.minor))
            return false;
        if (proximityUUID == null) {
            if (other.proximityUUID != null)
                return false;
        } else if (!proximityUUID.equals(other.proximityUUID))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result + ((proximityUUID == null) ? 0 : proximityUUID.hashCode());
        return result;
    }


    public int describeContents() {
        return 0;
    }

    /* Start Parcelable */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regionIdentifier);
        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeLong(cachedAt != null ? cachedAt.getTime() : 0L);
        dest.writeInt(notifyOnEntry ? 1 : 0);
        dest.writeInt(notifyOnExit ? 1 : 0);
        dest.writeInt(notifyEntryStateOnDisplay ? 1 : 0);
    }

    /**
     * Reads must follow writeToParcel's order exactly, or later fields get the wrong values.
     */
    private BCBeaconRegion(Parcel p) {
        regionIdentifier = p.readString();
        proximityUUID = p.readString();
        major = (Integer) p.readValue(Integer.class.getClassLoader());
        minor = (Integer) p.readValue(Integer.class.getClassLoader());
        // A region written with no cachedAt comes back as new Date(0), not null.
        cachedAt = new Date(p.readLong());
        notifyOnEntry = p.readInt() == 1;
        notifyOnExit = p.readInt() == 1;
        notifyEntryStateOnDisplay = p.readInt() == 1;
    }

    /* End Parcelable */
}
