/*
 * Turns beacon events from the beacon manager into site cache updates, site entry and exit, and
 * listener calls on the owning BCSiteManager, whose listener fields and siteMonitors it reads
 * directly. The four discovered and changed handlers run the same routine. A synced beacon with a
 * usable site id either triggers a fetch for a cached but unsynced site, or becomes an unsynced
 * placeholder site that is cached and then fetched; onSitesChanged fires once if any placeholder
 * was added. onBeaconsRanged groups beacons by site, creates monitors lazily, marks sites entered
 * or exited, and then sets the service's in-site flag.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BeaconCallback {
    /**
     * The manager whose cache, monitors and listeners every handler uses; it is set once at
     * construction.
     */
    final BCSiteManager siteManager; 
    BeaconCallback(final BCSiteManager manager) {
        siteManager = manager;
    }    

    /**
     * Wraps the one beacon in a list so it can follow the same steps as the list handlers; with
     * one beacon, the per-call id check never skips anything. Fetch and cache failures are logged
     * and never thrown to the caller.
     */
    public void onBeaconDiscovered(BCBeacon beacon) {

        List<BCBeacon> beacons = new ArrayList<BCBeacon>();
        beacons.add(beacon);
        
        List<String> parsedSiteIDs = new ArrayList<String>();
        List<BCSite> sitesCached = new ArrayList<BCSite>();

        for(BCBeacon bcBeacon : beacons) {
            // A beacon is handled only if it is synced, has a non-blank site id and carries an id
            // not yet seen in this call. Beacons that fail this are ignored, and their ids are not
            // recorded.
            if(bcBeacon.isSynced() && !AccountTokenUtil.isBlank(bcBeacon.getSiteID()) && parsedSiteIDs.contains(bcBeacon.getSiteID()) == false) {
                // Beacons with this fixed site id do nothing, but the id is still recorded below,
                // so later beacons with it are skipped without this check.
                if(bcBeacon.getSiteID().equals("00000000-0000-0000-0000-000000000000") == false) {
                    BCSite cachedSite = siteManager.getSite(bcBeacon.getSiteID());
                    if(cachedSite != null) {
                        // A cached site that is still unsynced, such as a placeholder added
                        // earlier, triggers a fetch; a synced one needs nothing.
                        if(!cachedSite.isSynced()) {
                            try {
                                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(cachedSite.getSiteID());
                            }catch(Exception e) {
                              Log.e("BCSiteManager", e.toString());
                            }
                        }
                    }else {
                        // The placeholder has only the beacon's site id and name and no creation
                        // date, so it stays unsynced until fetched data is merged into it through
                        // cacheSite.
                        BCSite newSite = new BCSite();
                        newSite.setSiteID(bcBeacon.getSiteID());
                        newSite.setName(bcBeacon.getName());
                        try {
                            BCSiteManager.BCSiteCachingStatus cacheStatus = siteManager.cacheSite(newSite);
                            // The placeholder is counted, and its full data fetched, only when
                            // cacheSite reports CACHED.
                            if(cacheStatus == BCSiteManager.BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                sitesCached.add(newSite);
                                try {
                                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(newSite.getSiteID());
                                }catch(Exception e ) {
                                  Log.e("BCSiteManager", e.toString());
                                }
                            }
                        }catch(Exception e) {
                          Log.e("BCSiteManager", e.toString());
                        }
                    }
                }
                parsedSiteIDs.add(bcBeacon.getSiteID());
            }
        }
        
        // One onSitesChanged covers the whole call, however many placeholders were added.
        if(sitesCached.size() > 0) {
            if(siteManager.microLocationListener != null) {
                siteManager.microLocationListener.onSitesChanged();
            }
        }
    }

    /**
     * Runs the same steps as onBeaconDiscovered over a whole list, which must be non-null.
     * Example: beacons with site ids S1, S1 and S2 cause at most two lookups, because the second
     * S1 beacon fails the check once S1 is in parsedSiteIDs.
     */
    public void onBeaconsDiscovered(List<BCBeacon> beacons) {
           List<String> parsedSiteIDs = new ArrayList<String>();
           List<BCSite> sitesCached = new ArrayList<BCSite>();

           for(BCBeacon bcBeacon : beacons) {
               if(bcBeacon.isSynced() && !AccountTokenUtil.isBlank(bcBeacon.getSiteID()) && parsedSiteIDs.contains(bcBeacon.getSiteID()) == false) {
                   if(bcBeacon.getSiteID().equals("00000000-0000-0000-0000-000000000000") == false) {
                       BCSite cachedSite = siteManager.getSite(bcBeacon.getSiteID());
                       if(cachedSite != null) {
                           if(!cachedSite.isSynced()) {
                               try {
                                   ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(cachedSite.getSiteID());
                               }catch(Exception e) {
                                 Log.e("BCSiteManager", e.toString());
                               }
                           }
                       }else {
                           BCSite newSite = new BCSite();
                           newSite.setSiteID(bcBeacon.getSiteID());
                           newSite.setName(bcBeacon.getName());
                           try {
                               BCSiteManager.BCSiteCachingStatus cacheStatus = siteManager.cacheSite(newSite);
                               if(cacheStatus == BCSiteManager.BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                   sitesCached.add(newSite);
                                   try {
                                       ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(newSite.getSiteID());
                                   }catch(Exception e ) {
                                     Log.e("BCSiteManager", e.toString());
                                   }
                               }
                           }catch(Exception e) {
                             Log.e("BCSiteManager", e.toString());
                           }
                       }
                   }
                   // The id is recorded whether the site was fetched, cached, left alone or
                   // failed, so each site id is processed at most once per call.
                   parsedSiteIDs.add(bcBeacon.getSiteID());
               }
           }
           
           if(sitesCached.size() > 0) {
               if(siteManager.microLocationListener != null) {
                   siteManager.microLocationListener.onSitesChanged();
               }
           }
    }

    /**
     * Wraps a changed beacon the same way as onBeaconDiscovered, so a change can create a
     * placeholder site just as a discovery does.
     */
    public void onBeaconChanged(BCBeacon beacon) {
        List<BCBeacon> beacons = new ArrayList<BCBeacon>();
        beacons.add(beacon);
        
        List<String> parsedSiteIDs = new ArrayList<String>();
        List<BCSite> sitesCached = new ArrayList<BCSite>();

        for(BCBeacon bcBeacon : beacons) {
            if(bcBeacon.isSynced() && !AccountTokenUtil.isBlank(bcBeacon.getSiteID()) && parsedSiteIDs.contains(bcBeacon.getSiteID()) == false) {
                if(bcBeacon.getSiteID().equals("00000000-0000-0000-0000-000000000000") == false) {
                        BCSite cachedSite = siteManager.getSite(bcBeacon.getSiteID());
                        if(cachedSite != null) {
                            if(!cachedSite.isSynced()) {
                                try {
                                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(cachedSite.getSiteID());
                                }catch(Exception e) {
                                  Log.e("BCSiteManager", e.toString());
                                }
                            }
                        }else {
                                BCSite newSite = new BCSite();
                                newSite.setSiteID(bcBeacon.getSiteID());
                                newSite.setName(bcBeacon.getName());
                                try {
                                    BCSiteManager.BCSiteCachingStatus cacheStatus = siteManager.cacheSite(newSite);
                                    if(cacheStatus == BCSiteManager.BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                        sitesCached.add(newSite);
                                        try {
                                            ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(newSite.getSiteID());
                                        }catch(Exception e ) {
                                          Log.e("BCSiteManager", e.toString());
                                        }
                                    }
                                }catch(Exception e) {
                                  Log.e("BCSiteManager", e.toString());
                                }
                        }
                    }
                    parsedSiteIDs.add(bcBeacon.getSiteID());
                }
            }
            
            if(sitesCached.size() > 0) {
                if(siteManager.microLocationListener != null) {
                    siteManager.microLocationListener.onSitesChanged();
                }
            }
    }

    /**
     * List form of onBeaconChanged, with the same per-call id deduplication as
     * onBeaconsDiscovered; beacons must be non-null.
     */
    public void onBeaconsChanged(List<BCBeacon> beacons) {
           List<String> parsedSiteIDs = new ArrayList<String>();
           List<BCSite> sitesCached = new ArrayList<BCSite>();

           for(BCBeacon bcBeacon : beacons) {
               if(bcBeacon.isSynced() && !AccountTokenUtil.isBlank(bcBeacon.getSiteID()) && parsedSiteIDs.contains(bcBeacon.getSiteID()) == false) {
                   if(bcBeacon.getSiteID().equals("00000000-0000-0000-0000-000000000000") == false) {
                       BCSite cachedSite = siteManager.getSite(bcBeacon.getSiteID());
                       if(cachedSite != null) {
                           if(!cachedSite.isSynced()) {
                               try {
                                   ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(cachedSite.getSiteID());
                               }catch(Exception e) {
                                 Log.e("BCSiteManager", e.toString());
                               }
                           }
                       }else {
                               BCSite newSite = new BCSite();
                               newSite.setSiteID(bcBeacon.getSiteID());
                               newSite.setName(bcBeacon.getName());
                               try {
                                   BCSiteManager.BCSiteCachingStatus cacheStatus = siteManager.cacheSite(newSite);
                                   if(cacheStatus == BCSiteManager.BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                       sitesCached.add(newSite);
                                       try {
                                           ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchSite(newSite.getSiteID());
                                       }catch(Exception e ) {
                                         Log.e("BCSiteManager", e.toString());
                                       }
                                   }
                               }catch(Exception e) {
                                 Log.e("BCSiteManager", e.toString());
                               }
                       }
                   }
                   parsedSiteIDs.add(bcBeacon.getSiteID());
               }
           }
           
           if(sitesCached.size() > 0) {
               if(siteManager.microLocationListener != null) {
                   siteManager.microLocationListener.onSitesChanged();
               }
           }
   }

    /**
     * Null or empty input skips grouping and entry, but the exit check below still runs, so a call
     * with no beacons can still mark sites exited.
     */
    public void onBeaconsRanged(List<BCBeacon> beacons) {

        Map<String,List<BCBeacon>> beaconsGroupedBySiteID =  new HashMap<String,List<BCBeacon>>();

        // Beacons with a blank site id or the fixed id are left out. Example: beacons A and B in
        // site S1 and C in S2 give S1 -> [A, B] and S2 -> [C].
        if(beacons != null && beacons.size() != 0) {
            for(BCBeacon bcBeacon : beacons){
                if(AccountTokenUtil.isBlank(bcBeacon.getSiteID()) == false) {
                    if(!bcBeacon.getSiteID().equals("00000000-0000-0000-0000-000000000000")) {
                        List<BCBeacon> beaconsForThisSiteID = beaconsGroupedBySiteID.get(bcBeacon.getSiteID());
                        if(beaconsForThisSiteID != null) {
                            beaconsForThisSiteID.add(bcBeacon);
                        }else {
                            List<BCBeacon> items = new ArrayList<BCBeacon>();
                            items.add(bcBeacon);
                            beaconsGroupedBySiteID.put(bcBeacon.getSiteID(), items);
                        }
                    }
                }
            }
        }
        
        if(beaconsGroupedBySiteID.size() > 0) {
            List<BCSite> sitesReported = new ArrayList<BCSite>();
            for(String siteID : beaconsGroupedBySiteID.keySet()) {
                // A site that is not cached or not yet synced gets no monitor, no entry and no
                // listener calls, though its beacons stay in the grouped map.
                BCSite site = siteManager.getSite(siteID);
                if(site != null) {
                    if(site.isSynced()) {
                       sitesReported.add(site);
                       List<BCBeacon> beaconsInSite = beaconsGroupedBySiteID.get(siteID);
                       // A monitor is created the first time a synced site is ranged and is kept
                       // in the manager's map after that.
                       BCSiteActivityMonitor monitor = siteManager.siteMonitors.get(site.getSiteID());
                       if(monitor == null) {
                           monitor = new BCSiteActivityMonitor(site.getSiteID());
                           siteManager.siteMonitors.put(site.getSiteID(), monitor);
                       }
                       // Refreshing the ranging time on every report is what keeps an entered site
                       // from being exited by the check below.
                       monitor.setRangedBeacons(beaconsInSite);
                       // Entry is judged only while the monitor is not INSIDE, so a site that
                       // keeps being ranged is not re-entered or announced again. Example:
                       // proximities [UNKNOWN, NEAR] enter the site, while [UNKNOWN] alone leaves
                       // its state unchanged.
                       if(monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                           
                           boolean beaconsContainsOnlyUnknown = true;
                           
                           // Only this site's beacons count: a known proximity on one of them
                           // lets the site be entered.
                           for(BCBeacon bcBeacon : beaconsInSite) {
                               if(bcBeacon.getProximity() !=  BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                   beaconsContainsOnlyUnknown = false;
                                   break;
                               }
                           }
                           
                           if(beaconsContainsOnlyUnknown == false) {
                               monitor.enteredSite();
                               if(siteManager.microLocationListener != null) {
                                   siteManager.microLocationListener.onSiteEntered(site);
                               }
                               // This true is overwritten at the end of the method, where the site
                               // still counts as inside because it was just ranged.
                               ValteNorSDKService.setIsInASite(true);
                           }
                       }
                       // Both listeners hear about every ranged synced site on each call, whether
                       // or not it was just entered.
                       if(siteManager.siteListener != null) {
                           siteManager.siteListener.onBeaconsUpdate(site,beaconsInSite);
                       }
                       if(siteManager.notificationListener != null) {
                           siteManager.notificationListener.postNotification(site, beaconsInSite);
                       }
                    }
                }
            }            
            if(sitesReported.size() > 0) {
                if(siteManager.microLocationListener != null) {
                    // Gets the whole grouped map, which can also hold beacons for sites that were
                    // not reported.
                    siteManager.microLocationListener.onBeaconsRanged(sitesReported, beaconsGroupedBySiteID);
                }
            }
        }
        List<Boolean> insideSites = new ArrayList<Boolean>();
        // Checks every monitor, not only those ranged in this call. For an INSIDE monitor the
        // last-ranged time is set, because setRangedBeacons runs before enteredSite above.
        for(String siteID : siteManager.siteMonitors.keySet()) {
            BCSiteActivityMonitor monitor = siteManager.siteMonitors.get(siteID);
            if(monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                boolean isSiteInside = true;
                Date rightNow = new Date();
                // Example: last ranged at 10 000 ms and now 16 000 ms gives 6 000, which exceeds 5
                // 000, so the site is exited; at exactly 5 000 it stays inside.
                long timeElapsed = rightNow.getTime() - monitor.getLastRangedBeaconsAt().getTime();
                // A site counts as exited once none of its beacons were ranged for five seconds
                if(timeElapsed > 5000) {
                    BCSite site = siteManager.getSite(siteID);
                    // A site missing from the cache or not synced is not exited and still counts
                    // as inside.
                    if(site != null) {
                        if(site.isSynced()) {
                          monitor.exitedSite();
                          isSiteInside = false;
                          if(siteManager.siteListener != null) {
                              siteManager.siteListener.onSiteExit(site);
                          }
                          if(siteManager.microLocationListener != null) {
                              siteManager.microLocationListener.onSiteExited(site);
                          }
                        }
                    }
                    
                }
                // One flag is added per INSIDE monitor; monitors in any other state add nothing.
                insideSites.add(Boolean.valueOf(isSiteInside));
            }
        }
        
        // True if any INSIDE monitor outlasted the timeout. With no such monitor, including when
        // no monitors exist, the service flag is set to false.
        boolean insideAnySite = insideSites.contains(true);
        ValteNorSDKService.setIsInASite(insideAnySite);
    }
}
