package com.valtenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standins.StubServer;
import standins.VendorApi;

/**
 * Plays Android and the vendor's servers for the SDK's tests and its example: serves the
 * vendor-API stand-in with stubs/vendor-example.json over HTTPS, runs the services a caller asked
 * to start as Android runs a started service, and waits (bounded) for the SDK's background work.
 */
public final class SdkHost {
    /** The app token and the account the stand-in's data knows. */
    public static final String TOKEN = "example-app-token";
    public static final String USER = "ann";
    public static final String PASSWORD = "gold-key";

    private SdkHost() {
    }

    /** A fresh stand-in with the example data, served for the given host names. */
    public static VendorApi serve(String... hosts) throws Exception {
        VendorApi api = new VendorApi(new String(Files.readAllBytes(Paths.get("stubs/vendor-example.json")), StandardCharsets.UTF_8));
        StubServer.serve(api, hosts.length > 0 ? hosts : new String[] {"api.vendor.example", "stage.api.vendor.example"});
        return api;
    }

    /** What Android does with each startService call: create the service, then onStartCommand. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(ValteNorSDKService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Serves the stand-in, starts the SDK with the app token and runs its service. */
    public static VendorApi startSdk() throws Exception {
        VendorApi api = serve();
        ValteNorSDK.startPurringWithAppToken(RuntimeEnvironment.getApplication(), TOKEN);
        runStartedServices();
        return api;
    }

    /** Waits until done holds, running the main looper meanwhile; fails after 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not finish in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
