/*
 * An alert raised for a team, with a severity, a type, a message and an occurrence time, that can
 * be passed through an Android Parcel. The severity and type are written as nested Parcelables.
 * The time is stored as a presence flag followed by epoch milliseconds, so a null date survives
 * the round trip. Reads must follow the write order exactly.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressWarnings("unused")
public class BCAlert implements Parcelable {

    private String alertID;

    public String getAlertID() {
        return alertID;
    }

    public void setAlertID(String value) {
        alertID = value;
    }

    private String teamID;

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        teamID = value;
    }

    private BCAlertSeverity alertSeverity;

    public BCAlertSeverity getAlertSeverity() {
        return alertSeverity;
    }

    public void setAlertSeverity(BCAlertSeverity value) {
        alertSeverity = value;
    }

    private BCAlertType alertType;

    public BCAlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(BCAlertType value) {
        alertType = value;
    }

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        message = value;
    }

    private Date occurredAt;

    public Date getOccurredAt() {
        return occurredAt;
    }

    public void setOccurredAt(Date value) {
        occurredAt = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alertID);
        dest.writeString(teamID);
        dest.writeParcelable(alertSeverity, flags);
        dest.writeParcelable(alertType, flags);
        dest.writeString(message);
        // Writes 1 and then the epoch milliseconds when a date is present, or only 0 when it is
        // null.
        dest.writeInt(occurredAt != null ? 1 : 0);
        if (occurredAt != null) dest.writeLong(occurredAt.getTime());
    }

    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {

        public BCAlert createFromParcel(Parcel in) {
            return new BCAlert(in);
        }

        public BCAlert[] newArray(int size) {
            return new BCAlert[size];
        }
    };

    private BCAlert(Parcel in) {
        alertID = in.readString();
        teamID = in.readString();
        // The class loader lets the nested Parcelable's CREATOR be found; a null severity written
        // earlier reads back as null.
        alertSeverity = in.readParcelable(BCAlertSeverity.class.getClassLoader());
        alertType = in.readParcelable(BCAlertType.class.getClassLoader());
        message = in.readString();
        // The long is read only when the flag is 1, mirroring the conditional write.
        occurredAt = in.readInt() == 1 ? new Date(in.readLong()) : null;
    }
}
