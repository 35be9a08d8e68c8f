/*
 * Runs one end-to-end pass: Door advertisements make the SDK enter Hall and range Door as NEAR. A
 * network location at Hall's coordinates then lists Hall and Cafe as nearby, and once advertising
 * has stopped Hall is exited. Along the way it checks the vendor API requests the SDK made for the
 * site, for the ranged beacon and for Cafe's beacons.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Micro-location updates from a BLE advertisement and from a network location fix. */
@RunWith(RobolectricTestRunner.class)
public class MicroLocationTest {
    private final BeaconHost.Recorder callback = new BeaconHost.Recorder();
    private final BeaconHost.Recorder other = new BeaconHost.Recorder();

    @Test
    public void beaconEntersRangesAndLeavesSiteAndFixFindsNearbySites() throws Exception {
        BeaconHost host = new BeaconHost(BeaconHost.DATA);
        BCMicroLocationManager manager = BCMicroLocationManager.getInstance();
        manager.startUpdatingMicroLocation(callback);
        // With updates on proximity changes only, each listener still hears every change.
        manager.startUpdatingMicroLocation(other);
        // Set after both Recorders are registered and before the start, so every update of the run
        // happens in this mode.
        manager.setIsUpdatingMicroLocationOnlyOnProximityChanges(true);
        ValteNorSDK.startPurringWithAppToken(host.app, "tok");
        host.runStartedService();

        host.advertiseUntil(BeaconHost.advert(BeaconHost.UUID, 1, 2), -55, () -> callback.ranged != null, 20000);
        assertEquals("[Hall]", callback.entered.toString());
        BCBeacon door = callback.ranged.get(0);
        assertEquals(2, (int) door.getMinor());
        // RSSI -55 against the advertisement's measured power of -59 is expected to give NEAR.
        assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_NEAR, door.getProximity());
        // Only one second is allowed: both micro-location updates are expected to have come with
        // the ranging already.
        BeaconHost.await(() -> callback.microLocations != null && other.microLocations != null, 1000);
        assertTrue(host.api.requests.toString(), host.api.requests.contains("GET sites/site-1"));
        // The recorded request keeps its query parameters in order, page=1 first and minor=2
        // later, which matches Door.
        assertTrue(host.api.requests.stream().anyMatch(r -> r.startsWith("GET beacons/nearby?page=1&") && r.contains("&minor=2")));

        host.fix(25.033, 121.5654);
        BeaconHost.await(() -> callback.nearby != null && callback.nearby.size() == 2, 10000);
        // Cafe's beacons are expected to be fetched once the location makes it a nearby site.
        BeaconHost.await(() -> host.api.requests.contains("GET sites/site-2/beacons?page=1"), 5000);

        // No advertising runs during this wait, so Hall is left only after its sightings stop.
        BeaconHost.await(() -> !callback.exited.isEmpty(), 40000);
        assertEquals("[Hall]", callback.exited.toString());
        manager.stopUpdatingMicroLocation(callback);
        // The Recorder named other is still registered here, yet the manager is expected to report
        // no updating once callback is removed.
        assertFalse(manager.isUpdatingMicroLocation());
    }
}
