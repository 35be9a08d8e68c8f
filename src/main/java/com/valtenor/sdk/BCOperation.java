/*
 * Models one request operation: it carries a type, an identifier and a lifecycle state, and each
 * of these is guarded by its own read-write lock. execute picks a run path from the object's
 * runtime class (PaginatedOperation, GetObjectsRequestOperation or PostOperation) and hands the
 * first two the listener held in this class. needsExecution looks in the beacon and site caches
 * first, so a caller can skip an operation whose data is already held. When a result arrives, the
 * listener stores it in the matching manager, marks the operation finished and clears the beacon,
 * site or region download flag. Type and identifier must be set before execute, because the cache
 * checks, the listener branches and the post path all read them.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Subclasses are recognized only through instanceof checks in execute, needsExecution and the
 * listener. Any subclass outside the three handled ones does nothing when execute is called, and
 * needsExecution always returns true for it.
 */
class BCOperation {
    /**
     * Only some values have branches in this class. For a value with no branch, such as GET_TEAMS,
     * needsExecution returns true and onError does nothing.
     */
    public enum BCOperationType {
        BC_OPERATION_TYPE_UNKNOWN,
        BC_OPERATION_TYPE_VERIFY_APP_TOKEN,
        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_MARKERS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_BEACON_REGIONS,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_GET_ALERTS_FROM_DATE,
        BC_OPERATION_TYPE_GET_TEAM_INSIGHTS_FOR_END_DATE,
    }

    /**
     * In this class only READY (from the constructor) and FINISHED (from the listener) are
     * assigned. The other states reach an operation only through setState called from elsewhere.
     */
    public enum BCOperationState {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE,
    }

    /**
     * Each field has its own lock, so reading one never waits on a write to another. A get
     * followed by a set is two separate lock holds, so a sequence such as isFinished and then
     * setState is not atomic.
     */
    private volatile String identifier;
    private final ReentrantReadWriteLock identifierLock = new ReentrantReadWriteLock();
    private final Lock identifierReadLock = identifierLock.readLock();
    private final Lock identifierWriteLock = identifierLock.writeLock();


    private volatile BCOperationState state;
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    private final Lock stateReadLock = stateLock.readLock();
    private final Lock stateWriteLock = stateLock.writeLock();

    private volatile BCOperationType type;
    private final ReentrantReadWriteLock typeLock = new ReentrantReadWriteLock();
    private final Lock typeReadLock = typeLock.readLock();
    private final Lock typeWriteLock = typeLock.writeLock();

    /**
     * Identifier and type start null, so until setType is called no type branch matches and
     * needsExecution returns true.
     */
    public BCOperation() {
        state = BCOperationState.BC_OPERATION_READY_STATE;
    }


    public final String getIdentifier() {
        identifierReadLock.lock();
        try {
            return identifier;
        } finally {
            identifierReadLock.unlock();
        }
    }

    public final void setIdentifier(String identifier) {
        identifierWriteLock.lock();
        try {
            this.identifier = identifier;
        } finally {
            identifierWriteLock.unlock();
        }
    }

    public final BCOperationState getState() {
        stateReadLock.lock();
        try {
            return state;
        } finally {
            stateReadLock.unlock();
        }
    }

    public final void setState(BCOperationState state) {
        stateWriteLock.lock();
        try {
            this.state = state;
        } finally {
            stateWriteLock.unlock();
        }
    }

    public final BCOperationType getType() {
        typeReadLock.lock();
        try {
            return type;
        } finally {
            typeReadLock.unlock();
        }
    }

    public final void setType(BCOperationType type) {
        typeWriteLock.lock();
        try {
            this.type = type;
        } finally {
            typeWriteLock.unlock();
        }
    }


    /**
     * Runs the operation without consulting needsExecution or the current state. Paginated and
     * GetObjects operations receive the listener defined below, so their results come back through
     * its onSuccess and onError.
     */
    public final void execute() {
        if (this instanceof PaginatedOperation) {
            ((PaginatedOperation)this).executeAsync(callback);
        } else if (this instanceof GetObjectsRequestOperation) {
            ((GetObjectsRequestOperation)this).start(callback);
        } else if (this instanceof PostOperation) {
            PostOperation postOperation = (PostOperation)this;
            // The payload is read once and passed to a fresh JsonPostTask. A repeat call replaces
            // task with a new task instead of reusing the old one.
            JSONObject payload = postOperation.body;
            postOperation.task = new JsonPostTask();
            // For posts the identifier is used as the request path, so it has to be set before
            // execute.
            postOperation.task.setPath(postOperation.getIdentifier());
            postOperation.task.setCallback(callback);
            postOperation.task.setBody(payload);
            postOperation.task.execute(new Void[0]);
        }
    }

    /**
     * isFinished and isCancelled each read one locked snapshot of state, so the answer can change
     * as soon as they return.
     */
    public final boolean isFinished() {
        return getState() == BCOperationState.BC_OPERATION_FINISHED_STATE;
    }

    public final boolean isCancelled() {
        return getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE;
    }

    // Returns false when the requested data is already available in the local cache.
    public final boolean needsExecution() {
        // Each branch answers false only when the cache already holds usable data for that type. A
        // miss, an unsynced entry or any unlisted type falls through to true.
        if (this instanceof PaginatedOperation) {
            PaginatedOperation operation = (PaginatedOperation)this;
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                // A beacon found by the operation's iBeacon key counts only when isSynced reports
                // true.
                BCBeacon cachedBeacon = ServiceLocator.InstanceHolder.instance.getBeaconManager().getBeaconByIBeaconKey(operation.ibeaconKey);
                if (cachedBeacon != null && cachedBeacon.isSynced()) {
                    return false;
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                // The cached beacons are copied into a new list before filtering. A single beacon
                // matching operation.path is enough to skip the download.
                List<BCBeacon> cachedBeacons = new ArrayList<>(ServiceLocator.InstanceHolder.instance.getBeaconManager().getBeacons());
                if (cachedBeacons.size() > 0) {
                    List<BCBeacon> filteredBeaconsInSite = AccountTokenUtil.filterBeacons(cachedBeacons, operation.path);
                    if (filteredBeaconsInSite != null && filteredBeaconsInSite.size() > 0) {
                        return false;
                    }
                }
            }
            else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                // distanceTo gives meters, so a request within 250 m of the stored location reuses
                // the cached sites. A point 100 m away returns false and one 300 m away returns
                // true; with no stored location, this branch returns true.
                if (DownloadOperationManager.getLocation() != null && operation.location.distanceTo(DownloadOperationManager.getLocation()) < 250) {
                    return false;
                }
            }
        } else if (this instanceof GetObjectsRequestOperation) {
            GetObjectsRequestOperation request = (GetObjectsRequestOperation)this;
            if (request.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // The lookup is passed null, not an address taken from the request, so the result
                // depends on how getBeaconByAddress treats null.
                BCBeacon cachedBeacon = ServiceLocator.InstanceHolder.instance.getBeaconManager().getBeaconByAddress(null);
                if (cachedBeacon != null && cachedBeacon.isSynced()) {
                    return false;
                }
            } else if (request.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // A site counts as cached only when the site manager finds it by the request's
                // siteId and isSynced returns true.
                BCSite cachedSite = ServiceLocator.InstanceHolder.instance.getSiteManager().getSite(request.siteId);
                if (cachedSite != null && cachedSite.isSynced()) {
                    return false;
                }
            }
        }
        // Reached by every type and subclass without a matching cache hit, so the default is to
        // run the operation.
        return true;
    }

    /**
     * Each operation has one listener, used by both the paginated and the get-objects paths. It
     * picks a branch by runtime class and type, reads the bundle key that fits that type, and
     * clears the matching download flag: beacon, site or region.
     */
    private OperationListener callback = new OperationListener() {
        @Override
        public final void onSuccess(Bundle bundle) {
            final BCOperation operation = BCOperation.this;
            if (operation instanceof PaginatedOperation) {
                PaginatedOperation paginatedOperation = (PaginatedOperation)BCOperation.this;
                if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                    // Received beacons are copied into a new list and handed to the beacon manager
                    // as a whole. The in-site case below caches them under the site path instead.
                    ArrayList<BCBeacon> parcelableArrayList = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_BEACONS);
                    ArrayList<BCBeacon> beacons = new ArrayList<>(parcelableArrayList);
                    ServiceLocator.InstanceHolder.instance.getBeaconManager().cacheBeacons(beacons);
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setBeaconDownloading(false);
                }
                else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                    ArrayList<BCBeacon> parcelableArrayList = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_BEACONS);
                    ArrayList<BCBeacon> beacons = new ArrayList<>(parcelableArrayList);
                    // In-site beacons, like categories below, go to the site manager keyed by
                    // paginatedOperation.path, not to the beacon manager.
                    ServiceLocator.InstanceHolder.instance.getSiteManager().cacheBeacons(paginatedOperation.path, beacons);
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setBeaconDownloading(false);
                }
                else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID) {
                    ArrayList<BCCategory> parcelableArrayList = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES);
                    ArrayList<BCCategory> categories = new ArrayList<>(parcelableArrayList);
                    ServiceLocator.InstanceHolder.instance.getSiteManager().cacheCategories(paginatedOperation.path, categories);
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    // Categories clear the site flag, not the beacon flag, even though they arrive
                    // from a per-site request.
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setSiteDownloading(false);
                }
                else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                    ArrayList<BCSite> parcelableArrayList = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_SITES);
                    ArrayList<BCSite> sites = new ArrayList<>(parcelableArrayList);
                    // A cache failure is logged and not rethrown. The finished state and the sync
                    // flag are still updated, but the location is not stored, so the next nearby
                    // request fetches again.
                    try {
                        ServiceLocator.InstanceHolder.instance.getSiteManager().cacheSites(sites);
                        // Records where the last successfully cached sites-nearby fetch took
                        // place, for the distance check in needsExecution.
                        DownloadOperationManager.setLocation(paginatedOperation.location);
                    } catch (Exception e) {
                        Log.e("BCOperation", e.toString());
                    }
                    // Reached whether or not caching threw, so a sites-nearby operation always
                    // finishes and frees the site flag.
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setSiteDownloading(false);
                }
                else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
                    ArrayList<BCBeaconRegion> parcelableArrayList = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_BEACON_REGIONS);
                    ArrayList<BCBeaconRegion> beaconRegions = new ArrayList<>(parcelableArrayList);
                    // A region cache failure is logged the same way as a site failure. The
                    // operation still finishes and clears the region flag.
                    try {
                        ServiceLocator.InstanceHolder.instance.getBeaconRegionManager().cacheRegions(beaconRegions);
                    } catch (Exception e) {
                        Log.e("BCOperation", e.toString());
                    }
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setRegionDownloading(false);
                }
            }
            else if (operation instanceof GetObjectsRequestOperation) {
                if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    // The single returned beacon is wrapped in a list because cacheBeacons takes a
                    // list.
                    BCBeacon beacon = bundle.getParcelable(ValteNorSDK.EXTRA_BEACON);
                    List<BCBeacon> beacons = new ArrayList<>();
                    beacons.add(beacon);
                    ServiceLocator.InstanceHolder.instance.getBeaconManager().cacheBeacons(beacons);
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setBeaconDownloading(false);
                }
                else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    // The single site is wrapped in a list the same way. A cacheSites failure is
                    // logged, and the state and site flag are still updated.
                    BCSite site = bundle.getParcelable(ValteNorSDK.EXTRA_SITE);
                    List<BCSite> sites = new ArrayList<>();
                    sites.add(site);
                    try {
                        ServiceLocator.InstanceHolder.instance.getSiteManager().cacheSites(sites);
                    } catch (Exception e) {
                        Log.e("BCOperation", e.toString());
                    }
                    operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                    ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setSiteDownloading(false);
                }
                // Any GetObjectsRequestOperation is marked finished even when its type matched no
                // branch above. Only sync flags are left untouched.
                operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
            }
            else if (operation instanceof PostOperation) {
                // Post results only trigger the upload manager's enqueue call for the matching
                // type. The state stays as it was, and no download flag is touched.
                if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    ServiceLocator.InstanceHolder.instance.getUploadOperationManager().enqueueBeaconVisits();
                }
                else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) {
                    ServiceLocator.InstanceHolder.instance.getUploadOperationManager().enqueueMarkers();
                }
            }
        }

        @Override
        public final void onError(BCError callbackError) {
            if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setBeaconDownloading(false);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setBeaconDownloading(false);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setSiteDownloading(false);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setSiteDownloading(false);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setRegionDownloading(false);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setBeaconDownloading(false);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
                ServiceLocator.InstanceHolder.instance.getDownloadOperationManager().setSiteDownloading(false);
            }
        }
    };
}
