package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable role with a numeric ID, a name and a display name. Identity rests on the ID alone.
 */
public class BCTeamRole implements Parcelable{
    /** Unique ID of team role */
    private Integer teamRoleID;

    /** Role name of team role */
    private String name;

    /** Role display name of team role */
    private String displayName;

    /**
     * Gets the unique ID of team role
     */
    public Integer getTeamRoleID() {
        return teamRoleID;
    }

    /**
     * Sets the unique ID of team role
     */
    public void setTeamRoleID(Integer teamRoleID) {
        this.teamRoleID = teamRoleID;
    }

    /**
     * Gets the role name of team role
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the role name of team role
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the role display name of team role
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the role display name of team role
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
//*********************************************************************************************
//
// Team role
//
//*********************************************************************************************

    /**
     * Get TeamRole for contributor
     * @return TeamRole
     */
    public static BCTeamRole getTeamRoleForContributor(){
        // Contributor is identified only by role ID 2. Name and display name stay null.
        BCTeamRole teamRole = new BCTeamRole();
        teamRole.setTeamRoleID(2);
        return teamRole;
    }

    /**
     * Get TeamRole for watcher
     * @return TeamRole
     */
    public static BCTeamRole getTeamRoleForWatcher(){
        // Watcher is identified only by role ID 3. Name and display name stay null.
        BCTeamRole teamRole = new BCTeamRole();
        teamRole.setTeamRoleID(3);
        return teamRole;
    }

    // This method returns either the team roles display name, or its name if the display name is blank
    public String getDescription(){
        // Falls back to name when displayName is blank. The result may still be null if both are
        // unset.
        return !AccountTokenUtil.isBlank(displayName)?displayName:name;
    }

    public BCTeamRole() {
    }
    
//*********************************************************************************************
//
// Parcelable Methods
//
//*********************************************************************************************  
  
    @Override
    public int hashCode() {
        // Hash uses only teamRoleID, consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((teamRoleID == null) ? 0 : teamRoleID.hashCode());
        return result;
    }
  
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Roles are compared by ID only, so factory roles equal server roles with the same ID.
        BCTeamRole other = (BCTeamRole) obj;
        if (teamRoleID == null) {
            if (other.teamRoleID != null)
                return false;
        } else if (!teamRoleID.equals(other.teamRoleID))
            return false;
        return true;
    }
  
    @Override
    public int describeContents() {
        return 0;
    }
  
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null teamRoleID throws NullPointerException on unboxing. The order here must match
        // BCTeamRole(Parcel).
        dest.writeInt(teamRoleID);
        dest.writeString(name);
        dest.writeString(displayName);
    }
  
    public static final Parcelable.Creator<BCTeamRole> CREATOR
            = new Parcelable.Creator<BCTeamRole>() {
        public BCTeamRole createFromParcel(Parcel in) {
            return new BCTeamRole(in);
        }
  
        public BCTeamRole[] newArray(int size) {
            return new BCTeamRole[size];
        }
    };
    
    private BCTeamRole(Parcel in) {
        // Reads in the same order writeToParcel writes: ID, name, display name.
        teamRoleID = in.readInt();
        name = in.readString();
        displayName = in.readString();
    }
}
