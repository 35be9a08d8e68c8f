/*
 * Forwards scan start, scan stop and sighting entries from the scanner to the service's static
 * beacon manager, unchanged.
 */
package com.valtenor.sdk;

class BeaconManagerRelay {
    public void startScan(String scanId, long time) {
        ValteNorSDKService.beaconManager.onScanStart(scanId, time);
    }

    public void stopScan(String scanId, long time) {
        ValteNorSDKService.beaconManager.onScanStop(scanId, time);
    }

    public void scanResult(String entry) {
        ValteNorSDKService.beaconManager.processBeaconSighting(entry);
    }
}
