/*
 * Starts the SDK with a wrong key, sets the right one while the service runs, then starts again
 * without a token. Verifying credentials must then log in ann, so the second startPurring may not
 * bring back the key given before the first start.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Credentials given before the service runs, then changed while it runs. */
@RunWith(RobolectricTestRunner.class)
public class SdkCredentialsTest {

    @Test
    public void aLaterStartKeepsTheCredentialsSetWhileRunning() throws Exception {
        BeaconHost host = new BeaconHost(BeaconHost.exampleData());
        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, "not-the-key");
        ValteNorSDK.startPurringWithAppToken(host.app, BeaconHost.TOKEN);
        host.runStartedService();
        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, BeaconHost.PASSWORD);
        ValteNorSDK.startPurring(host.app);
        host.runStartedService();
        Answers answers = new Answers();

        BCAccountManager.getInstance().verifyCredentials(answers.as(IBCAccountManagerCallback.class));

        // The answer for onDidLogInPerson is the person who logged in.
        assertEquals("ann", ((BCPerson) answers.await("onDidLogInPerson")).getUserName());
    }
}
