/*
 * Buffers beacon visits and markers, batches them into POST operations and runs queued
 * BCOperations on a single low-priority thread. When addBeaconVisit is called or a connectivity
 * broadcast arrives, enqueueBeaconVisits and enqueueMarkers take up to five items each, serialize
 * them with Gson into a JSON body and add a PostOperation to operationQueue. The run loop polls
 * that queue every 100 ms and handles each ready operation. start registers the receiver and
 * launches the thread, and stop unregisters it and interrupts the thread.
 */
package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.valtenor.sdk.BCOperation.BCOperationState;
import com.valtenor.sdk.BCOperation.BCOperationType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UploadOperationManager implements Runnable {

    /**
     * Static, so the stored context is shared by all instances; start keeps the first context for
     * as long as it is still reachable.
     */
    private static WeakReference<Context> contextRef;
    /**
     * Only one worker thread exists across instances; stop sets it to null so that a later start
     * creates a new one.
     */
    private static Thread thread = null;
    private final BroadcastReceiver connectivityReceiver;
    private final ReentrantReadWriteLock gsonLock = new ReentrantReadWriteLock();
    private final Lock gsonWriteLock = gsonLock.writeLock();
    private final ReentrantReadWriteLock runningLock = new ReentrantReadWriteLock();
    private final Lock runningReadLock = runningLock.readLock();
    private final Lock runningWriteLock = runningLock.writeLock();
    private final ReentrantReadWriteLock operationLock = new ReentrantReadWriteLock();
    private final Lock operationReadLock = operationLock.readLock();
    private final Lock operationWriteLock = operationLock.writeLock();
    /**
     * Operations awaiting execution; hasPendingOperation scans it so that a second batch of the
     * same type is not queued.
     */
    private Queue<BCOperation> operationQueue;
    /**
     * Visits waiting to be batched; each enqueueBeaconVisits call removes at most five.
     */
    private Queue<BCBeaconVisit> beaconVisitQueue;
    private Queue<BCMarker> markerQueue;
    private volatile boolean running;
    private volatile BCOperation currentOperation;
    private Gson gson;

    public UploadOperationManager() {
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // On a connectivity change with the network up, both batches are retried, so items
                // buffered while offline get sent.
                if (ValteNorSDKService.getServiceContext() != null && AccountTokenUtil.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {

                    UploadOperationManager.this.enqueueBeaconVisits();
                    UploadOperationManager.this.enqueueMarkers();
                }
            }
        };
        this.operationQueue = new ConcurrentLinkedQueue<>();
        this.beaconVisitQueue = new ConcurrentLinkedQueue<>();
        this.markerQueue = new ConcurrentLinkedQueue<>();
        this.running = false;
    }

    /**
     * Builds the Gson instance lazily and once; the write lock covers both the check and the
     * creation, so concurrent callers get the same instance, with Date fields going through
     * DateAdapters.
     */
    private Gson getGson() {
        this.gsonWriteLock.lock();
        try {
            if (this.gson == null) {
                this.gson = new GsonBuilder().registerTypeAdapter(Date.class, DateAdapters.SERIALIZER).registerTypeAdapter(Date.class, DateAdapters.DESERIALIZER).create();
            }

            return this.gson;
        } finally {
            this.gsonWriteLock.unlock();
        }
    }

    private boolean isRunning() {
        this.runningReadLock.lock();

        try {
            return this.running;
        } finally {
            this.runningReadLock.unlock();
        }
    }

    private void setRunning(boolean running) {
        this.runningWriteLock.lock();

        try {
            this.running = running;
        } finally {
            this.runningWriteLock.unlock();
        }

    }

    private BCOperation getCurrentOperation() {
        this.operationReadLock.lock();

        try {
            return this.currentOperation;
        } finally {
            this.operationReadLock.unlock();
        }
    }

    private void setCurrentOperation(BCOperation operation) {
        this.operationWriteLock.lock();

        try {
            this.currentOperation = operation;
        } finally {
            this.operationWriteLock.unlock();
        }

    }

    @Override
    public void run() {
        // Runs until stop clears running or the thread is interrupted, handling at most one
        // operation per 100 ms pass.
        while (this.isRunning() && !Thread.currentThread().isInterrupted()) {
            // The polled operation leaves the queue either way, so one that is not in the ready
            // state is dropped without running.
            this.setCurrentOperation(this.operationQueue.poll());
            if (this.getCurrentOperation() != null && this.getCurrentOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
                // A ready operation whose needsExecution is false is marked cancelled instead of
                // executed.
                if (!this.getCurrentOperation().needsExecution()) {
                    this.getCurrentOperation().setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
                } else {
                    this.getCurrentOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    this.getCurrentOperation().execute();
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Restores the interrupt status and leaves the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }

    }

    /**
     * Registers the connectivity receiver and starts the worker only when not already running, so
     * repeat calls do nothing more; the stored context is replaced only if none was kept or it has
     * been collected.
     */
    public final void start(Context context) {
        Context existingContext = null;
        if (UploadOperationManager.contextRef != null) {
            existingContext = contextRef.get();
        }

        if (existingContext == null) {
            UploadOperationManager.contextRef = new WeakReference<>(context);
        }

        if (!this.isRunning()) {
            context.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            this.setRunning(true);
            if (UploadOperationManager.thread == null) {
                UploadOperationManager.thread = new Thread(this, "UploadOperationManagerThread");
                // The lowest priority, so uploads yield to other work.
                UploadOperationManager.thread.setPriority(Thread.MIN_PRIORITY);
                UploadOperationManager.thread.start();
            }
        }
    }

    /**
     * Only acts when running: it unregisters the receiver, clears the flag and interrupts the
     * worker, which then leaves its loop; the context passed must be one the receiver was
     * registered on.
     */
    public final void stop(Context context) {
        if (this.isRunning()) {
            context.unregisterReceiver(this.connectivityReceiver);
            this.setRunning(false);
            if (UploadOperationManager.thread != null) {
                UploadOperationManager.thread.interrupt();
                UploadOperationManager.thread = null;
            }
        }
    }

    /**
     * Queues the visit and tries to send a batch at once; if a visit batch is already queued or
     * there is no network, the visit waits in the buffer.
     */
    public final void addBeaconVisit(BCBeaconVisit beaconVisit) {
        this.beaconVisitQueue.add(beaconVisit);
        this.enqueueBeaconVisits();
    }

    /**
     * True if any operation still in operationQueue has this type; the one being executed has
     * already been polled out, so it does not count.
     */
    private boolean hasPendingOperation(final BCOperationType type) {
        Iterator<BCOperation> iterator = this.operationQueue.iterator();

        BCOperation operation;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            operation = iterator.next();
        } while (operation == null || operation.getType() != type);

        return true;
    }

    public final void enqueueBeaconVisits() {
        // Requires the service context, an available network, no queued visit operation and at
        // least one buffered visit. For example, with 12 visits buffered the first call sends 5
        // and leaves 7; later calls return early until the run loop has taken that operation, and
        // the next trigger sends the next 5.
        if (ValteNorSDKService.getServiceContext() != null && AccountTokenUtil.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && !this.hasPendingOperation(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) && this.beaconVisitQueue != null && this.beaconVisitQueue.size() > 0) {
            PostOperation operation = PostOperation.createBeaconVisitsOperation();
            List<BCBeaconVisit> beaconVisits = new ArrayList<>();

            // Upload at most five visits per operation
            for (int i = 0; i < 5; ++i) {
                BCBeaconVisit beaconVisit = this.beaconVisitQueue.poll();
                if (beaconVisit == null) {
                    break;
                }

                beaconVisits.add(beaconVisit);
            }

            // Another thread may have emptied the queue between the size check and the polls, so
            // an empty batch is discarded.
            if (beaconVisits.size() <= 0) {
                return;
            }

            try {
                Gson gson = this.getGson();
                // Gson serializes the batch as an array, which JSONArray parses again so that it
                // can be wrapped under the beaconVisits key.
                JSONArray jsonArray = new JSONArray(gson.toJson(beaconVisits.toArray(), BCBeaconVisit[].class));
                operation.body = new JSONObject().put("beaconVisits", jsonArray);
                this.operationQueue.add(operation);
            } catch (JSONException exception) {
                // A JSON failure is logged and no operation is queued for this batch.
                Log.e("BCUploadOperationManager", exception.toString());
            }
        }

    }

    public final void enqueueMarkers() {
        // Follows the same rules as enqueueBeaconVisits, for markers, with up to five markers
        // placed under the marker key.
        if (ValteNorSDKService.getServiceContext() != null && AccountTokenUtil.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && !this.hasPendingOperation(BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) && this.markerQueue != null && this.markerQueue.size() > 0) {
            PostOperation operation = PostOperation.createMarkersOperation();
            List<BCMarker> markers = new ArrayList<>();

            // Upload at most five markers per operation
            for (int i = 0; i < 5; ++i) {
                BCMarker marker = this.markerQueue.poll();
                if (marker == null) {
                    break;
                }

                markers.add(marker);
            }

            // As with visits, a batch left empty because another thread drained the queue is
            // discarded.
            if (markers.size() <= 0) {
                return;
            }

            try {
                Gson gson = this.getGson();
                JSONArray jsonArray = new JSONArray(gson.toJson(markers.toArray(), BCMarker[].class));
                operation.body = new JSONObject().put("marker", jsonArray);
                this.operationQueue.add(operation);
            } catch (JSONException exception) {
                Log.e("BCUploadOperationManager", exception.toString());
            }
        }

    }
}
