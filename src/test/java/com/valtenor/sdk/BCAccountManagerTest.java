package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.VendorApi;

/** S7: an account's log-in with its lookup models, a beacon by id, and log-off. */
@RunWith(RobolectricTestRunner.class)
public class BCAccountManagerTest {

    @Test
    public void verifiedPersonGetsLookupModelsAndLogsOff() throws Exception {
        VendorApi api = SdkHost.startSdk();
        BCAccountManager account = BCAccountManager.getInstance();
        Answers answers = new Answers();
        List<BCBeaconMode> before = account.getBeaconModes();

        ValteNorSDK.setCredentialsWithUserName(SdkHost.USER, SdkHost.PASSWORD);
        account.verifyCredentials(answers.as(IBCAccountManagerCallback.class));

        BCPerson person = answers.await("onDidLogInPerson");
        assertEquals("ann", person.getUserName());
        assertTrue(account.isLoggedIn());
        // The lookup models load one after another, beacon modes last.
        SdkHost.await(() -> account.getBeaconModes() != before);
        assertEquals(1, account.getSiteAccessTypes().size());
        assertEquals(1, account.getTargetSpeeds().size());
        assertEquals("Android", account.getPlatformTypes().get(0).getDisplayName());
        assertEquals(-59, account.getBeaconLoudnesses().get(0).getMeasuredPowerAt1Meter());
        assertEquals("iBeacon", account.getBeaconModes().get(0).getDisplayName());

        // A beacon by id: the SDK asks for it (and, as written, keeps nothing of the answer).
        account.loadBeaconWithBeaconID("B1", 2);
        SdkHost.await(() -> api.requests.contains("GET beacons/B1?version=2"));

        account.logOff(answers.as(IBCAccountManagerCallback.class));
        assertTrue(answers.got.containsKey("onDidLogOff"));
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        SdkHost.startSdk();
        Answers answers = new Answers();

        ValteNorSDK.setCredentialsWithUserName(SdkHost.USER, "not-the-key");
        BCAccountManager.getInstance().verifyCredentials(answers.as(IBCAccountManagerCallback.class));

        SdkHost.await(() -> answers.got.containsKey("onDidFailWithError"));
        assertEquals(401, (int) ((BCError) answers.got.get("onDidFailWithError")).getStatusCode());
    }
}
