/*
 * Runs repeated Bluetooth LE scans on background threads and hands matching advertisement records
 * to a BeaconManagerRelay as colon-separated strings. A schedule thread repeatedly takes a
 * ScanTask, scans for 3000 ms, waits a state-dependent delay and queues the next ScanTask. The
 * scan callback only queues raw results, which a processor thread hex-encodes, filters by prefix
 * and forwards. A restart thread rebuilds the schedule thread whenever resetScanQueue marks a
 * restart pending, so a state change takes effect at once. Each shared flag sits behind its own
 * read/write lock, and changeState posts delayed tasks that step the state down from foregrounded
 * towards background.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class BLEScanner {

    /**
     * The thread fields are static, so every BLEScanner instance shares the same processor,
     * schedule and restart threads.
     */
    static volatile Thread processorThread;
    static volatile Thread scheduleThread;
    static volatile Thread restartThread;
    private final ReentrantReadWriteLock stateRwLock = new ReentrantReadWriteLock();
    private final Lock stateReadLock = stateRwLock.readLock();
    private final Lock stateWriteLock = stateRwLock.writeLock();
    private final ReentrantReadWriteLock adapterRwLock = new ReentrantReadWriteLock();
    final Lock adapterReadLock = adapterRwLock.readLock();
    private final Lock adapterWriteLock = adapterRwLock.writeLock();
    private final ReentrantReadWriteLock scanningRwLock = new ReentrantReadWriteLock();
    private final Lock scanningReadLock = scanningRwLock.readLock();
    private final Lock scanningWriteLock = scanningRwLock.writeLock();
    private final ReentrantReadWriteLock processingRwLock = new ReentrantReadWriteLock();
    private final Lock processingReadLock = processingRwLock.readLock();
    private final Lock processingWriteLock = processingRwLock.writeLock();
    private final ReentrantReadWriteLock processorRwLock = new ReentrantReadWriteLock();
    private final Lock processorReadLock = processorRwLock.readLock();
    private final Lock processorWriteLock = processorRwLock.writeLock();
    private final ReentrantReadWriteLock scheduleRwLock = new ReentrantReadWriteLock();
    private final Lock scheduleReadLock = scheduleRwLock.readLock();
    private final Lock scheduleWriteLock = scheduleRwLock.writeLock();
    private final ReentrantReadWriteLock restartRwLock = new ReentrantReadWriteLock();
    private final Lock restartReadLock = restartRwLock.readLock();
    private final Lock restartWriteLock = restartRwLock.writeLock();
    private final ReentrantReadWriteLock restartPendingRwLock = new ReentrantReadWriteLock();
    private final Lock restartPendingReadLock = restartPendingRwLock.readLock();
    private final Lock restartPendingWriteLock = restartPendingRwLock.writeLock();
    private final ReentrantReadWriteLock screenRwLock = new ReentrantReadWriteLock();
    private final Lock screenReadLock = screenRwLock.readLock();
    private final Lock screenWriteLock = screenRwLock.writeLock();
    private final ReentrantReadWriteLock uuidRwLock = new ReentrantReadWriteLock();
    private final Lock uuidReadLock = uuidRwLock.readLock();
    final Lock uuidWriteLock = uuidRwLock.writeLock();
    private final ReentrantReadWriteLock startTimeRwLock = new ReentrantReadWriteLock();
    private final Lock startTimeReadLock = startTimeRwLock.readLock();
    final Lock startTimeWriteLock = startTimeRwLock.writeLock();
    private final ReentrantReadWriteLock stopTimeRwLock = new ReentrantReadWriteLock();
    private final Lock stopTimeReadLock = stopTimeRwLock.readLock();
    final Lock stopTimeWriteLock = stopTimeRwLock.writeLock();
    private final ReentrantReadWriteLock initialIdRwLock = new ReentrantReadWriteLock();
    private final Lock initialIdReadLock = initialIdRwLock.readLock();
    private volatile UUID initialId;
    /**
     * Current app/site state, which drives getScanDelay; it is written only through setState,
     * which ignores writes while the screen is off.
     */
    private volatile int scanState;
    /**
     * True between a successful startLeScan and stopLeScan; the schedule loop checks it before
     * starting a scan and before stopping one.
     */
    private volatile boolean scanning;
    private volatile boolean processing;
    private volatile boolean processorRunning;
    private volatile boolean scheduleRunning;
    private volatile boolean restartRunning;
    private volatile boolean screenOff;
    /**
     * Set by resetScanQueue and cleared by the restart thread once it has rebuilt the schedule
     * thread.
     */
    private volatile boolean restartPending;
    /**
     * Id of the current scan, replaced by each startScan; it tags each forwarded result and the
     * listener's start and stop calls.
     */
    volatile UUID scanId;
    volatile Date scanStartTime;
    volatile Date scanStopTime;
    /**
     * Needs to be set before the schedule thread runs, since the schedule loop and startScan both
     * call it without a null check.
     */
    LocationManager locationManager;
    Runnable processorTask;
    Runnable scheduleTask;
    Runnable restartTask;
    final BroadcastReceiver screenReceiver;
    final BroadcastReceiver bluetoothStateReceiver;
    final LeScanCallback leScanCallback;
    BluetoothAdapter bluetoothAdapter;
    /**
     * May be null; every call made to it in this class is guarded by a null check.
     */
    BeaconManagerRelay listener;
    /**
     * Each schedule cycle consumes one ScanTask and queues its successor, which is what keeps the
     * cycle going.
     */
    Queue<ScanTask> scheduleQueue;
    /**
     * Filled by the LE scan callback and drained by the processor thread, so the callback does no
     * parsing itself.
     */
    Queue<ScanResult> resultQueue;
    /**
     * Holds the next state for the delayed step-down tasks; changeState clears it before each
     * change.
     */
    Queue<Integer> stateQueue;


    /**
     * Builds the three loop bodies, the two receivers and the scan callback, then takes the
     * default adapter; no thread is started here.
     */
    public BLEScanner(BeaconManagerRelay listener) {
        final BLEScanner scanner = this;
        this.processorTask = new Runnable() {
            @Override
            public final void run() {
                // Each pass drains every queued result and then sleeps 100 ms; clearing
                // processorRunning or an interrupt ends the loop.
                while (scanner.isProcessorRunning()) {
                    try {
                        for (ScanResult scan = scanner.resultQueue.poll(); scan != null; scan = scanner.resultQueue.poll()) {
                            // Hex-encode the raw scan record
                            String data = "";
                            if (scan.scanRecord != null && scan.scanRecord.length != 0) {
                                char[] hexArray = "0123456789ABCDEF".toCharArray();
                                char[] hexChars = new char[scan.scanRecord.length * 2];

                                for (int j = 0; j < scan.scanRecord.length; ++j) {
                                    // Masking with 255 turns a signed byte into 0..255; for
                                    // example byte -1 gives 255, and 255/16 = 15 and 255%16 = 15
                                    // both pick F, written as FF.
                                    int v = scan.scanRecord[j] & 255;
                                    hexChars[j * 2] = hexArray[v / 16];
                                    hexChars[j * 2 + 1] = hexArray[v % 16];
                                }

                                data = new String(hexChars);
                            }

                            String prefix = "";
                            if (!AccountTokenUtil.isBlank(data)) {
                                // Hex characters 8 to 13 are record bytes 4 to 6; a record shorter
                                // than 7 bytes makes substring throw, and the catch below ends
                                // this drain with the remaining results left queued for the next
                                // pass.
                                prefix = data.substring(8, 14).toUpperCase(Locale.getDefault());
                            }

                            // Only forward records carrying one of the known manufacturer data prefixes
                            if (prefix.equals("FF4C00") || prefix.equals("FF0401")) {
                                String entry;
                                // The format is scanId:timestampMillis:deviceName:rssi:hexRecord,
                                // with scanId read at processing time.
                                entry = scanner.getScanId().toString() + ":" + String.valueOf(scan.timestamp.getTime()) + ":" + scan.device.getName() + ":" + String.valueOf(scan.rssi) + ":" + data;
                                if (scanner.listener != null) {
                                    scanner.listener.scanResult(entry);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in a pass is logged and the loop keeps running.
                        Log.e("ValteNorBLEScanner", e.toString());
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause clears the running flag and restores the
                        // interrupt status, so the loop ends after this pass.
                        scanner.setProcessorRunning(false);
                        Thread.currentThread().interrupt();
                    }
                }

            }
        };
        this.scheduleTask = new Runnable() {
            @Override
            public final void run() {
                // One cycle takes a ScanTask, scans for 3000 ms, stops, waits getScanDelay() if a
                // location provider is on, then queues the next ScanTask. For example, in the
                // background-not-in-site state a cycle lasts about 3000 + 29400 + 100 = 32500 ms,
                // and in the foreground-in-site state about 3000 + 1400 + 100 = 4500 ms.
                while (scanner.isScheduleRunning()) {
                    ScanTask scanTask = scanner.scheduleQueue.poll();
                    if (scanTask != null) {
                        // Skips starting when a scan is already running, so this cycle does not
                        // start a second scan on top of a running one.
                        if (!isScanning()) {
                            scanTask.startScan();
                        }

                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            // Stops the scan before leaving, so an interrupt mid-scan, as sent by
                            // the restart thread, does not leave the adapter scanning.
                            scanTask.stopScan();
                            scanner.setScheduleRunning(false);
                            Thread.currentThread().interrupt();
                            break;
                        }

                        if (isScanning()) {
                            scanTask.stopScan();
                        }

                        // With no location provider on, startScan did not scan either, so the
                        // delay is skipped and the next cycle begins after only the 100 ms pause.
                        if (scanner.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || scanner.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            try {
                                Thread.sleep(scanner.getScanDelay());
                            } catch (InterruptedException e) {
                                scanner.setScheduleRunning(false);
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        // Queuing the successor keeps the schedule alive; without it the loop
                        // would idle until the next restart queues a task.
                        scanner.enqueueScan();
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        scanner.setScheduleRunning(false);
                        Thread.currentThread().interrupt();
                    }
                }

            }
        };
        this.restartTask = new Runnable() {
            @Override
            public final void run() {
                // Polls every 100 ms for a pending restart, then replaces the schedule thread with
                // a fresh one, so a new delay applies at once instead of after the current sleep.
                while (scanner.isRestartRunning()) {
                    if (scanner.isRestartPending()) {
                        // The flag is cleared before interrupting, so the old loop's condition
                        // fails on its next check as well as its sleep being cut short.
                        scanner.setScheduleRunning(false);
                        if (BLEScanner.scheduleThread != null) {
                            BLEScanner.scheduleThread.interrupt();

                            // Waits in 10 ms steps until the old thread has ended, so the old and
                            // new schedule loops do not overlap.
                            while (BLEScanner.scheduleThread.isAlive()) {
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                    // An interrupt here is only logged; catching it clears the
                                    // interrupt status, so the wait and the restart loop carry on.
                                    Log.e("ValteNorBLEScanner", "mScanScheduleRestartProcessor interrupted");
                                }
                            }

                            BLEScanner.scheduleThread = null;
                        }

                        // Also reached on the first pending restart, when no schedule thread
                        // exists yet.
                        if (BLEScanner.scheduleThread == null) {
                            scanner.setScheduleRunning(true);
                            BLEScanner.scheduleThread = new Thread(scanner.scheduleTask, "ScanScheduleQueueProcessor");
                            BLEScanner.scheduleThread.setPriority(Thread.MIN_PRIORITY);
                            BLEScanner.scheduleThread.start();
                        }

                        // resetScanQueue emptied the queue, so one ScanTask is queued here to
                        // start the new thread's first cycle.
                        scanner.enqueueScan();
                        scanner.setRestartPending(false);
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        // An interrupt stops the restart loop and drops any pending restart.
                        scanner.setRestartRunning(false);
                        scanner.setRestartPending(false);
                        Thread.currentThread().interrupt();
                    }
                }

            }
        };
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Screen off forces the background-not-in-site state before setting the flag,
                // because setState ignores changes once screenOff is true.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    setState(ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE);
                    setScreenOff(true);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // Screen on only lifts the block; the state stays as it was until the next
                    // setState or changeState.
                    setScreenOff(false);
                }

            }
        };
        this.bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A broadcast arriving while the adapter is enabled restarts the schedule through
                // resetScanQueue; while it is disabled nothing happens.
                if (getBluetoothAdapter().isEnabled()) {
                    resetScanQueue();
                }

            }
        };
        this.leScanCallback = new LeScanCallback() {
            @Override
            public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Runs for each advertisement seen and only wraps and queues the data, leaving
                // hex-encoding and filtering to the processor thread.
                scanner.resultQueue.add(scanner.new ScanResult(scanner.getScanId(), new Date(), device, rssi, scanRecord));
            }
        };
        this.adapterWriteLock.lock();

        try {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } finally {
            this.adapterWriteLock.unlock();
        }

        this.listener = listener;
        this.initialId = UUID.randomUUID();
        this.scheduleQueue = new ConcurrentLinkedQueue();
        this.resultQueue = new ConcurrentLinkedQueue();
        this.stateQueue = new ConcurrentLinkedQueue();
        this.processing = false;
        this.processorRunning = false;
        this.scheduleRunning = false;
        this.restartRunning = false;
        this.screenOff = false;
        this.restartPending = false;
    }

    int getState() {
        this.stateReadLock.lock();

        int value;
        try {
            value = this.scanState;
        } finally {
            this.stateReadLock.unlock();
        }

        return value;
    }

    /**
     * Milliseconds the schedule loop waits between the end of one 3000 ms scan and the next: 1400
     * in the foregrounded and foreground-in-site states, 9800 in foreground-not-in-site and
     * background-in-site, and 29400 in background-not-in-site and for any other value.
     */
    long getScanDelay() {
        this.stateReadLock.lock();

        try {
            switch (this.scanState) {
                case ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE:
                    return 29400L;
                case ValteNorSDK.BC_SCAN_STATE_APP_FOREGROUNDED:
                case ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE:
                    return 1400L;
                case ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE:
                case ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE:
                    return 9800L;
                default:
                    return 29400L;
            }
        } finally {
            this.stateReadLock.unlock();
        }
    }

    BluetoothAdapter getBluetoothAdapter() {
        this.adapterReadLock.lock();

        BluetoothAdapter value;
        try {
            value = this.bluetoothAdapter;
        } finally {
            this.adapterReadLock.unlock();
        }

        return value;
    }

    boolean isScanning() {
        this.scanningReadLock.lock();

        boolean value;
        try {
            value = this.scanning;
        } finally {
            this.scanningReadLock.unlock();
        }

        return value;
    }

    void setScanning(boolean scanning) {
        this.scanningWriteLock.lock();

        try {
            this.scanning = scanning;
        } finally {
            this.scanningWriteLock.unlock();
        }

    }

    boolean isProcessing() {
        this.processingReadLock.lock();

        boolean value;
        try {
            value = this.processing;
        } finally {
            this.processingReadLock.unlock();
        }

        return value;
    }

    void setProcessing(boolean processing) {
        this.processingWriteLock.lock();

        try {
            this.processing = processing;
        } finally {
            this.processingWriteLock.unlock();
        }

    }

    boolean isProcessorRunning() {
        this.processorReadLock.lock();

        boolean value;
        try {
            value = this.processorRunning;
        } finally {
            this.processorReadLock.unlock();
        }

        return value;
    }

    void setProcessorRunning(boolean running) {
        this.processorWriteLock.lock();

        try {
            this.processorRunning = running;
        } finally {
            this.processorWriteLock.unlock();
        }

    }

    boolean isScheduleRunning() {
        this.scheduleReadLock.lock();

        boolean value;
        try {
            value = this.scheduleRunning;
        } finally {
            this.scheduleReadLock.unlock();
        }

        return value;
    }

    void setScheduleRunning(boolean running) {
        this.scheduleWriteLock.lock();

        try {
            this.scheduleRunning = running;
        } finally {
            this.scheduleWriteLock.unlock();
        }

    }

    boolean isRestartRunning() {
        this.restartReadLock.lock();

        boolean value;
        try {
            value = this.restartRunning;
        } finally {
            this.restartReadLock.unlock();
        }

        return value;
    }

    void setRestartRunning(boolean running) {
        this.restartWriteLock.lock();

        try {
            this.restartRunning = running;
        } finally {
            this.restartWriteLock.unlock();
        }

    }

    boolean isRestartPending() {
        this.restartPendingReadLock.lock();

        boolean value;
        try {
            value = this.restartPending;
        } finally {
            this.restartPendingReadLock.unlock();
        }

        return value;
    }

    void setRestartPending(boolean pending) {
        this.restartPendingWriteLock.lock();

        try {
            this.restartPending = pending;
        } finally {
            this.restartPendingWriteLock.unlock();
        }

    }

    private boolean isScreenOff() {
        this.screenReadLock.lock();

        boolean value;
        try {
            value = this.screenOff;
        } finally {
            this.screenReadLock.unlock();
        }

        return value;
    }

    void setScreenOff(boolean screenOff) {
        this.screenWriteLock.lock();

        try {
            this.screenOff = screenOff;
        } finally {
            this.screenWriteLock.unlock();
        }

    }

    UUID getScanId() {
        this.uuidReadLock.lock();

        UUID value;
        try {
            value = this.scanId;
        } finally {
            this.uuidReadLock.unlock();
        }

        return value;
    }

    Date getStopTime() {
        this.stopTimeReadLock.lock();

        Date value;
        try {
            value = this.scanStopTime;
        } finally {
            this.stopTimeReadLock.unlock();
        }

        return value;
    }

    /**
     * Moves to a new state and, for the two foreground states handled below, posts a delayed task
     * on the main looper that steps one level lower if nothing changed meanwhile. The chain runs
     * FOREGROUNDED, then after 19600 ms FOREGROUND_NOT_IN_SITE, then after 39200 ms more
     * BACKGROUND_NOT_IN_SITE, about 58.8 s in all.
     */
    void changeState(Context context, int state) {
        // Clearing first means a task posted by an earlier call polls nothing and does nothing;
        // this happens even when the requested state is unchanged.
        this.stateQueue.clear();
        // Requesting the current state again does not reset the scan schedule.
        if (state != this.getState()) {
            this.setState(state);
            // Schedule a delayed step down to the next state
            if (this.getState() == ValteNorSDK.BC_SCAN_STATE_APP_FOREGROUNDED) {
                this.stateQueue.add(ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE);
                (new Handler(context.getMainLooper())).postDelayed(new ScanStartTask(this, context), 19600L);
            } else if (this.getState() == ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE) {
                this.stateQueue.add(ValteNorSDK.BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE);
                (new Handler(context.getMainLooper())).postDelayed(new ScanStopTask(this, context), 39200L);
            }

        }
    }

    /**
     * Ignored while the screen is off; otherwise stores the state and calls resetScanQueue, so the
     * restart thread rebuilds the schedule with the new delay.
     */
    void setState(int state) {
        if (!this.isScreenOff()) {
            this.stateWriteLock.lock();

            try {
                this.scanState = state;
            } finally {
                this.stateWriteLock.unlock();
            }

            this.resetScanQueue();
        }
    }

    /**
     * Drops queued ScanTasks and flags a restart; the restart thread, polling every 100 ms, does
     * the actual rebuild and queues a fresh ScanTask.
     */
    void resetScanQueue() {
        if (this.scheduleQueue != null) {
            this.scheduleQueue.clear();
            this.setRestartPending(true);
        }

    }

    void enqueueScan() {
        this.scheduleQueue.add(this.new ScanTask());
    }

    /**
     * Raw advertisement as delivered by the scan callback, with the time it was received;
     * hex-encoding happens later on the processor thread.
     */
    final class ScanResult {

        Date timestamp;
        BluetoothDevice device;
        int rssi;
        byte[] scanRecord;

        public ScanResult(UUID id, Date timestamp, BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.timestamp = timestamp;
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    /**
     * One scan window, whose startScan and stopScan the schedule loop calls in turn.
     */
    final class ScanTask {
        void startScan() {
            // Needs a present, enabled adapter and at least one of the network or GPS location
            // providers on; otherwise it returns without scanning.
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                boolean locationEnabled = false;

                try {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationEnabled = true;
                    }

                    if (locationEnabled) {
                        // Each scan gets a fresh id and start time, stored before the listener is
                        // told and before the LE scan starts, so the listener and the results that
                        // follow see this scan's id.
                        UUID uuid = UUID.randomUUID();
                        Date startDate = new Date();
                        uuidWriteLock.lock();

                        try {
                            scanId = uuid;
                        } finally {
                            uuidWriteLock.unlock();
                        }

                        startTimeWriteLock.lock();

                        try {
                            scanStartTime = startDate;
                        } finally {
                            startTimeWriteLock.unlock();
                        }

                        if (listener != null) {
                            listener.startScan(uuid.toString(), startDate.getTime());
                        }

                        getBluetoothAdapter().startLeScan(leScanCallback);
                        setScanning(true);
                    }
                } catch (Exception e) {
                    // Any failure, including one from startLeScan, is logged, and scanning keeps
                    // its old value because setScanning(true) comes after.
                    Log.e("ValteNorBLEScanner", "Could not start scanning: " + e.toString());
                }

            }
        }

        /**
         * Records the stop time, tells the listener with the current scan id when there is one,
         * then stops the LE scan; it does nothing if the adapter is missing or disabled.
         */
        void stopScan() {
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                try {
                    Date stopDate = new Date();
                    stopTimeWriteLock.lock();

                    try {
                        scanStopTime = stopDate;
                    } finally {
                        stopTimeWriteLock.unlock();
                    }

                    if (listener != null && getScanId() != null) {
                        listener.stopScan(getScanId().toString(), getStopTime().getTime());
                    }

                    getBluetoothAdapter().stopLeScan(leScanCallback);
                    setScanning(false);
                } catch (Exception e) {
                    // On failure scanning stays true, so the next cycle skips its start and tries
                    // the stop again after its 3000 ms sleep.
                    Log.e("ValteNorBLEScanner", "Could not stop scanning: " + e.toString());
                }

            }
        }
    }
}
