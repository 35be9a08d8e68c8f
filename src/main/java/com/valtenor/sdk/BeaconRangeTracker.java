package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps per-site running RSSI averages and reports ranged beacons for the active site once a
 * second.
 */
final class BeaconRangeTracker {

    private final ReentrantReadWriteLock currentSiteRwLock = new ReentrantReadWriteLock();
    private final Lock currentSiteReadLock = currentSiteRwLock.readLock();
    private final Lock currentSiteWriteLock = currentSiteRwLock.writeLock();

    private final ReentrantReadWriteLock previousSiteRwLock = new ReentrantReadWriteLock();
    private final Lock previousSiteReadLock = previousSiteRwLock.readLock();
    private final Lock previousSiteWriteLock = previousSiteRwLock.writeLock();

    private final ReentrantReadWriteLock siteChangedRwLock = new ReentrantReadWriteLock();
    private final Lock siteChangedReadLock = siteChangedRwLock.readLock();
    private final Lock siteChangedWriteLock = siteChangedRwLock.writeLock();

    private final ReentrantReadWriteLock runningRwLock = new ReentrantReadWriteLock();
    private final Lock runningReadLock = runningRwLock.readLock();
    private final Lock runningWriteLock = runningRwLock.writeLock();

    private volatile String currentSiteId;
    private volatile String previousSiteId;
    private volatile boolean siteChanged;
    private volatile boolean running;

    BCBeaconManager beaconManager;
    BeaconListener rangeListener;
    /**
     * Keyed by site id; recordRssi ignores sites with no bucket, so buckets must be created
     * elsewhere first.
     */
    Map<String, CacheBucket> siteRanges;

    // Once a second, reports the beacons ranged for the current (or, after a site change, the previous) site.
    Runnable rangingTask = new Runnable() {
        @Override
        public final void run() {
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                String siteId = getCurrentSiteId();
                // After a site change, one more report goes out for the previous site, then the
                // flag is cleared.
                if (isSiteChanged()) {
                    siteId = getPreviousSiteId();
                }
                if (!AccountTokenUtil.isBlank(siteId)) {
                    List<BCBeacon> beacons = new ArrayList<>();
                    CacheBucket bucket = siteRanges.get(siteId);
                    if (bucket != null) {
                        for (String beaconId : bucket.entries.keySet()) {
                            VisitCounters counters = bucket.entries.get(beaconId);
                            BCBeacon knownBeacon = beaconManager.getBeaconByUuid(beaconId);
                            if (knownBeacon != null) {
                                BCBeacon beacon = new BCBeacon(knownBeacon);
                                // A negative average means a real reading, since recordRssi only
                                // accepts -100..-30 and otherwise leaves the default value.
                                if (counters.lastCount < 0) {
                                    // Estimated distance in metres from the averaged RSSI and the measured power.
                                    double accuracy = Math.pow(10.0, (counters.lastCount - counters.maxCount) / -20.0);
                                    beacon.setAccuracy(accuracy);
                                    beacon.setRSSI(counters.lastCount);
                                    beacon.setMeasuredPowerAt1Meter(counters.maxCount);
                                    // Under 0.5 m is IMMEDIATE, under 3 m is NEAR, otherwise FAR.
                                    if (accuracy < 0.5) {
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
                                    } else if (accuracy < 3.0) {
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
                                    } else {
                                        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_FAR);
                                    }
                                    beacons.add(beacon);
                                    continue;
                                }
                                // Without a reading here, walk up to three parent sites looking for one.
                                if (!AccountTokenUtil.isBlank(bucket.key)) {
                                    CacheBucket parent = siteRanges.get(bucket.key);
                                    int depth = 0;
                                    // A parent whose own parent id is blank stops the walk, and so
                                    // does a depth of 3; parents whose entry has no reading are
                                    // skipped, and the beacon reaches the list as UNKNOWN (seen
                                    // lately, not now) when a parent has a reading or no entry.
                                    while (parent != null && !AccountTokenUtil.isBlank(parent.key) && depth < 3) {
                                        VisitCounters parentCounters = parent.entries.get(beaconId);
                                        if (parentCounters != null && parentCounters.count >= 0) {
                                            parent = siteRanges.get(parent.key);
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
                    // Reports run even for an empty list, so listeners also hear when nothing is
                    // in range.
                    rangeListener.onBeaconsRanged(beacons);
                    setSiteChanged(false);
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };
    static Thread rangingThread = null;

    public BeaconRangeTracker(BCBeaconManager manager, BeaconListener listener) {
        this.rangeListener = listener;
        setRunning(false);

        this.beaconManager = manager;
        this.siteRanges = new ConcurrentHashMap<>();
    }

    String getCurrentSiteId() {
        currentSiteReadLock.lock();
        try {
            return currentSiteId;
        } finally {
            currentSiteReadLock.unlock();
        }
    }

    void setCurrentSiteId(String id) {
        currentSiteWriteLock.lock();
        try {
            this.currentSiteId = id;
        } finally {
            currentSiteWriteLock.unlock();
        }
    }

    String getPreviousSiteId() {
        previousSiteReadLock.lock();
        try {
            return previousSiteId;
        } finally {
            previousSiteReadLock.unlock();
        }
    }

    void setPreviousSiteId(String id) {
        previousSiteWriteLock.lock();
        try {
            this.previousSiteId = id;
        } finally {
            previousSiteWriteLock.unlock();
        }
    }

    boolean isSiteChanged() {
        siteChangedReadLock.lock();
        try {
            return siteChanged;
        } finally {
            siteChangedReadLock.unlock();
        }
    }

    void setSiteChanged(boolean value) {
        siteChangedWriteLock.lock();
        try {
            this.siteChanged = value;
        } finally {
            siteChangedWriteLock.unlock();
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
     * Keeps a running mean per beacon: readings of -60 then -70 give total -130, offset 2, average
     * -65.
     */
    public final void recordRssi(String siteId, String beaconUuid, int rssi, int measuredPower) {
        if (!AccountTokenUtil.isBlank(siteId)) {
            CacheBucket bucket = this.siteRanges.get(siteId);
            if (bucket != null) {
                VisitCounters counters = bucket.entries.get(beaconUuid);
                if (counters == null) {
                    counters = new VisitCounters();
                    bucket.entries.put(beaconUuid, counters);
                }
                // Readings outside -100..-30 dBm are discarded, but the beacon still gets an empty
                // counter entry.
                if (rssi >= -100 && rssi <= -30) {
                    counters.offset++;
                    counters.total += rssi;
                    // The newest measured power replaces any earlier one and is not averaged.
                    counters.maxCount = measuredPower;
                    counters.count = (int) Math.round(((double) counters.total) / ((double) counters.offset));
                    counters.lastCount = counters.count;
                }
            }
        }
    }
}
