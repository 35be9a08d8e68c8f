package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The Beacon Visit.
 */
class BCBeaconVisit implements Parcelable {
    /* Visit data */
    private String beaconVisitID;
    /**
     * Parcel fields below are written and read in one fixed order; writeToParcel and the Parcel
     * constructor must change together.
     */
    private String SDKVersion;
    private String firmwareVersion;
    private String proximityUUID;
    /**
     * Boxed so an unset value can be null; writeToParcel keeps the null with writeValue.
     */
    private Integer major;
    private Integer minor;
    private String siteID;
    private String deviceUUID;
    private String sessionUUID;
    private Date beganAt;
    private Integer rssiWhenVisitBegan;
    private Date endedAt;
    private Integer rssiWhenVisitEnded;
    private Integer batteryLevel;
    /**
     * Primitive, so an unset location reads as 0.0 rather than null.
     */
    private double latitude;
    private double longitude;
    private Date deviceWasClosestAt;
    private Double cDist;
    private Integer rssiWhenDeviceWasClosest;
    private Date enteredCProxAt;
    private Integer rssiWhenCProxEntered;
    private Date exitedCProxAt;
    private Integer rssiWhenCProxExited;
    /**
     * Stores 0 to 3 as set by setCProx; getCProx maps any other value to UNKNOWN.
     */
    private Integer cProxID;
    private BCMarker[] markers;

    /**
     * Returns the beacon visit identifier
     * @return String
     */
    public String getBeaconVisitID() {
        return beaconVisitID;
    }
    
    /**
     * Sets the beacon visit identifier
     * @param value String
     */
    public void setBeaconVisitID(String value) {
        beaconVisitID = value;
    }

    /**
     * Returns the SDK version
     * @return String
     */
    public String getSDKVersion() {
        return SDKVersion;
    }
    
    /**
     * Sets the SDK version
     * @param value String
     */
    public void setSDKVersion(String value) {
        SDKVersion = value;
    }
    
    /**
     * Returns the firmware version
     * @return String
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    
    /**
     * Sets the firmware version
     * @param value String
     */
    public void setFirmwareVersion(String value) {
        firmwareVersion = value;
    }

    /**
     * Returns the proximity UUID string
     * @return String
     */
    public String getProximityUUIDString() {
        return proximityUUID;
    }
    
    /**
     * Sets the proximity UUID string
     * @param value String
     */
    public void setProximityUUIDString(String value) {
        proximityUUID = value;
    }

    /**
     * Returns the major identifier
     * @return Integer
     */
    public Integer getMajor() {
        return major;
    }

    /**
     * Sets the major identifier
     * @param value Integer
     */
    public void setMajor(Integer value) {
        major = value;
    }

    /**
     * Returns the minor identifier
     * @return Integer
     */
    public Integer getMinor() {
        return minor;
    }
    
    /**
     * Sets the minor identifier
     * @param value Integer
     */
    public void setMinor(Integer value) {
        minor = value;
    }

    /**
     * Returns the site identifier
     * @return String
     */
    public String getSiteID() {
        return siteID;
    }

    /**
     * Sets the site identifier
     * @param value String
     */
    public void setSiteID(String value) {
        siteID = value;
    }
    
    /**
     * Returns the device UUID
     * @return String
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * Sets the device UUID
     * @param value String
     */
    public void setDeviceUUID(String value) {
        deviceUUID = value;
    }
    
    /**
     * Returns the session UUID
     * @return String
     */
    public String getSessionUUID() {
        return sessionUUID;
    }
    
    /**
     * Sets the session UUID
     * @param value String
     */
    public void setSessionUUID(String value) {
        sessionUUID = value;
    }

    /**
     * Returns the date when the visit began
     * @return Date
     */
    public Date getBeganAt() {
        return beganAt;
    }
    
    /**
     * Sets the date when the visit began
     * @param value Date
     */
    public void setBeganAt (Date value) {
        beganAt = value;
    }
    
    /**
     * Returns the RSSI when the visit began
     * @return Integer
     */
    public Integer getRSSIWhenVisitBegan() {
        return rssiWhenVisitBegan;
    }
    
    /**
     * Sets the RSSI when the visit began
     * @param value Integer
     */
    public void setRSSIWhenVisitBegan(Integer value) {
        rssiWhenVisitBegan = value;
    }

    /**
     * Returns the date when the visit ended
     * @return Date
     */
    public Date getEndedAt() {
        return endedAt;
    }
    
    /**
     * Sets the date when the visit ended
     * @param value Date
     */
    public void setEndedAt(Date value) {
        endedAt = value;
    }
    
    /**
     * Returns the RSSI when the visit ended
     * @return Integer
     */
    public Integer getRSSIWhenVisitEnded() {
    	return rssiWhenVisitEnded;
    }

    /**
     * Sets the RSSI when the visit ended
     * @param value Integer
     */
    public void setRSSIWhenVisitEnded(Integer value) {
        rssiWhenVisitEnded = value;
    }
    
    /**
     * Returns the battery level
     * @return Integer
     */
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Sets the battery level
     * @param value Integer
     */
    public void setBatteryLevel(Integer value) {
        batteryLevel = value;
    }
    
    /**
     * Returns the latitude
     * @return double
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets the latitude
     * @param value double
     */
    public void setLatitude(double value) {
    	this.latitude = value;
    }
    
    /**
     * Returns the longitude
     * @return double
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets the longitude
     * @param value double
     */
    public void setLongitude(double value) {
    	this.longitude = value;
    }
    
    /**
     * Returns the date when the device was closest
     * @return Date
     */
    public Date getDeviceWasClosestAt() {
        return deviceWasClosestAt;
    }
    
    /**
     * Sets the date when the device was closest
     * @param value Date
     */
    public void setDeviceWasClosestAt(Date value) {
        deviceWasClosestAt = value;
    }
    
    /**
     * Returns the closest distance
     * @return Double
     */
    public Double getCDist() {
        return cDist;
    }
    
    /**
     * Sets the closest distance
     * @param value Double
     */
    public void setCDist(Double value) {
        cDist = value;
    }

    /**
     * Returns the RSSI when the device was closest
     * @return Integer
     */
    public Integer getRSSIWhenDeviceWasClosest() {
        return rssiWhenDeviceWasClosest;
    }
    
    /**
     * Sets the RSSI when the device was closest
     * @param value Integer
     */
    public void setRSSIWhenDeviceWasClosest(Integer value) {
        rssiWhenDeviceWasClosest = value;
    }
    
    /**
     * Returns the date when the closest proximity was entered
     * @return Date
     */
    public Date getEnteredCProxAt() {
        return enteredCProxAt;
    }
    
    /**
     * Sets the date when the closest proximity was entered
     * @param value Date
     */
    public void setEnteredCProxAt(Date value) {
        enteredCProxAt = value;
    }

    /**
     * Returns the RSSI when the closest proximity was entered
     * @return Integer
     */
    public Integer getRSSIWhenCProxEntered() {
        return rssiWhenCProxEntered;
    }

    /**
     * Sets the RSSI when the closest proximity was entered
     * @param value Integer
     */
    public void setRSSIWhenCProxEntered(Integer value) {
        rssiWhenCProxEntered = value;
    }

    /**
     * Returns the date when the closest proximity was exited
     * @return Date
     */
    public Date getExitedCProxAt() {
        return exitedCProxAt;
    }

    /**
     * Sets the date when the closest proximity was exited
     * @param value Date
     */
    public void setExitedCProxAt(Date value) {
        exitedCProxAt = value;
    }
    
    /**
     * Returns the RSSI when the closest proximity was exited
     * @return Integer
     */
    public Integer getRSSIWhenCProxExited() {
        return rssiWhenCProxExited;
    }


    /**
     * Sets the RSSI when the closest proximity was exited
     * @param value Integer
     */
    public void setRSSIWhenCProxExited(Integer value) {
        rssiWhenCProxExited = value;
    }
    
    /**
     * Returns the closest proximity
     * @return BCProximity
     */
    public BCBeacon.BCProximity getCProx() {
        // An unset (null) cProxID is the unknown proximity.
        if (cProxID == null) return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        return (cProxID == 1) ? BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE : 
        		(cProxID == 2) ?  BCBeacon.BCProximity.BC_PROXIMITY_NEAR :
        			(cProxID == 3) ? BCBeacon.BCProximity.BC_PROXIMITY_FAR : BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }
    
    /**
     * Sets the closest proximity
     * @param value BCProximity
     */
    public void setCProx(BCBeacon.BCProximity value) {
        // Every enum value handled here is written as its ID; any other value leaves cProxID
        // unchanged.
        if (value == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
            this.setCProxID(0);
        } else if (value == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
            this.setCProxID(1);
        } else if (value == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
            this.setCProxID(2);
        } else if (value == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
            this.setCProxID(3);
        }
    }
    
    /**
     * Returns the closest proximity ID
     * @return Integer
     */
    public Integer getCProxID() {
        return cProxID;
    }

    /**
     * Sets the closest proximity ID
     * @param value Integer
     */
    public void setCProxID(Integer value) {
        cProxID = value;
    }

    /**
     * Returns an array of BCMarker objects
     * @return BCMarker[]
     */
    public BCMarker[] getMarkers() {
        return markers;
    }
    
    /**
     * Sets the markers
     * @param value array of BCMarker objects
     */
    public void setMarkers(BCMarker[] value) {
    	markers = value;
    }

    /**
     * Constructor for BCBeaconVisit
     */
    public BCBeaconVisit() {

    }
    
    /**
     * Sets the location of the visit
     * @param location Location object
     */
    public void setLocation(Location location)
    {
        // A null location leaves the previous latitude and longitude unchanged.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    /**
     * Adds a marker to the beacon visit
     * @param marker BCMarker
     */
    public void addMarker(BCMarker marker) {
    	// A visit with no markers yet starts from an empty array. For example, a two-marker array
    	// gives a three-marker result.
    	if (markers == null) markers = new BCMarker[0];
    	ArrayList<BCMarker> markerList = new ArrayList<BCMarker>(Arrays.asList(markers));
    	markerList.add(marker);
    	// The old array is too short for the grown list, so toArray returns a new array of the
    	// same element type.
    	markers = markerList.toArray(markers);
    }

    /**
     * Uses only the fields compared in equals, so visits that are equal hash alike. Fields such as
     * IDs, RSSI, location and markers are ignored.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((beganAt == null) ? 0 : beganAt.hashCode());
        result = prime * result + ((endedAt == null) ? 0 : endedAt.hashCode());
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result + ((proximityUUID == null) ? 0 : proximityUUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two visits are equal when begin and end dates, major, minor and proximity UUID all
        // match. Two nulls count as a match.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a BCBeaconVisit.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCBeaconVisit other = (BCBeaconVisit) obj;
        if (beganAt == null) {
            if (other.beganAt != null) {
                return false;
            }
        } else if (!beganAt.equals(other.beganAt)) {
            return false;
        }
        if (endedAt == null) {
            if (other.endedAt != null) {
                return false;
            }
        } else if (!endedAt.equals(other.endedAt)) {
            return false;
        }
        if (major == null) {
            if (other.major != null) {
                return false;
            }
        } else if (!major.equals(other.major)) {
            return false;
        }
        if (minor == null) {
            if (other.minor != null) {
                return false;
            }
        } else if (!minor.equals(other.minor)) {
            return false;
        }
        if (proximityUUID == null) {
            if (other.proximityUUID != null) {
                return false;
            }
        } else if (!proximityUUID.equals(other.proximityUUID)) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconVisitID);
        dest.writeString(SDKVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(proximityUUID);
        // writeValue keeps a boxed field that is still unset (null), and each date is preceded by
        // a flag that says whether it is present.
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(siteID);
        dest.writeString(deviceUUID);
        dest.writeString(sessionUUID);
        dest.writeInt(beganAt != null ? 1 : 0);
        if (beganAt != null) dest.writeLong(beganAt.getTime());
        dest.writeValue(rssiWhenVisitBegan);
        dest.writeInt(endedAt != null ? 1 : 0);
        if (endedAt != null) dest.writeLong(endedAt.getTime());
        dest.writeValue(rssiWhenVisitEnded);
        dest.writeValue(batteryLevel);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(deviceWasClosestAt != null ? 1 : 0);
        if (deviceWasClosestAt != null) dest.writeLong(deviceWasClosestAt.getTime());
        dest.writeValue(cDist);
        dest.writeValue(rssiWhenDeviceWasClosest);
        dest.writeInt(enteredCProxAt != null ? 1 : 0);
        if (enteredCProxAt != null) dest.writeLong(enteredCProxAt.getTime());
        dest.writeValue(rssiWhenCProxEntered);
        dest.writeInt(exitedCProxAt != null ? 1 : 0);
        if (exitedCProxAt != null) dest.writeLong(exitedCProxAt.getTime());
        dest.writeValue(rssiWhenCProxExited);
        dest.writeValue(cProxID);
        // Markers are written last with their own CREATOR and read back with createTypedArray in
        // the same position.
        dest.writeTypedArray(markers, flags);
    }
    
    public static final Creator<BCBeaconVisit> CREATOR = new Creator<BCBeaconVisit>() {
		@Override
		public BCBeaconVisit createFromParcel(Parcel parcel) {
			return new BCBeaconVisit(parcel);
		}

		@Override
		public BCBeaconVisit[] newArray(int size) {
			return new BCBeaconVisit[size];
		}
    	
    };
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; any reordering misaligns every
     * later field.
     */
    private BCBeaconVisit(Parcel parcel) {
        beaconVisitID = parcel.readString();
        SDKVersion = parcel.readString();
        firmwareVersion = parcel.readString();
        proximityUUID = parcel.readString();
        major = (Integer) parcel.readValue(Integer.class.getClassLoader());
        minor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        siteID = parcel.readString();
        deviceUUID = parcel.readString();
        sessionUUID = parcel.readString();
        // Each date present is rebuilt from its epoch-millisecond long; an absent one stays null.
        beganAt = parcel.readInt() == 1 ? new Date(parcel.readLong()) : null;
        rssiWhenVisitBegan = (Integer) parcel.readValue(Integer.class.getClassLoader());
        endedAt = parcel.readInt() == 1 ? new Date(parcel.readLong()) : null;
        rssiWhenVisitEnded = (Integer) parcel.readValue(Integer.class.getClassLoader());
        batteryLevel = (Integer) parcel.readValue(Integer.class.getClassLoader());
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        deviceWasClosestAt = parcel.readInt() == 1 ? new Date(parcel.readLong()) : null;
        cDist = (Double) parcel.readValue(Double.class.getClassLoader());
        rssiWhenDeviceWasClosest = (Integer) parcel.readValue(Integer.class.getClassLoader());
        enteredCProxAt = parcel.readInt() == 1 ? new Date(parcel.readLong()) : null;
        rssiWhenCProxEntered = (Integer) parcel.readValue(Integer.class.getClassLoader());
        exitedCProxAt = parcel.readInt() == 1 ? new Date(parcel.readLong()) : null;
        rssiWhenCProxExited = (Integer) parcel.readValue(Integer.class.getClassLoader());
        cProxID = (Integer) parcel.readValue(Integer.class.getClassLoader());
        markers = parcel.createTypedArray(BCMarker.CREATOR);
    }
    
}
