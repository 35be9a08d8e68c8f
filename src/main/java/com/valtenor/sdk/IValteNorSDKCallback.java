/*
 * Public callbacks for entering and exiting a site, beacons ranged for a site, micro-location
 * updates and nearby sites.
 */
package com.valtenor.sdk;

import java.util.List;

public interface IValteNorSDKCallback {
    void onDidEnterSite(BCSite site);

    void onDidExitSite(BCSite site);

    void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons);

    void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations);

    void onDidUpdateNearbySites(List<BCSite> sites);
}
