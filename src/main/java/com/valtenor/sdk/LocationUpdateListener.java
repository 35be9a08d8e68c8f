package com.valtenor.sdk;

import android.location.Location;
import android.util.Log;

/**
 * Receives location updates for the LocationTracker class.
 */
class LocationUpdateListener {

    /**
     * The tracker argument is not kept.
     */
    LocationUpdateListener(LocationTracker locationTracker) {
    }

    /**
     * Passes a new location on to the DownloadOperationManager.
     * 
     * @param location the new location
     */
    public void onLocationChanged(Location location) {
        // The download manager is looked up on every update rather than cached.
        DownloadOperationManager downloadManager = ServiceLocator.InstanceHolder.instance.getDownloadOperationManager();
        try {
            // Any failure from the fetch is logged and dropped, so one bad update does not stop
            // later ones.
            downloadManager.fetchSitesNearby(location);
        } catch (Exception e) {
            Log.e("BCLocationManagerClient", e.toString());
        }
    }
}
