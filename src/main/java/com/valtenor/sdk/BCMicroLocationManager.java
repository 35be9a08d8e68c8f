/*
 * Connects the SDK's site manager to app callbacks and reports nearby sites, site entry and exit,
 * and microlocation snapshots. Once the SDK service is running, startUpdates installs a
 * SiteEventForwarder as the site manager's listener and pushes the current nearby sites and site
 * states. Per-site state lives in BCSiteActivityMonitor objects, created on demand and keyed by
 * site ID in monitorsBySiteID. Callbacks are held weakly in two collections: callbacks receives
 * nearby-site and ranging events, and callbackFlags receives enter, exit and microlocation events.
 * Entries whose referent has been collected are pruned whenever a loop meets them.
 */
package com.valtenor.sdk;

import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tracks nearby sites, site entry and exit, and ranged beacons, and reports them to the
 * registered callbacks.
 */
public class BCMicroLocationManager {

    protected static final String TAG = "BCMicroLocationManager";

    /**
     * Both flags are read and written only through the lock-guarded accessors below.
     * updatingMicroLocation makes startUpdates run its setup once per start.
     */
    private volatile boolean updatesOnlyOnProximityChanges;
    private volatile boolean updatingMicroLocation;

    private final ReentrantReadWriteLock proximityLock = new ReentrantReadWriteLock();
    private final Lock proximityReadLock = proximityLock.readLock();
    private final Lock proximityWriteLock = proximityLock.writeLock();

    /**
     * When true, notifyMicroLocationListeners sends a snapshot only if hasLocationChanged reports
     * a difference. When false, every pass notifies each flagged callback.
     */
    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() {
        proximityReadLock.lock();
        try {
            return updatesOnlyOnProximityChanges;
        } finally {
            proximityReadLock.unlock();
        }
    }

    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean isUpdatingMicroLocationOnlyOnProximityChanges) {
        proximityWriteLock.lock();
        try {
            updatesOnlyOnProximityChanges = isUpdatingMicroLocationOnlyOnProximityChanges;
        } finally {
            proximityWriteLock.unlock();
        }
    }

    private final ReentrantReadWriteLock updatingLock = new ReentrantReadWriteLock();
    private final Lock updatingReadLock = updatingLock.readLock();
    private final Lock updatingWriteLock = updatingLock.writeLock();

    /**
     * Becomes true at the end of startUpdates and false again in stopUpdatingMicroLocation.
     */
    public boolean isUpdatingMicroLocation() {
        updatingReadLock.lock();
        try {
            return updatingMicroLocation;
        } finally {
            updatingReadLock.unlock();
        }
    }

    public void setIsUpdatingMicroLocation(boolean isUpdatingMicroLocation) {
        updatingWriteLock.lock();
        try {
            updatingMicroLocation = isUpdatingMicroLocation;
        } finally {
            updatingWriteLock.unlock();
        }
    }

    private SiteEventForwarder siteListener;
    /**
     * Package-private so SiteEventForwarder can deliver ranging results through it. Weak
     * references keep the manager from holding a callback reachable, and cleared entries are
     * removed when iterated.
     */
    Set<WeakReference<IValteNorSDKCallback>> callbacks;
    /**
     * The Boolean is the per-callback "updates" flag. startUpdatingMicroLocation stores true, and
     * with true a callback gets enter and exit events whether or not the site is monitored, plus
     * microlocation snapshots.
     */
    private Map<WeakReference<IValteNorSDKCallback>, Boolean> callbackFlags;
    /**
     * Entries are added by getMonitor and not removed in this class. The key set therefore holds
     * every site ID ever looked up, including sites that were only queried or walked by
     * updateSiteStates.
     */
    private Map<String, BCSiteActivityMonitor> monitorsBySiteID;
    private BCSiteManager siteManager;
    /**
     * Radius passed to the site manager's getNearbySites. The constructor sets its starting value.
     */
    private double distanceFilter;
    /**
     * The last nearby-site set seen by notifyNearbySitesChanged, used to detect changes between
     * calls.
     */
    private Set<BCSite> nearbySites;
    /**
     * Last snapshot sent to a callback. It stays null until the first microlocation notification,
     * which makes hasLocationChanged treat that first snapshot as a change.
     */
    private BCMicroLocation microLocation;

    /**
     * Registered only when updates are requested before the service has a context.
     * onDidStartService then starts updates, errors are logged, and every other event is ignored
     * here.
     */
    private final IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public final void onDidStartService() {
            startUpdates();
        }

        @Override
        public final void onDidEnterBackground() {}

        @Override
        public final void onDidEnterForeground() {}

        @Override
        public final void onDidEnterASite() {}

        @Override
        public final void onDidExitAllSites() {}

        @Override
        public final void onScanStart(String scanID, long startTime) {}

        @Override
        public final void onScanStop(String scanID, long endTime) {}

        @Override
        public final void onScanResult(String scanData) {}

        @Override
        public final void onError(String errorMessage) {
            Log.e(TAG, errorMessage);
        }
    };

    /**
     * The shared instance is created when InstanceHolder is first loaded, which the JVM does once.
     */
    public static BCMicroLocationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns a separate manager whose callbacks, monitors and snapshot are not shared with
     * getInstance.
     */
    public static BCMicroLocationManager newInstance() {
        return new BCMicroLocationManager();
    }

    private BCMicroLocationManager() {
        siteListener = new SiteEventForwarder(this);
        // Both flags start false, so the first startUpdates performs its full setup.
        setIsUpdatingMicroLocationOnlyOnProximityChanges(false);
        setIsUpdatingMicroLocation(false);
        distanceFilter = 3218.69;
        callbacks = Collections.synchronizedSet(new HashSet<WeakReference<IValteNorSDKCallback>>());
        // The concurrent maps let the notify loops remove dead entries through their iterators
        // without throwing ConcurrentModificationException while other threads add entries.
        callbackFlags = new ConcurrentHashMap<>();
        monitorsBySiteID = new ConcurrentHashMap<>();
        nearbySites = Collections.synchronizedSet(new HashSet<BCSite>());
    }

    public BCMicroLocation getMicroLocation() {
        return microLocation;
    }

    /**
     * Returns a readable name for the given site state.
     */
    public static String stringForSiteState(BCSite.BCSiteState siteState) {
        // Any constant without its own case falls to "Unknown". A null argument throws
        // NullPointerException from the switch.
        switch (siteState) {
            case BC_SITE_STATE_INSIDE:
                return "Inside";
            case BC_SITE_STATE_OUTSIDE:
                return "Outside";
            case BC_SITE_STATE_UNKNOWN:
            default:
                return "Unknown";
        }
    }

    /**
     * Recomputes nearby sites at once with the new radius, without forcing. Callbacks hear only if
     * the set actually changes, and nothing is sent before updates start because siteManager is
     * still null.
     */
    public void setDistanceFilter(double distanceFilter) {
        this.distanceFilter = distanceFilter;
        notifyNearbySitesChanged(false);
    }

    public void startUpdatingMicroLocation(IValteNorSDKCallback callback) {
        // Registering the same callback again first drops its old entry, along with any cleared
        // ones, so it is held once.
        if (callback != null) {
            removeCallback(callback);
            callbacks.add(new WeakReference<>(callback));
        }

        removeCallbackFlags(callback);
        callbackFlags.put(new WeakReference<>(callback), true);

        // Without a service context, the start is deferred until onDidStartService. If updates are
        // already running, startUpdates returns at once and the new callback simply joins.
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerValteNorSDKServiceCallback(serviceCallback);
        } else {
            startUpdates();
        }
    }

    /**
     * Stops microlocation updates and removes the given callback.
     */
    public void stopUpdatingMicroLocation(IValteNorSDKCallback callback) {
        // The callback is removed whether or not updates are running. If they are, stopping also
        // unregisters the service callback and clears the updating flag for the whole manager.
        removeCallback(callback);
        // siteManager and the forwarder registration are not cleared, so a later start reruns
        // startUpdates against the same site manager.
        removeCallbackFlags(callback);
        if (isUpdatingMicroLocation()) {
            ValteNorSDKService.unregisterValteNorSDKServiceCallback(serviceCallback);
            setIsUpdatingMicroLocation(false);
        }
    }

    public void didEnterForeground() {
        // Only acts once the service has a context. Coming to the foreground re-sends the nearby
        // sites (forced) and the enter or exit state of every site.
        if (ValteNorSDKService.getServiceContext() != null) {
            ValteNorSDKService.setIsInBackground(false);
            requestStateForSites();
        }
    }

    public void didEnterBackground() {
        if (ValteNorSDKService.getServiceContext() != null) {

            ValteNorSDKService.setIsInBackground(true);
        }
    }

    /**
     * Returns the sites within the distance filter, or an empty set before updates have started.
     *
     * @return set of BCSite
     */
    public Set<BCSite> getNearbySites() {
        // Asks the site manager on each call rather than returning the cached nearbySites field.
        return siteManager == null ? new HashSet<BCSite>() : siteManager.getNearbySites(distanceFilter);
    }

    /**
     * Returns the set of BCSite that have an activity monitor.
     * {@link #isMonitoringSite}
     */
    public Set<BCSite> getMonitoredSites() {
        // An empty set here means there is no site manager yet. Null means the site manager should
        // be asked for the sites matching the monitor IDs, and a null or empty answer is
        // normalised to an empty set. Because getMonitor creates entries for any looked-up site,
        // the result can include sites whose monitor is not currently monitoring.
        Set<BCSite> sites = siteManager == null ? new HashSet<BCSite>() : null;
        if (sites == null) {
            Set<String> siteIds = monitorsBySiteID.keySet();
            sites = siteIds != null && siteIds.size() > 0 ? siteManager.getSitesByIds(siteIds) : null;
            sites = sites == null || sites.size() <= 0 ? new HashSet<BCSite>() : sites;
        }
        return sites;
    }

    /**
     * Begins monitoring of whether the user has entered or exited a site.
     *
     * @param site The site you want to start monitoring.
     */
    public void startMonitoringSite(BCSite site) {
        if (site != null) {
            // The monitor is created on first use, so starting an already monitored site is a
            // no-op.
            BCSiteActivityMonitor monitor = getMonitor(site);
            if (!monitor.isMonitoringSite()) {
                monitor.startMonitoringSite();
            }
        }
    }

    /**
     * Stops monitoring for a site.
     */
    public void stopMonitoringSite(BCSite site) {
        if (site != null) {
            BCSiteActivityMonitor monitor = getMonitor(site);
            if (monitor.isMonitoringSite()) {
                monitor.stopMonitoringSite();
            }
        }
    }

    /**
     * Stop monitoring all sites.
     */
    public void stopMonitoringAllSites() {
        // stopMonitoringSite skips sites whose monitor is not monitoring, so iterating every
        // monitored-ID site is harmless.
        for (BCSite site : getMonitoredSites()) {
            stopMonitoringSite(site);
        }
    }

    /**
     * Returns whether the BCSiteActivityMonitor for the given BCSite is being monitored.
     */
    public boolean isMonitoringSite(BCSite site) {
        // Creates a monitor as a side effect for an unseen site. A null site throws
        // NullPointerException inside getMonitor.
        return getMonitor(site).isMonitoringSite();
    }

    /**
     * Returns the set of BCSite that have an activity monitor, the same set as {@link #getMonitoredSites}.
     *
     * @return set of BCSite
     */
    public Set<BCSite> getRangedSites() {

        Set<BCSite> sites = siteManager == null ? new HashSet<BCSite>() : null;

        if (sites == null) {
            Set<String> siteIds = monitorsBySiteID.keySet();

            sites = siteIds != null && siteIds.size() > 0 ? siteManager.getSitesByIds(siteIds) : null;

            sites = sites == null || sites.size() <= 0 ? new HashSet<BCSite>() : sites;
        }
        return sites;
    }

    /**
     * Starts ranging of all BCBeacon within the given BCSite.
     */
    public void startRangingBeaconsInSite(BCSite site) {
        if (site != null) {
            // Ranging is tracked per monitor, separately from enter and exit monitoring.
            BCSiteActivityMonitor monitor = getMonitor(site);
            if (!monitor.isRangingBeacons()) {
                monitor.startRangingBeacons();
            }
        }
    }

    /**
     * Stops ranging all BCBeacon within the given BCSite.
     */
    public void stopRangingBeaconsInSite(BCSite site) {
        if (site != null) {
            BCSiteActivityMonitor monitor = getMonitor(site);
            if (monitor.isRangingBeacons()) {
                monitor.stopRangingBeacons();
            }
        }
    }

    /**
     * Notifies the callbacks of the nearby sites and of the current state of every site.
     */
    public void requestStateForSites() {
        // Forcing delivers the nearby list even when it has not changed. updateSiteStates then
        // repeats enter or exit for every site whose state is known.
        notifyNearbySitesChanged(true);
        updateSiteStates();
    }

    /**
     * Matches by identity, not equals. Cleared references are pruned along the way, and a null
     * argument does nothing.
     */
    private void removeCallback(IValteNorSDKCallback callback) {
        if (callback != null) {
            Iterator<WeakReference<IValteNorSDKCallback>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                WeakReference<IValteNorSDKCallback> callbackReference = iterator.next();
                IValteNorSDKCallback currentCallback = callbackReference.get();
                if (currentCallback == null || currentCallback == callback) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * With a null argument only cleared entries match, because currentCallback == callback then
     * tests for a cleared referent.
     */
    private void removeCallbackFlags(IValteNorSDKCallback callback) {
        Iterator<Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean>> iterator = callbackFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean> entry = iterator.next();
            IValteNorSDKCallback currentCallback = entry.getKey().get();
            if (currentCallback == null || currentCallback == callback) {
                iterator.remove();
            }
        }
    }

    /**
     * siteManager must be assigned before the notify calls, since those methods return early while
     * it is null. The flag is set last, after the initial nearby-site and state notifications have
     * been sent.
     */
    private void startUpdates() {
        if (!isUpdatingMicroLocation()) {
            siteManager = ServiceLocator.InstanceHolder.instance.getSiteManager();
            siteManager.setMicroLocationListener(siteListener);

            ValteNorSDKService.setIsInBackground(false);

            notifyNearbySitesChanged(true);
            updateSiteStates();

            setIsUpdatingMicroLocation(true);
        }
    }

    /**
     * State is keyed by site ID rather than BCSite instance. Two different BCSite objects with the
     * same ID share one monitor.
     */
    BCSiteActivityMonitor getMonitor(BCSite site) {
        BCSiteActivityMonitor monitor = monitorsBySiteID.get(site.getSiteID());
        if (monitor == null) {
            monitor = new BCSiteActivityMonitor(site.getSiteID());
            monitorsBySiteID.put(site.getSiteID(), monitor);
        }

        return monitor;
    }

    /**
     * The sets count as equal when they have the same size and removing the new sites from a copy
     * of the old ones leaves nothing. Example: old {A,B} and new {A,C} are the same size, but the
     * removal leaves [B], so callbacks are notified.
     */
    void notifyNearbySitesChanged(boolean forceUpdate) {
        if (siteManager != null) {
            Set<BCSite> newNearbySites = siteManager.getNearbySites(distanceFilter);
            boolean equal = nearbySites.size() == newNearbySites.size();
            if (equal) {
                List<BCSite> oldSites = new ArrayList<BCSite>(nearbySites);
                oldSites.removeAll(newNearbySites);
                equal = oldSites.size() == 0;
            }

            if (!equal || forceUpdate) {
                // The stored set is replaced even when the new set is empty. Callbacks are only
                // called for a non-empty list, so going from {A} to {} updates the field without a
                // notification.
                nearbySites = newNearbySites;

                // This local list shadows the field; it is the copy handed to callbacks.
                List<BCSite> nearbySites = new ArrayList<>(newNearbySites);
                if (nearbySites.size() > 0) {
                    Iterator<WeakReference<IValteNorSDKCallback>> iterator = callbacks.iterator();
                    while (iterator.hasNext()) {
                        IValteNorSDKCallback callback = iterator.next().get();
                        if (callback != null) {
                            callback.onDidUpdateNearbySites(nearbySites);
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every site the site manager knows about, creating monitors as needed. Inside re-sends
     * an enter, outside re-sends an exit, and unknown sends nothing. Example: states {S1 inside,
     * S2 unknown} send one enter and tell the service it is in a site.
     */
    void updateSiteStates() {
        if (siteManager != null) {
            boolean isAnySiteInside = false;
            for (BCSite site : siteManager.getSites()) {
                BCSiteActivityMonitor monitor = getMonitor(site);
                if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    notifySiteEntered(monitor, site);
                    isAnySiteInside = true;
                } else if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE) {
                    notifySiteExited(monitor, site);
                }
            }
            ValteNorSDKService.setIsInASite(isAnySiteInside);
        }
    }

    /**
     * A callback gets the event if the site's monitor is monitoring or if its own updates flag is
     * true. After each delivery the microlocation snapshot is rebuilt and possibly sent, so with
     * two callbacks notifyMicroLocationListeners runs twice.
     */
    final void notifySiteEntered(BCSiteActivityMonitor monitor, BCSite site) {
        Iterator<Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean>> iterator = callbackFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean> entry = iterator.next();
            IValteNorSDKCallback callback = entry.getKey().get();
            boolean updates = entry.getValue();
            if (callback != null && (monitor.isMonitoringSite() || updates)) {
                callback.onDidEnterSite(site);
                notifyMicroLocationListeners();
            } else if (callback == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Mirrors notifySiteEntered for exits, with the same delivery rule and the same microlocation
     * pass after each delivery.
     */
    final void notifySiteExited(BCSiteActivityMonitor monitor, BCSite site) {
        Iterator<Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean>> iterator = callbackFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean> entry = iterator.next();
            IValteNorSDKCallback callback = entry.getKey().get();
            boolean updates = entry.getValue();
            if (callback != null && (monitor.isMonitoringSite() || updates)) {
                callback.onDidExitSite(site);
                notifyMicroLocationListeners();
            } else if (callback == null) {
                iterator.remove();
            }
        }
    }

    /**
     * For each callback whose updates flag is true, a fresh snapshot is built from the monitors
     * that SiteStatePredicate accepts for the inside state. Only sites the site manager still
     * resolves are included, with their last ranged beacons.
     */
    final void notifyMicroLocationListeners() {
        BCMicroLocation lastLocation = microLocation;
        Iterator<Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean>> iterator = callbackFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WeakReference<IValteNorSDKCallback>, Boolean> entry = iterator.next();
            IValteNorSDKCallback callback = entry.getKey().get();
            boolean updates = entry.getValue();
            if (callback != null && updates) {
                final List<BCSite> sites = new ArrayList<>();
                Map<String, List<BCBeacon>> beaconsForSiteId = new HashMap<>();

                // Monitor values are copied and filtered into an immutable list, so monitors added
                // concurrently do not affect this iteration.
                for (BCSiteActivityMonitor monitor : ImmutableList.<BCSiteActivityMonitor>builder().addAll(Iterables.filter(new ArrayList<>(monitorsBySiteID.values()), new SiteStatePredicate(BCSite.BCSiteState.BC_SITE_STATE_INSIDE))).build()) {

                    if (siteManager != null) {

                        BCSite site = siteManager.getSite(monitor.getSiteID());

                        if (site != null) {
                            sites.add(site);
                            List<BCBeacon> beacons = monitor.getLastRangedBeacons();
                            // Empty beacon lists are left out of the map, so hasLocationChanged
                            // treats a site with no beacons the same as one with no entry.
                            if (beacons != null && beacons.size() > 0) {
                                beaconsForSiteId.put(site.getSiteID(), monitor.getLastRangedBeacons());
                            }
                        }
                    }
                }

                BCMicroLocation newLocation = new BCMicroLocation();
                newLocation.setTimestamp(new Date());
                newLocation.setSites(sites);
                newLocation.setBeaconsForSiteID(beaconsForSiteId);

                // the previous location (if any) comes first, the new one last
                List<BCMicroLocation> locations = new ArrayList<>();
                if (lastLocation == null) {
                    locations.add(newLocation);
                } else {
                    locations.add(lastLocation);
                    locations.add(newLocation);
                }

                // A listener is notified when the first and last entries differ by site set or by
                // the proximity of a matched beacon. It is also notified on every call while the
                // proximity-only flag is off. Every listener compares against the location stored
                // before this pass; the stored location advances when a notification is sent.
                if (hasLocationChanged(locations) || !isUpdatingMicroLocationOnlyOnProximityChanges()) {
                    callback.onDidUpdateMicroLocation(locations);
                    microLocation = newLocation;
                }
            } else if (callback == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Compares the first and last location by their sites and by the proximity of each site's beacons.
     */
    private static boolean hasLocationChanged(List<BCMicroLocation> locations) {
        // An empty or null list never counts as a change, and a single entry (no previous
        // location) always does. Example: last {S1: b1 NEAR} and new {S1: b1 FAR} have equal
        // sizes, S1 matches by ID, and b1 matches by ID, but the proximity differs, so the result
        // is true.
        if (locations == null || locations.size() == 0) {
            return false;
        }

        if (locations.size() == 1) {
            return true;
        }

        BCMicroLocation lastMicroLocation = locations.get(0);
        BCMicroLocation newMicroLocation = locations.get(locations.size() - 1);

        List<BCSite> lastSites = lastMicroLocation.getSites();
        List<BCSite> newSites = newMicroLocation.getSites();

        if (lastSites == null && newSites == null) {
            return false;
        }

        if (lastSites == null && newSites != null) {
            return true;
        }

        if (lastSites != null && newSites == null) {
            return true;
        }

        // With equal sizes, checking that each new site has an ID match in the old list is enough
        // to find any differing site.
        if (lastSites.size() != newSites.size()) {
            return true;
        }

        if (lastSites.size() == 0 && newSites.size() == 0) {
            return false;
        }

        for (BCSite newSite : newSites) {
            BCSite matchingLastSite = null;
            // There is no break, so if several old sites share an ID the last one wins.
            for (BCSite lastSite : lastSites) {
                if (lastSite.getSiteID().equals(newSite.getSiteID())) {
                    matchingLastSite = lastSite;
                }
            }
            if (matchingLastSite == null) {
                return true;
            }

            // Beacons are looked up in each location's own map by the matched site ID.
            List<BCBeacon> lastSiteBeacons = lastMicroLocation.getBeaconsForSiteID().get(matchingLastSite.getSiteID());
            List<BCBeacon> newSiteBeacons = newMicroLocation.getBeaconsForSiteID().get(newSite.getSiteID());

            if (lastSiteBeacons == null && newSiteBeacons == null) {
                continue;
            }

            if (lastSiteBeacons == null && newSiteBeacons != null) {
                return true;
            }

            if (lastSiteBeacons != null && newSiteBeacons == null) {
                return true;
            }

            // Equal beacon counts let the loop below find any added or replaced beacon by ID
            // alone.
            if (lastSiteBeacons.size() != newSiteBeacons.size()) {
                return true;
            }

            if (lastSites.size() == 0 && newSites.size() == 0) {
                continue;
            }

            for (BCBeacon newSiteBeacon : newSiteBeacons) {
                BCBeacon matchingLastSiteBeacon = null;
                for (BCBeacon lastSiteBeacon : lastSiteBeacons) {
                    if (lastSiteBeacon.getBeaconID().equals(newSiteBeacon.getBeaconID())) {
                        matchingLastSiteBeacon = lastSiteBeacon;
                    }
                }

                if (matchingLastSiteBeacon == null) {
                    return true;
                }

                // Only proximity is compared; other beacon fields do not trigger a notification.
                if (newSiteBeacon.getProximity() != matchingLastSiteBeacon.getProximity()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Holds the shared instance for getInstance so that it is built on first use.
     */
    static final class InstanceHolder {
        static final BCMicroLocationManager INSTANCE = new BCMicroLocationManager();
    }
}
