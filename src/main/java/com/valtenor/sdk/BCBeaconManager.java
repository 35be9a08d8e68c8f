/*
 * Keeps an in-memory cache of beacons and turns scan sightings into cache entries, remote metadata
 * lookups or RSSI records. Each cached beacon lives in beaconsByUuid under a locally generated
 * UUID. Two index maps, by Bluetooth address and by iBeacon key, point to that UUID. startScanning
 * and stopScanning drive the ranging thread shared through BeaconRangeTracker and are gated by the
 * monitoring flag. onScanStart and onScanStop keep that tracker's per-scan buckets. Region states,
 * added by useDefaultRegion or by BeaconListener while ranging is on, decide which sightings that
 * carry only an iBeacon key get their RSSI recorded.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class BCBeaconManager {
    /**
     * Each volatile flag has its own read/write lock pair. flagLock guards ranging and monitorLock
     * guards monitoring, and each guarded access is a single read or assignment.
     */
    private final ReentrantReadWriteLock flagLock = new ReentrantReadWriteLock();
    private final Lock flagReadLock = flagLock.readLock();
    private final Lock flagWriteLock = flagLock.writeLock();
    private final ReentrantReadWriteLock monitorLock = new ReentrantReadWriteLock();
    private final Lock monitorReadLock = monitorLock.readLock();
    private final Lock monitorWriteLock = monitorLock.writeLock();
    /**
     * Toggled by enableRanging and disableRanging. BeaconListener records region events only while
     * this is true.
     */
    private volatile boolean ranging;
    /**
     * True between startScanning and stopScanning, so repeated calls to either one do nothing.
     */
    private volatile boolean monitoring;
    private BCBeaconRegion defaultRegion;
    private BeaconListener regionListener;
    private BCBeaconRegionManager regionManager;
    private DownloadOperationManager beaconStore;
    private BeaconRangeTracker ranger;
    /**
     * Owns the cached beacons. uuidByAddress and uuidByIBeaconKey are indexes into this map, and
     * stopScanning clears all three together.
     */
    private Map<UUID, BCBeacon> beaconsByUuid;
    private Map<String, UUID> uuidByAddress;
    private Map<String, UUID> uuidByIBeaconKey;
    /**
     * Regions used to match sightings that carry only an iBeacon key. Equality comes from
     * BCBeaconRegion.equals, so it depends on proximity UUID, major and minor only.
     */
    private Map<BCBeaconRegion, TimestampHolder> regionStates;
    /**
     * Package-private so BeaconListener can call it directly. It is null until setListener is
     * called.
     */
    BeaconCallback listener;

    /**
     * regionListener must exist before the region manager and the range tracker are wired, because
     * both receive it. ServiceLocator's instance must already be set up.
     */
    public BCBeaconManager() {
        regionListener = new BeaconListener(this);
        setRanging(false);
        setMonitoring(false);
        beaconsByUuid = new ConcurrentHashMap<>();
        uuidByIBeaconKey = new ConcurrentHashMap<>();
        uuidByAddress = new ConcurrentHashMap<>();
        regionStates = new ConcurrentHashMap<>();
        beaconStore = ServiceLocator.InstanceHolder.instance.getDownloadOperationManager();
        regionManager = ServiceLocator.InstanceHolder.instance.getBeaconRegionManager();
        regionManager.setListener(regionListener);
        ranger = new BeaconRangeTracker(this, regionListener);
    }

    final boolean isRanging() {
        flagReadLock.lock();
        try {
            return ranging;
        } finally {
            flagReadLock.unlock();
        }
    }

    private void setRanging(boolean isRanging) {
        flagWriteLock.lock();
        try {
            ranging = isRanging;
        } finally {
            flagWriteLock.unlock();
        }
    }

    private boolean isMonitoring() {
        monitorReadLock.lock();
        try {
            return monitoring;
        } finally {
            monitorReadLock.unlock();
        }
    }

    private void setMonitoring(boolean isMonitoring) {
        monitorWriteLock.lock();
        try {
            monitoring = isMonitoring;
        } finally {
            monitorWriteLock.unlock();
        }
    }

    /**
     * Created on first use and then reused. Because region equality ignores the identifier and
     * flags, any equal region would also match the same regionStates key.
     */
    private BCBeaconRegion getDefaultRegion() {
        if (defaultRegion == null) {
            defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valteNor.beaconRegion1");
            defaultRegion.setNotifyOnEntry(true);
            defaultRegion.setNotifyOnExit(true);
        }
        return defaultRegion;
    }

    public final void setListener(BeaconCallback _listener) {
        listener = _listener;
    }

    /**
     * The thread reference is static on BeaconRangeTracker, so a thread is created only when the
     * tracker is not running and no thread is stored. Monitoring becomes true even if the tracker
     * was already running.
     */
    public final void startScanning() {
        if (!isMonitoring()) {
            if (!ranger.isRunning()) {
                ranger.setRunning(true);
                if (BeaconRangeTracker.rangingThread == null) {
                    BeaconRangeTracker.rangingThread = new Thread(ranger.rangingTask, "BeaconRangerThread");
                    BeaconRangeTracker.rangingThread.setPriority(Thread.MIN_PRIORITY);
                    BeaconRangeTracker.rangingThread.start();
                }
            }
            setMonitoring(true);
        }
    }


    /**
     * Clearing the maps means every beacon is cached again and reported as discovered on the next
     * scan. Nulling the static thread lets the next startScanning create a fresh one.
     */
    public final void stopScanning() {
        if (isMonitoring()) {
            beaconsByUuid.clear();
            uuidByIBeaconKey.clear();
            uuidByAddress.clear();
            if (ranger.isRunning()) {
                ranger.setRunning(false);
                if (BeaconRangeTracker.rangingThread != null) {
                    BeaconRangeTracker.rangingThread.interrupt();
                    BeaconRangeTracker.rangingThread = null;
                }
            }
            setMonitoring(false);
        }
    }

    /**
     * Goes through addRegionState, so calling it again resets the default region's state instead
     * of adding a duplicate.
     */
    public final void useDefaultRegion() {
        BCBeaconRegion defaultRegion = getDefaultRegion();
        addRegionState(defaultRegion);
    }

    public final void removeDefaultRegion() {
        BCBeaconRegion defaultRegion = getDefaultRegion();
        regionStates.remove(defaultRegion);
    }

    public final void enableRanging() {
        setRanging(true);
    }

    public final void disableRanging() {
        setRanging(false);
    }

    /**
     * Returns a new list, so callers may change it without touching the cache, though the beacon
     * objects are shared.
     */
    public final List<BCBeacon> getBeacons() {
        return new ArrayList<>(beaconsByUuid.values());
    }

    /**
     * The key is the UUID made by cacheBeacon, not a hardware identifier. A malformed string makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public final BCBeacon getBeaconByUuid(String uuid) {
        return beaconsByUuid.get(UUID.fromString(uuid));
    }

    public final BCBeacon getBeaconByAddress(String address) {
        if (AccountTokenUtil.isBlank(address)) {
            return null;
        }
        BCBeacon beacon = null;
        UUID beaconUuid = uuidByAddress.get(address);
        if (beaconUuid != null) {
            beacon = beaconsByUuid.get(beaconUuid);
        }
        return beacon;
    }

    public final BCBeacon getBeaconByIBeaconKey(String iBeaconKey) {
        BCBeacon beacon = null;
        UUID beaconUuid = uuidByIBeaconKey.get(iBeaconKey);
        if (beaconUuid != null) {
            beacon = beaconsByUuid.get(beaconUuid);
        }
        return beacon;
    }

    /**
     * Looks up by address first when one is present and falls back to the iBeacon key. On a
     * fallback hit it adds the missing index entry. Example: a beacon cached with key K only and
     * later seen with address A and key K misses on A, hits on K, and then A maps to the same
     * UUID.
     */
    public final BCBeacon findCachedBeacon(BCBeacon beacon) {
        BCBeacon cachedBeacon = null;
        UUID beaconUuid = null;
        if (beacon != null) {
            if (!AccountTokenUtil.isBlank(beacon.getBluetoothAddress())) {
                cachedBeacon = getBeaconByAddress(beacon.getBluetoothAddress());
                if (cachedBeacon == null && !AccountTokenUtil.isBlank(beacon.getIBeaconKey())) {
                    cachedBeacon = getBeaconByIBeaconKey(beacon.getIBeaconKey());
                    if (cachedBeacon != null) {
                        beaconUuid = uuidByIBeaconKey.get(beacon.getIBeaconKey());
                        uuidByAddress.put(beacon.getBluetoothAddress(), beaconUuid);
                    }
                }
            } else if (!AccountTokenUtil.isBlank(beacon.getIBeaconKey())) {
                cachedBeacon = getBeaconByIBeaconKey(beacon.getIBeaconKey());
                if (cachedBeacon == null && !AccountTokenUtil.isBlank(beacon.getBluetoothAddress())) {
                    cachedBeacon = getBeaconByAddress(beacon.getBluetoothAddress());
                    if (cachedBeacon != null) {
                        beaconUuid = uuidByAddress.get(beacon.getBluetoothAddress());
                        uuidByIBeaconKey.put(beacon.getIBeaconKey(), beaconUuid);
                    }
                }
            }
        }
        return cachedBeacon;
    }

    /**
     * When the iBeacon key is non-blank, its lookup result replaces the address result, including
     * when that lookup returns null.
     */
    public final UUID findUuid(BCBeacon beacon) {
        UUID beaconUuid = null;
        if (beacon != null) {
            if (!AccountTokenUtil.isBlank(beacon.getBluetoothAddress())) {
                beaconUuid = uuidByAddress.get(beacon.getBluetoothAddress());
            }

            if (beacon != null && !AccountTokenUtil.isBlank(beacon.getIBeaconKey())) {
                beaconUuid = uuidByIBeaconKey.get(beacon.getIBeaconKey());
            }
        }

        return beaconUuid;
    }

    /**
     * Returns SKIPPED for a null beacon, a blank iBeacon key, an already synced entry, or an
     * unsynced incoming copy. A new beacon gets a fresh random UUID, both indexes, a cachedAt time
     * and onBeaconDiscovered. An unsynced entry that receives a synced copy takes its API
     * properties, is marked synced and triggers onBeaconChanged.
     */
    BCBeaconCachingStatus cacheBeacon(BCBeacon beacon) {
        BCBeaconCachingStatus status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SKIPPED;
        if (beacon != null && !AccountTokenUtil.isBlank(beacon.getIBeaconKey())) {
            BCBeacon existingBeacon = findCachedBeacon(beacon);
            if (existingBeacon == null) {
                UUID beaconUuid = UUID.randomUUID();

                beaconsByUuid.put(beaconUuid, beacon);

                if (!AccountTokenUtil.isBlank(beacon.getBluetoothAddress())) {
                    uuidByAddress.put(beacon.getBluetoothAddress(), beaconUuid);
                }

                if (!AccountTokenUtil.isBlank(beacon.getIBeaconKey())) {
                    uuidByIBeaconKey.put(beacon.getIBeaconKey(), beaconUuid);
                }

                beacon.setCachedAt(new Date());
                status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED;

                if (listener != null) {
                    listener.onBeaconDiscovered(beacon);
                }
            } else if (!existingBeacon.isSynced() && beacon.isSynced()) {
                existingBeacon.copyApiPropertiesFromBeacon(beacon);
                existingBeacon.setSyncedAt(new Date());
                existingBeacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED;

                if (listener != null) {
                    listener.onBeaconChanged(existingBeacon);
                }
            }
        }
        return status;
    }

    /**
     * Per-beacon callbacks from cacheBeacon fire first, then these batch callbacks. A null or
     * empty list does nothing.
     */
    public final void cacheBeacons(List<BCBeacon> beacons) {
        if (beacons == null || beacons.size() <= 0) {
            return;
        }

        List<BCBeacon> discoveredBeacons = new ArrayList<>();
        List<BCBeacon> changedBeacons = new ArrayList<>();
        BCBeaconCachingStatus cachingStatus;
        for (BCBeacon beacon : beacons) {
            cachingStatus = cacheBeacon(beacon);
            if (cachingStatus == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED) {
                discoveredBeacons.add(beacon);
            } else if (cachingStatus == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED) {
                // Reports the cached instance, found by address and then by key, rather than the
                // incoming copy.
                BCBeacon changedBeacon = getBeaconByAddress(beacon.getBluetoothAddress());
                if (changedBeacon == null) {
                    changedBeacon = getBeaconByIBeaconKey(beacon.getIBeaconKey());
                }
                if (changedBeacon != null) {
                    changedBeacons.add(changedBeacon);
                }
            }
        }

        if (discoveredBeacons.size() > 0 && listener != null) {
            // Like cacheBeacon, these batch calls are skipped while no listener is set.
            listener.onBeaconsDiscovered(discoveredBeacons);
        }

        if (changedBeacons.size() > 0 && listener != null) {
            listener.onBeaconsChanged(changedBeacons);
        }
    }

    /**
     * Returns early when any cached beacon belongs to the site. Otherwise it asks for the site's
     * beacons and logs any exception instead of throwing it.
     */
    public final void clearSiteCache(BCSite site) {
        List<BCBeacon> cachedBeacons = getBeacons();
        List<BCBeacon> siteBeacons = AccountTokenUtil.filterBeacons(cachedBeacons, site.getSiteID());
        if (siteBeacons != null && siteBeacons.size() > 0) {
            return;
        }
        try {
            ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().fetchBeaconsInSite(site.getSiteID());
        } catch (Exception ex) {
            Log.e("BCBeaconManager", ex.toString());
        }
    }

    /**
     * A blank scan id is ignored, but any other id becomes the tracker's current scan even when
     * its bucket already exists.
     */
    public final void onScanStart(String scanId, long time) {
        if (AccountTokenUtil.isBlank(scanId)) {
            return;
        }

        ranger.setCurrentScanId(scanId);
        // A scan that already has a bucket keeps its first start time; only the first start
        // creates the bucket.
        if (ranger.scanBuckets.get(scanId) == null) {
            String lastScanId = ranger.getPreviousScanId();
            CacheBucket scan = new CacheBucket(scanId, lastScanId, new Date(time));
            if (!AccountTokenUtil.isBlank(lastScanId)) {
                CacheBucket lastScan = ranger.scanBuckets.get(lastScanId);
                if (lastScan != null && lastScan.startTime != null) {
                    // a gap of more than a minute starts a fresh scan history
                    if (time - lastScan.startTime.getTime() > 60000L) {
                        ranger.scanBuckets.clear();
                    } else {
                        scan.mergeFrom(lastScan);
                    }
                }
            }
            ranger.scanBuckets.put(scanId, scan);
        }
    }

    /**
     * Marks this scan as the previous one, clears the current scan and flags a scan change for the
     * tracker.
     */
    public final void onScanStop(String scanId, long time) {
        if (AccountTokenUtil.isBlank(scanId)) {
            return;
        }

        ranger.setPreviousScanId(scanId);
        ranger.setCurrentScanId(null);
        ranger.setScanChanged(true);
        // with more than five scans kept, drop the oldest one in this scan's chain
        for (CacheBucket scan = ranger.scanBuckets.get(scanId); scan != null && ranger.scanBuckets.size() > 5; scan = ranger.scanBuckets.get(scan.previousScanId)) {
            if (AccountTokenUtil.isBlank(scan.previousScanId)) {
                ranger.scanBuckets.remove(scan.scanId);
                return;
            }
            if (ranger.scanBuckets.get(scan.previousScanId) == null) {
                ranger.scanBuckets.remove(scan.scanId);
                return;
            }
        }
    }

    /**
     * Expects at least five colon-separated fields: scan id, time in ms, device name, RSSI, hex
     * scan record. Fewer fields throw ArrayIndexOutOfBoundsException, and non-numeric time or RSSI
     * throws NumberFormatException.
     */
    public final void processBeaconSighting(String sighting) {
        if (AccountTokenUtil.isBlank(sighting)) {
            return;
        }

        // Fields after the fifth are ignored.
        String[] sightingParts = sighting.split(":");
        String scanId = sightingParts[0];
        new Date(Long.parseLong(sightingParts[1]));
        String deviceName = sightingParts[2];
        int rssi = Integer.parseInt(sightingParts[3]);
        String scanRecord = sightingParts[4];

        BCBeacon watchedBeacon = new BCBeacon(deviceName, rssi, scanRecord);
        BCBeacon existingBeacon = findCachedBeacon(watchedBeacon);
        // cacheBeacon skips a beacon whose iBeacon key is blank, so an address-only sighting is
        // not cached here but still triggers a lookup. The address is preferred over the key for
        // that lookup.
        if (existingBeacon == null) {
            if (!AccountTokenUtil.isBlank(watchedBeacon.getBluetoothAddress()) || !AccountTokenUtil.isBlank(watchedBeacon.getIBeaconKey())) {
                cacheBeacon(watchedBeacon);
                if (!AccountTokenUtil.isBlank(watchedBeacon.getBluetoothAddress())) {
                    try {
                        beaconStore.fetchNearbyBeaconsByAddress(watchedBeacon.getBluetoothAddress());
                    } catch (Exception ex) {
                        Log.e("BCBeaconManager", ex.toString());
                    }
                } else if (!AccountTokenUtil.isBlank(watchedBeacon.getIBeaconKey())) {
                    try {
                        beaconStore.fetchNearbyBeaconsByIBeaconKey(watchedBeacon.getIBeaconKey());
                    } catch (Exception ex) {
                        Log.e("BCBeaconManager", ex.toString());
                    }
                }
            }
        } else {
            if (existingBeacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                // A stored value of 0 counts as unset and falls back to the beacon's loudness
                // profile.
                int measuredPowerAt1Meter = existingBeacon.getMeasuredPowerAt1Meter();
                if (measuredPowerAt1Meter == 0) {
                    measuredPowerAt1Meter = existingBeacon.getBeaconLoudness().getMeasuredPowerAt1Meter();
                }

                if (!AccountTokenUtil.isBlank(existingBeacon.getBluetoothAddress())) {
                    UUID beaconUuid = uuidByAddress.get(existingBeacon.getBluetoothAddress());
                    // RSSI is recorded under the string form of the cache UUID, not the Bluetooth
                    // address.
                    ranger.recordRssi(scanId, beaconUuid.toString(), rssi, measuredPowerAt1Meter);
                } else if (!AccountTokenUtil.isBlank(existingBeacon.getIBeaconKey())) {
                    BCBeaconRegion region;
                    // Picks the first region whose set fields all match. A blank proximity UUID,
                    // null major or null minor acts as a wildcard. RSSI is recorded once, and the
                    // loop stops at that match.
                    for (Map.Entry<BCBeaconRegion, TimestampHolder> regionState : regionStates.entrySet()) {
                        region = regionState.getKey();
                        if (!AccountTokenUtil.isBlank(region.getProximityUUIDString())) {
                            if (!existingBeacon.getProximityUUIDString().equals(region.getProximityUUIDString())) {
                                continue;
                            }
                        }

                        if (region.getMajor() != null) {
                            if (!region.getMajor().equals(existingBeacon.getMajor())) {
                                continue;
                            }
                        }

                        if (region.getMinor() != null) {
                            if (!region.getMinor().equals(existingBeacon.getMinor())) {
                                continue;
                            }
                        }

                        boolean isContainedKey = regionStates.keySet().contains(region);
                        if (isContainedKey) {
                            UUID beaconUuid = uuidByIBeaconKey.get(existingBeacon.getIBeaconKey());
                            ranger.recordRssi(scanId, beaconUuid.toString(), rssi, measuredPowerAt1Meter);
                        }
                        break;
                    }
                }
            } else if (existingBeacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
                if (!AccountTokenUtil.isBlank(existingBeacon.getBluetoothAddress())) {
                    try {
                        beaconStore.fetchNearbyBeaconsByAddress(existingBeacon.getBluetoothAddress());
                    } catch (Exception ex) {
                        Log.e("BCBeaconManager", ex.toString());
                    }
                } else if (!AccountTokenUtil.isBlank(existingBeacon.getIBeaconKey())) {
                    try {
                        beaconStore.fetchNearbyBeaconsByIBeaconKey(existingBeacon.getIBeaconKey());
                    } catch (Exception ex) {
                        Log.e("BCBeaconManager", ex.toString());
                    }
                }
            }
        }
    }


    /**
     * Removing the key first makes the new region object, with its identifier and notify flags,
     * become the key. A plain put on an equal key would keep the old key object and replace only
     * the value.
     */
    void addRegionState(BCBeaconRegion region) {
        if (regionStates.containsKey(region)) {
            regionStates.remove(region);
        }

        TimestampHolder value = new TimestampHolder(null, false);
        regionStates.put(region, value);
    }

    /**
     * Major is passed on only when set, and minor only together with major, so a minor without a
     * major is dropped.
     */
    static BCBeaconRegion toNotifyingRegion(BCBeaconRegion region) {
        BCBeaconRegion notifyingRegion;
        if ((region.getMajor() != null) && (region.getMinor() != null)) {
            notifyingRegion = new BCBeaconRegion(region.getProximityUUIDString(), region.getMajor(), region.getMinor(), region.getIdentifier());
        } else if (region.getMajor() != null) {
            notifyingRegion = new BCBeaconRegion(region.getProximityUUIDString(), region.getMajor(), region.getIdentifier());
        } else {
            notifyingRegion = new BCBeaconRegion(region.getProximityUUIDString(), region.getIdentifier());
        }
        // The copy has no cachedAt, and all three notify flags are set to true whatever the input
        // had.
        notifyingRegion.setNotifyOnEntry(true);
        notifyingRegion.setNotifyOnExit(true);
        notifyingRegion.setNotifyEntryStateOnDisplay(true);
        return notifyingRegion;
    }

    /**
     * SKIPPED means nothing changed, CACHED means a new entry was added, and SYNCED means an
     * existing entry received synced API properties.
     */
    public enum BCBeaconCachingStatus {
        BC_BEACON_CACHING_STATUS_SKIPPED,
        BC_BEACON_CACHING_STATUS_CACHED,
        BC_BEACON_CACHING_STATUS_SYNCED
    }
}
