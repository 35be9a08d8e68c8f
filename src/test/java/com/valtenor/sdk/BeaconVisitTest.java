/*
 * Starts the SDK on BeaconHost.DATA with a Recorder listening, then advertises Door (minor 2)
 * until a ranging callback arrives. After that it waits for the vendor API to receive a beacon
 * visit. Leaving Hall must report an exit and post a visit whose site, minor and UUID match Door
 * and whose end time is later than its start.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A beacon visit is tracked while a site is ranged and posted when the site is left. */
@RunWith(RobolectricTestRunner.class)
public class BeaconVisitTest {
    private final BeaconHost.Recorder callback = new BeaconHost.Recorder();

    @Test
    public void leavingTheSitePostsTheVisit() throws Exception {
        BeaconHost host = new BeaconHost(BeaconHost.DATA);
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(callback);
        ValteNorSDK.startPurringWithAppToken(host.app, "tok");
        host.runStartedService();
        // Advertising stops as soon as a ranging is recorded, so the exit and the visit awaited
        // below can only follow from Door's sightings ceasing.
        host.advertiseUntil(BeaconHost.advert(BeaconHost.UUID, 1, 2), -55, () -> callback.ranged != null, 20000);

        BeaconHost.await(() -> !host.api.beaconVisits.isEmpty(), 40000);
        assertEquals("[Hall]", callback.exited.toString());
        JsonObject visit = host.api.beaconVisits.get(0);
        assertEquals("site-1", visit.get("siteID").getAsString());
        assertEquals(2, visit.get("minor").getAsInt());
        assertEquals(BeaconHost.UUID, visit.get("proximityUUID").getAsString());
        // Both timestamps must be UTC with milliseconds and a literal Z; any other shape makes
        // parse throw and fails the test.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(format.parse(visit.get("endedAt").getAsString()).after(format.parse(visit.get("beganAt").getAsString())));
    }
}
