/*
 * Keeps, per scan id, a bucket of per-beacon RSSI averages fed by recordRssi, and a ranging task
 * that turns one bucket into a beacon list for the range listener. While running is true, the task
 * reads the current scan id each second. If scanChanged is set, it reads the previous scan id
 * instead. It then builds BCBeacon objects with accuracy and proximity from that bucket's
 * counters, or marks them UNKNOWN from earlier scans, and reports them. The scan ids and both
 * flags each sit behind their own read/write lock, so other threads can change them while the loop
 * runs. setRunning(true) must come before the task starts, or the loop exits at once.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps per-scan running RSSI averages and reports ranged beacons for the active scan once a
 * second.
 */
final class BeaconRangeTracker {

    /**
     * Each lock pair guards one field only, and no two pairs are ever held together. The loop's
     * reads of the current id, scanChanged and the previous id are therefore three separate reads,
     * not one snapshot.
     */
    private final ReentrantReadWriteLock currentScanRwLock = new ReentrantReadWriteLock();
    private final Lock currentScanReadLock = currentScanRwLock.readLock();
    private final Lock currentScanWriteLock = currentScanRwLock.writeLock();

    private final ReentrantReadWriteLock previousScanRwLock = new ReentrantReadWriteLock();
    private final Lock previousScanReadLock = previousScanRwLock.readLock();
    private final Lock previousScanWriteLock = previousScanRwLock.writeLock();

    private final ReentrantReadWriteLock scanChangedRwLock = new ReentrantReadWriteLock();
    private final Lock scanChangedReadLock = scanChangedRwLock.readLock();
    private final Lock scanChangedWriteLock = scanChangedRwLock.writeLock();

    private final ReentrantReadWriteLock runningRwLock = new ReentrantReadWriteLock();
    private final Lock runningReadLock = runningRwLock.readLock();
    private final Lock runningWriteLock = runningRwLock.writeLock();

    private volatile String currentScanId;
    private volatile String previousScanId;
    /**
     * When true, the next report uses previousScanId instead of currentScanId. The report then
     * clears the flag.
     */
    private volatile boolean scanChanged;
    /**
     * This is the ranging loop's exit condition. The constructor sets it to false.
     */
    private volatile boolean running;

    /**
     * Looked up by beacon id on every pass. Beacons it does not return are left out of the report.
     */
    BCBeaconManager beaconManager;
    BeaconListener rangeListener;
    /**
     * Keyed by scan id; recordRssi ignores scans with no bucket, so buckets must be created
     * elsewhere first.
     */
    Map<String, CacheBucket> scanBuckets;

    // Once a second, reports the beacons ranged for the current (or, after a scan stops, the previous) scan.
    Runnable rangingTask = new Runnable() {
        @Override
        public final void run() {
            // The flags are checked only between one-second sleeps, so a stop can take up to about
            // a second to be seen.
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                String scanId = getCurrentScanId();
                // After a scan stops, one more report goes out for the previous scan, then the
                // flag is cleared.
                if (isScanChanged()) {
                    scanId = getPreviousScanId();
                }
                // With a blank id, the listener is not called and scanChanged is not cleared, so
                // it still applies on the next pass.
                if (!AccountTokenUtil.isBlank(scanId)) {
                    List<BCBeacon> beacons = new ArrayList<>();
                    // When no bucket exists for the id, the listener still receives an empty list.
                    CacheBucket bucket = scanBuckets.get(scanId);
                    if (bucket != null) {
                        for (String beaconId : bucket.entries.keySet()) {
                            VisitCounters counters = bucket.entries.get(beaconId);
                            BCBeacon knownBeacon = beaconManager.getBeaconByUuid(beaconId);
                            if (knownBeacon != null) {
                                BCBeacon beacon = new BCBeacon(knownBeacon);
                                // recordRssi only stores averages of readings in -100..-30, so a
                                // negative value means this scan has a reading. A value of zero or
                                // more means it has none.
                                if (counters.lastAverageRssi < 0) {
                                    // Estimated distance in metres from the averaged RSSI and the measured power.
                                    double accuracy = Math.pow(10.0, (counters.lastAverageRssi - counters.measuredPower) / -20.0);
                                    beacon.setAccuracy(accuracy);
                                    beacon.setRSSI(counters.lastAverageRssi);
                                    beacon.setMeasuredPowerAt1Meter(counters.measuredPower);
                                    // The cut-offs are under 0.5 m for IMMEDIATE, under 3.0 m for
                                    // NEAR, and FAR otherwise.
                                    if (accuracy < 0.5) {
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
                                    } else if (accuracy < 3.0) {
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
                                    } else {
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_FAR);
                                    }
                                    beacons.add(beacon);
                                    // Skips the walk over earlier scans, which is only for beacons
                                    // without a current reading.
                                    continue;
                                }
                                // Without a reading here, walk up to three earlier scans looking for one.
                                if (!AccountTokenUtil.isBlank(bucket.previousScanId)) {
                                    CacheBucket parent = scanBuckets.get(bucket.previousScanId);
                                    int depth = 0;
                                    // A parent whose own parent id is blank stops the walk, and so
                                    // does a depth of 3; parents whose entry has no reading are
                                    // skipped, and the beacon reaches the list as UNKNOWN (seen
                                    // lately, not now) when a parent has a reading or no entry.
                                    while (parent != null && !AccountTokenUtil.isBlank(parent.previousScanId) && depth < 3) {
                                        VisitCounters parentCounters = parent.entries.get(beaconId);
                                        if (parentCounters != null && parentCounters.averageRssi >= 0) {
                                            parent = scanBuckets.get(parent.previousScanId);
                                            depth++;
                                            continue;
                                        }
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                        beacon.setAccuracy(-1.0);
                                        beacon.setRSSI(0);
                                        beacons.add(beacon);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Called on every pass with a non-blank scan id, even when the list is empty.
                    rangeListener.onBeaconsRanged(beacons);
                    // Cleared after every report, whether or not it was set, so the previous scan
                    // is reported once per change.
                    setScanChanged(false);
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, then leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };
    /**
     * Static, so one reference is shared by every tracker instance.
     */
    static Thread rangingThread = null;

    /**
     * Starts not running. The bucket map is a ConcurrentHashMap because the ranging thread reads
     * it while recordRssi runs on another thread.
     */
    public BeaconRangeTracker(BCBeaconManager manager, BeaconListener listener) {
        this.rangeListener = listener;
        setRunning(false);

        this.beaconManager = manager;
        this.scanBuckets = new ConcurrentHashMap<>();
    }

    String getCurrentScanId() {
        currentScanReadLock.lock();
        try {
            return currentScanId;
        } finally {
            currentScanReadLock.unlock();
        }
    }

    void setCurrentScanId(String id) {
        currentScanWriteLock.lock();
        try {
            this.currentScanId = id;
        } finally {
            currentScanWriteLock.unlock();
        }
    }

    String getPreviousScanId() {
        previousScanReadLock.lock();
        try {
            return previousScanId;
        } finally {
            previousScanReadLock.unlock();
        }
    }

    void setPreviousScanId(String id) {
        previousScanWriteLock.lock();
        try {
            this.previousScanId = id;
        } finally {
            previousScanWriteLock.unlock();
        }
    }

    boolean isScanChanged() {
        scanChangedReadLock.lock();
        try {
            return scanChanged;
        } finally {
            scanChangedReadLock.unlock();
        }
    }

    void setScanChanged(boolean value) {
        scanChangedWriteLock.lock();
        try {
            this.scanChanged = value;
        } finally {
            scanChangedWriteLock.unlock();
        }
    }

    boolean isRunning() {
        runningReadLock.lock();
        try {
            return running;
        } finally {
            runningReadLock.unlock();
        }
    }

    void setRunning(boolean value) {
        runningWriteLock.lock();
        try {
            this.running = value;
        } finally {
            runningWriteLock.unlock();
        }
    }

    /**
     * Keeps a running mean per beacon: readings of -60 then -70 give a total of -130 over 2
     * readings, average -65.
     */
    public final void recordRssi(String scanId, String beaconUuid, int rssi, int measuredPower) {
        if (!AccountTokenUtil.isBlank(scanId)) {
            CacheBucket bucket = this.scanBuckets.get(scanId);
            if (bucket != null) {
                VisitCounters counters = bucket.entries.get(beaconUuid);
                // The entry is created before the range check. An out-of-range reading such as -25
                // or -105 still adds the beacon to the bucket's keys, with no reading stored.
                if (counters == null) {
                    counters = new VisitCounters();
                    bucket.entries.put(beaconUuid, counters);
                }
                // Both bounds are inclusive, so -100 and -30 are accepted.
                if (rssi >= -100 && rssi <= -30) {
                    counters.readingCount++;
                    counters.rssiTotal += rssi;
                    // The latest accepted reading's measured power replaces any earlier value.
                    counters.measuredPower = measuredPower;
                    // Math.round rounds halves up, so readings of -60 and -71 give -131 / 2 =
                    // -65.5, which rounds to -65.
                    counters.averageRssi = (int) Math.round(((double) counters.rssiTotal) / ((double) counters.readingCount));
                    // The ranging task reads lastAverageRssi for the reported scan, and
                    // averageRssi for the parent scans it walks.
                    counters.lastAverageRssi = counters.averageRssi;
                }
            }
        }
    }
}
