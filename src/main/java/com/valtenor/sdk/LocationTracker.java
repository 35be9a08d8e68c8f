/*
 * Starts and stops network-provider location updates that feed LocationUpdateListener, keeping a
 * flag so repeated start or stop calls do nothing. The constructor builds a BCLocationManager,
 * stores it in a static field and gives it the listener. startTracking registers that manager's
 * locationListener with the platform LocationManager held statically in BCLocationManager, and
 * stopTracking removes it. The flag is guarded by a read-write lock.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wires a location listener into BCLocationManager and starts or stops network
 * location updates.
 */
class LocationTracker {
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    private final Lock readLock = stateLock.readLock();
    private final Lock writeLock = stateLock.writeLock();

    private static BCLocationManager locationManager;

    private LocationUpdateListener listener;

    /**
     * False until startTracking registers updates; outside the constructor it is read and written
     * only through the locked accessors below.
     */
    private boolean tracking;

    private boolean isTracking() {
        readLock.lock();

        try {
            return tracking;
        } finally {
            readLock.unlock();
        }
    }

    private void setTracking(boolean tracking) {
        writeLock.lock();

        try {
            this.tracking = tracking;
        } finally {
            writeLock.unlock();
        }
    }

    public LocationTracker() {
        listener = new LocationUpdateListener(this);

        locationManager = new BCLocationManager();
        DownloadOperationManager.getSearchRadius();
        locationManager.locationCallback = listener;
        tracking = false;
    }

    /**
     * Returns the last known location of the network provider.
     * 
     * @return Android Location object of the last known location
     */
    public static Location getLastKnownLocation() {
        return BCLocationManager.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public final void startTracking() {
        if (isTracking())
            return;

        // A minimum time of 0 ms and a minimum distance of 1000 metres, so an update can arrive as
        // soon as the device has moved at least a kilometre.
        BCLocationManager.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 1000.0F, locationManager.locationListener);
        setTracking(true);
    }

    public final void stopTracking() {
        if (!isTracking())
            return;

        BCLocationManager.locationManager.removeUpdates(locationManager.locationListener);
        BCLocationManager.locationManager.removeUpdates(locationManager.locationListener);

        setTracking(false);

    }
}
