/*
 * Starts the SDK on the main host and serves the same data on the stage host. It then switches to
 * the stage API and sets credentials while the SDK runs. The next platform-type load must reach
 * the stage host only, and the @After method switches back so later tests use the main API.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.VendorApi;

/** Options and account credentials given to the running SDK reach its requests. */
@RunWith(RobolectricTestRunner.class)
public class SdkOptionsTest {

    @After
    public void backToTheMainApi() {
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_USE_STAGE_API, "false"));
    }

    @Test
    public void stageOptionAndCredentialsSetAfterStartReachTheNextRequest() throws Exception {
        VendorApi api = BeaconHost.startSdk().api;
        // A new VendorApi now serves the stage host, so its request list holds only what follows
        // and stays apart from api's.
        VendorApi stage = BeaconHost.serve(BeaconHost.exampleData(), "stage.api.vendor.example");
        BCAccountManager account = BCAccountManager.getInstance();
        // Kept for an identity check: the wait below ends once loadPlatformTypes has stored a
        // different list.
        List<BCPlatformType> before = account.getPlatformTypes();

        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_USE_STAGE_API, "true"));
        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, BeaconHost.PASSWORD);
        account.loadPlatformTypes();

        // The stand-in answers lookups only to "token:userName:password" of an account it knows.
        BeaconHost.await(() -> account.getPlatformTypes() != before, 20000);
        assertEquals("Android", account.getPlatformTypes().get(0).getDisplayName());
        assertTrue(stage.requests.contains("GET platformtypes"));
        // With the option on, the main host must not see the request.
        assertFalse(api.requests.contains("GET platformtypes"));
    }
}
