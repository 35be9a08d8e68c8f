/*
 * Holds a beacon mode's numeric id, name and display name and can be passed through an Android
 * Parcel. The field order in writeToParcel and in the Parcel constructor must stay the same.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCBeaconMode implements Parcelable {
    /**
     * Known mode ids 1 to 4. The setter does not check beaconModeID against them.
     */
    public static final int BC_BEACON_MODE_ID_SECURE = 1;
    public static final int BC_BEACON_MODE_ID_IBEACON = 2;
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;
    public static final int BC_BEACON_MODE_ID_Sphynx = 4;


    public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator<BCBeaconMode>() {
        public BCBeaconMode createFromParcel(Parcel source) {
            return new BCBeaconMode(source);
        }

        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }
    };
    private int beaconModeID;
    private String name;
    private String displayName;

    public int getBeaconModeID() {
        return beaconModeID;
    }

    public void setBeaconModeID(int beaconModeId) {
        beaconModeID = beaconModeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String _displayName) {
        displayName = _displayName;
    }

    public BCBeaconMode() {
    }

    /**
     * A blank displayName falls back to name, which may itself be null.
     */
    public String getDescription() {
        return (!AccountTokenUtil.isBlank(displayName)) ? displayName : name;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: id, name, display name.
     */
    private BCBeaconMode(Parcel p) {
        beaconModeID = p.readInt();
        name = p.readString();
        displayName = p.readString();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(beaconModeID);
        dest.writeString(name);
        dest.writeString(displayName);
    }
}
