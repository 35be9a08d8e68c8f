/*
 * Keeps one lazily created instance per class, keyed by the Class object and built through its
 * no-argument constructor, and offers typed getters for the SDK's managers and settings. Callers
 * reach the single locator as ServiceLocator.InstanceHolder.instance.
 */
package com.valtenor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/****
 * This class acts as a Singleton for the various Manager classes and service
 * logic in the SDK.
 * 
 */
final class ServiceLocator {
    /**
     * Maps each Class to its instance; entries are only added, never removed.
     */
    private Map<Object, Object> instances = new ConcurrentHashMap<Object, Object>();

    private ServiceLocator() {
    }

    // Holds the single ServiceLocator instance, created on first access.
    static final class InstanceHolder {
        static final ServiceLocator instance = new ServiceLocator();
    }

    public final synchronized <T> T getInstance(Class<T> clazz) {
        // Lookup and creation run under the locator's lock, so each class gets one instance.
        T i = (T) instances.get(clazz);

        if (i == null) {
            try {
                // If construction fails the stack trace is printed and null is returned without
                // storing anything, so the next call tries again.
                i = clazz.newInstance();
                instances.put(clazz, i);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return i;
    }

    public final BCBeaconManager getBeaconManager() {
        return getInstance(BCBeaconManager.class);
    }

    public final BCSiteManager getSiteManager() {
        return getInstance(BCSiteManager.class);
    }

    public final IdentityProvider getIdentityProvider() {
        return getInstance(IdentityProvider.class);
    }

    public final LocationTracker getLocationTracker() {
        return getInstance(LocationTracker.class);
    }

    public final ApiClient getApiClient() {
        ApiClient apiClient = getInstance(ApiClient.class);
        // The base URL is set again on every call from the current settings flag, so switching
        // between the stage and production API takes effect on the next lookup.
        if (getSettings().isStageApiEnabled()) {
            apiClient.setBaseUrl("https://stage.api.vendor.example");
        } else {
            apiClient.setBaseUrl("https://api.vendor.example");
        }
        
        return apiClient;
    }

    public final UploadOperationManager getUploadOperationManager() {
        return getInstance(UploadOperationManager.class);
    }

    public final DownloadOperationManager getDownloadOperationManager() {
        return getInstance(DownloadOperationManager.class);
    }

    /**
     * Settings are themselves a locator instance, so getApiClient also depends on SdkConfig having
     * a usable no-argument constructor.
     */
    public final SdkConfig getSettings() {
        return getInstance(SdkConfig.class);
    }
    
    public final BCBeaconRegionManager getBeaconRegionManager() {
        return getInstance(BCBeaconRegionManager.class);
    }
}
