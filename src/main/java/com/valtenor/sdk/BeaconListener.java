/*
 * Passes region and ranging events into BCBeaconManager. While the manager's ranging flag is on,
 * region events become notifying region states. Ranged beacon batches are merged into the cache,
 * and beacons that are new or still unsynced trigger a nearby-beacon lookup by iBeacon key.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class BeaconListener {
    final BCBeaconManager manager;

    BeaconListener(BCBeaconManager beaconManager) {
        this.manager = beaconManager;
    }

    /**
     * Ignored while ranging is off. Otherwise a notifying copy replaces any equal region state.
     */
    public void onRegionEvent(BCBeaconRegion region) {
        if (manager.isRanging()) {
            BCBeaconRegion notifyingRegion = BCBeaconManager.toNotifyingRegion(region);
            manager.addRegionState(notifyingRegion);
        }
    }

    public void onRegionsEvent(List<BCBeaconRegion> regions) {
        if (!manager.isRanging()) {
            return;
        }

        for (BCBeaconRegion region : regions) {
            BCBeaconRegion notifyingRegion = BCBeaconManager.toNotifyingRegion(region);
            manager.addRegionState(notifyingRegion);
        }
    }

    /**
     * A new beacon that cacheBeacon skips for lack of a key gets no lookup. Known beacons take the
     * live accuracy, proximity, RSSI and measured power, so listeners receive the cached object
     * with its synced metadata. Only synced cached beacons are reported as ranged.
     */
    public void onBeaconsRanged(List<BCBeacon> rangedBeacons) {
        List<BCBeacon> ranged = new ArrayList<>();
        List<BCBeacon> discovered = new ArrayList<>();
        for (BCBeacon beacon : rangedBeacons) {
            BCBeacon cached = manager.findCachedBeacon(beacon);
            if (cached == null) {
                BCBeaconManager.BCBeaconCachingStatus cachingStatus = manager.cacheBeacon(beacon);
                if (cachingStatus == BCBeaconManager.BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED) {
                    discovered.add(beacon);
                    try {
                        DownloadOperationManager store = ServiceLocator.InstanceHolder.instance.getDownloadOperationManager();
                        store.fetchNearbyBeaconsByIBeaconKey(beacon.getIBeaconKey());
                    } catch (Exception ex) {
                        Log.e("BCBeaconManager", ex.toString());
                    }
                }
            } else {
                cached.setAccuracy(beacon.getAccuracy());
                cached.setProximity(beacon.getProximity());
                cached.setRSSI(beacon.getRSSI());
                cached.setMeasuredPowerAt1Meter(beacon.getMeasuredPowerAt1Meter());

                if (cached.isSynced()) {
                    ranged.add(cached);
                } else {
                    try {
                        DownloadOperationManager store = ServiceLocator.InstanceHolder.instance.getDownloadOperationManager();
                        store.fetchNearbyBeaconsByIBeaconKey(cached.getIBeaconKey());
                    } catch (Exception ex) {
                        Log.e("BCBeaconManager", ex.toString());
                    }

                }

            }
        }

        if (discovered.size() > 0) {
            // This batch call comes after the per-beacon onBeaconDiscovered calls already made by
            // cacheBeacon.
            manager.listener.onBeaconsDiscovered(discovered);
        }

        // Called on every batch, even when no beacon was ranged and the list is empty.
        manager.listener.onBeaconsRanged(ranged);
    }

}
