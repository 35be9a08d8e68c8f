/*
 * An address record with street lines, city, state, postal code, country and coordinates that can
 * be passed through an Android Parcel. Equality and hashing use only the address id, so two
 * addresses with the same id are equal whatever their other fields hold. getLocation turns the
 * coordinates into an android Location. writeToParcel and the private Parcel constructor must keep
 * the same field order.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class BCAddress implements Parcelable {
    private String id;
    public String getAddressID() {
        return id;
    }
    public void setAddressID(String value) {
        id = value;
    }

    private String streetLine1;
    public String getStreetLine1() {
        return streetLine1;
    }
    public void setStreetLine1(String value) {
        streetLine1 = value;
    }

    private String streetLine2;
    public String getStreetLine2() {
        return streetLine2;
    }
    public void setStreetLine2(String value) {
        streetLine2 = value;
    }

    private String cityName;
    public String getCityName() {
        return cityName;
    }
    public void setCityName(String value) {
        cityName = value;
    }

    private String stateAbbrev;
    public String getStateAbbrev() {
        return stateAbbrev;
    }
    public void setStateAbbrev(String value) {
        stateAbbrev = value;
    }

    private String postalCode;
    public String getPostalCode() {
        return postalCode;
    }
    public void setPostalCode(String value) {
        postalCode = value;
    }

    private String countryName;
    public String getCountryName() {
        return countryName;
    }
    public void setCountryName(String value) {
        countryName = value;
    }

    /**
     * Primitive coordinates default to 0.0, not NaN.
     */
    private double latitude;
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double value) {
        latitude = value;
    }

    private double longitude;
    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double value) {
        longitude = value;
    }

    private boolean useLatLong;
    public boolean getUseLatLong() {
        return useLatLong;
    }
    public void setUseLatLong(boolean value) {
        useLatLong = value;
    }

    public BCAddress() {}

    /**
     * Returns null only when a coordinate is NaN. A new address therefore yields a Location at
     * 0,0, and useLatLong is not consulted.
     */
    public Location getLocation() {
        Location location = null;
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            // The provider string only labels the Location; no location lookup is made.
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id feeds the hash, which matches equals; a null id hashes to 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison, so a subclass instance never equals a BCAddress.
        if (getClass() != obj.getClass()) return false;
        BCAddress other = (BCAddress) obj;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(streetLine1);
        dest.writeString(streetLine2);
        dest.writeString(cityName);
        dest.writeString(stateAbbrev);
        dest.writeString(postalCode);
        dest.writeString(countryName);

        dest.writeDouble(latitude);
        dest.writeDouble(longitude);

        // Parcel has no boolean writer here, so true is stored as 1 and false as 0.
        dest.writeByte((byte) (useLatLong ? 1 : 0));
    }

    public static final Parcelable.Creator<BCAddress> CREATOR = new Parcelable.Creator<BCAddress>() {

        public BCAddress createFromParcel(Parcel in) {
            return new BCAddress(in);
        }

        public BCAddress[] newArray(int size) {
            return new BCAddress[size];
        }
    };

    private BCAddress(Parcel in) {
        id = in.readString();
        streetLine1 = in.readString();
        streetLine2 = in.readString();
        cityName = in.readString();
        stateAbbrev = in.readString();
        postalCode = in.readString();
        countryName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // Any non-zero byte reads back as true.
        useLatLong = in.readByte() != 0;
    }

}
