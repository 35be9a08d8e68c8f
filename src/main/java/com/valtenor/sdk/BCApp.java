/*
 * An app belonging to a team, with a name, store URL, package name, platform type and icon URL,
 * that can be passed through an Android Parcel. Equality and hashing depend only on appID, so
 * records with the same appID are equal even when other fields differ. The platform type travels
 * as a nested Parcelable, and the private constructor reads fields in the same order writeToParcel
 * writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class BCApp implements Parcelable {
    private String appID;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String value) {
        appID = value;
    }

    private String teamID;

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        teamID = value;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    private String playStoreURL;

    public String getPlayStoreURL() {
        return playStoreURL;
    }

    public void setPlayStoreURL(String value) {
        playStoreURL = value;
    }

    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String value) {
        packageName = value;
    }

    private BCPlatformType platformType;

    public BCPlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(BCPlatformType value) {
        platformType = value;
    }

    private String appIconURL;

    public String getAppIconURL() {
        return appIconURL;
    }

    public void setAppIconURL(String value) {
        appIconURL = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only appID feeds the hash, which keeps it consistent with equals; a null appID hashes to
        // 31.
        result = prime * result + ((appID == null) ? 0 : appID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so subclasses never compare equal to a BCApp.
        if (getClass() != obj.getClass())
            return false;
        BCApp other = (BCApp) obj;
        // Two apps with null appIDs are equal, and a null appID never equals a non-null one.
        if (appID == null) {
            if (other.appID != null)
                return false;
        } else if (!appID.equals(other.appID))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appID);
        dest.writeString(teamID);
        dest.writeString(name);
        dest.writeString(playStoreURL);
        dest.writeString(packageName);
        // Written between packageName and appIconURL, which is where the constructor expects it.
        dest.writeParcelable(platformType, flags);
        dest.writeString(appIconURL);
    }

    public static final Parcelable.Creator<BCApp> CREATOR = new Parcelable.Creator<BCApp>() {

        public BCApp createFromParcel(Parcel in) {
            return new BCApp(in);
        }

        public BCApp[] newArray(int size) {
            return new BCApp[size];
        }
    };

    private BCApp(Parcel in) {
        appID = in.readString();
        teamID = in.readString();
        name = in.readString();
        playStoreURL = in.readString();
        packageName = in.readString();
        // Needs BCPlatformType's class loader to locate its CREATOR; a null platform type reads
        // back as null.
        platformType = in.readParcelable(BCPlatformType.class.getClassLoader());
        appIconURL = in.readString();
    }

}
