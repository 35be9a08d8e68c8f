/*
 * Stores the SDK's app token, account credentials, option strings and an initialized flag, and
 * pushes credentials to ApiClient. initialize authorizes with the app token if one is set,
 * requests each component from ServiceLocator, sets beacon visit tracking from the options and
 * marks the config initialized. setAccountCredentials sends the full credential triple only after
 * that, so calling it earlier just stores the values. Each string field and the flag has its own
 * read-write lock; the options map has none.
 */
package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SdkConfig {
    /**
     * One lock pair per field, so reading the token never waits on a credential or flag write.
     */
    private final ReentrantReadWriteLock tokenLock;
    private final Lock tokenReadLock;
    private final Lock tokenWriteLock;
    private final ReentrantReadWriteLock accountLock;
    private final Lock accountReadLock;
    private final Lock accountWriteLock;
    private final ReentrantReadWriteLock secretLock;
    private final Lock secretReadLock;
    private final Lock secretWriteLock;
    private final ReentrantReadWriteLock initLock;
    private final Lock initReadLock;
    private final Lock initWriteLock;
    private String appToken;
    private String accountId;
    private String accountSecret;
    private Map<String, String> options;
    private boolean initialized;

    public SdkConfig() {
        this.tokenLock = new ReentrantReadWriteLock();
        this.tokenReadLock = this.tokenLock.readLock();
        this.tokenWriteLock = this.tokenLock.writeLock();
        this.accountLock = new ReentrantReadWriteLock();
        this.accountReadLock = this.accountLock.readLock();
        this.accountWriteLock = this.accountLock.writeLock();
        this.secretLock = new ReentrantReadWriteLock();
        this.secretReadLock = this.secretLock.readLock();
        this.secretWriteLock = this.secretLock.writeLock();
        this.initLock = new ReentrantReadWriteLock();
        this.initReadLock = this.initLock.readLock();
        this.initWriteLock = this.initLock.writeLock();
        setInitialized(false);
        // Defaults are strings; the option readers treat a missing key as false.
        options = new ConcurrentHashMap<>();
        options.put("BC_OPTION_USE_STAGE_API", "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
    }

    public final String getAppToken() {
        this.tokenReadLock.lock();
        try {
            return this.appToken;
        } finally {
            this.tokenReadLock.unlock();
        }
    }

    private String getAccountId() {
        this.accountReadLock.lock();
        try {
            return this.accountId;
        } finally {
            this.accountReadLock.unlock();
        }
    }

    private String getAccountSecret() {
        this.secretReadLock.lock();
        try {
            return this.accountSecret;
        } finally {
            this.secretReadLock.unlock();
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as "yes"
     * or "1" reads as false.
     */
    public final boolean isStageApiEnabled() {
        boolean enabled = false;
        if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
            enabled = Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
        }
        return enabled;
    }

    public final boolean isMonitorValteNorRegionOnStartup() {
        boolean enabled = false;
        if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
            enabled = Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
        }
        return enabled;
    }

    public final boolean isMonitorAllRegionsOnStartup() {
        boolean enabled = false;
        if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
            enabled = Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
        }
        return enabled;
    }

    public final boolean getInitialized() {
        this.initReadLock.lock();
        try {
            return this.initialized;
        } finally {
            this.initReadLock.unlock();
        }
    }

    private void setInitialized(boolean value) {
        this.initWriteLock.lock();
        try {
            this.initialized = value;
        } finally {
            this.initWriteLock.unlock();
        }

    }

    public final void mergeOptions(Map<String, String> opts) {
        // A null or empty map leaves the options untouched.
        if (opts != null && opts.size() != 0) {
            // Merges into a copy and then swaps the reference, so unmentioned keys keep their
            // values; for example, merging {"BC_OPTION_USE_STAGE_API": "true"} into the defaults
            // changes only that entry. The new map is a HashMap, not the starting
            // ConcurrentHashMap.
            Map<String, String> lastOptions = new HashMap<>(options);

            for (String key  : opts.keySet()) {
                lastOptions.put(key, opts.get(key));
            }
            this.options = lastOptions;
        }
    }

    public final void setAppToken(String value) {
        this.tokenWriteLock.lock();
        try {
            this.appToken = value;
        } finally {
            this.tokenWriteLock.unlock();
        }

        // Runs after the write lock is released; the raw token becomes the header value.
        ServiceLocator.InstanceHolder.instance.getApiClient().authorize(value);
    }

    public final void setAccountCredentials(String accountId, String accountSecret) {
        this.accountWriteLock.lock();
        try {
            this.accountId = accountId;
        } finally {
            this.accountWriteLock.unlock();
        }

        this.secretWriteLock.lock();
        try {
            this.accountSecret = accountSecret;
        } finally {
            this.secretWriteLock.unlock();
        }

        // Needs both a non-blank token and a completed initialize; otherwise the credentials are
        // only stored and the header stays as it was.
        if (!(AccountTokenUtil.isBlank(this.getAppToken())) && this.getInitialized()) {
            ServiceLocator.InstanceHolder.instance.getApiClient().authorizeWithCredentials(this.getAppToken(), this.getAccountId(), this.getAccountSecret());
        }
    }

    public final void updateAppToken(String token) {
        // A blank token is ignored; a valid one is authorized by setAppToken and then again by
        // initialize.
        if (!(AccountTokenUtil.isBlank(token))) {
            this.setAppToken(token);
            this.initialize();
        }

    }

    public final void initialize() {
        ApiClient apiClient = ServiceLocator.InstanceHolder.instance.getApiClient();
        // Without a token, no Authorization header is set at this point.
        if (!(AccountTokenUtil.isBlank(this.appToken))) {
            apiClient.authorize(this.appToken);
        }
        // Return values are discarded; these calls matter only for what the locator does when each
        // component is requested, in this order.
        ServiceLocator.InstanceHolder.instance.getLocationTracker();
        ServiceLocator.InstanceHolder.instance.getIdentityProvider();
        ServiceLocator.InstanceHolder.instance.getBeaconManager();

        ServiceLocator.InstanceHolder.instance.getSiteManager();
        ServiceLocator.InstanceHolder.instance.getUploadOperationManager();
        ServiceLocator.InstanceHolder.instance.getBeaconRegionManager();
        // The tracker's constructor takes the identity provider, upload manager, location tracker
        // and site manager from the locator, so it is requested after them.
        BeaconVisitTracker visitTracker = ServiceLocator.InstanceHolder.instance.getInstance(BeaconVisitTracker.class);

        // A missing key disables tracking; otherwise the stored string is parsed as above.
        visitTracker.setRunning(options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED") ?
                Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) : false);
        // Set last, so setAccountCredentials forwards credentials only once every step above has
        // run.
        this.setInitialized(true);
    }
}
