/*
 * Holds one site's identity, server-supplied details and local cache timestamps, and carries them
 * across Android process boundaries through Parcelable. A site counts as synced once syncedAt is
 * set, and setCreatedAt sets it whenever it gets a non-null value, so a site built from only an id
 * and a name stays unsynced until server data reaches it. copyApiPropertiesFromSite merges server
 * fields into an existing instance. equals and hashCode both use only the site id, so instances
 * with the same id are interchangeable in sets and maps. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCSite implements Parcelable {
    private static final String TAG = "BCSite";
    
    /**
     * A monitor starts at UNKNOWN; enteredSite and exitedSite in BCSiteActivityMonitor move it to
     * INSIDE and OUTSIDE.
     */
    @SuppressWarnings("javadoc")
    public enum BCSiteState{
        BC_SITE_STATE_UNKNOWN,
        BC_SITE_STATE_INSIDE,
        BC_SITE_STATE_OUTSIDE
    }
    
    private String teamID;
    private int beaconCount;
    private BCSiteAccessType siteAccessType;
    private BCSiteType siteType;
    private Date createdAt;
    
 
    /**
     * Non-null means the site is synced; isSynced tests nothing else.
     */
    private Date syncedAt;

    /**
     * Stamped by the site manager when it first stores this site in its cache.
     */
    private Date cachedAt;

    private String id;
    private String name;
    private String greeting;
    


    private BCAddress address;
    private BCMap[] maps;
    private Date cachedCategoriesAt;
    private BCCategory[] cachedCategories;
    private Date cachedBeaconsAt;
    /**
     * Count of beacons last cached for this site, set through setNumberOfBeaconsCached by the site
     * manager.
     */
    private int mNumberOfBeaconsCached;
    
    public String getTeamID() {
        return teamID;
    }
    
    public void setTeamID(final String value) {
        teamID = value;
    }

    public int getBeaconCount() {
        return beaconCount;
    }
    
    public void setBeaconCount(final int value) {
        beaconCount = value;
    }
    
    public BCSiteAccessType getSiteAccessType() {
        return siteAccessType;
    }
    
    public void setSiteAccessType(final BCSiteAccessType value) {
        siteAccessType = value;
    }

    public BCSiteType getSiteType() {
        return siteType;
    }
    
    public void setSiteType(final BCSiteType value) {
        siteType = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
    
    /**
     * A non-null creation date also stamps syncedAt with the current time, which makes isSynced
     * true. A null value clears createdAt and leaves syncedAt as it was.
     */
    public void setCreatedAt(final Date value) {
        createdAt = value;
        if(createdAt != null)
            syncedAt = new Date();
    }
    
    public Date getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(final Date value) {
        syncedAt = value;
    }

    public Date getCachedAt() {
        return cachedAt;
    }
    
    public void setCachedAt(final Date value) {
        cachedAt = value;
    }
    
    
    public String getSiteID() {
        return id;
    }
    
    public void setSiteID(final String value) {
        id = value;
    }

    public String getName() {
        return name;
    }
    
    public void setName(final String value) {
        name = value;
    }
    
    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(final String value) {
        greeting = value;
    }
    
    public BCAddress getAddress() {
        return address;
    }

    public void setAddress(final BCAddress value) {
        address = value;
    }
    
    public BCMap[] getMaps() {
        return maps;
    }

    public void setMaps(final BCMap[] value) {
        maps = value;
    }
    
    public Date getCachedCategoriesAt() {
        return cachedCategoriesAt;
    }

    public void setCachedCategoriesAt(final Date value) {
        cachedCategoriesAt = value;
    }

    public BCCategory[] getCachedCategories() {
        return cachedCategories;
    }

    public void setCachedCategories(final BCCategory[] value) {
        cachedCategories = value;
    }
    
    public Date getCachedBeaconsAt() {
        return cachedBeaconsAt;
    }
    
    public void setCachedBeaconsAt(final Date value) {
        cachedBeaconsAt = value;
    }
    
    public void setNumberOfBeaconsCached(int value) {
        mNumberOfBeaconsCached = value;
    }
    
    public BCSite() {
    }


    /**
     * Assigns id, name, team, beacon count, creation date, address, access type, greeting and
     * syncedAt from that by reference. siteType, maps, cachedAt and the cached category and beacon
     * data stay as they were. The fields are assigned directly, so setCreatedAt's sync stamping
     * does not run here and syncedAt is taken from that unchanged. that must be non-null.
     */
    public void copyApiPropertiesFromSite(final BCSite that) 
    {
        this.id = that.getSiteID();
        this.name = that.getName();
        this.teamID = that.getTeamID();
        this.beaconCount = that.getBeaconCount();
        this.createdAt = that.getCreatedAt();
        this.address = that.getAddress();
        this.siteAccessType = that.getSiteAccessType();
        this.greeting = that.getGreeting();
        this.syncedAt = that.getSyncedAt();
    }

    public boolean isSynced() 
    {
        return syncedAt != null;
    }
    
    /**
     * Delegates to the address; a site with no address yields null.
     */
    public Location getLocation() {
        if (address!=null) {
            return address.getLocation();
        }
        return null;
    }
    
    public String description() {
        return name;
    }
    
    /**
     * Equality depends only on id, and two null ids count as equal. A placeholder and a fully
     * synced site with the same id are therefore equal. The exact class comparison means an
     * instance of a subclass never equals a plain BCSite.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        BCSite other = (BCSite) obj;
        if (id == null) 
        {
            if (other.id != null)
            {
                return false;
            }
        } 
        else if (!id.equals(other.id))
        {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() 
    {
        // Hashes only id so it agrees with equals; a null id gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(teamID);
        dest.writeInt(beaconCount);
        dest.writeParcelable(siteAccessType, flags);
        dest.writeParcelable(siteType, flags);
        
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1L);
        dest.writeLong(syncedAt != null ? syncedAt.getTime() : -1L);
        dest.writeLong(cachedAt != null ? cachedAt.getTime() : -1L);
        
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(greeting);

        dest.writeParcelable(address, flags);
        dest.writeTypedArray(maps, flags);
        dest.writeLong(cachedCategoriesAt != null ? cachedCategoriesAt.getTime() : -1L);
        dest.writeTypedArray(cachedCategories, flags);
        dest.writeLong(cachedBeaconsAt != null ? cachedBeaconsAt.getTime() : -1L);
    }
    
    /**
     * Reads in exactly the order writeToParcel wrote; a mismatch shifts every later read.
     */
    private BCSite(Parcel in) {
        teamID = in.readString();
        beaconCount = in.readInt();        
        siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());        
        siteType = in.readParcelable(BCSiteType.class.getClassLoader());        
        createdAt = readDate(in);
        syncedAt = readDate(in);
        cachedAt = readDate(in);
        
        id = in.readString();
        name = in.readString();
        greeting = in.readString(); 
        
        address = in.readParcelable(BCAddress.class.getClassLoader());
        maps = in.createTypedArray(BCMap.CREATOR);
        cachedCategoriesAt = readDate(in);
        cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        cachedBeaconsAt = readDate(in);
    }

    // Dates are always written; a missing date is stored as -1
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time != -1L ? new Date(time) : null;
    }

    /**
     * Android uses this to rebuild sites and site arrays from a Parcel, including the site the
     * manager puts into its cache broadcast intent.
     */
    public static final Parcelable.Creator<BCSite> CREATOR = new Creator<BCSite>() {
        @Override
        public BCSite createFromParcel(Parcel source) {
            return new BCSite(source);
        }
        @Override
        public BCSite[] newArray(int size) {
            return new BCSite[size];
        }
    };
   
    
  
    @Override
    public String toString() {
        return name;
    }
    
}
