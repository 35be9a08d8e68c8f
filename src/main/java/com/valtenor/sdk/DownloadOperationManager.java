/*
 * Queues server download operations in three separate first-in-first-out lanes (beacons, sites and
 * beacon regions) and runs each lane on its own minimum-priority worker thread that checks it
 * every 100 ms. The fetch methods build a PaginatedOperation or GetObjectsRequestOperation with an
 * identifier and parameters, then add it to a lane. They return silently when isSdkReady() fails,
 * and they skip nearby-beacon and site requests already waiting. A worker takes a new operation
 * only while its lane's downloading flag is false and raises the flag before execute(); within
 * this class only stop() lowers it, so whoever finishes an operation must call the public setter.
 * Nothing runs until start() is called.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DownloadOperationManager {

    /**
     * Static, so these fields are shared by every instance. start() creates a thread only while
     * its field is null, using the runnable of the instance making the call, and stop() nulls the
     * field so a later start() can create a fresh one.
     */
    private static Thread beaconThread;
    private static Thread siteThread;
    private static Thread beaconRegionThread;

    /**
     * Guards the static lastLocation shared across instances; readers may proceed together while a
     * writer excludes them all.
     */
    private static final ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
    private static final Lock locationReadLock = locationLock.readLock();
    private static final Lock locationWriteLock = locationLock.writeLock();

    /**
     * Last value given to setLocation(); this class only stores and returns it.
     */
    private static Location lastLocation;

    //=========================
    // State
    //=========================

    private volatile boolean running;

    /**
     * Each flag below is read and written only through a getter or setter that takes the matching
     * read or write lock.
     */
    private final ReentrantReadWriteLock runningLock = new ReentrantReadWriteLock();
    private final Lock runningReadLock = runningLock.readLock();
    private final Lock runningWriteLock = runningLock.writeLock();

    /**
     * True from the moment the beacon worker hands an operation to execute() until
     * setBeaconDownloading(false) is called; while true, the worker leaves beaconQueue untouched.
     */
    private volatile boolean beaconDownloading;

    private final ReentrantReadWriteLock beaconLock = new ReentrantReadWriteLock();
    private final Lock beaconReadLock = beaconLock.readLock();
    private final Lock beaconWriteLock = beaconLock.writeLock();

    private volatile boolean siteDownloading;

    private final ReentrantReadWriteLock siteLock = new ReentrantReadWriteLock();
    private final Lock siteReadLock = siteLock.readLock();
    private final Lock siteWriteLock = siteLock.writeLock();

    private volatile boolean regionDownloading;

    private final ReentrantReadWriteLock regionLock = new ReentrantReadWriteLock();
    private final Lock regionReadLock = regionLock.readLock();
    private final Lock regionWriteLock = regionLock.writeLock();


    //=========================
    // Operation Management
    //=========================

    private volatile BCOperation currentBeaconOperation;

    /**
     * Holds the operation most recently polled from beaconQueue, or null if the queue was empty at
     * that poll; cancelAll() reads it to cancel whatever the beacon worker last took.
     */
    private final ReentrantReadWriteLock currentBeaconLock = new ReentrantReadWriteLock();
    private final Lock currentBeaconReadLock = currentBeaconLock.readLock();
    private final Lock currentBeaconWriteLock = currentBeaconLock.writeLock();

    private volatile BCOperation currentSiteOperation;

    private final ReentrantReadWriteLock currentSiteLock = new ReentrantReadWriteLock();
    private final Lock currentSiteReadLock = currentSiteLock.readLock();
    private final Lock currentSiteWriteLock = currentSiteLock.writeLock();

    private volatile BCOperation currentBeaconRegionOperation;
    private final ReentrantReadWriteLock currentRegionLock = new ReentrantReadWriteLock();
    private final Lock currentRegionReadLock = currentRegionLock.readLock();
    private final Lock currentRegionWriteLock = currentRegionLock.writeLock();

    /**
     * Beacon lane worker: on each cycle with no beacon operation in progress, it takes the head of
     * beaconQueue, records it as current and starts it if it is still ready and needs to run. It
     * ends when running turns false or the thread is interrupted.
     */
    private final Runnable beaconRunnable = new Runnable() {
        @Override
        public void run() {
            while (isRunning()) {

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (!isBeaconDownloading()) {
                    // poll() removes the head, so an operation taken here leaves the queue even if
                    // it is then skipped; on an empty queue it returns null and current becomes
                    // null.
                    BCOperation beaconOperation = beaconQueue.poll();

                    currentBeaconWriteLock.lock();
                    try {
                        currentBeaconOperation = beaconOperation;
                    } finally {
                        currentBeaconWriteLock.unlock();
                    }

                    // Only an operation still in the ready state is acted on; one already
                    // cancelled, for example by cancelAll(), or in any other state is dropped
                    // without a state change.
                    if (getCurrentBeaconOperation() != null && getCurrentBeaconOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                        // An operation reporting it no longer needs executing is marked cancelled
                        // instead of run, and since the flag stays false the next cycle polls
                        // again.
                        if (!getCurrentBeaconOperation().needsExecution()) {
                            getCurrentBeaconOperation().setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
                        } else {
                            // The flag is raised before execute(), so later cycles skip polling
                            // while this operation is outstanding.
                            setBeaconDownloading(true);
                            getCurrentBeaconOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                            getCurrentBeaconOperation().execute();
                        }
                    }
                }

                try {
                    // The 100 ms pause limits each lane to about ten polls per second, including
                    // while the queue is empty.
                    Thread.sleep(100);
                } catch (java.lang.InterruptedException e) {
                    // sleep() clears the interrupt status when it throws, so it is set again
                    // before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };
    /**
     * Site lane worker, running the same cycle as the beacon worker over siteQueue,
     * currentSiteOperation and the site downloading flag.
     */
    private final Runnable siteRunnable = new Runnable() {
        @Override
        public void run() {
            while (isRunning()) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (!isSiteDownloading()) {

                    BCOperation siteOperation = siteQueue.poll();

                    currentSiteWriteLock.lock();
                    try {
                        currentSiteOperation = siteOperation;
                    } finally {
                        currentSiteWriteLock.unlock();
                    }

                    if (getCurrentSiteOperation() != null && getCurrentSiteOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                        if (!getCurrentSiteOperation().needsExecution()) {
                            getCurrentSiteOperation().setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
                        } else {
                            setSiteDownloading(true);
                            getCurrentSiteOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                            getCurrentSiteOperation().execute();
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (java.lang.InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };
    /**
     * Region lane worker, running the same cycle over beaconRegionQueue,
     * currentBeaconRegionOperation and the region downloading flag.
     */
    private final Runnable beaconRegionRunnable = new Runnable() {
        @Override
        public void run() {
            while (isRunning()) {

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (!isRegionDownloading()) {
                    BCOperation regionOperation = beaconRegionQueue.poll();

                    currentRegionWriteLock.lock();
                    try {
                        currentBeaconRegionOperation = regionOperation;
                    } finally {
                        currentRegionWriteLock.unlock();
                    }

                    if (getCurrentRegionOperation() != null && getCurrentRegionOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                        if (!getCurrentRegionOperation().needsExecution()) {
                            getCurrentRegionOperation().setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
                        } else {
                            setRegionDownloading(true);
                            getCurrentRegionOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                            getCurrentRegionOperation().execute();
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (java.lang.InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };
    /**
     * ConcurrentLinkedQueue lets fetch calls on any thread add items while a worker polls, and its
     * weakly consistent iterators let cancelAll() and the duplicate checks walk a queue without a
     * ConcurrentModificationException.
     */
    private Queue<BCOperation> beaconQueue;
    private Queue<BCOperation> siteQueue;
    private Queue<BCOperation> beaconRegionQueue;

    public DownloadOperationManager() {
        super();
        beaconQueue = new ConcurrentLinkedQueue<BCOperation>();
        siteQueue = new ConcurrentLinkedQueue<BCOperation>();
        beaconRegionQueue = new ConcurrentLinkedQueue<BCOperation>();
        // Workers loop only while running is true, so a new manager does nothing until start().
        setRunning(false);
    }

    //=========================
    // Synchronous State Methods
    //=========================

    private boolean isRunning() {
        runningReadLock.lock();
        try {
            return running;
        } finally {
            runningReadLock.unlock();
        }
    }

    private void setRunning(boolean running) {
        runningWriteLock.lock();
        try {
            this.running = running;
        } finally {
            runningWriteLock.unlock();
        }
    }

    private boolean isBeaconDownloading() {
        beaconReadLock.lock();
        try {
            return beaconDownloading;
        } finally {
            beaconReadLock.unlock();
        }
    }

    /**
     * Passing false lets the beacon worker poll again; within this class only stop() does so,
     * while true is set by the worker itself.
     */
    public final void setBeaconDownloading(boolean beaconDownloading) {
        beaconWriteLock.lock();
        try {
            this.beaconDownloading = beaconDownloading;
        } finally {
            beaconWriteLock.unlock();
        }
    }

    private boolean isSiteDownloading() {
        siteReadLock.lock();
        try {
            return siteDownloading;
        } finally {
            siteReadLock.unlock();
        }
    }

    public final void setSiteDownloading(boolean siteDownloading) {
        siteWriteLock.lock();
        try {
            this.siteDownloading = siteDownloading;
        } finally {
            siteWriteLock.unlock();
        }
    }

    private boolean isRegionDownloading() {
        regionReadLock.lock();
        try {
            return regionDownloading;
        } finally {
            regionReadLock.unlock();
        }
    }

    public final void setRegionDownloading(boolean regionDownloading) {
        regionWriteLock.lock();
        try {
            this.regionDownloading = regionDownloading;
        } finally {
            regionWriteLock.unlock();
        }
    }


    //=========================
    // Static
    //=========================

    /**
     * Gets location.
     *
     * @return the location
     */
    public static Location getLocation() {
        locationReadLock.lock();

        try {
            return lastLocation;
        } finally {
            locationReadLock.unlock();
        }

    }

    /**
     * Sets location.
     *
     * @param location the location
     */
    public static void setLocation(Location location) {
        locationWriteLock.lock();

        try {
            lastLocation = location;
        } finally {
            locationWriteLock.unlock();
        }

    }

    /**
     * The workers and cancelAll() read current operations through this getter and its two siblings
     * under the read lock.
     */
    private BCOperation getCurrentBeaconOperation() {
        currentBeaconReadLock.lock();

        try {
            return currentBeaconOperation;
        } finally {
            currentBeaconReadLock.unlock();
        }
    }

    private BCOperation getCurrentSiteOperation() {
        currentSiteReadLock.lock();

        try {
            return currentSiteOperation;
        } finally {
            currentSiteReadLock.unlock();
        }
    }

    private BCOperation getCurrentRegionOperation() {
        currentRegionReadLock.lock();

        try {
            return currentBeaconRegionOperation;
        } finally {
            currentRegionReadLock.unlock();
        }
    }

    /**
     * Gets search radius.
     *
     * @return the search radius. This method always return 125.
     */
    public static double getSearchRadius() {
        return 125;
    }

    /**
     * Guarded by isRunning(), so a second start() while running does nothing. running is set
     * before the threads start because each worker loop exits at once if it reads false.
     */
    public final void start() {
        if (!isRunning()) {
            setRunning(true);

            if (beaconThread == null) {
                beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
                beaconThread.setPriority(Thread.MIN_PRIORITY);
                beaconThread.start();
            }

            if (siteThread == null) {
                siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
                siteThread.setPriority(Thread.MIN_PRIORITY);
                siteThread.start();
            }
            if (beaconRegionThread == null) {
                beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
                beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                beaconRegionThread.start();
            }
        }
    }

    /**
     * Ends the workers by clearing running and interrupting each thread, which trips either the
     * interrupt check or the sleep. It does not wait for them, cancel current operations or empty
     * the queues, so queued work resumes on the next start().
     */
    public final void stop() {
        if (isRunning()) {
            setRunning(false);

            if (beaconThread != null) {
                beaconThread.interrupt();
                beaconThread = null;
            }

            if (siteThread != null) {
                siteThread.interrupt();
                siteThread = null;
            }

            if (beaconRegionThread != null) {
                beaconRegionThread.interrupt();
                beaconRegionThread = null;
            }

            // The flags are cleared so restarted workers poll at once rather than waiting on an
            // operation taken before the stop.
            setBeaconDownloading(false);
            setSiteDownloading(false);
            setRegionDownloading(false);
        }
    }

    /**
     * Cancels every queued and current operation.
     */
    public final void cancelAll() {
        // Each queued operation is marked cancelled before its queue is cleared, so any code still
        // holding a reference sees the cancelled state.
        for (BCOperation operation : beaconQueue) {
            operation.setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }
        beaconQueue.clear();

        for (BCOperation operation : siteQueue) {
            operation.setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }
        siteQueue.clear();

        for (BCOperation operation : beaconRegionQueue) {
            operation.setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }
        beaconRegionQueue.clear();

        // Current operations are only marked cancelled; the downloading flags and threads are left
        // as they are, so a lane stays blocked until its flag is cleared.
        if (getCurrentBeaconOperation() != null) {
            getCurrentBeaconOperation().setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }

        if (getCurrentSiteOperation() != null) {
            getCurrentSiteOperation().setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }

        if (getCurrentRegionOperation() != null) {
            getCurrentRegionOperation().setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }
    }

    /**
     * Category requests go to the site lane with no duplicate check; siteId s1 gives identifier
     * sites/s1/categories.
     */
    public final void fetchCategoriesInSite(String siteId) throws Exception {
        // When the readiness check fails the call returns before the null check, so a null siteId
        // throws only while the SDK is ready; the other fetch methods follow the same order.
        if (!DownloadOperationManager.isSdkReady()) {
            return;
        }

        if (siteId == null) {
            throw new Exception("Expected String is null");
        }

        PaginatedOperation categoriesOperation = new PaginatedOperation();
        categoriesOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID);
        categoriesOperation.setIdentifier("sites/" + siteId + "/categories");
        categoriesOperation.path = siteId;
        enqueueSiteOperation(categoriesOperation);
    }

    /**
     * A site's beacons go to the beacon lane, not the site lane; siteId s1 gives identifier
     * sites/s1/beacons.
     */
    public final void fetchBeaconsInSite(String siteId) throws Exception {
        if (!DownloadOperationManager.isSdkReady()) {
            return;
        }

        if (siteId == null) {
            throw new Exception("Expected String is null");
        }

        PaginatedOperation beaconsInSiteOperation = new PaginatedOperation();
        beaconsInSiteOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        beaconsInSiteOperation.setIdentifier("sites/" + siteId + "/beacons");
        beaconsInSiteOperation.path = siteId;
        enqueueBeaconOperation(beaconsInSiteOperation);
    }

    public final void fetchNearbyBeaconsByAddress(String bleAddress) throws Exception {
        if (!DownloadOperationManager.isSdkReady()) {
            return;
        }

        if (bleAddress == null) {
            throw new Exception("Expected String is null");
        }

        //check if beacon is already queued up
        boolean canAddBeacon = canQueueNearbyBeaconByAddress(bleAddress);

        // Returns without queuing when an unfinished, uncancelled request for the same address is
        // still waiting in beaconQueue.
        if (!canAddBeacon) {
            return;
        }

        PaginatedOperation nearbyBeaconsOperation = new PaginatedOperation();
        nearbyBeaconsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        nearbyBeaconsOperation.setIdentifier("beacons/" + bleAddress + "/nearby");
        nearbyBeaconsOperation.bluetoothAddress = bleAddress;
        enqueueBeaconOperation(nearbyBeaconsOperation);
    }

    public final void fetchNearbyBeaconsByIBeaconKey(String iBeaconKey) throws Exception {
        if (!DownloadOperationManager.isSdkReady()) {
            return;
        }

        if (iBeaconKey == null) {
            throw new Exception("Expected String is null");
        }

        //check if beacon is already queued up
        boolean canAddBeacon = canQueueNearbyBeaconByIBeaconKey(iBeaconKey);

        if (!canAddBeacon) {
            return;
        }

        PaginatedOperation nearbyBeaconsOperation = new PaginatedOperation();
        nearbyBeaconsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        // Unlike the address lookup, the key is not placed in the identifier but sent as query
        // parameters.
        nearbyBeaconsOperation.setIdentifier("beacons/nearby");
        nearbyBeaconsOperation.ibeaconKey = iBeaconKey;

        // The key is split on colons into at most three parameters: abc:10:20 gives proximityUUID
        // abc, major 10 and minor 20. abc alone gives only proximityUUID, and any parts after the
        // third are ignored.
        String[] components = iBeaconKey.split(":");

        Map<String, String> parameters = new HashMap<>();

        if (components.length > 0) {
            parameters.put("proximityUUID", components[0]);
        }
        if (components.length > 1) {
            parameters.put("major", components[1]);
        }
        if (components.length > 2) {
            parameters.put("minor", components[2]);
        }
        nearbyBeaconsOperation.parameters = parameters;

        enqueueBeaconOperation(nearbyBeaconsOperation);
    }

    public final void fetchSitesNearby(Location location) throws Exception {
        if (!DownloadOperationManager.isSdkReady()) {
            return;
        }

        if (location == null) {
            throw new Exception("Expected Location is null");
        }

        PaginatedOperation sitesNearbyOperation = new PaginatedOperation();
        sitesNearbyOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        sitesNearbyOperation.setIdentifier("sites/nearby");
        sitesNearbyOperation.location = location;

        // Coordinates use Java's double-to-string form, so 51.5 is sent as 51.5 but 0.0001 is sent
        // as 1.0E-4.
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        // The distance parameter is a fixed value, separate from getSearchRadius().
        String distance = String.valueOf(3219);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("latitude", latitude);
        parameters.put("longitude", longitude);
        parameters.put("distance", distance);
        sitesNearbyOperation.parameters = parameters;

        enqueueSiteOperation(sitesNearbyOperation);
    }

    /**
     * Unlike the other fetch methods, a null token is logged rather than thrown, and the operation
     * goes straight into beaconRegionQueue with no duplicate check.
     */
    public final void fetchBeaconRegions(String appToken) {
        if (!DownloadOperationManager.isSdkReady()) {
            return;
        }

        try {
            if (appToken == null) {
                throw new Exception("Expected String is null");
            }
            PaginatedOperation regionsOperation = new PaginatedOperation();
            regionsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
            regionsOperation.setIdentifier("apps/" + appToken + "/beaconRegions");

            beaconRegionQueue.add(regionsOperation);
        } catch (Exception exception) {
            Log.e("BCDownloadOperationManager", exception.toString());
        }
    }

    /**
     * Single-site lookups use GetObjectsRequestOperation rather than a paginated operation and are
     * deduplicated by siteId; s1 gives identifier sites/s1.
     */
    public final void fetchSite(String siteID) throws Exception {
        if (!DownloadOperationManager.isSdkReady())
            return;

        if (siteID == null)
            throw new Exception("Expected String is null");

        //check if site is already queued up
        if (!canQueueSite(siteID))
            return;

        GetObjectsRequestOperation siteOperation = new GetObjectsRequestOperation();
        siteOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        siteOperation.setIdentifier("sites/" + siteID);
        siteOperation.siteId = siteID;

        enqueueSiteOperation(siteOperation);
    }

    //=========================
    // Private
    //=========================

    private boolean canQueueNearbyBeaconByAddress(String address) {
        // Only operations still waiting in the queue are compared; one a worker has already polled
        // is no longer there, so a request matching the current operation is queued again.
        boolean canQueue = true;
        for (BCOperation op : this.beaconQueue) {
            if (op instanceof PaginatedOperation) {
                PaginatedOperation paginatedOperation = (PaginatedOperation) op;
                try {
                    if (paginatedOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        if (paginatedOperation.bluetoothAddress.equals(address)) {
                            if (!paginatedOperation.isFinished() && !paginatedOperation.isCancelled()) {
                                canQueue = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception while comparing, such as a NullPointerException from a queued
                    // operation with a null bluetoothAddress, is logged and the scan moves on to
                    // the next operation.
                    Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return canQueue;
    }

    private boolean canQueueNearbyBeaconByIBeaconKey(String iBeaconKey) {
        // Same scan as the address check, matching on ibeaconKey instead.
        boolean canQueue = true;
        for (BCOperation op : this.beaconQueue) {
            if (op instanceof PaginatedOperation) {
                PaginatedOperation paginatedOperation = (PaginatedOperation) op;

                try {
                    if (paginatedOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        if (paginatedOperation.ibeaconKey.equals(iBeaconKey)) {
                            if (!paginatedOperation.isFinished() && !paginatedOperation.isCancelled()) {
                                canQueue = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return canQueue;
    }

    private boolean canQueueSite(String siteID) {
        boolean canQueue = true;

        // Unlike the beacon checks there is no catch here, so an exception while comparing reaches
        // the caller of fetchSite().
        for (BCOperation op : this.siteQueue) {
            if (op instanceof GetObjectsRequestOperation) {
                GetObjectsRequestOperation getObjectsRequestOperation = (GetObjectsRequestOperation) op;

                if (getObjectsRequestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    if (getObjectsRequestOperation.siteId.equals(siteID)) {
                        if (!getObjectsRequestOperation.isFinished() && !getObjectsRequestOperation.isCancelled()) {
                            canQueue = false;
                            break;
                        }
                    }
                }
            }
        }

        return canQueue;
    }

    private static boolean isSdkReady() {

        // Returns true when there is no service context, so requests are still queued then;
        // otherwise the network check decides.
        return ValteNorSDKService.getServiceContext() == null || AccountTokenUtil.isNetworkAvailable(ValteNorSDKService.getServiceContext());
    }

    /**
     * All beacon-lane and site-lane additions go through these two helpers; the region lane is
     * filled directly in fetchBeaconRegions().
     */
    private void enqueueBeaconOperation(BCOperation operation) {
        beaconQueue.add(operation);
    }

    private void enqueueSiteOperation(BCOperation operation) {
        siteQueue.add(operation);
    }
}
