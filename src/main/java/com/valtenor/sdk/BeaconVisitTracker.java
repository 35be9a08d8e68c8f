/*
 * Holds the state of beacon-visit tracking: a running flag under a read-write lock, a map of open
 * visits per site, and collaborators taken from ServiceLocator. The constructor registers a
 * SiteListener with the site manager, and that listener reads and updates the map.
 */
package com.valtenor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class BeaconVisitTracker {
    private final ReentrantReadWriteLock rwLock;
    private final Lock readLock;
    private final Lock writeLock;
    IdentityProvider identityProvider;
    UploadOperationManager visitStore;
    LocationTracker locationProvider;
    private BCSiteManager siteManager;
    private boolean running;
    /**
     * Keyed by site ID, then by the key from beaconKey; each inner map holds the open visit for
     * that beacon.
     */
    Map<String, Map<String, BCBeaconVisit>> visitsBySite;
    private SiteListener siteListener;

    public BeaconVisitTracker() {
        this.rwLock = new ReentrantReadWriteLock();
        this.readLock = this.rwLock.readLock();
        this.writeLock = this.rwLock.writeLock();
        this.siteListener = new SiteListener(this);
        // Tracking starts off; SdkConfig.initialize switches it on or off from its options.
        this.setRunning(false);
        this.visitsBySite = new ConcurrentHashMap<>();
        this.identityProvider = ServiceLocator.InstanceHolder.instance.getIdentityProvider();
        this.visitStore = ServiceLocator.InstanceHolder.instance.getUploadOperationManager();
        this.locationProvider = ServiceLocator.InstanceHolder.instance.getLocationTracker();
        this.siteManager = ServiceLocator.InstanceHolder.instance.getSiteManager();
        this.siteManager.setSiteListener(this.siteListener);
    }

    final boolean getRunning() {
        this.readLock.lock();
        try {
            return this.running;
        } finally {
            this.readLock.unlock();
        }
    }

    public final void setRunning(boolean value) {
        this.writeLock.lock();
        try {
            this.running = value;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Uses the beacon manager's UUID for the beacon as its string key.
     */
    static String beaconKey(BCBeacon beacon) {
        return ServiceLocator.InstanceHolder.instance.getBeaconManager().findUuid(beacon).toString();
    }
}
