/*
 * Keeps the in-memory cache of sites keyed by id and one activity monitor per site, and answers
 * queries over them. The constructor creates a BeaconCallback bound to this manager and registers
 * it with the beacon manager, so beacon events come back into getSite, cacheSite, siteMonitors and
 * the three listener fields. cacheSites and cacheSite add new sites or merge server data into
 * cached placeholders, broadcast newly cached sites and request their categories. getNearbySites
 * combines distance from the last known location with the sites the monitors report as inside.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BCSiteManager {
    
    private Map<String,BCSite> sitesById;
    /**
     * Package-visible so BeaconCallback can create and read monitors; it fills this map when a
     * synced site is ranged.
     */
    Map<String,BCSiteActivityMonitor> siteMonitors;
    private BCBeaconManager beaconManager;
    private LocationTracker locationManager;
    private BeaconCallback beaconCallback;
    SiteEventForwarder microLocationListener;
    SiteListener siteListener;
    NotificationPoster notificationListener;

    public BCSiteManager() {
        this.beaconCallback = new BeaconCallback(this);
        this.sitesById = new ConcurrentHashMap<String,BCSite>();
        this.siteMonitors = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
        this.beaconManager = ServiceLocator.InstanceHolder.instance.getBeaconManager();
        beaconManager.setListener(beaconCallback);
        locationManager = ServiceLocator.InstanceHolder.instance.getLocationTracker();
    }
    
    public final void setMicroLocationListener(final SiteEventForwarder listener) {
        microLocationListener = listener;
    }
    
    public final void setSiteListener(final SiteListener listener) {
        siteListener = listener;
    }
    
    public final void setNotificationListener(final NotificationPoster listener) {
        notificationListener = listener;
    }
    
    /**
     * Begins with the sites within maxDistanceMeters of the last known location, a step skipped
     * when no location is known. It then adds every synced site whose monitor is INSIDE, even one
     * lying farther away. contains relies on BCSite.equals, so a site already found by distance is
     * not added twice.
     */
    public final Set<BCSite> getNearbySites(double maxDistanceMeters) {
        Location lastLocation = locationManager.getLastKnownLocation();
        List<BCSite> allSites = getSites();
        List<BCSite> nearbySites = new ArrayList<BCSite>();

        if(lastLocation != null) {
            if(allSites.size() > 0) {
                LocationDistancePredicate filter = new LocationDistancePredicate(lastLocation, maxDistanceMeters);
                List<BCSite> locationFilteredSites = ImmutableList.<BCSite>builder().addAll( Iterables.filter(allSites, filter) ).build();
                if(locationFilteredSites.size() > 0)
                    nearbySites.addAll(locationFilteredSites);
            }
        }
        
        for(BCSiteActivityMonitor monitor : this.siteMonitors.values()) {
            if(monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSite site = getSite(monitor.getSiteID());
                if(site != null) {
                    if(site.isSynced())
                        if(nearbySites.contains(site) == false)
                            nearbySites.add(site);
                }
            }
        }
        
        Ordering<BCSite> ordering = Ordering.<Double>natural().onResultOf(new DistanceFunction(lastLocation));
        List<BCSite> sortedResults = ImmutableList.<BCSite>builder().addAll( ordering.sortedCopy(nearbySites) ).build();
        return new HashSet<BCSite>(sortedResults);
    }
    
    /**
     * The beacons go to the beacon manager even when the site is not cached. Only a cached site
     * gets its count and timestamp, and a null list counts as 0.
     */
    public final void cacheBeacons(final String siteID, final List<BCBeacon> beacons) {
        ServiceLocator.InstanceHolder.instance.getBeaconManager().cacheBeacons(beacons);
        BCSite site = getSite(siteID);
        if(site != null) {
            site.setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
            site.setCachedBeaconsAt(new Date());
        }
    }
    
    /**
     * categories must be non-null; a blank or unknown site id stores nothing.
     */
    public final void cacheCategories(final String siteID, List<BCCategory> categories) {
        BCSite site = getSite(siteID);
        if(site != null) {
            site.setCachedCategories(categories.toArray(new BCCategory[]{}));
            site.setCachedCategoriesAt(new Date());
        }
    }
    
    /**
     * Returns a new list on each call, so callers can change it without touching the cache.
     */
    public final List<BCSite> getSites() {
        return new ArrayList<BCSite>(this.sitesById.values());
    }
    
    
    /**
     * Blank ids return null without a map lookup.
     */
    public final BCSite getSite(final String siteID) {
        if(AccountTokenUtil.isBlank(siteID) == false){
            return this.sitesById.get(siteID);
        }
        return null;
    }
    
    /**
     * Ids with no cached site are skipped, so the set can be smaller than ids; null or empty input
     * gives an empty set.
     */
    public final Set<BCSite> getSitesByIds(Set<String> ids) {
        if(ids == null || ids.size() <= 0) {
            return new HashSet<BCSite>();
        }
        Set<BCSite> returnSet = new HashSet<BCSite>();
        for(String id : ids){
            BCSite site = getSite(id);
            if(site != null) {
                returnSet.add(site);
            }
        }
        return returnSet;
    }
    
    /**
     * A null list throws before anything is cached. An exception from any one site stops the loop,
     * leaving the earlier sites cached and calling no listener. Merges collect the cached
     * instance, not the incoming one. onSitesChanged fires if at least one site was new,
     * onSitesRefreshed if at least one was merged, and a site already cached and synced triggers
     * neither.
     */
    public final void cacheSites(final List<BCSite> sites) throws Exception {
        if(sites == null) {
            throw new Exception("Expected List<BCSite> is null");
        }
        
        List<BCSite> cachedSites = new ArrayList<BCSite>();
        List<BCSite> updatedSites = new ArrayList<BCSite>();

        for(BCSite site : sites) {
            BCSiteCachingStatus result = cacheSite(site);
            if(result == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                cachedSites.add(site);
            }else if(result == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED) {
                updatedSites.add(getSite(site.getSiteID()));
            }
        }
         
        if(microLocationListener != null) {
            if(cachedSites.size() > 0) {
                microLocationListener.onSitesChanged();
            }
            if(updatedSites.size() > 0)                    
                microLocationListener.onSitesRefreshed();
        }
    }
    
    /**
     * Returns CACHED for a new id and SYNCED when an unsynced cached site takes data from a synced
     * one. In every other case it returns UNKNOWN and the incoming object is dropped. Example: a
     * placeholder with no syncedAt is cached, then a site with createdAt set arrives; its fields
     * are copied into the placeholder and SYNCED is returned. Categories are requested for the
     * site id whatever the status.
     */
    BCSiteCachingStatus cacheSite(BCSite site) throws Exception {
        if(site == null) {
            throw new Exception("Expected BCSite is null");
        }
        else if(site instanceof BCSite == false) {
            throw new Exception("Expected an object of type BCSite, got " + site.getClass().getName());
        }else {
            BCSiteCachingStatus status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_UNKNOWN;
            BCSite cachedSite = getSite(site.getSiteID());
            if(cachedSite == null) {
                sitesById.put(site.getSiteID(), site);
                site.setCachedAt(new Date());
                status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED;
                // The broadcast goes out only while the service context exists; without it the
                // site is still cached.
                if(ValteNorSDKService.getServiceContext() != null) {
                    Intent didCacheSiteIntent = new Intent(ValteNorSDK.ACTION_DID_CACHE_SITE);
                    didCacheSiteIntent.putExtra(ValteNorSDK.EXTRA_SITE, site);
                    LocalBroadcastManager.getInstance(ValteNorSDKService.getServiceContext()).sendBroadcast(didCacheSiteIntent);
                }
            }else {
                if(!cachedSite.isSynced() && site.isSynced()) {
                    cachedSite.copyApiPropertiesFromSite(site);
                    status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED;
                }
                site = cachedSite;
            }
            
            ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchCategoriesInSite(site.getSiteID());
            return status;
        }
    }
    
    public enum BCSiteCachingStatus {
        BC_SITE_CACHING_STATUS_UNKNOWN,
        BC_SITE_CACHING_STATUS_CACHED,
        BC_SITE_CACHING_STATUS_SYNCED
    }
}
