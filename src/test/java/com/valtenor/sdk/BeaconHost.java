package com.valtenor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standins.StubServer;
import standins.VendorApi;

/**
 * Plays the SDK's Android host under Robolectric for its tests and its example: Bluetooth on,
 * network location on, the vendor-API stand-in serving the given data over HTTPS, services run
 * when the SDK asks for them, and advertisements handed to the adapter's LE-scan callbacks while
 * a scan is on.
 */
public final class BeaconHost {
    /** The example's app token and the account its data (stubs/vendor-example.json) knows. */
    public static final String TOKEN = "example-app-token";
    /**
     * The account known to stubs/vendor-example.json; SdkCredentialsTest and SdkOptionsTest log in
     * with this name and password.
     */
    public static final String USER = "ann";
    public static final String PASSWORD = "gold-key";
    /**
     * After DATA's quotes are swapped, every string value starting with U is rewritten to start
     * with this UUID, so iBeaconKey 'U:1:2' becomes UUID + ":1:2". Any new string value in DATA
     * that starts with a capital U would be rewritten too.
     */
    public static final String UUID = "61687109-905F-4436-91F8-E602F514C96D";
    /** Hall (beacon Door, minor 2) at a fix; Cafe (beacon Bar, minor 3) about 500 m north of it. */
    static final String DATA = ("{'apps':[{'token':'tok','beaconRegions':[{'regionIdentifier':'r1','proximityUUID':'U','major':1}]}],"
            + "'sites':[{'id':'site-1','name':'Hall','address':{'latitude':25.033,'longitude':121.5654}},"
            + "{'id':'site-2','name':'Cafe','address':{'latitude':25.0375,'longitude':121.5654}}],"
            + "'beacons':[{'id':'b-1','name':'Door','siteID':'site-1','proximityUUID':'U','major':1,'minor':2,'iBeaconKey':'U:1:2',"
            + "'measuredPowerAt1Meter':-59,'categories':[{'name':'Art'}],'mapPoint':{'mapID':'m1','point':{'x':3,'y':4}}},"
            + "{'id':'b-2','name':'Bar','siteID':'site-2','proximityUUID':'U','major':1,'minor':3,'iBeaconKey':'U:1:3','measuredPowerAt1Meter':-59}]}")
            .replace('\'', '"').replace("\"U", "\"" + UUID);
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final LocationManager locations = app.getSystemService(LocationManager.class);
    public final VendorApi api;
    /**
     * Set by runStartedService and replaced by each later call, so runStoppedService destroys only
     * the latest service.
     */
    private ServiceController<ValteNorSDKService> service;

    public BeaconHost(String data) throws Exception {
        api = serve(data, "api.vendor.example", "stage.api.vendor.example");
        shadowOf(adapter).setEnabled(true);
        // fix() delivers through the network provider, so location and that provider are switched
        // on here.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A fresh stand-in with the data, served for the given host names. */
    static VendorApi serve(String data, String... hosts) throws Exception {
        VendorApi api = new VendorApi(data);
        StubServer.serve(api, hosts);
        return api;
    }

    public static String exampleData() throws Exception {
        return Files.readString(Paths.get("stubs/vendor-example.json"));
    }

    /** Serves the example's data, starts the SDK with its app token and runs its service. */
    static BeaconHost startSdk() throws Exception {
        BeaconHost host = new BeaconHost(exampleData());
        ValteNorSDK.startPurringWithAppToken(host.app, TOKEN);
        host.runStartedService();
        return host;
    }

    /** Runs the service a start call asked for, as Android would. */
    public void runStartedService() {
        // Takes the oldest start request not yet taken, so each start call needs its own
        // runStartedService call.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) means no flags and start id 1.
        service = Robolectric.buildService(ValteNorSDKService.class, intent).create().startCommand(0, 1);
    }

    /** Destroys the service a stop call asked for. */
    void runStoppedService() {
        // Takes one stop request, so two stops need two calls. A stop with no earlier
        // runStartedService reaches destroy with a null controller.
        if (shadowOf(app).getNextStoppedService() == null) {
            fail("no stop was asked for");
        }
        service.destroy();
    }

    public boolean scanning() {
        // True while at least one LE-scan callback is registered on the adapter's shadow.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    /** A network fix, delivered to the location listeners. */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    /** An iBeacon advertisement (Flags AD, Apple manufacturer data, measured power -59). */
    public static byte[] advert(String uuid, int major, int minor) {
        java.util.UUID id = java.util.UUID.fromString(uuid);
        // The record is 30 bytes: 9 header bytes, 16 of UUID, 2 each of major and minor
        // (big-endian, cast to short), then 0xC5, which as a signed byte is 197 - 256 = -59.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) 0xC5).array();
    }

    /** Advertises every 300 ms to whatever LE scan is on, until done holds. */
    public void advertiseUntil(byte[] record, int rssi, BooleanSupplier done, long timeoutMs) {
        await(() -> {
            // Walks an array copy, so a callback that starts or stops a scan inside onLeScan does
            // not disturb the loop.
            for (LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks().toArray(new LeScanCallback[0])) {
                if (callback != null) {
                    // Every advert comes from the same fixed device address.
                    callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
                }
            }
            // Checked after sending, so at least one round of adverts goes out even when done
            // already holds.
            return done.getAsBoolean();
        }, timeoutMs, 300);
    }

    /** Keeps what the SDK reports to an IValteNorSDKCallback (called from the SDK's threads). */
    static final class Recorder implements IValteNorSDKCallback {
        /**
         * The SDK calls in from its own threads while the test thread polls. That is why the lists
         * are copy-on-write and the fields volatile. ranged, microLocations and nearby keep only
         * the latest delivery and stay null until the first one.
         */
        final List<String> entered = new CopyOnWriteArrayList<>();
        final List<String> exited = new CopyOnWriteArrayList<>();
        volatile List<BCBeacon> ranged;
        volatile List<BCMicroLocation> microLocations;
        volatile List<BCSite> nearby;

        @Override
        public void onDidEnterSite(BCSite site) {
            entered.add(site.getName());
        }

        @Override
        public void onDidExitSite(BCSite site) {
            exited.add(site.getName());
        }

        @Override
        public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons) {
            ranged = beacons;
        }

        @Override
        public void onDidUpdateMicroLocation(List<BCMicroLocation> locations) {
            microLocations = locations;
        }

        @Override
        public void onDidUpdateNearbySites(List<BCSite> sites) {
            nearby = sites;
        }
    }

    /** Polls (running the main looper's due work) until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        await(condition, timeoutMs, 100);
    }

    /**
     * Each pass runs the main looper's due work before checking. The deadline is checked only
     * after a failed check, so a wait can overrun timeoutMs by up to everyMs.
     */
    private static void await(BooleanSupplier condition, long timeoutMs, long everyMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("not within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(everyMs);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a silent early return.
                throw new AssertionError(e);
            }
        }
    }
}
