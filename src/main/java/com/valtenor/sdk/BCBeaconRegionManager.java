package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BCBeaconRegionManager manages beacon regions.
 */
class BCBeaconRegionManager {
    private Map<String,BCBeaconRegion> regionCache;
    private boolean refreshPending;
    private Date lastRefreshedAt;
 
    /**
     * Receives the enter-background broadcast; it takes no action on it.
     */
    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            
        }
    };
    /**
     * On return to the foreground, a refresh that no cacheRegions call has settled since is run
     * again.
     */
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // refreshPending is cleared only at the end of a successful cacheRegions, so it
            // marks a refresh still awaiting results.
            if (BCBeaconRegionManager.this.refreshPending) {
                BCBeaconRegionManager.this.refresh();
            }
        }
    };
    private BeaconListener listener;
    
    
    /**
     * UNKNOWN means a region was already present under its identifier; CACHED means this call
     * stored it.
     */
    public enum BCBeaconRegionCachingStatus {
    	BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
    	BC_BEACON_REGION_CACHING_STATUS_CACHED
    }
    
    
    /**
     * Constructor
     */
    public BCBeaconRegionManager() {
        // Concurrent map, so lookups and inserts may come from receiver callbacks and callers on
        // other threads.
        this.regionCache = new ConcurrentHashMap<String,BCBeaconRegion>();

        // Without a service context no receivers are registered, and foreground events never
        // trigger a refresh.
        if (ValteNorSDKService.getServiceContext() != null) {
        	LocalBroadcastManager.getInstance(ValteNorSDKService.getServiceContext()).registerReceiver(this.backgroundReceiver, new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_BACKGROUND"));    
        	LocalBroadcastManager.getInstance(ValteNorSDKService.getServiceContext()).registerReceiver(this.foregroundReceiver, new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_FOREGROUND"));                
        }
    }
    
    
    /**
     * Sets the listener to notify for events
     * @param aListener BeaconListener to notify for events
     */
    public final void setListener(BeaconListener aListener) {
        this.listener = aListener;
    }
    
    
    /**
     * Marks a refresh as pending, records its time and passes the account token on for syncing
     */
    public final void refresh() {
        // Set before syncing so a foreground event or the next cacheRegions can tell a refresh is
        // outstanding.
        this.refreshPending = true;
        
        this.lastRefreshedAt = new Date();
        
        // With a blank token, no sync is started, but the pending flag and the refresh time are
        // still updated.
        String accountToken = ServiceLocator.InstanceHolder.instance.getSettings().getAppToken();
        if (!AccountTokenUtil.isBlank(accountToken)) {
            ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchBeaconRegions(accountToken);
        }
    }

    /**
     * Stores the provided regions for purposes of future lookups and notifies the listener of the newly cached regions.
     * @param regions List of BCBeaconRegion objects
     */
    public final void cacheRegions(List<BCBeaconRegion> regions) throws Exception {
        // A null list or any null or non-region element throws, and the pending flag is then left
        // set.
        if (regions == null) {
        	throw new Exception("Expected List<BCBeaconRegion> is null");
        }
    	
    	List<BCBeaconRegion> cachedRegions = new ArrayList<BCBeaconRegion>();
    	for (Object object : regions) {
        	if (object == null) {
        		throw new Exception("Expected BCBeaconRegion is null");
        	}
        	
        	if (!(object instanceof BCBeaconRegion)) {
                throw new Exception("Expected an object of type BCBeaconRegion, got " + object.getClass().getName());        		
        	}

            BCBeaconRegion region = (BCBeaconRegion) object;
        	BCBeaconRegionCachingStatus regionStatus = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_UNKNOWN;
        	String key = region.getIdentifier();
            
            // If a refresh is pending and the last one was more than 5 seconds ago, refresh again.
            boolean needsRefresh = false;
            // Checked for every region, and lastRefreshedAt is always set whenever
            // refreshPending is true, because refresh sets both. For example, with a refresh at
            // 10:00:00 and this check at 10:00:06, the cutoff is 10:00:01, so refresh runs again.
            if (this.refreshPending) {
                Date now = new Date();
                long cutoff = now.getTime() - 5000; // 5 seconds
                needsRefresh = lastRefreshedAt.getTime() < cutoff;
            }
            
            if (needsRefresh) {
                this.refresh();
            }
            
            BCBeaconRegion cachedRegion = null;
            // Regions with a blank identifier skip the lookup, so they are always reported as new,
            // and stored unless the identifier is null.
            if (!AccountTokenUtil.isBlank(key)) {
                cachedRegion = this.regionCache.get(key);
            }
            
            // The first region stored under an identifier is kept, and later duplicates are
            // neither stored nor reported.
            if (cachedRegion == null) {
            	if (key != null) {
            	    this.regionCache.put(key, region);
            	}
                region.setCachedAt(new Date());
                regionStatus = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED;

                if (this.listener != null) {
                    this.listener.onRegionEvent(region);
                }
            }
            
            if (regionStatus == BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED) {
            	cachedRegions.add(region);
            }
    	}
    	
        // The batch callback fires only when at least one region was newly cached; onRegionEvent
        // has already fired for each of them.
        if (cachedRegions.size() > 0) {
            if (this.listener != null) {
                this.listener.onRegionsEvent(cachedRegions);
            }
        }

        // Reached only when every element passed validation.
        this.refreshPending = false;
    }
    
}
