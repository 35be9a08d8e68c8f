/*
 * Calls the beacon and site managers from ServiceLocator directly, with no service running, to
 * check ranging rules. One test caches a site, a region with major 1000 and a beacon of that
 * major, feeds a raw sighting and starts scanning until the site's monitor reports INSIDE. The
 * other hands ranged beacons straight to the manager's listener. It checks that the NEAR beacon
 * puts its site inside while the site of the UNKNOWN beacon stays unknown.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.valtenor.sdk.BCSite.BCSiteState;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which sightings are ranged, and which ranged beacons let a site be entered. */
@RunWith(RobolectricTestRunner.class)
public class RangingRulesTest {
    private final BCBeaconManager beacons = ServiceLocator.InstanceHolder.instance.getBeaconManager();
    private final BCSiteManager sites = ServiceLocator.InstanceHolder.instance.getSiteManager();

    /**
     * A site with a sync date, cached so the site manager knows it.
     */
    private void syncedSite(String id) throws Exception {
        BCSite site = new BCSite();
        site.setSiteID(id);
        site.setSyncedAt(new Date());
        sites.cacheSite(site);
    }

    private static String hex(int major) {
        // Advertisement hex in BeaconHost.advert's layout with the major as four hex digits and
        // minor 2; major 1000 gives 03E8.
        return "0201061AFF4C000215" + BeaconHost.UUID.replace("-", "") + String.format("%04X0002C5", major);
    }

    private static BCBeacon beacon(String siteID, int major, BCProximity proximity) {
        // The name "null" matches the name field of the sighting string fed below.
        BCBeacon beacon = new BCBeacon("null", -55, hex(major));
        beacon.setBeaconID(siteID + "-beacon");
        beacon.setSiteID(siteID);
        beacon.setSyncedAt(new Date());
        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        beacon.setProximity(proximity);
        return beacon;
    }

    private BCSiteState state(String siteID) {
        // Returns null for a site that has no monitor yet.
        BCSiteActivityMonitor monitor = sites.siteMonitors.get(siteID);
        return monitor == null ? null : monitor.getSiteState();
    }

    @Test
    public void aRegionWithAMajorAbove127RangesItsBeacon() throws Exception {
        syncedSite("big");
        // Major 1000 takes both bytes of the major field, so region, cached beacon and sighting
        // must agree on the full value.
        beacons.addRegionState(new BCBeaconRegion(BeaconHost.UUID, 1000, "r-1000"));
        beacons.cacheBeacon(beacon("big", 1000, BCProximity.BC_PROXIMITY_UNKNOWN));
        long now = System.currentTimeMillis();
        // The sighting below carries the same scan ID and time as this scan start.
        beacons.onScanStart("scan-1", now);
        beacons.processBeaconSighting("scan-1:" + now + ":null:-50:" + hex(1000));
        beacons.startScanning();
        BeaconHost.await(() -> state("big") == BCSiteState.BC_SITE_STATE_INSIDE, 3000);
        beacons.stopScanning();
    }

    @Test
    public void onlyASitesOwnBeaconsLetItBeEntered() throws Exception {
        syncedSite("far");
        syncedSite("near");
        beacons.listener.onBeaconsRanged(Arrays.asList(beacon("far", 1, BCProximity.BC_PROXIMITY_UNKNOWN),
                beacon("near", 2, BCProximity.BC_PROXIMITY_NEAR)));
        assertEquals(BCSiteState.BC_SITE_STATE_INSIDE, state("near"));
        // far's own beacon was ranged with UNKNOWN proximity, and far is still expected to stay
        // UNKNOWN.
        assertEquals(BCSiteState.BC_SITE_STATE_UNKNOWN, state("far"));
    }
}
