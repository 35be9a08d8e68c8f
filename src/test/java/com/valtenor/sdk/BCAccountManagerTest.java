/*
 * Drives BCAccountManager against the VendorApi that BeaconHost.startSdk returns, whose requests
 * list records each call, and observes callbacks through Answers proxies. One test logs in, waits
 * for the lookup models, asks for a beacon and logs off; one expects status 401 for a wrong
 * password; one checks that a query value with reserved characters arrives as a single pair.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.VendorApi;

/** An account's log-in with its lookup models, a beacon by id, and log-off. */
@RunWith(RobolectricTestRunner.class)
public class BCAccountManagerTest {

    @Test
    public void verifiedPersonGetsLookupModelsAndLogsOff() throws Exception {
        VendorApi api = BeaconHost.startSdk().api;
        BCAccountManager account = BCAccountManager.getInstance();
        Answers answers = new Answers();
        // The list reference is kept so the wait below notices when loading replaces it; the
        // comparison is by reference, so any new list counts, whatever it holds.
        List<BCBeaconMode> before = account.getBeaconModes();

        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, BeaconHost.PASSWORD);
        account.verifyCredentials(answers.as(IBCAccountManagerCallback.class));

        BCPerson person = answers.await("onDidLogInPerson");
        assertEquals("ann", person.getUserName());
        assertTrue(account.isLoggedIn());
        // The lookup models load one after another, beacon modes last.
        BeaconHost.await(() -> account.getBeaconModes() != before, 20000);
        assertEquals(1, account.getSiteAccessTypes().size());
        assertEquals(1, account.getTargetSpeeds().size());
        assertEquals("Android", account.getPlatformTypes().get(0).getDisplayName());
        assertEquals(-59, account.getBeaconLoudnesses().get(0).getMeasuredPowerAt1Meter());
        assertEquals("iBeacon", account.getBeaconModes().get(0).getDisplayName());

        // A beacon by id: the SDK asks for it (and, as written, keeps nothing of the answer).
        account.loadBeaconWithBeaconID("B1", 2);
        BeaconHost.await(() -> api.requests.contains("GET beacons/B1?version=2"), 20000);

        // The check follows at once with no await, so onDidLogOff is expected to be called before
        // logOff returns.
        account.logOff(answers.as(IBCAccountManagerCallback.class));
        assertTrue(answers.got.containsKey("onDidLogOff"));
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        BeaconHost.startSdk();
        Answers answers = new Answers();

        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, "not-the-key");
        BCAccountManager.getInstance().verifyCredentials(answers.as(IBCAccountManagerCallback.class));

        BeaconHost.await(() -> answers.got.containsKey("onDidFailWithError"), 20000);
        // The error reaches Answers as the callback's first argument; the cast expects a BCError
        // carrying the HTTP status.
        assertEquals(401, (int) ((BCError) answers.got.get("onDidFailWithError")).getStatusCode());
    }

    @Test
    public void queryValueReachesTheServerWhole() throws Exception {
        VendorApi api = BeaconHost.startSdk().api;
        Answers answers = new Answers();
        GetObjectsRequestOperation request = new GetObjectsRequestOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        request.setIdentifier("beacons/B1");
        // "&" and "=" in the value would split it into extra pairs if sent unencoded; the recorded
        // query is split on "&" below, so exactly one pair shows they were encoded.
        request.queryParams = Collections.singletonMap("note", "Hall A & B=1");

        request.start(answers.as(OperationListener.class));
        // Any callback ends the wait, success or failure, because only the request that was sent
        // is checked.
        BeaconHost.await(() -> !answers.got.isEmpty(), 20000);
        String sent = api.requests.stream().filter(r -> r.startsWith("GET beacons/B1?")).findFirst().orElse("?");
        String[] pairs = sent.split("\\?", 2)[1].split("&");
        assertEquals(1, pairs.length);
        assertEquals("note=Hall A & B=1", URLDecoder.decode(pairs[0], StandardCharsets.UTF_8));
    }
}
