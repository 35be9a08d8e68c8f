package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.valtenor.sdk.BCOperation.BCOperationType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Parcelable team record that keeps its own per-list caches of apps, teammates, beacon regions,
 * categories and invites, each paired with the time it was filled. Sites and beacons are not
 * stored here: they are read on demand from the shared ServiceLocator and filtered by this team's
 * ID.
 */
public class BCTeam implements Parcelable {

    // Properties
    /** The unique ID for this team */
    private String teamID;
    /** The name of this team */
    private String name;
    /** The owner of this team */
    private BCPerson owner;
    /** The role in this team */
    private BCTeamRole teamRole;
    /** The number of sites in this team */
    private Integer siteCount;
    /** The number of apps in this team */
    private Integer appCount;
    /** The number of teammates in this team */
    private Integer teammateCount;
    /** The number of beacons in this team */
    private Integer beaconCount;
    /** The number of categories in this team */
    private Integer categoryCount;
    /** The time this team was created */
    private Date createdAt;
    /** The recent alerts in this team */
    private volatile BCAlert[] recentAlerts;
    /** The cached apps in this team */
    private BCApp[] cachedApps;
    /**
     * Set when the apps list is stored from a server reply. Cache expiry is judged from this time.
     */
    private Date cachedAppsAt;
    /** The cached teammates in this team */
    private BCPerson[] cachedTeammates;
    /**
     * Set alongside cachedTeammates when a teammates reply is stored.
     */
    private Date cachedTeammatesAt;
    /** The time the sites of this team were cached */
    private Date cachedSitesAt;
    /**
     * Site count recorded when the sites were cached. A mismatch with the live filtered count
     * marks the site cache as expired.
     */
    private int numberOfSitesCached;
    /** The cached beacon regions in this team */
    private BCBeaconRegion[] cachedBeaconRegions;
    /**
     * Time the beacon regions array was filled. Passed to the expiry check for that list.
     */
    private Date cachedBeaconRegionsAt;
    /** The cached categories in this team */
    private BCCategory[] cachedCategories;
    /**
     * Time the categories array was filled. Passed to the expiry check for that list.
     */
    private Date cachedCategoriesAt;
    /** The number of cached beacons in this team */
    private int numberOfBeaconsCached;
    /**
     * Paired with numberOfBeaconsCached: either the time or a changed beacon count marks the
     * beacon cache as expired.
     */
    private Date cachedBeaconsAt;
    /** The cached team invites in this team */
    private BCTeamInvite[] cachedTeamInvites;
    /**
     * Time the invites array was filled. Passed to the expiry check for that list.
     */
    private Date cachedTeamInvitesAt;

    // Callback
    private IBCTeamOperationCallback callback;

    // Operation listener
    private OperationListener operationListener;

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BCPerson getOwner() {
        return owner;
    }

    public void setOwner(BCPerson owner) {
        this.owner = owner;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    public Integer getSiteCount() {
        return siteCount;
    }

    public void setSiteCount(Integer siteCount) {
        this.siteCount = siteCount;
    }

    public Integer getAppCount() {
        return appCount;
    }

    public void setAppCount(Integer appCount) {
        this.appCount = appCount;
    }

    public Integer getTeammateCount() {
        return teammateCount;
    }

    public void setTeammateCount(Integer teammateCount) {
        this.teammateCount = teammateCount;
    }

    public Integer getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(Integer beaconCount) {
        this.beaconCount = beaconCount;
    }

    public Integer getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(Integer categoryCount) {
        this.categoryCount = categoryCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Synchronized together with the volatile field, so a reader sees the latest array reference a
     * setter stored.
     */
    public synchronized BCAlert[] getRecentAlerts() {
        return recentAlerts;
    }

    public synchronized void setRecentAlerts(BCAlert[] alerts) {
        this.recentAlerts = alerts;
    }

    /**
     * Arrays.asList wraps the stored array without copying it, so changes show through both ways.
     * A null array makes this throw NullPointerException.
     */
    public List<BCApp> getCachedApps() {
        return Arrays.asList(cachedApps);
    }

    public Date getCachedAppsAt() {
        return cachedAppsAt;
    }

    public List<BCPerson> getCachedTeammates() {
        return Arrays.asList(cachedTeammates);
    }

    public Date getCachedTeammatesAt() {
        return cachedTeammatesAt;
    }

    public int getNumberOfSitesCached() {
        return numberOfSitesCached;
    }

    public Date getCachedSitesAt() {
        return cachedSitesAt;
    }

    public List<BCBeaconRegion> getCachedBeaconRegions() {
        return Arrays.asList(cachedBeaconRegions);
    }

    public Date getCachedBeaconRegionsAt() {
        return cachedBeaconRegionsAt;
    }

    public List<BCCategory> getCachedCategories() {
        return Arrays.asList(cachedCategories);
    }

    public Date getCachedCategoriesAt() {
        return cachedCategoriesAt;
    }

    public int getNumberOfBeaconsCached() { return numberOfBeaconsCached; }

    public Date getCachedBeaconsAt() {
        return cachedBeaconsAt;
    }

    public List<BCTeamInvite> getCachedTeamInvites() {
        return Arrays.asList(cachedTeamInvites);
    }

    public Date getCachedTeamInvitesAt() {
        return cachedTeamInvitesAt;
    }

    /**
     * One listener is shared by every fetch on this team. It reports to whichever callback the
     * most recent get call stored.
     */
    public BCTeam() {
        operationListener = new OperationListener() {
            @Override
            public void onSuccess(Bundle result) {
                // The reply says which operation produced it. Apps, teammates, beacon regions,
                // categories and invites are stored here; sites and beacons go to the callback as
                // loaded; any other type is ignored, and no callback fires for it.
                BCOperationType operationType = (BCOperationType) result.getSerializable(ValteNorSDK.EXTRA_OPERATION_TYPE);
                if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                    // Get the apps
                    List<BCApp> apps = result.getParcelableArrayList(ValteNorSDK.EXTRA_APPS);

                    // Replaces the whole cached array, then stamps the time, before the callback
                    // reads it back.
                    cachedApps = apps.toArray(new BCApp[0]);
                    cachedAppsAt = new Date();

                    // Fire the event
                    callback.onDidLoadApps(getCachedApps());
                } else if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                    // Get the teammates
                    List<BCPerson> teammates = result.getParcelableArrayList(ValteNorSDK.EXTRA_TEAMMATES);

                    cachedTeammates = teammates.toArray(new BCPerson[0]);
                    cachedTeammatesAt = new Date();

                    // Fire the event
                    callback.onDidLoadTeammates(getCachedTeammates());
                } else if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                    callback.onDidLoadSites(result.<BCSite>getParcelableArrayList(ValteNorSDK.EXTRA_SITES));
                } else if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS) {
                    List<BCBeaconRegion> beaconRegions = result.getParcelableArrayList(ValteNorSDK.EXTRA_BEACON_REGIONS);
                    cachedBeaconRegions = beaconRegions.toArray(new BCBeaconRegion[0]);
                    cachedBeaconRegionsAt = new Date();
                    callback.onDidLoadBeaconRegions(getCachedBeaconRegions());
                } else if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                    List<BCCategory> categories = result.getParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES);
                    cachedCategories = categories.toArray(new BCCategory[0]);
                    cachedCategoriesAt = new Date();
                    callback.onDidLoadCategories(getCachedCategories());
                } else if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                    callback.onDidLoadBeacons(result.<BCBeacon>getParcelableArrayList(ValteNorSDK.EXTRA_BEACONS));
                } else if (operationType == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                    List<BCTeamInvite> invites = result.getParcelableArrayList(ValteNorSDK.EXTRA_TEAM_INVITES);
                    cachedTeamInvites = invites.toArray(new BCTeamInvite[0]);
                    cachedTeamInvitesAt = new Date();
                    callback.onDidLoadTeamInvites(getCachedTeamInvites());
                }
            }

            // Errors go to the callback from the latest request, whichever operation failed.
            @Override
            public void onError(BCError error) {
                // Fire the event
                callback.onDidFailWithError(error);
            }
        };
    }

    /**
     * Whether the cached apps are out of date.
     * @return true if the cached app list is out of date, false otherwise.
     */
    public boolean hasAppsCacheExpired() {
        // A null time, as on a team that was never loaded, is handed to isExpired as is.
        return AccountTokenUtil.isExpired(cachedAppsAt);
    }

    /**
     * Gets the applications in this team.
     * @param useCache whether the cached list can be used (depending on the cache's expiry)
     * @param callback the callback for this operation
     */
    public void getApps(boolean useCache, IBCTeamOperationCallback callback) {
        // Stores the callback before any async work, because the shared listener reads this field
        // when the reply arrives.
        this.callback = callback;
        if (useCache && !hasAppsCacheExpired()) {
            callback.onDidLoadApps(getCachedApps());
        } else {
            // Call the server and get the apps for this team
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_APPS);
            // The team ID is put into the path as is. A null ID yields "teams/null/apps".
            operation.setIdentifier("teams/" + teamID + "/apps");
            operation.executeAsync(operationListener);
        }
    }

    /**
     * Whether the cached teammates are out of date.
     * @return true if the cached teammate list is out of date, false otherwise.
     */
    public boolean hasTeammatesCacheExpired() {
        return AccountTokenUtil.isExpired(cachedTeammatesAt);
    }

    /**
     * Gets the teammates in this team.
     * @param useCache whether the cached list can be used (depending on the cache's expiry)
     * @param callback the callback for this operation
     */
    public void getTeammates(boolean useCache, IBCTeamOperationCallback callback) {
        this.callback = callback;
        if (useCache && !hasTeammatesCacheExpired()) {
            callback.onDidLoadTeammates(getCachedTeammates());
        } else {
            // Call the server and get the teammates for this team
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
            operation.setIdentifier("teams/" + teamID + "/teammates");
            operation.executeAsync(operationListener);
        }
    }

    /**
     * Method to decide whether or not Team can use its cached list of sites
     * @return True if expired or the number of cached sites has changed.
     */
    public boolean hasSitesCacheExpired(){
        // Rebuilds the filtered site list on every call, so the cost grows with the size of the
        // whole site cache.
        return AccountTokenUtil.isExpired(cachedSitesAt) || (numberOfSitesCached != getCachedSites().size());
    }

    /**
     * Retrieves all cached sites from the site cache that belong to this specific team
     * @return An immutable list of the cached sites of this team
     */
    public List<BCSite> getCachedSites(){
        // Builds a new immutable snapshot each call. Later cache updates do not change a list
        // already returned.
        return ImmutableList.<BCSite>builder()
                            .addAll(Iterables.<BCSite>filter(ServiceLocator.InstanceHolder.instance.getSiteManager().getSites(), new SiteTeamPredicate(teamID)))
                            .build();
    }

    /**
     * Retrieves the cached site of this team with the given site ID
     * @return The cached site with the same site ID, or null if none
     */
    public BCSite getCachedSiteWithSiteID(String siteID) {
        // A blank ID returns null without scanning. Matching is exact and case-sensitive, and the
        // first match wins.
        if (!AccountTokenUtil.isBlank(siteID)) {
            for (BCSite site : getCachedSites()) {
                if (site.getSiteID().equals(siteID)) {
                    return site;
                }
            }
        }

        return null;
    }

    /**
     * Get this team's sites.
     *
     * @param useCache Whether the server or the local caches should be used
     */
    public void getSites(boolean useCache, IBCTeamOperationCallback callback) {
        // Sites are not saved into a field from the reply here. The cached view always comes from
        // ServiceLocator through getCachedSites.
        this.callback = callback;
        if (useCache && !hasSitesCacheExpired()) {
            callback.onDidLoadSites(this.getCachedSites());
        } else {
            // Call the server and get the sites for this team
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            operation.setIdentifier("teams/" + teamID + "/sites");
            operation.executeAsync(operationListener);
        }
    }

    public boolean hasCachedBeaconRegionsCacheExpired(){
        return AccountTokenUtil.isExpired(cachedBeaconRegionsAt);
    }

    /**
     * Get this team's beacon regions
     * @param preferCacheValue return a cached copy of the list
     * @param callback Callback to be called upon return of this operation
     */
    public void getBeaconRegions(boolean preferCacheValue, IBCTeamOperationCallback callback){
        this.callback = callback;
        if (preferCacheValue && !hasCachedBeaconRegionsCacheExpired()) {
            callback.onDidLoadBeaconRegions(this.getCachedBeaconRegions());
        } else {
            // Call the server and get the beacon regions for this team
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS);
            operation.setIdentifier("teams/" + teamID + "/beaconregions");
            operation.executeAsync(operationListener);
        }
    }

    public boolean hasCategoriesCacheExpired() {
        return AccountTokenUtil.isExpired(cachedCategoriesAt);
    }

    /**
     * Get this team's categories.
     * @param preferCacheValue return a cached copy of the list
     * @param callback Callback to call after finishing query, whether successfully or not
     */
    public void getCategories(boolean preferCacheValue, IBCTeamOperationCallback callback){
        this.callback = callback;
        if (preferCacheValue && !hasCategoriesCacheExpired()){
            callback.onDidLoadCategories(this.getCachedCategories());
        } else {
            // Call the server and get the categories for this team
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setIdentifier("teams/" + teamID + "/categories");
            operation.executeAsync(operationListener);
        }
    }

    public boolean hasBeaconsCacheExpired(){
        // Same rule as for sites: the cache counts as stale by time, or when the live beacon count
        // differs from the recorded one.
        return AccountTokenUtil.isExpired(cachedBeaconsAt) || (numberOfBeaconsCached != getCachedBeacons().size());
    }

    public List<BCBeacon> getCachedBeacons(){
        // Snapshot of the beacons in the shared cache whose team matches teamID.
        return ImmutableList.<BCBeacon>builder()
                            .addAll(Iterables.<BCBeacon>filter(ServiceLocator.InstanceHolder.instance.getBeaconManager().getBeacons(), new BeaconTeamPredicate(teamID)))
                            .build();
    }

    public void getBeacons(boolean preferCacheValue, IBCTeamOperationCallback callback){
        this.callback = callback;
        if (preferCacheValue && !hasBeaconsCacheExpired()) {
            callback.onDidLoadBeacons(this.getCachedBeacons());
        } else {
            // Call the server and get the beacons for this team
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setIdentifier("teams/" + teamID + "/beacons");
            operation.executeAsync(operationListener);
        }
    }

    public boolean hasTeamInvitesCacheExpired(){
        return AccountTokenUtil.isExpired(cachedTeamInvitesAt);
    }

    /**
     * Get this team's invites
     * @param preferCacheValue return a cached copy of the list
     * @param callback Callback to call after finishing query, whether successfully or not
     */
    public void getTeamInvites(boolean preferCacheValue, IBCTeamOperationCallback callback) {
        this.callback = callback;
        if (preferCacheValue && !hasTeamInvitesCacheExpired()) {
            callback.onDidLoadTeamInvites(this.getCachedTeamInvites());
        } else {
            PaginatedOperation operation = new PaginatedOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
            operation.setIdentifier("teams/" + teamID + "/invites");
            operation.executeAsync(operationListener);
        }
    }

    // *********************************************************************************************
    //
    // Parcelable Methods
    //
    // *********************************************************************************************

    private BCTeam(Parcel in) {
        // Same listener as in the public constructor. Listeners are not parcelled, so each
        // unparcelled instance needs its own.
        this();

        // Fields are read in exactly the order writeToParcel writes them. Any change must be made
        // on both sides in the same order.
        teamID = in.readString();
        name = in.readString();
        owner = in.readParcelable(BCPerson.class.getClassLoader());
        teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        // Counts come back as primitives, so they are never null after unparcelling.
        siteCount = in.readInt();
        appCount = in.readInt();
        teammateCount = in.readInt();
        beaconCount = in.readInt();
        categoryCount = in.readInt();
        // Each date is rebuilt from epoch milliseconds; a null date was written as 0.
        createdAt = new Date(in.readLong());
        recentAlerts = in.createTypedArray(BCAlert.CREATOR);
        cachedApps = in.createTypedArray(BCApp.CREATOR);
        cachedAppsAt = new Date(in.readLong());
        cachedTeammates = in.createTypedArray(BCPerson.CREATOR);
        cachedTeammatesAt = new Date(in.readLong());
        numberOfSitesCached = in.readInt();
        cachedSitesAt = new Date(in.readLong());
        cachedBeaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
        cachedBeaconRegionsAt = new Date(in.readLong());
        cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        cachedCategoriesAt = new Date(in.readLong());
        numberOfBeaconsCached = in.readInt();
        cachedBeaconsAt = new Date(in.readLong());
        cachedTeamInvites = in.createTypedArray(BCTeamInvite.CREATOR);
        cachedTeamInvitesAt = new Date(in.readLong());
    }

    /**
     * Identity is the team ID alone. Two instances with the same ID hash equally, whatever their
     * cached lists or counts.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((teamID == null) ? 0 : teamID.hashCode());
        return result;
    }

    /**
     * Equality matches hashCode: only teamID is compared, and two null IDs count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCTeam other = (BCTeam) obj;
        if (teamID == null) {
            if (other.teamID != null)
                return false;
        } else if (!teamID.equals(other.teamID))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that BCTeam(Parcel) reads back.
        dest.writeString(teamID);
        dest.writeString(name);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(teamRole, flags);
        // A count that was never set is written as 0.
        dest.writeInt(siteCount != null ? siteCount : 0);
        dest.writeInt(appCount != null ? appCount : 0);
        dest.writeInt(teammateCount != null ? teammateCount : 0);
        dest.writeInt(beaconCount != null ? beaconCount : 0);
        dest.writeInt(categoryCount != null ? categoryCount : 0);
        // A null date is written as 0, so the reader always finds its long (and reads the epoch).
        if (createdAt != null) {
            dest.writeLong(createdAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeTypedArray(recentAlerts, flags);
        dest.writeTypedArray(cachedApps, flags);
        if (cachedAppsAt != null) {
            dest.writeLong(cachedAppsAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeTypedArray(cachedTeammates, flags);
        if (cachedTeammatesAt != null) {
            dest.writeLong(cachedTeammatesAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeInt(numberOfSitesCached);
        if (cachedSitesAt != null) {
            dest.writeLong(cachedSitesAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeTypedArray(cachedBeaconRegions, flags);
        if (cachedBeaconRegionsAt != null) {
            dest.writeLong(cachedBeaconRegionsAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeTypedArray(cachedCategories, flags);
        if (cachedCategoriesAt != null) {
            dest.writeLong(cachedCategoriesAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeInt(numberOfBeaconsCached);
        if (cachedBeaconsAt != null) {
            dest.writeLong(cachedBeaconsAt.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeTypedArray(cachedTeamInvites, flags);
        if (cachedTeamInvitesAt != null) {
            dest.writeLong(cachedTeamInvitesAt.getTime());
        } else {
            dest.writeLong(0L);
        }
    }

    /**
     * Used by Android to rebuild teams from a Parcel, for example when passed in a Bundle.
     */
    public static final Parcelable.Creator<BCTeam> CREATOR = new Parcelable.Creator<BCTeam>() {
        public BCTeam createFromParcel(Parcel in) {
            return new BCTeam(in);
        }

        public BCTeam[] newArray(int size) {
            return new BCTeam[size];
        }
    };
}
