/*
 * Starts the SDK with a token and checks that the token is stored in SharedPreferences in a form
 * that AccountTokenUtil.decrypt turns back into it. It then stops the SDK and starts it again
 * without a token. The restart must fetch the app's beacon regions again with the stored token and
 * scan again.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK service started with an app token, stopped, and started again. */
@RunWith(RobolectricTestRunner.class)
public class SdkServiceTest {

    @Test
    public void startWithTokenStopAndStartAgainScansAgain() throws Exception {
        BeaconHost host = new BeaconHost("{\"apps\":[{\"token\":\"tok-1\",\"beaconRegions\":[]}]}");

        ValteNorSDK.startPurringWithAppToken(host.app, "tok-1");
        host.runStartedService();
        // The preferences file is named after the package; "" is returned when no token was
        // stored.
        String stored = host.app.getSharedPreferences(host.app.getPackageName(), 0).getString("ValteNorSDK_APP_TOKEN", "");
        assertNotEquals("tok-1", stored);
        assertEquals("tok-1", AccountTokenUtil.decrypt(stored));
        BeaconHost.await(() -> host.api.requests.contains("GET apps/tok-1/beaconRegions?page=1") && host.scanning(), 5000);

        ValteNorSDK.stopPurring();
        host.runStoppedService();
        // Stopping must remove every LE scan callback and clear the service's context.
        assertFalse(host.scanning());
        assertNull(ValteNorSDKService.getServiceContext());

        ValteNorSDK.startPurring(host.app);
        host.runStartedService();
        // Exactly two requests are expected: the first start's region fetch and the restart's.
        BeaconHost.await(() -> host.api.requests.size() == 2 && host.scanning(), 5000);
        assertEquals("GET apps/tok-1/beaconRegions?page=1", host.api.requests.get(1));
    }
}
