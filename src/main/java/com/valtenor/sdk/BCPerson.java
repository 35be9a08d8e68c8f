/*
 * Holds a user account's profile fields and a cache of that person's teams, and can be sent
 * through a Parcel. Teams live in a concurrent map keyed by team ID. getTeams either answers from
 * that cache or runs a paginated GET_TEAMS operation whose listener merges the result into the
 * map, stamps cachedTeamsAt and reports back. The callback given to getTeams is kept in a field
 * and used when the response arrives, so a later call replaces the callback that an earlier
 * pending request reports to. Parceling writes the fields in a fixed order that the private
 * constructor reads in the same order; the callback is not parceled.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCPerson implements Parcelable {

    private String personID;

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String value) {
        personID = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        userName = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        email = value;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        firstName = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        lastName = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) {
        createdAt = value;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date value) {
        lastLoginDate = value;
    }

    public int getTeamCount() {
        return teamCount;
    }

    public void setTeamCount(int value) {
        teamCount = value;
    }

    public Date getCachedTeamsAt() {
        return cachedTeamsAt;
    }

    public void setCachedTeamsAt(Date value) {
        cachedTeamsAt = value;
    }

    public List<BCTeamInvite> getCachedTeamInvites() {
        // Returns a fixed-size list view over the stored array, while setAllCachedTeamInvites
        // copies the given list into a new array.
        return Arrays.asList(cachedTeamInvites);
    }

    public void setAllCachedTeamInvites(List<BCTeamInvite> value) {
        cachedTeamInvites = value.toArray(new BCTeamInvite[0]);
    }

    public Date getCachedTeamInvitesAt() {
        return cachedTeamInvitesAt;
    }

    public void setCachedTeamInvitesAt(Date value) {
        cachedTeamInvitesAt = value;
    }

    private Date createdAt;
    private Date lastLoginDate;
    private int teamCount;
    private String userName;
    private String email;
    private String firstName;
    private String lastName;
    private Date cachedTeamsAt;
    private BCTeamInvite[] cachedTeamInvites;
    private Date cachedTeamInvitesAt;
    /**
     * A ConcurrentHashMap, so iterating it in getAllCachedTeams and writeToParcel does not throw
     * if the map changes meanwhile.
     */
    private Map<String, BCTeam> cachedTeams;
    /**
     * Set by getTeams and createTeam and read by the teams listener. It is not written to the
     * parcel, so an unparceled person has none.
     */
    private IBCPersonOperationCallback callback;

    public BCPerson() {
        super();
        cachedTeams = new ConcurrentHashMap<>();
    }


    public String getName() {
        return firstName + " " + lastName;
    }

    public boolean hasTeamsCacheExpired() {
        return AccountTokenUtil.isExpired(cachedTeamsAt);
    }

    /**
     * Merges rather than replaces: teams already cached but missing from the list stay in the map.
     * A null list is ignored.
     */
    public void cacheTeamsFromArray(List<BCTeam> teams) {
        if (teams != null) {
            for (BCTeam team : teams) {
                cacheTeam(team);
            }
        }
    }

    /**
     * Teams with a blank ID or with that fixed ID are dropped. Otherwise a team whose ID is
     * already present replaces the old entry.
     */
    public void cacheTeam(BCTeam team) {
        if (AccountTokenUtil.isBlank(team.getTeamID()) || team.getTeamID().equals("00000000-0000-0000-0000-000000000000"))
            return;

        cachedTeams.put(team.getTeamID(), team);
    }

    public void removeCachedTeam(BCTeam team) {
        if (team != null)
            cachedTeams.remove(team.getTeamID());
    }

    public List<BCTeam> getAllCachedTeams() {
        return AccountTokenUtil.sortTeams(new ArrayList<>(cachedTeams.values()), true);
    }

    /**
     * A blank ID returns null without touching the map.
     */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        return AccountTokenUtil.isBlank(teamID) ? null : cachedTeams.get(teamID);
    }

    /**
     * Keeps only teams whose owner matches the given person's userName through TeamOwnerPredicate,
     * builds an immutable list and passes it to sortTeams. A null person returns null.
     */
    public List<BCTeam> getCachedTeamsWithOwner(BCPerson person) {
        if (person == null)
            return null;

        ArrayList<BCTeam> teams = new ArrayList<>(cachedTeams.values());
        String teamOwnerUserName = person.getUserName();
        TeamOwnerPredicate predicate = new TeamOwnerPredicate(teamOwnerUserName);
        return AccountTokenUtil.sortTeams(ImmutableList.<BCTeam>builder().addAll(Iterables.filter(teams, predicate)).build(), true);
    }

    public void getTeams(boolean shouldUseCache, IBCPersonOperationCallback callback) {
        this.callback = callback;
        // The cache is served only when the caller allows it and hasTeamsCacheExpired returns
        // false. Otherwise the teams are fetched from the "teams" path.
        if (shouldUseCache && !this.hasTeamsCacheExpired()) {
            callback.onDidLoadTeams(getAllCachedTeams());
        }
        else {
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            operation.setIdentifier("teams");
            operation.executeAsync(teamsOperationCallback);
        }
    }

    public void createTeam(BCTeam team, IBCPersonOperationCallback callback) {
        this.callback = callback;
    }

    public void deleteTeam(BCTeam team, IBCPersonOperationCallback callback) {
    }

    private OperationListener teamsOperationCallback = new OperationListener() {
        @Override
        public final void onError(BCError callbackError) {
            callback.onDidFailWithError(callbackError);
        }

        @Override
        public final void onSuccess(Bundle bundle) {
            // The listener acts only when the bundle's operation type is GET_TEAMS. Any other type
            // leaves the cache, the timestamp and the callback untouched.
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType)bundle.getSerializable(ValteNorSDK.EXTRA_OPERATION_TYPE);
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                ArrayList<BCTeam> teams = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_TEAMS);
                cacheTeamsFromArray(teams);
                // Stamped after merging, so hasTeamsCacheExpired measures from the last successful
                // fetch.
                cachedTeamsAt = new Date();
                callback.onDidLoadTeams(getAllCachedTeams());
            }
        }
    };

    public static final Parcelable.Creator<BCPerson> CREATOR = new Parcelable.Creator<BCPerson>() {
        public BCPerson createFromParcel(Parcel in) {
            return new BCPerson(in);
        }

        public BCPerson[] newArray(int size) {
            return new BCPerson[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. A null date was written as 0, so it comes
     * back as a Date at time 0, not null.
     */
    private BCPerson(Parcel in) {
        this.personID = in.readString();
        this.userName = in.readString();
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.createdAt = new Date(in.readLong());
        this.lastLoginDate = new Date(in.readLong());
        this.teamCount = in.readInt();
        this.cachedTeamsAt = new Date(in.readLong());
        this.cachedTeamInvites = in.createTypedArray(BCTeamInvite.CREATOR);
        this.cachedTeamInvitesAt = new Date(in.readLong());
        this.cachedTeams = new ConcurrentHashMap<String, BCTeam>();
        // Teams are rebuilt from a Bundle keyed by team ID, using BCTeam's class loader.
        Bundle bundle = in.readBundle(BCTeam.class.getClassLoader());
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            cachedTeams.put(key, bundle.getParcelable(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // The hash depends only on personID: 31 * 1 + personID.hashCode(), or 31 when the ID is
        // null.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((personID == null) ? 0 : personID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two persons are equal when they have the same class and equal personIDs, or both IDs are
        // null. Names and teams play no part.
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        BCPerson other = (BCPerson) obj;
        if (personID == null) {
            if (other.personID != null)
                return false;
        } else if (!personID.equals(other.personID))
            return false;

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.personID);
        dest.writeString(this.userName);
        dest.writeString(this.email);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        // Dates are always written so the reader stays aligned with the parcel layout.
        if (this.createdAt != null)
            dest.writeLong(this.createdAt.getTime());
        else
            dest.writeLong(0L);
        if (this.lastLoginDate != null)
            dest.writeLong(this.lastLoginDate.getTime());
        else
            dest.writeLong(0L);
        dest.writeInt(this.teamCount);
        if (this.cachedTeamsAt != null)
            dest.writeLong(this.cachedTeamsAt.getTime());
        else
            dest.writeLong(0L);
        // Invites are written with writeTypedArray so that createTypedArray in the constructor can
        // rebuild them with BCTeamInvite.CREATOR.
        dest.writeTypedArray(this.cachedTeamInvites, flags);
        if (this.cachedTeamInvitesAt != null)
            dest.writeLong(this.cachedTeamInvitesAt.getTime());
        else
            dest.writeLong(0L);
        // Teams are packed into a Bundle with the team ID as key, matching the constructor's loop
        // over keySet.
        Bundle bundle = new Bundle();
        Set<String> keys = this.cachedTeams.keySet();
        for (String key : keys) {
            bundle.putParcelable(key, this.cachedTeams.get(key));
        }
        dest.writeBundle(bundle);
    }
}
