/*
 * Drives the SDK with Door advertisements and a network location at Hall's coordinates, then
 * checks BCMicroLocationManager's queries and the last delivered BCMicroLocation. The Recorder is
 * registered before the SDK starts. The test waits for a micro-location update before sending the
 * location, and for two nearby sites after it, since Cafe lies about 500 m north. A 100 m distance
 * filter then narrows the nearby list to Hall, and requestStateForSites reports Hall's entry
 * again.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import com.valtenor.sdk.BCBeacon.BCProximity;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Querying and tuning micro-location state, and a snapshot's helpers, on what the updates deliver. */
@RunWith(RobolectricTestRunner.class)
public class MicroLocationQueryTest {
    private final BeaconHost.Recorder callback = new BeaconHost.Recorder();

    /**
     * A TreeSet sorts the names so the asserted strings don't depend on the SDK's list order; a
     * duplicate name would appear only once.
     */
    private static String names(Iterable<BCSite> sites) {
        Set<String> names = new TreeSet<>();
        sites.forEach(site -> names.add(site.getName()));
        return names.toString();
    }

    @Test
    public void nearbyMonitoredDistanceFilterStateAndSnapshot() throws Exception {
        BeaconHost host = new BeaconHost(BeaconHost.DATA);
        BCMicroLocationManager manager = BCMicroLocationManager.getInstance();
        manager.startUpdatingMicroLocation(callback);
        ValteNorSDK.startPurringWithAppToken(host.app, "tok");
        host.runStartedService();
        byte[] door = BeaconHost.advert(BeaconHost.UUID, 1, 2);
        host.advertiseUntil(door, -55, () -> callback.microLocations != null, 20000);
        host.fix(25.033, 121.5654);
        // Advertising continues during this wait, so Door stays sighted while the nearby sites are
        // worked out from the location.
        host.advertiseUntil(door, -55, () -> callback.nearby != null && callback.nearby.size() == 2, 10000);

        assertEquals("[Cafe, Hall]", names(manager.getNearbySites()));
        assertEquals("[Hall]", names(manager.getMonitoredSites()));
        // Hall is at the location and Cafe about 500 m away, so a 100 m filter drops Cafe; the
        // callback is read right after this call, so its update must be delivered within
        // setDistanceFilter itself.
        manager.setDistanceFilter(100);
        assertEquals("[Hall]", names(callback.nearby));
        assertEquals("[Hall]", names(manager.getNearbySites()));
        manager.requestStateForSites();
        // Hall appears twice: once from the first Door sighting and once more from the state
        // request.
        assertEquals("[Hall, Hall]", callback.entered.toString());
        // After the state request Cafe is monitored as well, although the filter no longer lists
        // it as nearby.
        assertEquals("[Cafe, Hall]", names(manager.getMonitoredSites()));

        List<BCMicroLocation> updates = callback.microLocations;
        BCMicroLocation now = updates.get(updates.size() - 1);
        BCSite hall = now.getSites().get(0);
        // Each helper is asked for NEAR, the proximity Door is ranged at with RSSI -55.
        assertEquals("[Hall]", names(now.getSitesWithBeaconsInProximity(BCProximity.BC_PROXIMITY_NEAR)));
        assertEquals("[Hall]", names(now.getSitesWithCategoriesInProximity(BCProximity.BC_PROXIMITY_NEAR)));
        assertEquals("Door", now.getBeaconsForSite(hall, BCProximity.BC_PROXIMITY_NEAR).get(0).getName());
        assertEquals("Art", now.getCategoriesForSite(hall, BCProximity.BC_PROXIMITY_NEAR).get(0).getName());
        // Door's map point in DATA has x 3.
        assertEquals(3f, now.getMapPointForSite(hall).getPoint().getX(), 0f);
    }
}
