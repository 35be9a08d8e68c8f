package com.valtenor.sdk;

/**
 * Routes scanner events to the static beacon manager, which must be set by the service's onCreate
 * before any scan event arrives.
 */
class BeaconManagerRelay {
    public void startScan(String key, long time) {
        ValteNorSDKService.beaconManager.onBeaconSeen(key, time);
    }

    public void stopScan(String key, long time) {
        ValteNorSDKService.beaconManager.onBeaconLost(key, time);
    }

    public void clearSite(String key) {
        ValteNorSDKService.beaconManager.processBeaconSighting(key);
    }
}
