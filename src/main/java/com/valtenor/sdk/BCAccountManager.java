/*
 * Holds the account session state: app token and credentials, the logged-in person, and five
 * lookup lists filled by server requests. verifyCredentials sends the credential check at once
 * when the SDK service has a context; otherwise it registers a service callback and sends the
 * check when the service starts. Every request reports to one shared AccountTokenUtil. On a
 * credential success that listener sets loggedInPerson, calls reloadLookupModels and notifies
 * verifyCallback. logOff clears the person and the API client headers, then calls its callback
 * before returning.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCAccountManager {

    protected static final String TAG = "BCAccountManager";

    public BCAccountManager() {}

    /**
     * Returns whatever the ServiceLocator holder supplies for this class. The public constructor
     * still allows separate instances, each with its own listener and state.
     */
    public static BCAccountManager getInstance() {
        return ServiceLocator.InstanceHolder.instance.getInstance(BCAccountManager.class);
    }

    /**
     * Built with this during field initialization. Every request from this manager reports here,
     * and results are routed by operation type.
     */
    private OperationListener operationListener = new AccountTokenUtil(this);

    private String appToken;
    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String value) {
        appToken = value;
    }

    private String userName;
    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        userName = value;
    }

    private String password;
    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = value;
    }

    /**
     * Package-private so the listener can set it directly; it is null until a credential check
     * succeeds and again after logOff.
     */
    BCPerson loggedInPerson;
    public BCPerson getLoggedInPerson() {
        return loggedInPerson;
    }

    /**
     * Each lookup list is stored as given and stays null until its first load succeeds. The
     * accessors are synchronized, so reads and writes of one field do not interleave.
     */
    private volatile List<BCPlatformType> platformTypes;
    public synchronized List<BCPlatformType> getPlatformTypes() {
        return platformTypes;
    }
    final synchronized void setPlatformTypes(List<BCPlatformType> value) {
        platformTypes = value;
    }

    private volatile List<BCBeaconLoudness> beaconLoudnesses;
    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return beaconLoudnesses;
    }
    final synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> value) {
        beaconLoudnesses = value;
    }

    private volatile List<BCTargetSpeed> targetSpeeds;
    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return targetSpeeds;
    }
    final synchronized void setTargetSpeeds(List<BCTargetSpeed> value) {
        targetSpeeds = value;
    }

    private volatile List<BCSiteAccessType> siteAccessTypes;
    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return siteAccessTypes;
    }
    final synchronized void setSiteAccessTypes(List<BCSiteAccessType> value) {
        siteAccessTypes = value;
    }

    private volatile List<BCBeaconMode> beaconModes;
    public synchronized List<BCBeaconMode> getBeaconModes() {
        return beaconModes;
    }
    final synchronized void setBeaconModes(List<BCBeaconMode> value) {
        beaconModes = value;
    }

    public boolean isLoggedIn() {
        return loggedInPerson != null;
    }

    /**
     * Only service start and errors get handling; every other service event is ignored.
     */
    private final IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public final void onDidStartService() {
            // This completes a verifyCredentials call made before the service had a context.
            sendVerifyCredentials();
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
        public final void onScanStart(String scanID, long timestamp) {}

        @Override
        public final void onScanStop(String scanID, long timestamp) {}

        @Override
        public final void onScanResult(String scanResult) {}

        @Override
        public final void onError(String error) {
            Log.e(TAG, error);
        }
    };

    IBCAccountManagerCallback verifyCallback;

    public void verifyCredentials(IBCAccountManagerCallback callback) {
        // A later call replaces the stored callback, so only the most recent caller hears the
        // result or any error.
        verifyCallback = callback;
        // A null service context means the service has not started, so the request waits for
        // onDidStartService.
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerValteNorSDKServiceCallback(serviceCallback);
        } else {
            sendVerifyCredentials();
        }
    }

    IBCAccountManagerCallback logOffCallback;

    public void logOff(IBCAccountManagerCallback callback) {
        logOffCallback = callback;
        // Clearing the person makes isLoggedIn false immediately; the lookup lists are kept.
        loggedInPerson = null;
        ServiceLocator.InstanceHolder.instance.getApiClient().clearHeaders();
        // callback must be non-null, because it is called directly; it runs synchronously before
        // logOff returns.
        logOffCallback.onDidLogOff();
    }

    /**
     * Starts five independent requests; each result replaces only its own list, so a failure in
     * one leaves the others unaffected.
     */
    public void reloadLookupModels() {
        loadPlatformTypes();
        loadBeaconLoudnesses();
        loadTargetSpeeds();
        loadSiteAccessTypes();
        loadBeaconModes();
    }

    public void loadPlatformTypes() {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        request.setIdentifier("platformtypes");
        request.start(operationListener);
    }

    public void loadBeaconLoudnesses() {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        request.setIdentifier("beaconloudnesses");
        request.start(operationListener);
    }

    public void loadTargetSpeeds() {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        request.setIdentifier("targetspeeds");
        request.start(operationListener);
    }

    public void loadSiteAccessTypes() {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        request.setIdentifier("siteaccesstypes");
        request.start(operationListener);
    }

    public void loadBeaconModes() {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        request.setIdentifier("beaconmodes");
        request.start(operationListener);
    }

    /**
     * For beaconID "b7" and version 3 this requests identifier "beacons/b7" with query
     * {version=3}.
     */
    public void loadBeaconWithBeaconID(String beaconID, int version) {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        request.setIdentifier("beacons/" + beaconID);

        Map<String, String> map = new HashMap<String, String>();
        map.put("version", String.valueOf(version));
        request.queryParams = map;
        request.start(operationListener);
    }

    /**
     * Sent directly or from the service-start callback; on success the listener stores the
     * returned person.
     */
    private void sendVerifyCredentials() {
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        request.setIdentifier("account/verifycredentials");
        request.start(operationListener);
    }
}
