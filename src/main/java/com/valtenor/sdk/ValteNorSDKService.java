/*
 * Android service that runs the SDK's beacon scanning and its background managers. onCreate
 * publishes the service context, registers receivers, builds the BLE scanner when needed and takes
 * the managers from the ServiceLocator. onStartCommand starts the scanner's three worker threads
 * if the scanner is not yet processing, takes the app token from the intent or from storage, and
 * sets up settings. It then starts downloads, uploads, location tracking and beacon scanning, and
 * tells registered callbacks. onDestroy undoes these steps. Nearly all state is static, so static
 * setters can be called from outside the instance; they do nothing, or save their input for later,
 * while the service context is null.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * BluetoothAdapter's LE scan methods, such as stopLeScan used below, first appear at API level 18.
 */
@TargetApi(18)
public class ValteNorSDKService extends Service {
    protected static final String TAG = "ValteNorSDKService";
    private static BCBeaconRegionManager beaconRegionManager;
    /**
     * Set in onCreate. BeaconManagerRelay and siteReceiver use this static field directly.
     */
    static BCBeaconManager beaconManager;
    /**
     * Registered in onCreate and unregistered in onDestroy. Each screen-on event asks the
     * micro-location manager for the state of the sites.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                ValteNorSDKService.microLocationManager.requestStateForSites();
            }
        }
    };
    /**
     * Weak references, so registering does not keep a listener alive. Cleared entries are pruned
     * by register and unregister, and skipped when callbacks are told of the start.
     */
    private static List<WeakReference<IValteNorSDKServiceCallback>> callbacks = null;
    private static UploadOperationManager uploadManager;
    /**
     * Set only when credentials arrive before the service context exists, and never reset. From
     * then on, every onStartCommand reapplies userName and password.
     */
    private static boolean hasCredentials = false;
    private static String password = null;
    private static String userName = null;
    private static Context serviceContext = null;
    private static UUID serviceId = null;
    private static BLEScanner bleScanner = null;
    private static DownloadOperationManager downloadManager = null;
    private static LocationTracker locationTracker = null;
    private static SdkConfig settings = null;
    private static BCMicroLocationManager microLocationManager = null;
    /**
     * Each lock pair guards one static field. Getters take the read lock and setters the write
     * lock.
     */
    private static final ReentrantReadWriteLock contextLock = new ReentrantReadWriteLock();
    private static final Lock contextReadLock = contextLock.readLock();
    private static final Lock contextWriteLock = contextLock.writeLock();
    /**
     * Only the write lock is used, because reading the id may also create it.
     */
    private static final ReentrantReadWriteLock idLock = new ReentrantReadWriteLock();
    private static final Lock idWriteLock = idLock.writeLock();
    private static final ReentrantReadWriteLock backgroundLock = new ReentrantReadWriteLock();
    private static final Lock backgroundReadLock = backgroundLock.readLock();
    private static final Lock backgroundWriteLock = backgroundLock.writeLock();
    /**
     * The app is assumed to be in the background and in no site until the setters below say
     * otherwise.
     */
    private static volatile boolean inBackground = true;
    private static final ReentrantReadWriteLock siteLock = new ReentrantReadWriteLock();
    private static final Lock siteReadLock = siteLock.readLock();
    private static final Lock siteWriteLock = siteLock.writeLock();
    private static volatile boolean inASite = false;
    private static final ReentrantReadWriteLock scannerLock = new ReentrantReadWriteLock();
    private static final Lock scannerReadLock = scannerLock.readLock();
    private static final Lock scannerWriteLock = scannerLock.writeLock();
    /**
     * Handed to each new BLEScanner, so scan events reach beaconManager.
     */
    private static final BeaconManagerRelay beaconManagerRelay = new BeaconManagerRelay();
    private final IBinder binder = new LocalBinder();
    /**
     * Listens for local site-cached broadcasts and clears that site from the beacon manager's
     * cache. Intents without the site extra are ignored.
     */
    private BroadcastReceiver siteReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            BCSite site = intent.getParcelableExtra(ValteNorSDK.EXTRA_SITE);
            if (site != null) {
                beaconManager.clearSiteCache(site);
            }
        }
    };

    /**
     * Returned by onBind, so clients in the same process can reach the service instance.
     */
    public class LocalBinder extends Binder {
        private ValteNorSDKService service;

        public LocalBinder() {
            this.service = ValteNorSDKService.this;
        }

        public ValteNorSDKService getService() {
            return this.service;
        }
    }

    public static Context getServiceContext() {
        contextReadLock.lock();
        try {
            return serviceContext;
        } finally {
            contextReadLock.unlock();
        }
    }

    public static UUID getValteNorSDKServiceID() {
        idWriteLock.lock();
        try {
            // The check-then-set runs under the write lock, so two first calls get the same id.
            if (serviceId == null) {
                serviceId = UUID.randomUUID();
            }
            return serviceId;
        } finally {
            idWriteLock.unlock();
        }
    }

    /**
     * Created on first use. Collections.synchronizedList makes each single call on the list
     * atomic.
     */
    private static List<WeakReference<IValteNorSDKServiceCallback>> getCallbackList() {
        if (callbacks == null) {
            callbacks = Collections.synchronizedList(new ArrayList<>());
        }
        return callbacks;
    }

    public static boolean isInBackground() {
        backgroundReadLock.lock();
        try {
            return inBackground;
        } finally {
            backgroundReadLock.unlock();
        }
    }

    public static boolean isInASite() {
        siteReadLock.lock();
        try {
            return inASite;
        } finally {
            siteReadLock.unlock();
        }
    }

    /**
     * Returns null until onCreate has built the first scanner.
     */
    public static BLEScanner getValteNorBLEScanner() {
        scannerReadLock.lock();
        try {
            return bleScanner;
        } finally {
            scannerReadLock.unlock();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From this point the static setters see a non-null context and act on settings.
        contextWriteLock.lock();
        try {
            serviceContext = this;
        } finally {
            contextWriteLock.unlock();
        }
        // The screen receiver goes through the context, and the site receiver through
        // LocalBroadcastManager, so it only sees in-process broadcasts. onDestroy unregisters each
        // the same way.
        registerReceiver(this.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.siteReceiver, new IntentFilter(ValteNorSDK.ACTION_DID_CACHE_SITE));
        // Keeps an existing scanner across service re-creation instead of replacing it, unless
        // onDestroy tore it down (its queues are gone).
        if (getValteNorBLEScanner() == null || getValteNorBLEScanner().scheduleQueue == null) {
            scannerWriteLock.lock();
            try {
                // Replaced under the write lock, so getValteNorBLEScanner never reads a half-set
                // reference.
                bleScanner = new BLEScanner(beaconManagerRelay);
            } finally {
                scannerWriteLock.unlock();
            }
        }
        // Binds the static manager references to the shared ServiceLocator holder; onStartCommand
        // and onDestroy assume these are non-null.
        downloadManager = ServiceLocator.InstanceHolder.instance.getDownloadOperationManager();
        uploadManager = ServiceLocator.InstanceHolder.instance.getUploadOperationManager();
        locationTracker = ServiceLocator.InstanceHolder.instance.getLocationTracker();
        beaconRegionManager = ServiceLocator.InstanceHolder.instance.getBeaconRegionManager();
        settings = ServiceLocator.InstanceHolder.instance.getSettings();
        beaconManager = ServiceLocator.InstanceHolder.instance.getBeaconManager();
        // Comes from its own singleton, not from the ServiceLocator.
        microLocationManager = BCMicroLocationManager.getInstance();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.screenReceiver);
        BLEScanner bleScanner = getValteNorBLEScanner();
        // Tears the scanner down only when it is non-null and processing, that is, after
        // onStartCommand has started it.
        if (!(bleScanner == null || !bleScanner.isProcessing())) {
            // These two receivers were registered in onStartCommand.
            unregisterReceiver(bleScanner.screenReceiver);
            unregisterReceiver(bleScanner.bluetoothStateReceiver);
            // The running flags are cleared first so each worker loop can end. The interrupts then
            // wake threads that are sleeping or waiting.
            bleScanner.setProcessorRunning(false);
            bleScanner.setScheduleRunning(false);
            bleScanner.setRestartRunning(false);
            bleScanner.setRestartPending(false);
            if (BLEScanner.processorThread != null) {
                BLEScanner.processorThread.interrupt();
            }
            if (BLEScanner.scheduleThread != null) {
                BLEScanner.scheduleThread.interrupt();
            }
            if (BLEScanner.restartThread != null) {
                BLEScanner.restartThread.interrupt();
            }
            // Polls every 10 ms until all three threads have ended. An InterruptedException is
            // logged and the wait goes on.
            while (BLEScanner.processorThread.isAlive() || BLEScanner.scheduleThread.isAlive() || BLEScanner.restartThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("ValteNorBLEScanner", "stopScanning interrupted");
                }
            }
            // Clearing the static thread fields lets the next onStartCommand create fresh threads.
            BLEScanner.processorThread = null;
            BLEScanner.scheduleThread = null;
            BLEScanner.restartThread = null;
            bleScanner.adapterReadLock.lock();
            try {
                // The LE scan is stopped only while the adapter is enabled. The adapter reference
                // is dropped either way.
                if (bleScanner.bluetoothAdapter != null) {
                    if (bleScanner.bluetoothAdapter.isEnabled()) {
                        bleScanner.bluetoothAdapter.stopLeScan(bleScanner.leScanCallback);
                    }
                    bleScanner.bluetoothAdapter = null;
                }
            } finally {
                bleScanner.adapterReadLock.unlock();
            }
            if (bleScanner.locationManager != null) {
                bleScanner.locationManager = null;
            }
            if (bleScanner.resultQueue != null) {
                bleScanner.resultQueue.clear();
                bleScanner.resultQueue = null;
            }
            // A null scheduleQueue is what makes the next onCreate build a new scanner.
            if (bleScanner.scheduleQueue != null) {
                bleScanner.scheduleQueue.clear();
                bleScanner.scheduleQueue = null;
            }
            // Lets the next onStartCommand set the scanner up again.
            bleScanner.setProcessing(false);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.siteReceiver);
        // Mirrors onStartCommand: the default region and ranging are turned off under the same
        // settings flags that turned them on.
        beaconManager.stopScanning();
        if (settings.isMonitorValteNorRegionOnStartup()) {
            beaconManager.removeDefaultRegion();
        }
        if (settings.isMonitorAllRegionsOnStartup()) {
            beaconManager.disableRanging();
        }
        // Stops the download manager, then cancels the operations it still holds.
        downloadManager.stop();
        downloadManager.cancelAll();
        uploadManager.stop(this);
        locationTracker.stopTracking();
        microLocationManager.stopUpdatingMicroLocation(null);
        // Cleared last, so the static setters go back to doing nothing or deferring.
        contextWriteLock.lock();
        try {
            serviceContext = null;
        } finally {
            contextWriteLock.unlock();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Can run many times during one service life. The scanner setup below runs only while the
        // scanner is not processing.
        super.onStartCommand(intent, flags, startId);
        BLEScanner bleScanner = getValteNorBLEScanner();
        // Gets the location manager and registers the screen and Bluetooth-state receivers. Each
        // missing worker thread is started at minimum priority. The first scan is queued, and only
        // then is the scanner marked processing.
        if (!bleScanner.isProcessing()) {
            bleScanner.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(bleScanner.screenReceiver, screenFilter);
            registerReceiver(bleScanner.bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            if (BLEScanner.processorThread == null) {
                // Each running flag is set before its thread starts, so the flag is already true
                // when the task begins.
                bleScanner.setProcessorRunning(true);
                BLEScanner.processorThread = new Thread(bleScanner.processorTask, "ScanRecordQueueProcessor");
                BLEScanner.processorThread.setPriority(Thread.MIN_PRIORITY);
                BLEScanner.processorThread.start();
            }
            if (BLEScanner.scheduleThread == null) {
                bleScanner.setScheduleRunning(true);
                BLEScanner.scheduleThread = new Thread(bleScanner.scheduleTask, "ScanScheduleQueueProcessor");
                BLEScanner.scheduleThread.setPriority(Thread.MIN_PRIORITY);
                BLEScanner.scheduleThread.start();
            }
            if (BLEScanner.restartThread == null) {
                bleScanner.setRestartRunning(true);
                BLEScanner.restartThread = new Thread(bleScanner.restartTask, "ScanScheduleRestartProcessor");
                BLEScanner.restartThread.setPriority(Thread.MIN_PRIORITY);
                BLEScanner.restartThread.start();
            }
            bleScanner.enqueueScan();
            bleScanner.setProcessing(true);
        }
        String appToken;
        // A token from the intent is encrypted and saved in private preferences. Later starts that
        // carry no token fall back to the saved one.
        if (!(intent == null || AccountTokenUtil.isBlank(intent.getStringExtra(ValteNorSDK.EXTRA_APP_TOKEN)))) {
            appToken = intent.getStringExtra(ValteNorSDK.EXTRA_APP_TOKEN);
            String encryptedToken = AccountTokenUtil.encrypt(appToken);
            // commit() writes synchronously, so the token is stored before the code goes on.
            getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("ValteNorSDK_APP_TOKEN", encryptedToken).commit();
        } else {
            appToken = AccountTokenUtil.decrypt(getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("ValteNorSDK_APP_TOKEN", ""));
        }
        // Three cases. With no token, settings are initialized once without one. With a token and
        // uninitialized settings, the token is set and then settings are initialized. With
        // settings already initialized, the token is only updated.
        if (AccountTokenUtil.isBlank(appToken)) {
            if (!settings.getInitialized()) {
                settings.initialize();
            }
        } else if (!settings.getInitialized()) {
            settings.setAppToken(appToken);
            settings.initialize();
        } else {
            settings.updateAppToken(appToken);
        }
        // The managers start only after settings have their token.
        downloadManager.start();
        uploadManager.start(this);
        locationTracker.startTracking();
        beaconRegionManager.refresh();
        if (settings.isMonitorValteNorRegionOnStartup()) {
            beaconManager.useDefaultRegion();
        }
        if (settings.isMonitorAllRegionsOnStartup()) {
            beaconManager.enableRanging();
        }
        // Scanning starts after the default region and ranging options are applied.
        beaconManager.startScanning();
        // Deferred credentials are applied on each start, after scanning has begun.
        if (hasCredentials) {
            settings.setAccountCredentials(userName, password);
        }
        // Iterates over a copy, so a callback can register or unregister during dispatch without
        // disturbing the loop.
        for (WeakReference<IValteNorSDKServiceCallback> ref : new ArrayList<>(getCallbackList())) {
            IValteNorSDKServiceCallback callback = ref.get();
            if (callback != null) {
                callback.onDidStartService();
            }
        }
        // The system restarts a sticky service with a null intent, handled by the stored-token
        // path.
        return START_STICKY;
    }

    /**
     * Removes cleared entries until it reaches the same instance (compared with ==). Reaching it
     * stops the walk and skips the add, so a callback is never listed twice.
     */
    public static void registerValteNorSDKServiceCallback(IValteNorSDKServiceCallback callback) {
        boolean quickExit = false;
        Iterator<WeakReference<IValteNorSDKServiceCallback>> it = getCallbackList().iterator();
        while (it.hasNext()) {
            IValteNorSDKServiceCallback c = it.next().get();
            if (c == null) {
                it.remove();
            } else if (c == callback) {
                quickExit = true;
                break;
            }
        }
        if (!quickExit) {
            getCallbackList().add(new WeakReference<>(callback));
        }
    }

    /**
     * Removes every cleared entry and every entry that holds this instance.
     */
    public static void unregisterValteNorSDKServiceCallback(IValteNorSDKServiceCallback callback) {
        Iterator<WeakReference<IValteNorSDKServiceCallback>> it = getCallbackList().iterator();
        while (it.hasNext()) {
            IValteNorSDKServiceCallback c = it.next().get();
            if (c == null) {
                it.remove();
            } else if (c == callback) {
                it.remove();
            }
        }
    }

    /**
     * Ignored while the service context is null. Options are not saved for a later start.
     */
    public static void setOptions(Map<String, String> options) {
        Context context = getServiceContext();
        if (context != null) {
            settings.mergeOptions(options);
        }
    }

    /**
     * Takes effect only while the service exists and settings are not yet initialized. Later
     * tokens reach updateAppToken only through the onStartCommand intent.
     */
    public static void setAppToken(String appToken) {
        Context context = getServiceContext();
        if (context != null && !settings.getInitialized()) {
            settings.setAppToken(appToken);
        }
    }

    /**
     * Before the service exists, credentials are saved and applied at the next start; afterwards
     * they go straight to the settings and replace the saved ones, so a later start applies these.
     */
    public static void setCredentialsWithUserName(String un, String pw) {
        // For example, a call before the service starts stores the name and password and sets
        // hasCredentials. The next onStartCommand then calls settings.setAccountCredentials with
        // them.
        if (getServiceContext() == null) {
            hasCredentials = true;
            userName = un;
            password = pw;
            return;
        }
        userName = un;
        password = pw;
        settings.setAccountCredentials(un, pw);
    }

    /**
     * Picks the scanner state from the requested background value and the current site flag, then
     * stores the new background flag. Nothing happens while the service context is null.
     */
    public static void setIsInBackground(boolean shouldBeInBackground) {
        if (getServiceContext() != null) {
            if (shouldBeInBackground) {
                if (isInASite()) {
                    getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE);
                } else {
                    getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE);
                }
            } else if (isInASite()) {
                getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE);
            } else {
                // The foreground, not-in-site case uses BC_SCAN_STATE_APP_FOREGROUNDED here, while
                // setIsInASite uses BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE for the same pair
                // of flags.
                getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_FOREGROUNDED);
            }
            // Stored after changeState, so isInBackground still returns the old value while the
            // state changes.
            backgroundWriteLock.lock();
            try {
                inBackground = shouldBeInBackground;
            } finally {
                backgroundWriteLock.unlock();
            }
        }
    }

    /**
     * Mirror of setIsInBackground: the requested site value and the current background flag choose
     * the scanner state. The site flag is stored afterwards.
     */
    public static void setIsInASite(boolean shouldBeInASite) {
        if (getServiceContext() != null) {
            if (shouldBeInASite) {
                if (isInBackground()) {
                    getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE);
                } else {
                    getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE);
                }
            } else if (isInBackground()) {
                getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE);
            } else {
                getValteNorBLEScanner().changeState(getServiceContext(), ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE);
            }
            siteWriteLock.lock();
            try {
                inASite = shouldBeInASite;
            } finally {
                siteWriteLock.unlock();
            }
        }
    }
}
