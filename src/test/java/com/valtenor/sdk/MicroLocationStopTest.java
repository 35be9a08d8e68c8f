/*
 * Registers four Recorders, restarts the SDK once and removes three of them at different moments,
 * then advertises Door until the one kept hears Hall's entry. Only the kept Recorder may report
 * that entry. The others, one removed after the restart and two removed in reverse order of
 * registering, must stay empty.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A callback given to stopUpdatingMicroLocation hears no more site events. */
@RunWith(RobolectricTestRunner.class)
public class MicroLocationStopTest {

    @Test
    public void aStoppedCallbackHearsNothingAfterAnotherStopOrASdkRestart() throws Exception {
        BeaconHost host = new BeaconHost(BeaconHost.DATA);
        BCMicroLocationManager manager = BCMicroLocationManager.getInstance();
        BeaconHost.Recorder kept = new BeaconHost.Recorder();
        BeaconHost.Recorder restarted = new BeaconHost.Recorder();
        BeaconHost.Recorder first = new BeaconHost.Recorder();
        BeaconHost.Recorder second = new BeaconHost.Recorder();
        manager.startUpdatingMicroLocation(kept);
        manager.startUpdatingMicroLocation(restarted);
        ValteNorSDK.startPurringWithAppToken(host.app, "tok");
        host.runStartedService();
        // The start's state change restarts the scan schedule; a stop during that restart would
        // wait for the schedule thread it starts anew.
        BeaconHost.await(() -> !ValteNorSDKService.getValteNorBLEScanner().isRestartPending(), 5000);
        // The Recorder named restarted was registered before the first start, so its removal after
        // this stop and start has to reach registrations that lived through the restart.
        ValteNorSDK.stopPurring();
        host.runStoppedService();
        ValteNorSDK.startPurring(host.app);
        host.runStartedService();
        manager.stopUpdatingMicroLocation(restarted);

        manager.startUpdatingMicroLocation(first);
        manager.startUpdatingMicroLocation(second);
        // Removing second before first checks that removal doesn't depend on registration order.
        manager.stopUpdatingMicroLocation(second);
        manager.stopUpdatingMicroLocation(first);

        host.advertiseUntil(BeaconHost.advert(BeaconHost.UUID, 1, 2), -55, () -> !kept.entered.isEmpty(), 20000);
        assertEquals("[Hall]", kept.entered.toString());
        // The concatenation reads [][][] only when all three lists are empty.
        assertEquals("[][][]", restarted.entered.toString() + first.entered + second.entered);
    }
}
