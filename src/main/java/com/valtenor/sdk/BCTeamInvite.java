package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An invite to a team. The SDK reads none of its values; the list is only cached and handed to the
 * callbacks.
 */
public class BCTeamInvite implements Parcelable {

    /**
     * Android rebuilds parcelled invites through this field, which must be named CREATOR.
     */
    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>() {
        public BCTeamInvite createFromParcel(Parcel in) {
            return new BCTeamInvite(in);
        }

        public BCTeamInvite[] newArray(int size) {
            return new BCTeamInvite[size];
        }
    };

    public BCTeamInvite() {
    }

    private BCTeamInvite(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so the Parcel constructor must read nothing. Keep the two in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
