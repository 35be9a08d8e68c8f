/*
 * Models one beacon as a parcelable record that joins values decoded from a raw advertisement
 * (UUID, major, minor, measured power, RSSI) with descriptive metadata and discovery, cache and
 * sync timestamps. A beacon is built from a hex advertisement string, copied from another beacon,
 * restored from a Parcel, or created empty and filled through setters. The advertisement, copy and
 * Parcel constructors, and the setters for UUID, major and minor, all rebuild iBeaconKey through
 * AccountTokenUtil.buildBeaconKey. Identity for equals and hashCode rests on id alone.
 * writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCBeacon implements Parcelable {
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
    /**
     * Key names for entries of an advertisement-data map; each constant's value is its own name
     * spelled out.
     */
    public static final String BC_ADVERTISEMENT_DATA_MINOR_KEY = "BC_ADVERTISEMENT_DATA_MINOR_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MAJOR_KEY = "BC_ADVERTISEMENT_DATA_MAJOR_KEY";
    public static final String BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY = "BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_ONE_METER_KEY = "BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_ONE_METER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MODE_KEY = "BC_ADVERTISEMENT_DATA_MODE_KEY";
    public static final String BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY = "BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_TXPOWER_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_TXPOWER_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY = "BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";


    /**
     * Every field is volatile and every get/set accessor is synchronized on this instance, but the
     * constructors, copyApiPropertiesFromBeacon, equals, hashCode and writeToParcel touch the
     * fields directly without taking that lock.
     */
    private volatile String id;
	private volatile String name;
    private volatile String message;
    private volatile String teamID;
    private volatile String siteID;
    private volatile String siteName;
    private volatile Date createdAt;
    private volatile BCBatteryStatus batteryStatus;
    private volatile BCBeaconLoudness beaconLoudness;
    private volatile BCTargetSpeed targetSpeed;
    private volatile BCCategory[] categories;
    private volatile String bluetoothAddress;
    private volatile BCMapPoint mapPoint;
    private volatile Date firstDiscoveredAt;
    private volatile Date lastDiscoveredAt;
    private volatile String proximityUUID;
    /**
     * major, minor, txPower, version and pendingVersion are boxed so that null can mean unset;
     * writeValue and readValue carry that null across a Parcel.
     */
    private volatile Integer major;
    private volatile Integer minor;
    /**
     * accuracy, rssi and measuredPowerAt1Meter are primitives, so they read as 0 until assigned.
     */
    private volatile double accuracy;
    private volatile int rssi;
    private volatile BCProximity proximity;
    private volatile Date cachedAt;
    private volatile Date syncedAt;
    private volatile BCSyncStatus syncStatus;
    /**
     * Has no setter; it is rebuilt whenever the UUID, major or minor is set through a setter or
     * any constructor except the no-argument one.
     */
    private volatile String iBeaconKey;
    private volatile int measuredPowerAt1Meter;
    private volatile Integer txPower;
    private volatile Integer version;
    private volatile Integer pendingVersion;


	/**
	 * The field behind this accessor is the only value that equals and hashCode compare.
	 */
	public synchronized String getBeaconID() {
		return this.id;
	}
	public synchronized void setBeaconID(final String value) {
		this.id = value;
	}
	public synchronized String getName() {
		return this.name;
	}
	public synchronized void setName(final String value) {
		this.name = value;
	}
    public synchronized String getMessage() {
		return this.message;
	}
	public synchronized void setMessage(final String value) {
		this.message = value;
	}
	public synchronized String getTeamID() {
		return this.teamID;
	}
	public synchronized void setTeamID(final String value) {
		this.teamID = value;
	}
    public synchronized String getSiteID() {
		return this.siteID;
	}
	public synchronized void setSiteID(final String value) {
		this.siteID = value;
	}
    public synchronized Integer getVersion() {
		return this.version;
	}
	public synchronized void setVersion(final Integer value) {
		this.version = value;
	}
	public synchronized Integer getPendingVersion() {
		return this.pendingVersion;
	}
	public synchronized void setPendingVersion(final Integer value) {
		this.pendingVersion = value;
	}
    public synchronized String getSiteName() {
		return this.siteName;
	}
	public synchronized void setSiteName(final String value) {
		this.siteName = value;
	}
    public synchronized Date getCreatedAt() {
		return this.createdAt;
	}
	public synchronized void setCreatedAt(final Date value) {
		this.createdAt = value;
	}
    /**
     * Returns the stored array itself, and setCategories stores the caller's array, so edits on
     * either side show up in this beacon.
     */
    public synchronized BCCategory[] getCategories() {
		return this.categories;
	}
	public synchronized void setCategories(final BCCategory[] value) {
		this.categories = value;
	}
	public synchronized String getBluetoothAddress() {
		return this.bluetoothAddress;
	}
	public synchronized void setBluetoothAddress(final String value) {
		this.bluetoothAddress = value;
	}
    public synchronized BCBatteryStatus getBatteryStatus() {
		return this.batteryStatus;
	}
	public synchronized void setBatteryStatus(final BCBatteryStatus value) {
		this.batteryStatus = value;
	}
	public synchronized BCBeaconLoudness getBeaconLoudness() {
		return this.beaconLoudness;
	}
	public synchronized void setBeaconLoudness(final BCBeaconLoudness value) {
		this.beaconLoudness = value;
	}
	public synchronized BCTargetSpeed getTargetSpeed() {
		return this.targetSpeed;
	}
	public synchronized void setTargetSpeed(final BCTargetSpeed value) {
		this.targetSpeed = value;
	}

    public synchronized BCMapPoint getMapPoint() {
		return this.mapPoint;
	}
	public synchronized void setMapPoint(final BCMapPoint value) {
		this.mapPoint = value;
	}

    public synchronized Date getFirstDiscoveredAt() {
		return this.firstDiscoveredAt;
	}
	public synchronized void setFirstDiscoveredAt(final Date value) {
		this.firstDiscoveredAt = value;
	}
    public synchronized Date getLastDiscoveredAt() {
		return this.lastDiscoveredAt;
	}
	public synchronized void setLastDiscoveredAt(final Date value) {
		this.lastDiscoveredAt = value;
	}

	public synchronized String getIBeaconKey() {
		return this.iBeaconKey;
	}

    public synchronized String getProximityUUIDString() {
		return this.proximityUUID;
	}
	public synchronized void setProximityUUIDString(final String value) {
		this.proximityUUID = value;
		// The field is assigned before the key is built because buildBeaconKey reads the new value
		// back through the getter; the reentrant lock lets those nested synchronized calls run.
		this.iBeaconKey = AccountTokenUtil.buildBeaconKey( this.getProximityUUIDString() , this.getMajor() , this.getMinor());
	}

    public synchronized Integer getMajor() {
		return this.major;
	}
	public synchronized void setMajor(final Integer value) {
		this.major = value;
		// Same rebuild as for the UUID, so the key never lags behind a changed major.
		this.iBeaconKey = AccountTokenUtil.buildBeaconKey(this.getProximityUUIDString() , this.getMajor() , this.getMinor());
	}


	public synchronized Integer getMinor() {
		return this.minor;
	}
	public synchronized void setMinor(final Integer value) {
		this.minor = value;
		// Same rebuild for minor; all three setters keep iBeaconKey consistent with the current
		// triple.
		this.iBeaconKey = AccountTokenUtil.buildBeaconKey(this.getProximityUUIDString() , this.getMajor() , this.getMinor());
	}

	public synchronized int getMeasuredPowerAt1Meter() {
		return this.measuredPowerAt1Meter;
	}
	public synchronized void setMeasuredPowerAt1Meter(final int value) {
		this.measuredPowerAt1Meter = value;
	}
	public synchronized Integer getTXPower() {
		return this.txPower;
	}
	public synchronized void setTXPower(final Integer value) {
		this.txPower = value;
	}
	public synchronized double getAccuracy() {
		return this.accuracy;
	}
	public synchronized void setAccuracy(final double value) {
		this.accuracy = value;
	}
	public synchronized int getRSSI() {
		return this.rssi;
	}
	public synchronized void setRSSI(final int value) {
		this.rssi = value;
	}
	public synchronized BCProximity getProximity() {
		return this.proximity;
	}
	public synchronized void setProximity(final BCProximity value) {
		this.proximity = value;
	}
	public synchronized Date getCachedAt() {
		return this.cachedAt;
	}
	public synchronized void setCachedAt(final Date value) {
		this.cachedAt = value;
	}
	public synchronized Date getSyncedAt() {
		return this.syncedAt;
	}
	public synchronized void setSyncedAt(final Date value) {
		this.syncedAt = value;
	}
	public synchronized BCSyncStatus getSyncStatus() {
		return this.syncStatus;
	}
	public synchronized void setSyncStatus(BCSyncStatus value) {
		this.syncStatus = value;
	}


	public enum BCAvailabilityStatus {
	    BC_AVAILABILITY_STATUS_NOT_DETERMINED,
	    BC_AVAILABILITY_STATUS_NOT_AVAILABLE,
	    BC_AVAILABILITY_STATUS_AVAILABLE,
	}

	public enum BCProximity {
	    BC_PROXIMITY_UNKNOWN,
	    BC_PROXIMITY_IMMEDIATE,
	    BC_PROXIMITY_NEAR,
	    BC_PROXIMITY_FAR,
	}

	public enum BCSyncStatus {
	    BC_SYNC_STATUS_NOT_SYNCED,
	    BC_SYNC_STATUS_WILL_NOT_SYNC,
	    BC_SYNC_STATUS_SYNCED,
	}

	/**
	 * Matching is exact and case-sensitive; any other string, including a lowercase name, maps to
	 * BC_PROXIMITY_UNKNOWN, and a null argument throws NullPointerException.
	 */
	public static BCProximity getProximityFromString(String str) {
        if ( str.equals("BC_PROXIMITY_IMMEDIATE") ) {
            return BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (str.equals("BC_PROXIMITY_NEAR")) {
            return BCProximity.BC_PROXIMITY_NEAR;
        } else if (str.equals("BC_PROXIMITY_FAR")) {
            return BCProximity.BC_PROXIMITY_FAR;
        } else {
            return BCProximity.BC_PROXIMITY_UNKNOWN;
        }
    }

    // _txData is the hex-encoded advertisement: UUID, major, minor (signed 16 bit) and measured power (signed byte)
    public BCBeacon(final String _name, final int _rssi, final String _txData) {
        // A blank advertisement gives an empty UUID, major, minor and measured power of 0; a
        // non-blank one must hold at least 60 hex characters, or substring throws
        // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
        this.name = _name;
        this.rssi = _rssi;
        // Characters 18 to 49 are 32 hex digits, the 16 UUID bytes, split 8-4-4-4-12:
        // 00112233445566778899aabbccddeeff becomes 00112233-4455-6677-8899-aabbccddeeff.
        String uuidHex = AccountTokenUtil.isBlank(_txData) ? null : _txData.substring(18, 50);
        this.proximityUUID = ( AccountTokenUtil.isBlank(_txData) ? ""
                                                : uuidHex.substring(0, 8) + "-" + uuidHex.substring(8, 12) + "-" + uuidHex.substring(12, 16)
                                                + "-" + uuidHex.substring(16, 20) + "-" + uuidHex.substring(20, 32));
        // Four hex digits are parsed as an unsigned value and then narrowed with shortValue, so
        // anything from 8000 up turns negative: FFFF parses as 65535 and becomes -1, while 0010
        // stays 16.
        this.major = ( AccountTokenUtil.isBlank(_txData) ? 0 : (int) Integer.valueOf(_txData.substring(50, 54), 16).shortValue() );
        this.minor = ( AccountTokenUtil.isBlank(_txData) ? 0 : (int) Integer.valueOf(_txData.substring(54, 58), 16).shortValue() );
        // Built only after UUID, major and minor are all assigned, since it reads them through the
        // getters.
        this.iBeaconKey = AccountTokenUtil.buildBeaconKey(this.getProximityUUIDString() , this.getMajor() , this.getMinor());
        // Two hex digits are narrowed with byteValue to a signed byte: C5 parses as 197 and
        // becomes -59, while 3A stays 58.
        this.measuredPowerAt1Meter = ( AccountTokenUtil.isBlank(_txData) ? 0 : (int) Short.valueOf(_txData.substring(58, 60), 16).byteValue());
        // Stamped here even for a blank advertisement, so isDiscovered is true for every beacon
        // built this way.
        this.firstDiscoveredAt = new Date();
    }


    /**
     * Leaves every reference null, including iBeaconKey, and the numeric primitives at 0, so
     * isDiscovered and isSynced return false.
     */
    public BCBeacon() {
	}

    /**
     * A null source throws NullPointerException on the first getter; Date, status and map point
     * objects are shared with the source rather than copied.
     */
    public BCBeacon(final BCBeacon beacon) {
        this.id = beacon.getBeaconID();
        this.name = beacon.getName();
        this.message = beacon.getMessage();
        this.siteID = beacon.getSiteID();
        this.teamID = beacon.getTeamID();
        this.siteName = beacon.getSiteName();
        this.createdAt = beacon.getCreatedAt();
        this.batteryStatus = beacon.getBatteryStatus();
        this.beaconLoudness = beacon.getBeaconLoudness();
        this.targetSpeed = beacon.getTargetSpeed();
        if (beacon.getCategories() != null) {
            // clone gives a new array holding the same BCCategory objects, so the copy can replace
            // or reorder entries without affecting the source.
            this.categories = beacon.getCategories().clone();
        }
        this.mapPoint = beacon.getMapPoint();
        this.bluetoothAddress = beacon.getBluetoothAddress();
        this.firstDiscoveredAt = beacon.getFirstDiscoveredAt();
        this.lastDiscoveredAt = beacon.getLastDiscoveredAt();
        this.proximityUUID = beacon.getProximityUUIDString();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        // The key is recomputed from the copied triple rather than copied from the source.
        this.iBeaconKey = AccountTokenUtil.buildBeaconKey(this.getProximityUUIDString() , this.getMajor() , this.getMinor());
        this.measuredPowerAt1Meter = beacon.getMeasuredPowerAt1Meter();
        this.txPower = beacon.getTXPower();
        this.accuracy = beacon.getAccuracy();
        this.rssi = beacon.getRSSI();
        this.proximity = beacon.getProximity();
        this.cachedAt = beacon.getCachedAt();
        this.syncedAt = beacon.getSyncedAt();
        this.syncStatus = beacon.getSyncStatus();
        this.version = beacon.getVersion();
        this.pendingVersion = beacon.getPendingVersion();
    }

    /**
     * Takes the descriptive fields plus version, pendingVersion and measured power from the other
     * beacon. It leaves untouched the UUID, major, minor, iBeaconKey, RSSI, accuracy, proximity,
     * txPower, the discovery, cache and sync dates, and syncStatus.
     */
    public void copyApiPropertiesFromBeacon(final BCBeacon beacon){
    	this.id = beacon.getBeaconID();
        this.name = beacon.getName();
        this.message = beacon.getMessage();
        this.siteID = beacon.getSiteID();
        this.teamID = beacon.getTeamID();
        this.siteName = beacon.getSiteName();
        this.createdAt = beacon.getCreatedAt();
        this.batteryStatus = beacon.getBatteryStatus();
        this.beaconLoudness = beacon.getBeaconLoudness();
        this.targetSpeed = beacon.getTargetSpeed();
        // Shares the source's array, unlike the copy constructor, which clones it.
        this.categories = beacon.getCategories();
        this.mapPoint = beacon.getMapPoint();
        this.bluetoothAddress = beacon.getBluetoothAddress();
        this.version = beacon.getVersion();
        this.pendingVersion = beacon.getPendingVersion();
        this.measuredPowerAt1Meter = beacon.getMeasuredPowerAt1Meter();
    }


    /**
     * True once firstDiscoveredAt is set, as the advertisement constructor does.
     */
    public boolean isDiscovered(){
   	 return this.firstDiscoveredAt!=null;
    }

    /**
     * Depends only on syncedAt being non-null, not on syncStatus.
     */
    public boolean isSynced(){
   	 return this.syncedAt!=null;
    }



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCBeacon other = (BCBeacon) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	// parcelable stuff
	public static final Parcelable.Creator<BCBeacon> CREATOR
		= new Parcelable.Creator<BCBeacon>() {
		public BCBeacon createFromParcel(final Parcel in) {
		    // Delegates to the private constructor, which reads fields in the order writeToParcel
		    // wrote them.
		    return new BCBeacon(in);
		}

		public BCBeacon[] newArray(final int size) {
		    return new BCBeacon[size];
		}
	};

	public int describeContents() {
	    // Zero declares no special contents such as file descriptors.
	    return 0;
	}

	/**
	 * The write order must match the private Parcel constructor field for field. iBeaconKey is not
	 * written; the reader rebuilds it from UUID, major and minor.
	 */
	public void writeToParcel(final Parcel dest, final int flags) {
	    dest.writeString(this.id);
	    dest.writeString(this.name);
	    dest.writeString(this.message);
	    dest.writeString(this.teamID);
	    dest.writeString(this.siteID);
	    dest.writeString(this.siteName);

	    // Each date is written as epoch milliseconds, with -1 standing for null; readDate undoes
	    // this on the reading side.
	    if (this.createdAt != null) {
	        dest.writeLong(this.createdAt.getTime());
	    } else {
	        dest.writeLong(-1L);
	    }

	    // writeParcelable records the class name ahead of the contents and accepts null, which is
	    // why the reader passes a class loader for each type.
	    dest.writeParcelable(this.batteryStatus, flags);
	    dest.writeParcelable(this.beaconLoudness, flags);
	    dest.writeParcelable(this.targetSpeed, flags);
	    // A null array is written with a length of -1, and createTypedArray turns it back into
	    // null.
	    dest.writeTypedArray(this.categories, flags);
	    dest.writeString(this.bluetoothAddress);
	    dest.writeParcelable(this.mapPoint, flags);

	    if (this.firstDiscoveredAt != null) {
	        dest.writeLong(this.firstDiscoveredAt.getTime());
	    } else {
	        dest.writeLong(-1L);
	    }

	    if (this.lastDiscoveredAt != null) {
	        dest.writeLong(this.lastDiscoveredAt.getTime());
	    } else {
	        dest.writeLong(-1L);
	    }

	    dest.writeString(this.proximityUUID);
	    // writeValue keeps an unset (null) major or minor.
	    dest.writeValue(this.major);
	    dest.writeValue(this.minor);
	    dest.writeDouble(this.accuracy);
	    dest.writeInt(this.rssi);
	    // Enums go through Java serialization; a null value reads back as null.
	    dest.writeSerializable(this.proximity);

	    if (this.cachedAt != null) {
	        dest.writeLong(this.cachedAt.getTime());
	    } else {
	        dest.writeLong(-1L);
	    }

	    if (this.syncedAt != null) {
	        dest.writeLong(this.syncedAt.getTime());
	    } else {
	        dest.writeLong(-1L);
	    }

	    dest.writeSerializable(this.syncStatus);
	    // Written after syncStatus and before txPower; the reader must take it from the same
	    // position.
	    dest.writeInt(this.measuredPowerAt1Meter);
	    dest.writeValue(this.txPower);
	    dest.writeValue(this.version);
	    dest.writeValue(this.pendingVersion);
	}

	// -1 marks a date that was null when written
	private static Date readDate(Parcel in) {
	    // Reads exactly one long, so each date occupies one slot in the stream whether or not it
	    // was null.
	    long time = in.readLong();
	    return time == -1L ? null : new Date(time);
	}

	/**
	 * Reads fields in the same order writeToParcel wrote them, and rebuilds iBeaconKey from UUID,
	 * major and minor.
	 */
	private BCBeacon(Parcel in) {
	    // Any change to this sequence has to be mirrored in writeToParcel, or later fields read
	    // the wrong bytes.
	    this.id = in.readString();
	    this.name = in.readString();
	    this.message = in.readString();
	    this.teamID = in.readString();
	    this.siteID = in.readString();
	    this.siteName = in.readString();
	    this.createdAt = readDate(in);
	    this.batteryStatus = in.readParcelable(BCBatteryStatus.class.getClassLoader());
	    this.beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
	    this.targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
	    this.categories = in.createTypedArray(BCCategory.CREATOR);
	    this.bluetoothAddress = in.readString();
	    this.mapPoint = in.readParcelable(BCMapPoint.class.getClassLoader());
	    this.firstDiscoveredAt = readDate(in);
	    this.lastDiscoveredAt = readDate(in);
	    this.proximityUUID = in.readString();
	    this.major = (Integer) in.readValue(Integer.class.getClassLoader());
	    this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
	    // Rebuilt as soon as UUID, major and minor are known; this step reads nothing from the
	    // Parcel, so its place does not shift the stream.
	    this.iBeaconKey = AccountTokenUtil.buildBeaconKey(this.getProximityUUIDString() , this.getMajor() , this.getMinor());
	    this.accuracy = in.readDouble();
	    this.rssi = in.readInt();
	    // The casts hold because writeToParcel wrote these slots from fields of exactly these enum
	    // types.
	    this.proximity = (BCProximity) in.readSerializable();
	    this.cachedAt = readDate(in);
	    this.syncedAt = readDate(in);
	    this.syncStatus = (BCSyncStatus) in.readSerializable();
	    this.measuredPowerAt1Meter = in.readInt();
	    // txPower, version and pendingVersion come back as null when they were null at write time.
	    this.txPower = (Integer) in.readValue(Integer.class.getClassLoader());
	    this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	    this.pendingVersion = (Integer) in.readValue(Integer.class.getClassLoader());
	}
}
