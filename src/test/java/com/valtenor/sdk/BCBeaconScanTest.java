/*
 * Tests beacon parsing, key building, caching and the scan restart thread. A BCBeacon built from a
 * hex scan record must give UUID, major, minor, measured power and its key; buildBeaconKey is
 * checked for its shorter forms; BCBeaconManager must cache beacons with no listener set;
 * BLEScanner's restartTask must stop on interrupt.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A scan record becomes a beacon with its iBeacon key (layout: sdk-jobs.md 2.2) and is cached; an
 * interrupt ends the scan schedule's restart thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BCBeaconScanTest {

    // Flags AD, Apple manufacturer data, UUID 61687109-905F-4436-91F8-E602F514C96D, major 1,
    // minor 2, power C5.
    private static final String RECORD = "0201061AFF4C00021561687109905F443691F8E602F514C96D00010002C5";

    @Test
    public void scanRecordGivesUuidMajorMinorPowerAndKey() {
        BCBeacon beacon = new BCBeacon("null", -55, RECORD);

        assertEquals("61687109-905F-4436-91F8-E602F514C96D", beacon.getProximityUUIDString());
        assertEquals(1, (int) beacon.getMajor());
        assertEquals(2, (int) beacon.getMinor());
        // The power byte is read as a signed value, so the record's power comes out negative.
        assertEquals(-59, (int) beacon.getMeasuredPowerAt1Meter());
        assertEquals("61687109-905F-4436-91F8-E602F514C96D:1:2", beacon.getIBeaconKey());
    }

    @Test
    public void keyDropsZeroMinorAndMajorAndIsUpperCase() {
        String uuid = "61687109-905f-4436-91f8-e602f514c96d";
        // With minor 0 the key is UUID:major, with both 0 it is the UUID alone, and the UUID is
        // upper-cased either way; an empty UUID gives no key at all.
        assertEquals("61687109-905F-4436-91F8-E602F514C96D:7", AccountTokenUtil.buildBeaconKey(uuid, 7, 0));
        assertEquals("61687109-905F-4436-91F8-E602F514C96D", AccountTokenUtil.buildBeaconKey(uuid, 0, 0));
        assertNull(AccountTokenUtil.buildBeaconKey("", 1, 2));
    }

    @Test
    public void aBeaconIsCachedBeforeAnyListenerIsSet() {
        BCBeaconManager beacons = ServiceLocator.InstanceHolder.instance.getBeaconManager();
        beacons.cacheBeacons(Arrays.asList(new BCBeacon("null", -55, RECORD)));
        assertNotNull(beacons.getBeaconByIBeaconKey("61687109-905F-4436-91F8-E602F514C96D:1:2"));
    }

    @Test
    public void anInterruptEndsTheScheduleRestartThread() throws Exception {
        BLEScanner scanner = new BLEScanner(new BeaconManagerRelay());
        // The flag is set so the task has reason to keep running; a thread that is dead after the
        // two-second join then points to the interrupt.
        scanner.setRestartRunning(true);
        Thread restart = new Thread(scanner.restartTask);
        // As a daemon the thread cannot keep the test JVM alive if the interrupt fails to stop it.
        restart.setDaemon(true);
        restart.start();
        restart.interrupt();
        restart.join(2000);
        assertFalse(restart.isAlive());
    }
}
